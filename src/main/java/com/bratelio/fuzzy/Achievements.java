/*
 * Loads the achievement definitions once from the achievements.json asset into a shared
 * SparseArray keyed by id, and fetches a user's unlocks from the server through GwscClient. get,
 * count and all go through the synchronized lazy loader, so the first caller reads the asset and
 * every later call shares the same array. icon turns a definition into a bitmap and fades locked
 * ones. sync keeps the last server answer in private shared prefs, one key per rockstar id, and
 * falls back to that copy when the call fails. Both JSON readers swallow errors and keep whatever
 * entries they had read before the failure.
 */
package com.bratelio.fuzzy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Achievement definitions from the assets, and the unlocks the GWSC server reports. */
final class Achievements {
    /**
     * One entry of the asset file; rows use the id to match unlocks.
     */
    static final class Definition {
        final int id;
        final String title;
        final String description;
        final String icon;   // a file in assets/achievements/, or null

        Definition(int id, String title, String description, String icon) {
            this.id = id; this.title = title; this.description = description; this.icon = icon;
        }
    }

    /**
     * One unlocked achievement as the server lists it; at defaults to an empty string when the
     * entry has no time.
     */
    static final class Unlock {
        final int id;
        final String at;     // the server's ISO time

        Unlock(int id, String at) { this.id = id; this.at = at; }
    }

    /**
     * fresh is true when the unlocks came from this server answer, false when they came from the
     * kept copy or are empty.
     */
    interface Synced { void done(SparseArray<Unlock> unlocked, boolean fresh); }

    private static final String PREFS = "achievements";
    /**
     * Null until the first load; after that it is never reassigned, even when the load failed and
     * left it empty, so a bad asset is not read again.
     */
    private static SparseArray<Definition> definitions;

    private Achievements() {}

    /** Read once from assets/achievements.json, in file order. */
    private static synchronized SparseArray<Definition> definitions(Context context) {
        if (definitions != null) return definitions;
        SparseArray<Definition> out = new SparseArray<>();
        try (InputStream in = context.getAssets().open("achievements.json")) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies the whole asset into memory before parsing, since JSONArray needs the full
            // text.
            for (int n; (n = in.read(buffer)) > 0; ) data.write(buffer, 0, n);
            JSONArray list = new JSONArray(new String(data.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                // isNull is true for a missing key as well as a JSON null, so both give a null
                // icon instead of the text "null".
                String icon = item.isNull("icon") ? null : item.optString("icon", null);
                // An entry without a numeric id throws here and ends the loop; entries put before
                // it are kept because out is still stored below. A repeated id replaces the
                // earlier entry.
                out.put(item.getInt("id"), new Definition(item.getInt("id"), item.optString("title"),
                        item.optString("description"), icon));
            }
        } catch (Exception e) {
            // No definitions: every unlock shows as an unknown one.
        }
        // Stored even after an exception, so the cache holds a partial or empty set rather than
        // staying null.
        definitions = out;
        return out;
    }

    static Definition get(Context context, int id) {
        return definitions(context).get(id);
    }

    static int count(Context context) {
        return definitions(context).size();
    }

    /** All definitions, in file order. */
    static SparseArray<Definition> all(Context context) {
        return definitions(context);
    }

    /** The definition's picture, or a plain grey square when it has none; locked ones greyed. */
    static Bitmap icon(Context context, Definition def, boolean locked) {
        Bitmap picture = null;
        // def is null for unlocks that have no definition; the page passes null for those.
        if (def != null && def.icon != null) {
            try (InputStream in = context.getAssets().open("achievements/" + def.icon)) {
                picture = BitmapFactory.decodeStream(in);
            } catch (Exception ignored) {
            }
        }
        if (picture == null) {
            // The fallback is a 64 by 64 opaque grey square, used for a missing icon name, a
            // missing file or an undecodable one.
            picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            picture.eraseColor(0xFF6A6A6A);
        }
        if (!locked) return picture;
        // Locked pictures are drawn into a new bitmap: saturation 0 strips the colour and alpha
        // 110 of 255 leaves about 43 percent opacity.
        Bitmap grey = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0f);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        paint.setAlpha(110);
        new Canvas(grey).drawBitmap(picture, 0, 0, paint);
        return grey;
    }

    /**
     * GET /users/{id}/achievements. An answer is kept and reported fresh; on an error the kept
     * answer (or none) is reported with fresh false.
     */
    static void sync(Context context, GwscClient gwsc, int rockstarId, Synced synced) {
        android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // One cache key per user, so switching accounts never shows another user's unlocks.
        String key = "unlocked_" + rockstarId;
        gwsc.call("GET", "/users/" + rockstarId + "/achievements", null, (data, error, status) -> {
            if (data != null) {
                // The raw answer is stored before parsing, so the next failed sync can report it.
                prefs.edit().putString(key, data.toString()).apply();
                synced.done(parse(data.toString()), true);
            } else {
                // Without a stored answer the default "{}" parses to an empty set.
                synced.done(parse(prefs.getString(key, "{}")), false);
            }
        });
    }

    /**
     * A missing "unlocked" array gives an empty result; a malformed item stops the loop but keeps
     * the items read before it.
     */
    private static SparseArray<Unlock> parse(String json) {
        SparseArray<Unlock> out = new SparseArray<>();
        try {
            JSONArray list = new JSONObject(json).optJSONArray("unlocked");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                out.put(item.getInt("id"), new Unlock(item.getInt("id"), item.optString("at", "")));
            }
        } catch (Exception ignored) {
        }
        return out;
    }
}
