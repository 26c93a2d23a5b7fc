package com.bratelio.fuzzy;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** This APK's build stamp, and the update that release.json offers. */
final class AppUpdate {
    private AppUpdate() {}

    /** The APK file's modification time (the stamp VulkanDrivers.extractHooks uses), in UTC. */
    static String buildStamp(Context ctx) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmm", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(new File(ctx.getApplicationInfo().sourceDir).lastModified()));
    }

    /** release.json's apk entry when its versionCode is above the installed one, else null. */
    static JSONObject offered(Context ctx, JSONObject release) throws Exception {
        JSONObject apk = release.optJSONObject("apk");
        long installed = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).getLongVersionCode();
        return apk != null && apk.optLong("versionCode") > installed ? apk : null;
    }

    /**
     * Streams the APK from the index's host into a package-installer session, checks its size and
     * SHA-256, and commits it; InstallResult receives the outcome.
     */
    static void install(Context ctx, URL index, JSONObject apk) throws Exception {
        URL url = new URL(index, apk.getString("url"));
        if (!url.getHost().equals(index.getHost()) || !"https".equals(url.getProtocol()))
            throw new IOException("the update is not on " + index.getHost());
        long bytes = apk.optLong("bytes", -1);
        String sha = apk.optString("sha256", "");
        PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        if (bytes > 0) params.setSize(bytes);
        int id = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(id)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long copied = 0;
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(30_000);
            try {
                if (conn.getResponseCode() != 200)
                    throw new IOException(url.getHost() + " answered " + conn.getResponseCode());
                try (InputStream in = conn.getInputStream();
                     OutputStream out = session.openWrite("update.apk", 0, bytes)) {
                    byte[] buffer = new byte[65536];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        copied += n;
                        // A body longer than release.json says is cut off here.
                        if (bytes > 0 && copied > bytes) break;
                        out.write(buffer, 0, n);
                        digest.update(buffer, 0, n);
                    }
                    session.fsync(out);
                }
            } finally {
                conn.disconnect();
            }
            StringBuilder printed = new StringBuilder();
            for (byte b : digest.digest()) printed.append(String.format(Locale.ROOT, "%02x", b));
            if (bytes > 0 && copied != bytes || !sha.isEmpty() && !sha.equalsIgnoreCase(printed.toString())) {
                session.abandon();
                throw new IOException("the update does not match release.json");
            }
            // The installer fills in the result extras, so the intent must stay mutable.
            PendingIntent result = PendingIntent.getBroadcast(ctx, id,
                    new Intent(ctx, InstallResult.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            session.commit(result.getIntentSender());
        }
    }
}
