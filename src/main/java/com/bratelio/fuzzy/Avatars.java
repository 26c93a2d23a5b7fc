/*
 * Fetches avatar pictures through GwscClient and shows them as the background of a TextView that
 * otherwise shows a letter. load answers from an LRU cache of 48 decoded bitmaps keyed by the
 * avatar path; on a miss a two-thread pool downloads and decodes the picture, caches it, and posts
 * show to the main thread. show optionally cuts the picture to a circle and clears the view's
 * text. A failed fetch changes nothing and is not cached, so a later load tries again.
 */
package com.bratelio.fuzzy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Avatar pictures from the GWSC host, painted over the letter avatars. */
final class Avatars {
    // Decoded pictures by path; a few dozen small images at most.
    private static final LruCache<String, Bitmap> CACHE = new LruCache<>(48);
    /**
     * Two threads: at most two avatars download at once, the rest wait in the queue.
     */
    private static final ExecutorService WORKER = Executors.newFixedThreadPool(2);
    /**
     * Views may only be changed on the main thread, so fetched pictures are posted through this
     * handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Avatars() {}

    /** Null, empty or "null" leaves the letter; a failed fetch leaves it too. */
    static void load(GwscClient gwsc, String avatar, TextView view, boolean round) {
        if (avatar == null || avatar.isEmpty() || "null".equals(avatar)) return;
        // A cache hit is shown at once on the calling thread, so load is expected to be called on
        // the main thread.
        Bitmap cached = CACHE.get(avatar);
        if (cached != null) { show(view, cached, round); return; }
        WORKER.execute(() -> {
            Bitmap picture = null;
            HttpURLConnection conn = null;
            try {
                conn = gwsc.open(avatar);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);
                // Any status other than 200 leaves picture null, which the check below treats as a
                // failure.
                if (conn.getResponseCode() == 200) {
                    try (InputStream in = conn.getInputStream()) {
                        picture = BitmapFactory.decodeStream(in);
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }
            if (picture == null) return;
            CACHE.put(avatar, picture);
            // A final copy is needed for the lambda, since picture is reassigned above.
            Bitmap done = picture;
            MAIN.post(() -> show(view, done, round));
        });
    }

    private static void show(TextView view, Bitmap picture, boolean round) {
        Bitmap face = picture;
        // Example: a 120 by 80 picture gives an 80 by 80 bitmap with a circle of radius 40 at (40,
        // 40); the shader draws the picture's top-left 80 by 80 area inside it.
        if (round) {
            // The picture is cut to the circle that fits its shorter side.
            int side = Math.min(picture.getWidth(), picture.getHeight());
            face = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(picture, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            new Canvas(face).drawCircle(side / 2f, side / 2f, side / 2f, paint);
        }
        // The letter is cleared so it does not draw over the picture.
        view.setText("");
        view.setBackground(new BitmapDrawable(view.getResources(), face));
    }
}
