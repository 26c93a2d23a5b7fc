/*
 * Validates, caches and rechecks the release index that lists the game files. `validate` requires
 * schema 1, a non-empty files array, unique paths that resolve exactly inside the game folder,
 * non-negative sizes and lowercase 64-hex SHA-256 values. `save` validates the index and writes it
 * atomically under the app's files directory. `ready` reads that cache back and reports true only
 * if every listed file is recorded in DepotDownloader.Verified with matching size, mtime and hash.
 */
package com.bratelio.fuzzy;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class DepotState {
    private static final String CACHE = "depot-index.json";
    /**
     * Size cap in bytes, applied both when saving and when reading the cache.
     */
    private static final int LIMIT = 2 * 1024 * 1024;
    private DepotState() { }

    static void validate(Context context, JSONObject index) throws Exception {
        if (index.getInt("schema") != 1) throw new IOException("Unsupported release index");
        JSONArray files = index.getJSONArray("files");
        if (files.length() == 0) throw new IOException("Empty depot");
        File root = GameFolders.game(context).getCanonicalFile();
        HashSet<File> seen = new HashSet<>();
        for (int i = 0; i < files.length(); i++) {
            JSONObject entry = files.getJSONObject(i);
            String relative = entry.getString("path");
            File file = new File(root, relative).getCanonicalFile();
            // The canonical path must equal root + "/" + relative exactly, which rejects "..",
            // absolute paths, symlinks out of root, and forms like "a//b" or "./a"; "data/../x"
            // canonicalises to root/x and fails.
            if (!file.getPath().equals(root.getPath() + "/" + relative) ||
                    relative.contains("\\") || relative.endsWith(".fuzzy-part") || !seen.add(file))
                throw new IOException("Invalid or duplicate asset path");
            if (entry.getLong("bytes") < 0 || !entry.getString("sha256").matches("[0-9a-f]{64}"))
                throw new IOException("Invalid asset size or SHA-256");
        }
    }

    static void save(Context context, JSONObject index) throws Exception {
        validate(context, index);
        byte[] data = index.toString().getBytes(StandardCharsets.UTF_8);
        if (data.length > LIMIT) throw new IOException("Index too large");
        AtomicFile atomic = new AtomicFile(new File(context.getFilesDir(), CACHE));
        FileOutputStream output = atomic.startWrite();
        try {
            output.write(data);
            atomic.finishWrite(output);
        } catch (Exception e) {
            // Discards the partial write so the previous cache stays intact.
            atomic.failWrite(output);
            throw e;
        }
    }

    /**
     * Any exception, including a missing cache file, makes this return false.
     */
    static boolean ready(Context context) {
        try {
            AtomicFile atomic = new AtomicFile(new File(context.getFilesDir(), CACHE));
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = atomic.openRead()) {
                byte[] block = new byte[8192];
                for (int read; (read = input.read(block)) != -1;) {
                    // Stops reading once the cap would be exceeded instead of buffering an
                    // oversized file.
                    if (output.size() + read > LIMIT) return false;
                    output.write(block, 0, read);
                }
            }
            JSONObject index = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            // Validated again because the cache or the game folder may have changed since saving.
            validate(context, index);
            JSONArray files = index.getJSONArray("files");
            File root = GameFolders.game(context).getCanonicalFile();
            DepotDownloader.Verified verified = new DepotDownloader.Verified(context);
            for (int i = 0; i < files.length(); i++) {
                JSONObject entry = files.getJSONObject(i);
                String relative = entry.getString("path");
                if (!verified.known(relative, new File(root, relative), entry.getLong("bytes"),
                        entry.getString("sha256"))) return false;
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
