package com.bratelio.fuzzy;

import android.content.Context;

import java.io.File;

// Checks whether the essential game files are present and readable in the
// game folder.
final class LocalGameData {
    private LocalGameData() {}

    private static final String[] ESSENTIAL = {
            "common.rpf",
            "androida.rpf",
            "update/update.rpf",
            "update/update2.rpf",
    };

    static boolean ready(Context context) {
        if (!GameFolders.accessible(context)) return false;
        File root = GameFolders.game(context);
        for (String f : ESSENTIAL) {
            File file = new File(root, f);
            if (!file.isFile() || !file.canRead()) return false;
        }
        return true;
    }
}
