package com.bratelio.fuzzy;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/** Game folder on external shared storage: user-picked folder or the default. */
final class GameFolders {
    private GameFolders() {}

    /** Game assets: the user-picked folder, else the private default. */
    static File game(Context context) {
        // An empty stored path means no folder was picked, so the default folder is used.
        String picked = context.getSharedPreferences("game-location", Context.MODE_PRIVATE)
                .getString("path", "");
        return picked.isEmpty() ? folder(context, "game") : new File(picked);
    }

    /** True once the user picked a game folder. */
    static boolean custom(Context context) {
        return !context.getSharedPreferences("game-location", Context.MODE_PRIVATE)
                .getString("path", "").isEmpty();
    }

    /** Keep a picked game folder (custom() turns true). */
    static void use(Context context, String picked) {
        context.getSharedPreferences("game-location", Context.MODE_PRIVATE)
                .edit().putString("path", picked).commit();
    }

    /** Whether the game folder is reachable: true for the private default and
     *  whenever All files access is granted; a picked folder without the grant is not. */
    static boolean accessible(Context context) {
        return !custom(context) || Environment.isExternalStorageManager();
    }

    /** User data (saves + config): always the app's folder on shared storage. */
    static File user(Context context) {
        return folder(context, "userdata");
    }

    /** (Re)create the game and user folders. */
    static void create(Context context) {
        // Only the default folder gets created here; a picked path is returned as given and never
        // created.
        game(context);
        user(context);
    }

    private static File folder(Context context, String name) {
        // getExternalFilesDir creates the folder when needed and returns null while shared storage
        // is unavailable.
        File dir = context.getExternalFilesDir(name);
        if (dir == null) throw new IllegalStateException(
                "shared storage is not available for " + name);
        return dir;
    }
}
