/*
 * Hosts the native game engine: it loads the gtav library, starts the engine in onCreate with the
 * game and user folders and an optional driver environment, and hands it the SurfaceView's surface
 * as it is created and destroyed. Every touch is forwarded as a fraction of the screen, and when
 * gyro aim is switched on, gyroscope readings are combined with the gravity vector in
 * TouchGyroMath, smoothed and sent as aim deltas. The static current lets engine-side calls such
 * as openSocial reach the live activity; it is set at the end of onCreate and cleared in
 * onDestroy. The TouchOverlay is attached with the window, started and stopped with resume and
 * pause, and detached on destroy.
 */
package com.bratelio.fuzzy;

import android.app.Activity;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;

/** The game's screen: the engine draws into the surface, TouchOverlay draws its controls above. */
public class GTAVNativeActivity extends Activity implements SurfaceHolder.Callback, SensorEventListener {
    private static final String TAG = "GTAV";

    static { System.loadLibrary("gtav"); }

    // The engine's JNI surface.
    static native boolean nativeTouchEditor(int op, int context, int icon, float x, float y, float size);
    static native void nativeTouchGlyph(int index, int width, int height, int[] pixels);
    static native int nativeTouchPreview(int context, float[] out);
    static native int nativeTouchDrawList(float[] out);
    static native String nativeTouchHint(int index);
    static native void overlayClosed();
    static native boolean inOnlineSession();
    static native void inviteGamer(int rockstarId);
    static native void joinGamer(int rockstarId);
    /** driver: VulkanDrivers.environment, null for the system driver. */
    private static native void nativeStart(String gameDir, String userDir, String driver);
    private static native void nativeSurface(Object surface);
    /** x and y are fractions of the screen; action is the MotionEvent's masked action. */
    private static native void nativeTouch(int action, int pointer, float x, float y);
    private static native void nativeGyro(float dx, float dy);

    /** The running game screen, for the engine's calls into Java. */
    private static GTAVNativeActivity current;

    private TouchOverlay overlay;
    private SensorManager sensors;
    /**
     * True while gyro listeners are registered; refreshGyro only registers or unregisters when the
     * wanted state differs from this.
     */
    private boolean gyroOn;
    private float sensitivity = TouchGyroMath.DEFAULT_SENSITIVITY;
    /**
     * Zero means no gyroscope event has been seen since the sensor was (re)registered.
     */
    private long lastGyroNanos;
    /**
     * Latest gravity vector; it stays at its last value, or zeros, when the device has no gravity
     * sensor.
     */
    private final float[] gravity = new float[3];
    /**
     * Output buffer reused for every event: integrate fills it and smooth adjusts it in place.
     */
    private final float[] delta = new float[2];
    private final TouchGyroMath.Filter filter = new TouchGyroMath.Filter();

    /**
     * Logged at info level under the given tag.
     */
    static void logStatus(String tag, String message) {
        Log.i(tag, message);
    }

    /** Called by the engine: opens the online overlay on a page, on the UI thread. */
    static void openSocial(int page, String nickname) {
        // current is read once into a local, so a concurrent onDestroy cannot clear it between the
        // check and the use.
        GTAVNativeActivity game = current;
        if (game != null) game.runOnUiThread(() -> new SocialOverlay(game, page, nickname).show());
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        GameRumble.init(this);
        GameFolders.create(this);
        // Null keeps the system driver; it stays null when VulkanDrivers.environment throws.
        String driver = null;
        try {
            driver = VulkanDrivers.environment(this, getSharedPreferences("launcher", MODE_PRIVATE)
                    .getString(VulkanDrivers.PREF, ""));
        } catch (IOException e) {
            // A pack that fails to set up falls back to the system driver.
            logStatus(TAG, "driver: " + e.getMessage());
        }
        // The engine starts before the surface exists; the surface arrives later through
        // surfaceCreated.
        nativeStart(GameFolders.game(this).getAbsolutePath(), GameFolders.user(this).getAbsolutePath(), driver);
        SurfaceView surface = new SurfaceView(this);
        surface.getHolder().addCallback(this);
        setContentView(surface);
        sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Created after the engine started: the constructor replays the saved layout into it.
        overlay = new TouchOverlay(this);
        // Set last, so the engine's calls into Java only find a fully created activity.
        current = this;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The overlay is attached here rather than in onCreate because it needs the window to be
        // attached.
        overlay.attach();
    }

    @Override
    protected void onResume() {
        super.onResume();
        overlay.start();
        refreshGyro();
    }

    @Override
    protected void onPause() {
        overlay.stop();
        sensors.unregisterListener(this);
        // Clearing gyroOn makes the next refreshGyro in onResume see a change and register the
        // listeners again.
        gyroOn = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        overlay.detach();
        // Only cleared if no newer game screen has already replaced this one.
        if (current == this) current = null;
        super.onDestroy();
    }

    /**
     * The engine draws into this surface; null on destroy tells it the surface is gone.
     */
    @Override public void surfaceCreated(SurfaceHolder holder) { nativeSurface(holder.getSurface()); }
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
    @Override public void surfaceDestroyed(SurfaceHolder holder) { nativeSurface(null); }

    /** Every touch goes to the engine; the overlay window lets them all through. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // max(1) avoids dividing by zero before layout. Example: on a 1920-wide view a touch at x
        // 960 is sent as 0.5.
        float width = Math.max(1, getWindow().getDecorView().getWidth());
        float height = Math.max(1, getWindow().getDecorView().getHeight());
        int action = event.getActionMasked();
        // A move event carries every pointer, so all are sent; other actions concern only the
        // pointer at the action index.
        if (action == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < event.getPointerCount(); i++)
                nativeTouch(action, event.getPointerId(i), event.getX(i) / width, event.getY(i) / height);
        } else {
            int i = event.getActionIndex();
            nativeTouch(action, event.getPointerId(i), event.getX(i) / width, event.getY(i) / height);
        }
        // The event is never passed to super, so views in this window get no touches.
        return true;
    }

    boolean gyroAvailable() {
        return sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }

    /** Follows the editor's gyro aim switch and sensitivity. */
    void refreshGyro() {
        // The touch editor stores the gyro switch and sensitivity in this prefs file.
        SharedPreferences layouts = getSharedPreferences("touch_layouts_v1", MODE_PRIVATE);
        sensitivity = layouts.getFloat("gyro_sensitivity", TouchGyroMath.DEFAULT_SENSITIVITY);
        // Without a gyroscope the switch is ignored and the sensor stays off.
        boolean wanted = layouts.getBoolean("gyro_aim", false) && gyroAvailable();
        // With no change only the sensitivity above is updated.
        if (wanted == gyroOn) return;
        gyroOn = wanted;
        if (!wanted) {
            sensors.unregisterListener(this);
            return;
        }
        // Smoothing state and the clock are reset so that a gap since the last run is not taken as
        // one long step.
        filter.reset();
        lastGyroNanos = 0;
        sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                SensorManager.SENSOR_DELAY_GAME);
        Sensor down = sensors.getDefaultSensor(Sensor.TYPE_GRAVITY);
        // The gravity sensor is optional; gyroscope events are still used without it.
        if (down != null) sensors.registerListener(this, down, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Gravity events are only stored; each gyroscope event uses the latest one.
        if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
            System.arraycopy(event.values, 0, gravity, 0, 3);
            return;
        }
        if (event.sensor.getType() != Sensor.TYPE_GYROSCOPE) return;
        // The first event only sets the clock: its dt is out of range and integrate rejects it.
        float dt = lastGyroNanos == 0 ? 0f : (event.timestamp - lastGyroNanos) / 1e9f;
        lastGyroNanos = event.timestamp;
        // The display rotation, the three rotation rates and the gravity vector go to integrate
        // with dt; when it returns false nothing is sent. Example: timestamps 10 ms apart give dt
        // 0.01.
        if (!TouchGyroMath.integrate(getWindowManager().getDefaultDisplay().getRotation(), event.values[0], event.values[1],
                event.values[2], gravity[0], gravity[1], gravity[2], true, dt, sensitivity, delta)) return;
        // Smoothing runs only on accepted events, then the engine receives the adjusted delta.
        filter.smooth(delta, dt);
        nativeGyro(delta[0], delta[1]);
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
