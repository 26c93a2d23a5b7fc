package com.bratelio.fuzzy;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

// Background track ("ui/snd0_bgm.mp3") from the launcher's APK assets. Play,
// pause and stop fade the volume; stop() only releases after the fade-out.
// The track is replayed with a short gap between runs.
final class LauncherMusic {
    private static final String ASSET = "ui/snd0_bgm.mp3";
    private static final float VOLUME = 0.55f;
    private static final long TICK_MS = 40;
    private static final long FADE_IN_MS = 1200;
    private static final long FADE_OUT_MS = 600;
    // Length of the fade-out at the end of each run.
    private static final long TAIL_MS = 2500;
    // Pause between the end of one run and the start of the next.
    private static final long GAP_MS = 400;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static MediaPlayer player;
    private static boolean missing;
    private static boolean wanted;   // play() without a following pause()
    private static float fadeFrom, fadeTo, level;   // level: current fade stage, 0..1
    private static long fadeStart, fadeMs, runStart; // runStart: onset of the current run

    private static final Runnable tick = new Runnable() {
        @Override public void run() {
            if (player == null) return;
            long now = SystemClock.uptimeMillis();
            float t = fadeMs <= 0 ? 1f : Math.min(1f, (now - fadeStart) / (float) fadeMs);
            level = fadeFrom + (fadeTo - fadeFrom) * t;
            // Each run eases in over FADE_IN_MS and out over its final TAIL_MS.
            float ease = Math.min(1f, (now - runStart) / (float) FADE_IN_MS);
            try {
                int duration = player.getDuration();
                int pos = player.getCurrentPosition();
                if (duration > 5000) {
                    float left = (duration - pos) / (float) TAIL_MS;
                    if (left < 1f) ease = Math.min(ease, Math.max(0f, left));
                }
            } catch (IllegalStateException ignored) {}
            float vol = VOLUME * level * ease * ease;
            player.setVolume(vol, vol);
            if (!wanted && t >= 1f) {
                // Faded out: pause, the next play() resumes from here.
                if (player.isPlaying()) player.pause();
                return;
            }
            handler.postDelayed(this, TICK_MS);
        }
    };

    private LauncherMusic() {}

    static void play(Context context) {
        if (missing) return;
        if (player == null) {
            try (AssetFileDescriptor fd = context.getApplicationContext().getAssets().openFd(ASSET)) {
                MediaPlayer p = new MediaPlayer();
                p.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
                p.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                p.setLooping(false);   // replayed manually with a gap, see GAP_MS
                p.setVolume(0, 0);
                p.prepare();
                p.setOnCompletionListener(mp -> handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        // Restart only if this player is still current and music is wanted.
                        if (player == mp && wanted) { mp.seekTo(0); runStart = SystemClock.uptimeMillis(); mp.start(); }
                    }
                }, GAP_MS));
                player = p;
                runStart = SystemClock.uptimeMillis();
            } catch (Exception e) {
                // Without the asset there is simply no music.
                missing = true;
                Log.i("GTAVLauncher", "launcher music unavailable: " + e);
                return;
            }
        }
        wanted = true;
        if (!player.isPlaying()) player.start();
        fade(1f, FADE_IN_MS);
    }

    static void pause() {
        if (player == null) return;
        wanted = false;
        fade(0f, FADE_OUT_MS);
    }

    // Fade out, then release once the fade is done, unless play() was called
    // again in the meantime.
    static void stop() {
        if (player == null) return;
        pause();
        handler.postDelayed(new Runnable() {
            @Override public void run() { if (!wanted) release(); }
        }, FADE_OUT_MS + 80);
    }

    static void release() {
        wanted = false;
        handler.removeCallbacksAndMessages(null);
        if (player != null) player.release();
        player = null;
        level = 0;
    }

    private static void fade(float to, long ms) {
        fadeFrom = level;
        fadeTo = to;
        fadeMs = ms;
        fadeStart = SystemClock.uptimeMillis();
        handler.removeCallbacks(tick);
        handler.post(tick);
    }
}
