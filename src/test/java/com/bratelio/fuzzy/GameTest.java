/*
 * Robolectric tests that start the game activity from the launcher's play row and check what
 * reaches the engine and what the touch overlay draws. play() copies the essential files into the
 * game folder, taps play and returns an unstarted controller built from the launcher's intent.
 * Tests then move the clock in 100 ms steps so the paused choreographer delivers frames. They read
 * the engine back through nativeTouchDrawList and through its log lines tagged "GTAVEngine". The
 * "touch_layouts_v1" preferences carry control layouts from one activity instance to the next.
 */
package com.bratelio.fuzzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * The engine's layout size, used to scale engine points to view pixels and back.
     */
    private static final float WIDTH = 1920, HEIGHT = 1080;

    /** From the launcher's play row, with the game's files in place. */
    private ActivityController<GTAVNativeActivity> play() throws Exception {
        Stands.up();
        // The overlay polls the engine every frame; frames come when the clock moves.
        ShadowChoreographer.setPaused(true);
        Context app = RuntimeEnvironment.getApplication();
        // A file is copied only when it is absent, because Files.copy throws
        // FileAlreadyExistsException on an existing target.
        for (String name : Stands.ESSENTIAL) {
            File target = new File(GameFolders.game(app), name);
            // Names such as "update/update.rpf" need their subfolder created first.
            target.getParentFile().mkdirs();
            if (!target.exists()) Files.copy(new File("target/test-mirror/files/" + name).toPath(), target.toPath());
        }
        LauncherActivity launcher = Stands.launcher();
        Stands.tap(launcher.getWindow().getDecorView(), Tr.t(Tr.PLAY));
        // Under Robolectric the launcher only records the intent, so the test builds the game from
        // it and keeps its extras. The controller comes back unstarted so that callers can choose
        // the lifecycle steps, for example create only.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GTAVNativeActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(GTAVNativeActivity.class, started);
    }

    private static TouchOverlay overlay(GTAVNativeActivity game) throws Exception {
        // The overlay is read from the private field "overlay" by reflection; renaming that field
        // breaks every test that calls this.
        Field field = GTAVNativeActivity.class.getDeclaredField("overlay");
        field.setAccessible(true);
        return (TouchOverlay) field.get(game);
    }

    /** Lets the display run: each step is 100 ms of frames. */
    private static void frames(int steps) {
        // Each idle moves the main looper's clock by 100 ms and runs what falls due, so frames are
        // posted only here.
        for (int i = 0; i < steps; i++) ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private static Bitmap draw(View view) {
        // A view that was never laid out gets 800 x 480, because createBitmap rejects a zero width
        // or height.
        if (view.getWidth() == 0) view.layout(0, 0, 800, 480);
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        return picture;
    }

    private static void touch(View target, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal and the meta state is 0, which gives a single-pointer
        // event at view coordinates.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A touch at a point of the engine's 1920 x 1080 layout. */
    private static void touchGame(GTAVNativeActivity game, int action, float x, float y) {
        View screen = game.getWindow().getDecorView();
        // One 100 ms step runs first, so pending frames are done before the touch.
        frames(1);
        // Engine points are scaled to the decor view; on an 800-wide view, x = 1700 becomes 1700 /
        // 1920 * 800 ≈ 708.3.
        touch(screen, action, x / WIDTH * screen.getWidth(), y / HEIGHT * screen.getHeight());
    }

    /** The engine's entry for a button icon in its current draw list: x, y, radius. */
    private static float[] engineButton(int icon) {
        // Four header floats plus room for 48 entries of 15 floats each, 724 in all.
        float[] list = new float[4 + 48 * 15];
        int count = GTAVNativeActivity.nativeTouchDrawList(list);
        for (int i = 0; i < count; i++) {
            // Entry i starts at 4 + 15 * i (entry 2 at 34). Floats 0 to 2 are x, y and radius, and
            // float 3 holds the icon.
            int o = 4 + i * 15;
            // An entry matches only when its icon equals the one asked for and its fifth float is
            // 0.
            if ((int) list[o + 3] == icon && (int) list[o + 4] == 0) return new float[]{list[o], list[o + 1], list[o + 2]};
        }
        // Null means the icon is not in the list, which the tests use to check that a control is
        // hidden.
        return null;
    }

    private static boolean engineSaid(String text) {
        // This is a prefix match over every "GTAVEngine" line logged so far in the test, so an
        // earlier line also counts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GTAVEngine")) if (item.msg.startsWith(text)) return true;
        return false;
    }

    @Test
    public void overlayDrawsTheEnginesControlsAndAPressedOne() throws Exception {
        GTAVNativeActivity game = play().setup().get();
        // The engine's start line carries the absolute game folder path.
        assertTrue(engineSaid("start game=" + GameFolders.game(game).getAbsolutePath()));
        TouchOverlay overlay = overlay(game);
        // Twelve steps, 1.2 s of frames, before the overlay is drawn.
        frames(12);
        Bitmap idle = draw(overlay);
        // Engine point 1700,800 on an 800 x 480 bitmap gives x = round(708.33) = 708 and y =
        // round(355.6) = 356.
        int x = Math.round(1700 / WIDTH * idle.getWidth()), y = Math.round(800 / HEIGHT * idle.getHeight());
        Bitmap art = BitmapFactory.decodeStream(game.getAssets().open("touch/fire.png"));
        // The idle overlay must show the fire asset's own pixel at (32, 32) at that point.
        assertEquals(art.getPixel(32, 32), idle.getPixel(x, y));

        touchGame(game, MotionEvent.ACTION_DOWN, 1700, 800);
        // The engine gets the touch back in its own 1920 x 1080 coordinates, so the scaling
        // round-trips.
        assertTrue(engineSaid("touch 0 pointer 0 at 1700,800"));
        frames(12);
        Bitmap pressed = draw(overlay);
        // The 90-unit radius becomes round(90 / 1920 * 800) = round(37.5) = 38 pixels. The check
        // scans a square 77 pixels wide.
        int changed = 0, r = Math.round(90 / WIDTH * idle.getWidth());
        for (int i = x - r; i <= x + r; i++) for (int j = y - r; j <= y + r; j++)
            if (idle.getPixel(i, j) != pressed.getPixel(i, j)) changed++;
        // More than 20 changed pixels around the control count as the pressed look.
        assertTrue("pressed pixels: " + changed, changed > 20);
    }

    @Test
    public void editorMovesAndResizesAControlForTheNextStart() throws Exception {
        ActivityController<GTAVNativeActivity> first = play().setup();
        GTAVNativeActivity game = first.get();
        TouchOverlay overlay = overlay(game);
        frames(2);
        touchGame(game, MotionEvent.ACTION_DOWN, 120, 130);   // the engine's edit control
        touchGame(game, MotionEvent.ACTION_UP, 120, 130);
        frames(1);
        // The tap on the edit control is expected to open a sheet titled with the touch layout
        // label.
        View sheet = Stands.dialog();
        assertNotNull(Stands.find(sheet, Tr.t(Tr.TOUCH_LAYOUT)));
        // The preview is the first TouchOverlay found in the sheet's view tree.
        TouchOverlay preview = (TouchOverlay) firstOf(sheet, TouchOverlay.class);
        frames(2);
        if (preview.getWidth() == 0) preview.layout(0, 0, 800, 480);
        // The test repeats the preview's fit of the engine layout, with a 12 dp margin, so that it
        // can touch engine point 1700,800 inside the preview.
        TouchPreviewTransform fit = new TouchPreviewTransform();
        fit.fit(preview.getWidth(), preview.getHeight(), WIDTH, HEIGHT, GtaFrontend.dp(game, 12));
        float x = fit.left + 1700 * fit.scale, y = fit.top + 800 * fit.scale;
        touch(preview, MotionEvent.ACTION_DOWN, x, y);
        // The drag is -200, -100 engine units, so the control should end at 1500,700.
        touch(preview, MotionEvent.ACTION_MOVE, x - 200 * fit.scale, y - 100 * fit.scale);
        touch(preview, MotionEvent.ACTION_UP, x - 200 * fit.scale, y - 100 * fit.scale);
        ((GtaFrontend.SliderRow) firstOf(sheet, GtaFrontend.SliderRow.class)).nudge(1);
        Stands.tap(sheet, Tr.t(Tr.DONE));
        SharedPreferences layouts = game.getSharedPreferences("touch_layouts_v1", Context.MODE_PRIVATE);
        // Positions are stored as fractions of the layout: 1500 / 1920 = 0.78125 and 700 / 1080 ≈
        // 0.648.
        assertEquals(1500 / WIDTH, layouts.getFloat("1:1:x", 0), 0.002f);
        assertEquals(700 / HEIGHT, layouts.getFloat("1:1:y", 0), 0.002f);
        float size = layouts.getFloat("1:1:size", 0);
        assertEquals(1.05f, size, 0.011f);
        // The first game is destroyed before a second one is built; the preferences file outlives
        // it.
        first.pause().stop().destroy();

        // Built without the launcher's intent, the second game must still read the stored layout.
        GTAVNativeActivity again = Robolectric.buildActivity(GTAVNativeActivity.class).setup().get();
        float[] fire = engineButton(1);
        assertEquals(1500, fire[0], 3);
        assertEquals(700, fire[1], 3);
        // The radius is 90 scaled by the stored size, for example 90 * 1.05 = 94.5.
        assertEquals(90 * size, fire[2], 0.5f);

        // Show more reaches the engine; reset brings the default place back.
        overlay = overlay(again);
        touchGame(again, MotionEvent.ACTION_DOWN, 120, 130);
        frames(1);
        sheet = Stands.dialog();
        // Icon 11 is absent from the draw list until show more is switched on.
        assertEquals(null, engineButton(11));
        ((GtaFrontend.OptionRow) Stands.find(sheet, Tr.t(Tr.SHOW_MORE)).getParent()).step(1);
        assertNotNull(engineButton(11));
        Stands.tap(sheet, Tr.t(Tr.RESET_LAYOUT));
        // Reset puts the fire control back at x = 1700 and deletes the stored key.
        assertEquals(1700, engineButton(1)[0], 0.1f);
        assertFalse(layouts.contains("1:1:x"));
    }

    /**
     * Searches depth first in pre-order and returns the root itself when it matches. It returns
     * null when nothing in the tree has the type.
     */
    private static View firstOf(View root, Class<?> type) {
        if (type.isInstance(root)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = firstOf(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void engineOpensTheOverlayWhereJoinAndInviteReachIt() throws Exception {
        // The server is built with 0, and its real port is read back through port().
        gwsc.Gwsc server = new gwsc.Gwsc(0);
        try {
            Context app = RuntimeEnvironment.getApplication();
            GwscClient franklin = Stands.login(app, server.port(), "franklin@example.com", "chop");
            // The launcher preferences are written as if the account 1002 were signed in, before
            // play, so the game starts with them.
            app.getSharedPreferences("launcher", Context.MODE_PRIVATE).edit()
                    .putString("server", "127.0.0.1:" + server.port()).putString("token", franklin.token())
                    .putInt("rockstarId", 1002).putString("nickname", "Franklin").commit();
            GTAVNativeActivity game = play().setup().get();
            // Each pass opens the social overlay from the phone control, picks the friend row and
            // then the action. Both actions target the id 1001.
            for (String action : new String[]{Tr.t(Tr.JOIN_SESSION), Tr.t(Tr.INVITE_SESSION)}) {
                touchGame(game, MotionEvent.ACTION_DOWN, 1800, 130);   // the engine's phone control
                touchGame(game, MotionEvent.ACTION_UP, 1800, 130);
                View overlay = Stands.dialog();
                Stands.await(() -> Stands.find(overlay, "Trevor") != null);
                Stands.tap(overlay, "Trevor");
                Stands.await(() -> Stands.find(overlay, action) != null);
                Stands.tap(overlay, action);
            }
            assertTrue(engineSaid("join 1001"));
            // "overlay closed" shows that choosing an action closes the overlay, so the second
            // pass opens it again.
            assertTrue(engineSaid("overlay closed"));
            assertTrue(engineSaid("invite 1001"));
            // The exit label is uppercased with Locale.ROOT, so the found text does not depend on
            // the device locale.
            Stands.tap(Stands.dialog(), Tr.t(Tr.EXIT_OVERLAY).toUpperCase(java.util.Locale.ROOT));
            frames(1);
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void gyroAimSendsDeltasOnlyWhileOn() throws Exception {
        SharedPreferences layouts = RuntimeEnvironment.getApplication()
                .getSharedPreferences("touch_layouts_v1", Context.MODE_PRIVATE);
        // The gyro flag is set before create so that the activity reads it on start.
        layouts.edit().putBoolean("gyro_aim", true).commit();
        ActivityController<GTAVNativeActivity> controller = play().create();
        GTAVNativeActivity game = controller.get();
        SensorManager sensors = game.getSystemService(SensorManager.class);
        // The gyroscope is added after create but before start, so the listener can find it when
        // the activity starts.
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyroscope);
        controller.start().resume().visible();
        assertTrue(shadowOf(sensors).hasListener(game, gyroscope));
        // Three events, 10 ms apart in nanosecond timestamps, must give exactly two "gyro " lines,
        // so the first event sends none.
        for (long t = 1; t <= 3; t++)
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(gyroscope).setValues(new float[]{0.5f, 1f, 0f}).setTimestamp(t * 10_000_000L).build());
        assertEquals(2, ShadowLog.getLogsForTag("GTAVEngine").stream().filter(l -> l.msg.startsWith("gyro ")).count());

        layouts.edit().putBoolean("gyro_aim", false).commit();
        // Turning the flag off and refreshing must unregister every listener of the game.
        game.refreshGyro();
        assertFalse(shadowOf(sensors).hasListener(game));
    }

    @Test
    public void fireRumblesTheDeviceVibrator() throws Exception {
        GTAVNativeActivity game = play().setup().get();
        Vibrator vibrator = game.getSystemService(VibratorManager.class).getDefaultVibrator();
        touchGame(game, MotionEvent.ACTION_DOWN, 1700, 800);
        // The fire control's touch must start a 120 ms vibration.
        Stands.await(() -> shadowOf(vibrator).isVibrating());
        assertEquals(120, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void generationOneLayoutKeysAreDroppedBeforeReplay() throws Exception {
        SharedPreferences layouts = RuntimeEnvironment.getApplication()
                .getSharedPreferences("touch_layouts_v1", Context.MODE_PRIVATE);
        // A stored position together with two settings that are not positions.
        layouts.edit().putFloat("1:1:x", 0.1f).putFloat("1:1:y", 0.1f).putBoolean("show_more", true)
                .putFloat("gyro_sensitivity", 3f).commit();
        play().setup();
        // On start the position key is dropped, but show more and the gyro sensitivity stay, and
        // the generation becomes 2.
        assertFalse(layouts.contains("1:1:x"));
        assertTrue(layouts.getBoolean("show_more", false));
        assertEquals(3f, layouts.getFloat("gyro_sensitivity", 0), 0);
        assertEquals(2, layouts.getInt("layout_generation", 0));
        // Fire is back at its default x of 1700, and icon 11 is drawn because show more was kept.
        assertEquals(1700, engineButton(1)[0], 0.1f);
        assertNotNull(engineButton(11));
    }
}
