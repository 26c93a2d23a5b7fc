/*
 * Converts one gyroscope sample into a horizontal and vertical look delta for the current display
 * rotation, scaled by the sample interval and a clamped sensitivity. When gravity is usable, the
 * horizontal term can instead be the turn rate about the gravity axis. Filter then smooths
 * successive deltas with a one-pole low-pass whose cutoff rises with speed. reset() makes the next
 * sample pass through unfiltered.
 */
package com.bratelio.fuzzy;

import android.view.Surface;

final class TouchGyroMath {
    static final float DEFAULT_SENSITIVITY = 2f;
    static final float MAX_SENSITIVITY = 8f;

    static boolean integrate(int rotation,
                             float motionX,
                             float motionY,
                             float motionZ,
                             float gravityX,
                             float gravityY,
                             float gravityZ,
                             boolean useScreenYaw,
                             float dt,
                             float sensitivity,
                             float[] out) {
        out[0] = out[1] = 0f;
        // Output is zeroed first, so a false return leaves (0, 0). The negated range test also
        // rejects a NaN dt, since any comparison with NaN is false.
        if (!(dt > 0f && dt <= 0.1f) || !Float.isFinite(motionX) || !Float.isFinite(motionY)
                || !Float.isFinite(motionZ)) {
            return false;
        }

        float naturalX;
        float naturalY;
        // Maps the device axes into the screen's natural axes. The default branch covers
        // ROTATION_0 and any unexpected value.
        switch (rotation) {
            case Surface.ROTATION_90 -> {
                naturalX = motionX;
                naturalY = -motionY;
            }
            case Surface.ROTATION_180 -> {
                naturalX = -motionY;
                naturalY = -motionX;
            }
            case Surface.ROTATION_270 -> {
                naturalX = -motionX;
                naturalY = motionY;
            }
            default -> {
                naturalX = motionY;
                naturalY = motionX;
            }
        }

        float yaw = naturalX;
        float gravityLength =
                (float) Math.sqrt(gravityX * gravityX + gravityY * gravityY + gravityZ * gravityZ);
        // Yaw becomes the angular velocity projected onto gravity (dot product over |g|). Example:
        // gravity (0, 9.8, 0) and motion (0, 0.5, 0) give yaw 0.5.
        if (useScreenYaw && Float.isFinite(gravityLength) && gravityLength > 1f) {
            yaw = (motionX * gravityX + motionY * gravityY + motionZ * gravityZ) / gravityLength;
        }
        // Example: sensitivity 20 clamps to 8, 0.1 clamps to 0.25, and NaN uses 2.
        float gain = Float.isFinite(sensitivity)
                ? Math.max(0.25f, Math.min(MAX_SENSITIVITY, sensitivity))
                : DEFAULT_SENSITIVITY;
        out[0] = yaw * dt * gain;
        out[1] = -naturalY * dt * gain;
        return true;
    }

    static final class Filter {
        private float heading;
        private float pitch;
        private boolean valid;

        void reset() {
            valid = false;
            heading = pitch = 0f;
        }

        /**
         * Divides by dt to turn the delta back into a rate, so dt must be non-zero. A true return
         * from integrate guarantees that. Example: at rest, cutoff 1 gives a time constant of
         * 0.008 s; with dt 0.01, alpha = 1 - e^-1.25 ≈ 0.71. At speed 2 the cutoff is 31 and alpha
         * is about 1, so fast motion follows the input almost directly.
         */
        void smooth(float[] delta, float dt) {
            float headingRate = delta[0] / dt;
            float pitchRate = delta[1] / dt;
            if (!valid) {
                heading = headingRate;
                pitch = pitchRate;
                valid = true;
            } else {
                float speed = (float) Math.sqrt(headingRate * headingRate + pitchRate * pitchRate);
                float cutoff = 1f + speed * 15f;
                float alpha = (float) -Math.expm1(-dt / (0.008f / cutoff));
                heading += (headingRate - heading) * alpha;
                pitch += (pitchRate - pitch) * alpha;
            }
            delta[0] = heading * dt;
            delta[1] = pitch * dt;
        }
    }
}
