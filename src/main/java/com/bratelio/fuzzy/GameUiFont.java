/*
 * Loads the Chalet font from the app's assets once and caches it as a Typeface whose missing
 * glyphs fall back to the system sans-serif. Any load failure is logged and Typeface.DEFAULT is
 * cached instead, so later calls do not retry.
 */
package com.bratelio.fuzzy;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.util.Log;

import java.io.IOException;

final class GameUiFont {
    private static Typeface face;

    private GameUiFont() {}

    static synchronized Typeface get(Context context) {
        // Synchronized, so concurrent first calls build the font only once.
        if (face == null) try {
            Font chalet = new Font.Builder(context.getAssets(), "hud/chalet.otf").build();
            FontFamily family = new FontFamily.Builder(chalet).build();
            face = new Typeface.CustomFallbackBuilder(family)
                    .setSystemFallback("sans-serif")
                    .build();
        } catch (IOException | RuntimeException e) {
            Log.w("GTAVAndroid", "Chalet UI font unavailable", e);
            face = Typeface.DEFAULT;
        }
        return face;
    }
}
