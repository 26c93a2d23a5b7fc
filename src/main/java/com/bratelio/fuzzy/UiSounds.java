/*
 * Plays three interface sounds from one shared SoundPool. init() must run before any sound plays,
 * and later calls do nothing. A sound whose asset failed to load keeps id 0, and play() skips it.
 */
package com.bratelio.fuzzy;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.SystemClock;

/** App-wide selector sounds. Android mixes short SoundPool effects. */
final class UiSounds {
    private static SoundPool pool;
    private static int move;
    private static int accept;
    private static int back;
    private static long lastMove;

    private UiSounds() {}

    static synchronized void init(Context ctx) {
        if (pool != null) return;
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // Four streams cap how many of these effects overlap; SoundPool drops or steals a stream
        // beyond that.
        pool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attributes).build();
        Context app = ctx.getApplicationContext();
        move = load(app, "ui/select_choose.wav");
        accept = load(app, "ui/select_choose_accept.wav");
        back = load(app, "ui/select_choose_back-or-decline.wav");
    }

    private static int load(Context ctx, String file) {
        try (AssetFileDescriptor fd = ctx.getAssets().openFd(file)) {
            // SoundPool loads asynchronously, so a play() right after init() may be silent until
            // decoding finishes.
            return pool.load(fd, 1);
        } catch (Exception ignored) {
            return 0;
        }
    }

    static void move() {
        long now = SystemClock.uptimeMillis();
        // Repeats of the move sound within 35 ms are dropped, so fast scrolling does not stack
        // clicks.
        if (now - lastMove < 35) return;
        lastMove = now;
        play(move);
    }

    static void accept() { play(accept); }

    static void back() { play(back); }

    private static void play(int id) {
        if (pool != null && id != 0) pool.play(id, 0.8f, 0.8f, 1, 0, 1f);
    }
}
