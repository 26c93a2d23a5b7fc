/*
 * Plays rumble from two motor levels on a dedicated handler thread, so callers never wait on the
 * vibrator service. play either buzzes the phone's default vibrator with one level or drives a
 * controller found by scan, with motor 0 heavy and motor 1 light. Each buzz is a 120 ms one-shot,
 * and near-identical levels repeated within 80 ms are dropped, so a caller sending levels every
 * frame does not restart the effect constantly. Controller lookup is lazy and limited to once per
 * 2 s, and a failed vibrate drops the controller so the next call rescans. All state is static and
 * guarded by the class lock in play and init.
 */
package com.bratelio.fuzzy;

import android.content.Context;
import android.os.Build;
import android.os.CombinedVibration;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.InputDevice;

/**
 * Rumble output: drives the motors of a connected controller, or the
 * device's own vibrator when asked to. Requires API 31; below that it does nothing.
 */
public final class GameRumble {
    private static VibratorManager controller;
    private static int[] motors = new int[0];
    /**
     * Starts RESCAN_MS in the past, so the first play may scan at once even before init.
     */
    private static long lastScanMs = -2000;
    private static boolean reportedNone;
    private static Vibrator device;
    private static boolean deviceBuzzing;
    private static int lastLight;
    private static int lastHeavy;
    private static long lastIssueMs;

    private static final long RUMBLE_MS = 120;
    private static final long REARM_MS = 80;
    private static final long RESCAN_MS = 2000;
    /**
     * Levels within 8 of the last ones (out of 255) count as unchanged.
     */
    private static final int LEVEL_EPSILON = 8;

    private GameRumble() {}

    private static final HandlerThread worker = new HandlerThread("GameRumble");
    static { worker.start(); }
    private static final Handler workerHandler = new Handler(worker.getLooper());

    private static void scan() {
        controller = null;
        motors = new int[0];
        if (Build.VERSION.SDK_INT < 31) return;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice dev = InputDevice.getDevice(id);
            if (dev == null) continue;
            int sources = dev.getSources();
            // Each mask must match all bits of its source constant. The first such device with at
            // least one vibrator is used.
            if ((sources & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD
                    && (sources & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK)
                continue;
            VibratorManager vm = dev.getVibratorManager();
            int[] found = vm.getVibratorIds();
            if (found.length == 0) continue;
            controller = vm;
            motors = found;
            GTAVNativeActivity.logStatus("GTAV", "controller rumble: " + dev.getName()
                    + " motors=" + found.length);
            reportedNone = false;
            return;
        }
        if (!reportedNone) {
            GTAVNativeActivity.logStatus("GTAV", "controller rumble: no connected controller with motors");
            reportedNone = true;
        }
    }

    private static VibrationEffect effect(int strength) {
        // createOneShot needs an amplitude of 1 to 255, so 300 becomes 255 and 0 becomes 1.
        return VibrationEffect.createOneShot(RUMBLE_MS, Math.max(1, Math.min(255, strength)));
    }

    /** Non-blocking entry: posts the motor levels onto the dedicated rumble thread. */
    public static void rumble(final int heavy, final int light, final boolean preferDevice) {
        workerHandler.post(new Runnable() {
            public void run() {play(heavy, light, preferDevice);}});
    }

    private static synchronized void play(int heavy, int light, boolean preferDevice) {
        if (Build.VERSION.SDK_INT < 31) return;
        long now = SystemClock.uptimeMillis();
        // Both levels zero: stop whatever is currently vibrating.
        if (light == 0 && heavy == 0) {
            if (controller != null && (lastHeavy != 0 || lastLight != 0))
                controller.cancel();
            if (device != null && deviceBuzzing)
                device.cancel();
            deviceBuzzing = false;
            lastHeavy = lastLight = 0;
            return;
        }
        if (preferDevice) {
            if (device == null || !device.hasVibrator()) return;
            // One level for the device motor: the louder of the pair, skipped
            // when it barely changed and the last buzz is still recent.
            int want = Math.max(heavy, light);
            // Example: with levels 200 and 50, want is 200; the device gets 200 * 3 / 4 = 150, and
            // a level of 1 drops to 0, which is raised back to 1.
            int had = Math.max(lastHeavy, lastLight);
            boolean same = Math.abs(want - had) < LEVEL_EPSILON;
            if (same && deviceBuzzing && now - lastIssueMs < REARM_MS) return;
            device.vibrate(effect(Math.max(1, want * 3 / 4)));
            deviceBuzzing = true;
            lastHeavy = heavy;
            lastLight = light;
            lastIssueMs = now;
            return;
        }
        if (controller == null && now - lastScanMs >= RESCAN_MS) {
            lastScanMs = now;
            scan();
        }
        if (controller == null) return;
        boolean same = Math.abs(heavy - lastHeavy) < LEVEL_EPSILON
                && Math.abs(light - lastLight) < LEVEL_EPSILON;
        if (same && now - lastIssueMs < REARM_MS) return;
        try {
            if (motors.length >= 2) {
                CombinedVibration.ParallelCombination combo = CombinedVibration.startParallel();
                // Motor 0 takes the heavy level, motor 1 the light one; a zero level adds no motor.
                if (heavy > 0) combo.addVibrator(motors[0], effect(heavy));
                if (light > 0) combo.addVibrator(motors[1], effect(light));
                controller.vibrate(combo.combine());
            } else {
                // One motor: drive it with the louder of the pair.
                controller.vibrate(CombinedVibration.createParallel(
                        effect(Math.max(heavy, light))));
            }
        } catch (RuntimeException e) {
            // Dropping the controller and backdating lastScanMs by RESCAN_MS lets the next play
            // rescan at once.
            controller = null;
            lastScanMs = now - RESCAN_MS;
            return;
        }
        lastHeavy = heavy;
        lastLight = light;
        lastIssueMs = now;
    }

    /** Pick up the device's default vibrator and scan for a controller with motors. */
    public static synchronized void init(Context ctx) {
        if (Build.VERSION.SDK_INT >= 31) {
            VibratorManager vm = (VibratorManager) ctx
                    .getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            device = vm != null ? vm.getDefaultVibrator() : null;
        }
        // Resets the rescan clock and scans immediately, whatever the previous state.
        lastScanMs = SystemClock.uptimeMillis();
        scan();
    }
}
