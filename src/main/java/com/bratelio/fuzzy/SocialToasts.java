package com.bratelio.fuzzy;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

/** Short notices from the online overlay; the switch lives in the launcher prefs. */
final class SocialToasts {
    private static final String KEY = "socialToasts";

    private SocialToasts() {}

    static void notice(Activity activity, String text) {
        if (text == null || text.isEmpty() || !enabled(activity)) return;
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    /** On until the user turns it off. */
    static boolean enabled(Context context) {
        return context.getSharedPreferences("launcher", Context.MODE_PRIVATE).getBoolean(KEY, true);
    }

    static void setEnabled(Context context, boolean on) {
        context.getSharedPreferences("launcher", Context.MODE_PRIVATE).edit().putBoolean(KEY, on).apply();
    }
}
