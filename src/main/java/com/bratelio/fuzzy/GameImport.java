/*
 * Installs game files from a user-picked folder tree or zip by first turning the release's asset
 * list into depot entries keyed by relative path, each with an expected size, a SHA-256 and a
 * target under the game root. Both entry points mark the entries the Verified record already knows
 * as handled. They then walk the source and resolve each source name to an entry by trying its
 * path suffixes. Matching data is streamed through install, which stages the file, hashes it and
 * renames it into place. The handled and rejected flags on each entry are the shared state:
 * install sets them, later candidates skip handled entries, and countMissing turns the leftovers
 * into counts. Progress is reported in bytes against the sum of every entry's size.
 */
package com.bratelio.fuzzy;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.system.Os;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Copying a user-supplied GTA V folder (SAF tree) or zip into the game
 *  folder, matching every release depot file by path and size. */
final class GameImport {
    /**
     * Counts handed back to the caller: alreadyThere is set by skipVerified, imported by install,
     * and missing and rejected by countMissing once the source is exhausted.
     */
    static final class Result {
        int imported;
        int alreadyThere;
        int missing;   // depot files not found in the source at all
        int rejected;  // found but not matching the release's size and hash
    }

    /** Progress over byte totals. */
    interface Progress {
        /**
         * Both values are bytes: total is the sum of every depot entry's size, and done starts at
         * the bytes already verified before any copy.
         */
        void report(long done, long total);
        /**
         * Called with the target's file name just before a source is copied to it.
         */
        void file(String name);
    }

    private GameImport() {}

    private static final String TAG = "GTAVImport";

    /** Import from a picked folder tree. */
    static Result fromFolder(Context context, Uri tree, JSONArray assets,
                             File root, DepotDownloader.Verified verified,
                             Progress progress) throws Exception {
        ContentResolver cr = context.getContentResolver();
        Map<String, Depot> wanted = depot(assets, root);
        Result result = new Result();
        long total = total(wanted);
        // Already-verified entries count toward done at once, so a re-import that finds most files
        // in place starts its progress near the end.
        long done = skipVerified(wanted, verified, result);
        progress.report(done, total);

        // Candidate documents per depot path; a document whose reported size
        // differs from the depot entry is skipped (unknown sizes are kept).
        Map<String, List<Doc>> resolved = new HashMap<>();
        // The whole tree is listed before any copying. Several files can resolve to one depot
        // path, for example both "a/x.rpf" and "b/x.rpf" for "x.rpf", so each path collects a list
        // of candidates.
        for (Map.Entry<String, Doc> f : list(cr, tree).entrySet()) {
            Depot depot = match(wanted, f.getKey());
            if (depot == null || depot.handled) continue;
            if (f.getValue().size >= 0 && f.getValue().size != depot.size) continue;
            resolved.computeIfAbsent(depot.path, k -> new ArrayList<>())
                    .add(f.getValue());
        }
        Log.i(TAG, "folder: " + resolved.size() + " depot files found");

        // Try each candidate in turn until one installs.
        byte[] buffer = new byte[1024 * 1024];
        for (Depot depot : wanted.values()) {
            if (depot.handled) continue;
            List<Doc> matches = resolved.get(depot.path);
            if (matches == null) continue;
            progress.file(depot.target.getName());
            // A candidate that fails size or hash sets depot.rejected, and the loop goes on to the
            // next one. A later success sets handled, and countMissing then ignores the rejected
            // flag.
            for (Doc doc : matches) {
                try (InputStream in = cr.openInputStream(doc.uri)) {
                    // A document that cannot be opened throws out of the whole import rather than
                    // moving on to the next candidate.
                    if (in == null) throw new IOException(
                            "Cannot open " + depot.path);
                    if (install(depot, in, buffer, verified, result,
                            progress, done, total)) {
                        // done grows only by whole entries after a success; inside install,
                        // progress uses done plus the bytes copied so far.
                        done += depot.size;
                        break;
                    }
                }
            }
        }
        countMissing(wanted, result);
        progress.report(done, total);
        log(result);
        return result;
    }

    /** Like fromFolder, from a zip picked via the storage access framework. */
    static Result fromZip(Context context, Uri zip, JSONArray assets,
                          File root, DepotDownloader.Verified verified,
                          Progress progress) throws Exception {
        Map<String, Depot> wanted = depot(assets, root);
        Result result = new Result();
        long total = total(wanted);
        long done = skipVerified(wanted, verified, result);
        progress.report(done, total);

        byte[] buffer = new byte[1024 * 1024];
        // The archive is read once, in entry order, and each matching entry is installed as it is
        // reached. install reads until -1, which ZipInputStream returns at the end of the current
        // entry. A later entry that resolves to the same still-unhandled path gets its own try.
        try (InputStream in = context.getContentResolver().openInputStream(zip);
             ZipInputStream entries = new ZipInputStream(
                    new BufferedInputStream(in, 1024 * 1024))) {
            if (in == null) throw new IOException("Cannot open the zip");
            ZipEntry entry;
            while ((entry = entries.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                Depot depot = match(wanted, entry.getName());
                if (depot == null || depot.handled) continue;
                // getSize() is -1 when the entry header records no size, and such entries are
                // checked only by install.
                if (entry.getSize() >= 0 && entry.getSize() != depot.size) continue;
                progress.file(depot.target.getName());
                if (install(depot, entries, buffer, verified, result,
                        progress, done, total))
                    done += depot.size;
            }
        }
        countMissing(wanted, result);
        progress.report(done, total);
        log(result);
        return result;
    }

    /**
     * A repeated path in the assets replaces the earlier entry, because the map is keyed by path.
     */
    private static Map<String, Depot> depot(JSONArray assets, File root) throws Exception {
        Map<String, Depot> depot = new HashMap<>();
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            String path = asset.getString("path");
            // Never let a path name a file outside the game folder.
            File target = new File(root, path).getCanonicalFile();
            if (!target.getPath().equals(root.getPath() + "/" + path))
                throw new IOException("Invalid asset path");
            depot.put(path, new Depot(path, asset.getLong("bytes"),
                    asset.getString("sha256"), target));
        }
        return depot;
    }

    private static void countMissing(Map<String, Depot> wanted, Result r) {
        for (Depot d : wanted.values())
            if (!d.handled) { if (d.rejected) r.rejected++; else r.missing++; }
    }

    private static long total(Map<String, Depot> wanted) {
        long total = 0;
        for (Depot depot : wanted.values()) total += depot.size;
        return total;
    }

    private static long skipVerified(Map<String, Depot> wanted,
                                     DepotDownloader.Verified verified, Result r) {
        long done = 0;
        for (Depot depot : wanted.values()) {
            // Entries that Verified accepts are never copied again in this run.
            if (verified.known(depot.path, depot.target, depot.size, depot.sha)) {
                depot.handled = true;
                r.alreadyThere++;
                done += depot.size;
            }
        }
        return done;
    }

    /**
     * One release file. handled becomes true once the target holds the verified file, whether
     * through skipVerified or install. rejected stays set after a failed copy even if a later
     * candidate succeeds.
     */
    private static final class Depot {
        final String path;
        final long size;
        final String sha;
        final File target;
        boolean handled;
        boolean rejected;
        Depot(String path, long size, String sha, File target) {
            this.path = path; this.size = size; this.sha = sha; this.target = target;
        }
    }

    /** Resolve a source entry name to a depot path: separators normalized, then
     *  every suffix starting after a '/' is tried, so leading folders are ignored. */
    private static Depot match(Map<String, Depot> wanted, String name) {
        // For example, "Game\x64\a.rpf" becomes "Game/x64/a.rpf". The whole string is tried first,
        // then "x64/a.rpf" from just past the '/' at index 4, so the longest matching suffix wins.
        String candidate = name.replace('\\', '/');
        while (candidate.startsWith("/")) candidate = candidate.substring(1);
        int from = 0;
        while (from >= 0 && from < candidate.length()) {
            Depot depot = wanted.get(candidate.substring(from));
            if (depot != null) return depot;
            from = candidate.indexOf('/', from);
            // A trailing '/' leaves from equal to the length, which ends the loop without trying
            // an empty name.
            from = from < 0 ? -1 : from + 1;
        }
        return null;
    }

    /** Copy one source file into place, keeping it only if its size and SHA-256
     *  match the depot entry. */
    private static boolean install(Depot depot, InputStream stream, byte[] buffer,
                                   DepotDownloader.Verified verified, Result result,
                                   Progress progress, long done, long total)
            throws Exception {
        File parent = depot.target.getParentFile();
        if (!parent.mkdirs() && !parent.isDirectory())
            throw new IOException("Cannot create " + parent);
        // The space check covers the whole entry size and runs before any byte is written.
        if (parent.getUsableSpace() < depot.size)
            throw new IOException("Not enough free space");

        // Stage next to the target, hashing while copying, then rename into place;
        // the staging file is always removed afterwards.
        File staging = new File(parent, depot.target.getName()
                + "." + depot.sha + ".fuzzy-import");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try {
            long copied = 0;
            try (FileOutputStream out = new FileOutputStream(staging)) {
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    copied += read;
                    // Stopping early with copied set to -1 can never equal depot.size, so the
                    // staged file is discarded below.
                    if (copied > depot.size) {
                        copied = -1; // a source file larger than the depot entry says
                        break;
                    }
                    out.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    progress.report(done + copied, total);
                }
                // Forces the staged bytes to storage before the rename makes them visible under
                // the target name.
                out.getFD().sync();
            }
            StringBuilder hex = new StringBuilder();
            // The digest is written as lowercase hex, so the asset's sha256 must be lowercase for
            // the comparison to succeed.
            for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            if (copied == depot.size && hex.toString().equals(depot.sha)) {
                // rename replaces any existing target in one step within the same directory.
                Os.rename(staging.getPath(), depot.target.getPath());
                verified.remember(depot.path, depot.target, depot.sha);
                depot.handled = true;
                result.imported++;
                return true;
            }
            depot.rejected = true;
            Log.w(TAG, depot.path + ": does not match this release");
        } finally {
            // After a successful rename the staging path no longer exists, so only failed or
            // interrupted attempts reach delete.
            if (staging.exists() && !staging.delete())
                Log.w(TAG, "Cannot remove " + staging);
        }
        return false;
    }

    private static void log(Result r) {
        Log.i(TAG, "imported " + r.imported + ", already there " + r.alreadyThere
                + ", missing " + r.missing + ", rejected " + r.rejected);
    }

    /** A picked tree's file with the size the provider reports (-1 when none). */
    private static final class Doc {
        final Uri uri;
        final long size;
        Doc(Uri uri, long size) { this.uri = uri; this.size = size; }
    }

    /** Every file of a picked tree as a relative path mapped to its document. */
    private static Map<String, Doc> list(ContentResolver cr, Uri tree) {
        Map<String, Doc> files = new HashMap<>();
        Set<String> seen = new HashSet<>();
        // Breadth-first walk; each queue item is a document id paired with its relative path
        // prefix, which is empty for the root and ends in "/" otherwise.
        ArrayDeque<String[]> queue = new ArrayDeque<>();
        queue.add(new String[]{DocumentsContract.getTreeDocumentId(tree), ""});
        String[] props = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE};
        String dir = DocumentsContract.Document.MIME_TYPE_DIR;
        // Each directory id is listed at most once, so the walk always ends.
        while (!queue.isEmpty()) {
            String[] at = queue.poll();
            if (!seen.add(at[0])) continue;
            Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, at[0]);
            try (Cursor c = cr.query(children, props, null, null, null)) {
                while (c != null && c.moveToNext()) {
                    String id = c.getString(0);
                    String name = c.getString(1);
                    String type = c.getString(2);
                    String path = at[1] + name;
                    if (dir.equals(type)) queue.add(new String[]{id, path + "/"});
                    else files.put(path, new Doc(
                            DocumentsContract.buildDocumentUriUsingTree(tree, id),
                            c.isNull(3) ? -1 : c.getLong(3)));
                }
            } catch (Exception e) {
                // A directory that fails to list is logged, and its subtree is left out instead of
                // aborting the walk.
                Log.w(TAG, "listing " + at[1] + ": " + e);
            }
        }
        return files;
    }

}
