/*
 * Manages custom Vulkan driver packs kept under files/drivers, one folder per pack, each described
 * by meta.json. Packs arrive either as a zip from a content Uri or as a download listed in the
 * server index, checked by size and SHA-256. Both routes go through importPack(), which stages the
 * zip in the cache, unpacks its flat entries and validates the result with read(). That same check
 * makes installed() list a folder. environment() turns a chosen folder into the string handed to
 * an emulator process, first extracting hook libraries from the APK.
 */
package com.bratelio.fuzzy;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** AdrenoTools custom drivers, swapped in for the emulator used on each session. */
final class VulkanDrivers {

    static final String PREF = "vulkanDriver";
    static final String RECOMMENDED_NAME = "DD-Turnip v0.5.0";
    /**
     * extractHooks() copies each of these from lib/arm64-v8a in the APK, and fails if any is
     * absent.
     */
    private static final String[] HOOKS = {
        "libhook_impl.so",
        "libmain_hook.so",
        "libfile_redirect_hook.so",
        "libgsl_alloc_hook.so",
    };

    private VulkanDrivers() {}

    /** Offered on Adreno, or wherever the system lacks Vulkan 1.3. */
    static boolean offered(Context ctx) {
        return adreno() || !systemHas13(ctx);
    }

    /** True on Qualcomm SoCs. */
    static boolean adreno() {
        // SOC_MANUFACTURER exists only from API 31. Older releases fall back to searching
        // Build.HARDWARE for "qcom".
        return Build.VERSION.SDK_INT >= 31
                ? "QTI".equalsIgnoreCase(Build.SOC_MANUFACTURER)
                : Build.HARDWARE.toLowerCase(Locale.ROOT).contains("qcom");
    }

    static boolean systemHas13(Context ctx) {
        // The version value packs the major number from bit 22 and the minor from bit 12, as
        // Vulkan API versions do, so this asks for at least 1.3.
        return ctx.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, (1 << 22) | (3 << 12));
    }

    /** Highest Vulkan level the system exposes, "1.N". */
    static String systemVersion(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        // Tries 1.3 down to 1.0 and reports the first one the system declares.
        for (int minor = 3; minor >= 0; minor--) {
            if (pm.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION,
                    (1 << 22) | (minor << 12))) {
                return "1." + minor;
            }
        }
        return "none";
    }

    private static File root(Context ctx) {
        return new File(ctx.getFilesDir(), "drivers");
    }

    // ---- Installed packs -------------------------------------------------

    static final class Driver {
        final String folder;
        final String name;
        final String version;
        final String library;

        Driver(String folder, String name, String version, String library) {
            this.folder = folder;
            this.name = name;
            this.version = version;
            this.library = library;
        }

        String label() {
            return version.isEmpty() ? name : name + " " + version;
        }
    }

    static List<Driver> installed(Context ctx) {
        List<Driver> out = new ArrayList<>();
        // listFiles() gives null when the folder does not exist yet, which yields an empty list.
        // Sorting fixes the order that installedRecommended() scans.
        File[] dirs = root(ctx).listFiles();
        if (dirs == null) return out;
        Arrays.sort(dirs);
        for (File dir : dirs) {
            Driver d = read(dir);
            if (d != null) out.add(d);
        }
        return out;
    }

    /**
     * Returns null if meta.json is missing or unparsable, lacks libraryName, or names a library
     * file that is not in the folder.
     */
    private static Driver read(File dir) {
        try {
            JSONObject meta = new JSONObject(
                    new String(readAll(new FileInputStream(new File(dir, "meta.json"))),
                    "UTF-8"));
            String library = meta.getString("libraryName");
            if (!new File(dir, library).isFile()) return null;
            return new Driver(dir.getName(),
                    meta.optString("name", dir.getName()),
                    meta.optString("driverVersion", ""),
                    library);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Install an AdrenoTools pack. Validates meta.json and the library it
     * points at before accepting it.
     */
    static Driver importPack(Context ctx, Uri uri) throws IOException {
        File staged = new File(ctx.getCacheDir(), "driver-import.zip");
        try (InputStream in = ctx.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(staged)) {
            // openInputStream may return null instead of throwing.
            if (in == null) throw new IOException("cannot open " + uri);
            copy(in, out);
        }
        try (ZipFile zip = new ZipFile(staged)) {
            ZipEntry metaEntry = zip.getEntry("meta.json");
            if (metaEntry == null) {
                throw new IOException("no meta.json: not an AdrenoTools driver pack");
            }
            JSONObject meta;
            try {
                meta = new JSONObject(new String(readAll(zip.getInputStream(metaEntry)),
                        "UTF-8"));
            } catch (JSONException e) {
                throw new IOException("meta.json: " + e.getMessage());
            }
            String library = meta.optString("libraryName", "");
            if (library.isEmpty() || zip.getEntry(library) == null) {
                throw new IOException("the pack has no driver library (libraryName)");
            }
            // Example: name "DD-Turnip v0.5.0" with no driverVersion gives "DD-Turnip_v0.5.0-".
            // Each run of other characters becomes one underscore.
            String folder = (meta.optString("name", "driver") + "-"
                    + meta.optString("driverVersion", "")).replaceAll("[^A-Za-z0-9._-]+", "_");
            File dir = new File(root(ctx), folder);
            // A pack with the same folder name replaces the old one entirely.
            deleteTree(dir);
            if (!dir.mkdirs()) throw new IOException("cannot create " + dir);

            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) continue;
                String name = entry.getName();
                // Only top-level files are written, and names with separators or a leading dot are
                // skipped, so every write lands directly in dir. A libraryName inside a subfolder
                // is therefore not unpacked and fails the read() below.
                if (name.contains("/") || name.contains("\\") || name.startsWith(".")) {
                    continue;
                }
                try (InputStream in = zip.getInputStream(entry);
                     OutputStream out = new FileOutputStream(new File(dir, name))) {
                    copy(in, out);
                }
            }
            Driver driver = read(dir);
            if (driver == null) throw new IOException("the pack did not unpack");
            return driver;
        } finally {
            // The staged copy is removed whether the import succeeds or throws.
            staged.delete();
        }
    }

    /** The first installed driver whose name starts with the recommended name. */
    static Driver installedRecommended(Context ctx) {
        for (Driver driver : installed(ctx)) {
            // Matched by prefix, so names with text after RECOMMENDED_NAME also count.
            if (driver.name.startsWith(RECOMMENDED_NAME)) return driver;
        }
        return null;
    }

    /** The driver the configured server offers, or NotOffered if it has none. */
    static Driver downloadRecommended(Context ctx) throws IOException {
        URL index = Origins.indexUrl(ctx);
        JSONObject listing;
        try {
            // The index is capped at 1 MiB and needs no digest.
            listing = new JSONObject(new String(fetch(index, 1 << 20, null), "UTF-8"));
        } catch (JSONException e) {
            throw new IOException("release.json: " + e.getMessage());
        }
        JSONArray drivers = listing.optJSONArray("drivers");
        if (drivers == null || drivers.length() == 0) {
            throw new NotOffered("this server offers no driver yet");
        }
        // Only the first listed driver is considered.
        JSONObject asset = drivers.optJSONObject(0);
        // The url is resolved against the index URL and must stay on the same host over https.
        URL url = new URL(index, asset.optString("url"));
        if (!url.getHost().equals(index.getHost()) || !"https".equals(url.getProtocol())) {
            throw new IOException("the driver is not on " + index.getHost());
        }
        long bytes = asset.optLong("bytes", -1);
        String sha = asset.optString("sha256", "");
        File staged = new File(ctx.getCacheDir(), "driver-download.zip");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (OutputStream write = new FileOutputStream(staged)) {
                // With a declared size the cap is size + 1. Example: bytes 1000 lets fetch accept
                // up to 1001 bytes, and the length check below rejects 1001. Without a size, the
                // cap is 64 MiB.
                write.write(fetch(url,
                        bytes > 0 ? (int) bytes + 1 : 64 << 20, digest));
            }
            StringBuilder printed = new StringBuilder();
            for (byte b : digest.digest()) printed.append(String.format(Locale.ROOT, "%02x", b));
            // A missing or non-positive size skips the length check, and an empty sha256 skips the
            // hash check. The digest is printed as lowercase hex and compared case-insensitively.
            if (bytes > 0 && staged.length() != bytes
                    || !sha.isEmpty() && !sha.equalsIgnoreCase(printed.toString())) {
                throw new IOException("the download does not match release.json");
            }
            // The verified file goes through the same import path as a user-picked pack.
            return importPack(ctx, Uri.fromFile(staged));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e.toString());
        } finally {
            staged.delete();
        }
    }

    /**
     * Marks "nothing to offer" (an empty listing, or a 404/410 from fetch) separately from other
     * I/O failures, so callers can tell them apart by type.
     */
    static final class NotOffered extends IOException {
        NotOffered(String why) {
            super(why);
        }
    }

    static byte[] fetch(URL url, int limit, MessageDigest digest) throws IOException {
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        // Redirects are not followed, so any 3xx response fails the code != 200 check.
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(30_000);
        conn.setRequestProperty("Cache-Control", "no-cache");
        try {
            int code = conn.getResponseCode();
            if (code == 404 || code == 410) {
                throw new NotOffered(url.getHost() + " has no " + url.getPath());
            }
            if (code != 200) throw new IOException(url.getHost() + " answered " + code);
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    if (digest != null) digest.update(buf, 0, n);
                    // The limit is checked after each chunk, so up to one 64 KiB buffer past it is
                    // read before the throw.
                    if (out.size() > limit) {
                        throw new IOException("the download is larger than release.json says");
                    }
                }
                return out.toByteArray();
            }
        } finally {
            conn.disconnect();
        }
    }

    static void remove(Context ctx, String folder) {
        deleteTree(new File(root(ctx), folder));
    }

    // ---- The emulator's environment -------------------------------------

    /**
     * The "|"-separated driver settings for one session's emulator process,
     * or null for the system driver.
     */
    static String environment(Context ctx, String folder) throws IOException {
        // A null or empty folder, or a pack that no longer reads, means the system driver.
        if (folder == null || folder.isEmpty()) return null;
        File dir = new File(root(ctx), folder);
        Driver driver = read(dir);
        if (driver == null) return null; // the pack was removed: fall back to stock
        File hooks = new File(ctx.getFilesDir(), "adrenotools/hooks");
        File tmp = new File(ctx.getFilesDir(), "adrenotools/tmp");
        extractHooks(ctx, hooks);
        tmp.mkdirs();
        // Example:
        // "/data/.../drivers/X|libvulkan_x.so|/data/.../adrenotools/hooks|/data/.../adrenotools/tmp";
        // the second field is only the library's file name.
        return dir.getAbsolutePath() + '|' + driver.library + '|'
                + hooks.getAbsolutePath() + '|' + tmp.getAbsolutePath();
    }

    /** The four hooks ship inside the APK; extract them once per APK build. */
    private static void extractHooks(Context ctx, File hooks) throws IOException {
        String apk = ctx.getApplicationInfo().sourceDir;
        // The APK's modification time serves as the stamp. The ".apk" marker is written only after
        // every hook is copied, so an interrupted extraction or a new APK leads to a fresh
        // extraction.
        String stamp = Long.toString(new File(apk).lastModified());
        File marker = new File(hooks, ".apk");
        if (marker.isFile()
                && stamp.equals(new String(readAll(new FileInputStream(marker)), "UTF-8"))) {
            return;
        }
        deleteTree(hooks);
        if (!hooks.mkdirs()) throw new IOException("cannot create " + hooks);
        try (ZipFile zip = new ZipFile(apk)) {
            for (String name : HOOKS) {
                ZipEntry entry = zip.getEntry("lib/arm64-v8a/" + name);
                if (entry == null) throw new IOException("the APK has no " + name);
                try (InputStream in = zip.getInputStream(entry);
                     OutputStream out = new FileOutputStream(new File(hooks, name))) {
                    copy(in, out);
                }
            }
        }
        try (OutputStream out = new FileOutputStream(marker)) {
            out.write(stamp.getBytes("UTF-8"));
        }
    }

    // ---- Small stream helpers -------------------------------------------

    private static byte[] readAll(InputStream in) throws IOException {
        // Closes the stream it is given, which lets callers pass a freshly opened one inline.
        try (InputStream held = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(held, out);
            return out.toByteArray();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[65536];
        // Stops at the first read returning 0 or -1.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }

    /**
     * Deletes children before the node itself. Failed deletions are ignored, and a missing node is
     * a no-op.
     */
    private static void deleteTree(File node) {
        File[] kids = node.listFiles();
        if (kids != null) for (File kid : kids) deleteTree(kid);
        node.delete();
    }
}
