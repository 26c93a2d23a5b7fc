/*
 * Detects new abnormal deaths of the ":game" process and turns the newest one into a text report.
 * collect reads up to 16 of the system's exit records for this package and compares the newest
 * reportable game record against a timestamp stored in preferences. Only a strictly newer record
 * is reported, and the stored mark then moves to it. report assembles the exit details, app and
 * device information and two logcat dumps. The text is written to GameCrash.log in the given
 * directory and copied to Downloads through MediaStore. The returned Found carries both locations,
 * and share later sends the Downloads copy.
 */
package com.bratelio.fuzzy;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * Turns an abnormal game-process death into a shareable report: the exit reason (from the
 * system's historical exit records), the tail of logcat for the crashed process and a copy in
 * the public Downloads dir.
 * <p>
 * Each exit record is reported at most once; on the very first check all existing history is
 * marked as seen.
 */
final class CrashReport {
    private static final String TAG = "GTAVCrash";
    private static final String PREFS = "crash-report";
    private static final String KEY_SEEN = "seenAt";
    /**
     * Line cap for the crash-buffer dump.
     */
    private static final int CRASH_LINES = 1500;
    /**
     * Line cap for the dump of the game process's own log lines.
     */
    private static final int GAME_LINES = 6000;

    private CrashReport() {}

    /**
     * The most recent unreported abnormal game-process death, its report written to
     * {@code dir/GameCrash.log} and copied to Download/. Null when there is nothing new.
     */
    static Found collect(Context ctx, File dir) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long newestKnown = 0;
        ApplicationExitInfo newest = null;
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // A pid of 0 asks for records of any process of the package; at most 16 are returned.
        for (ApplicationExitInfo r : am.getHistoricalProcessExitReasons(
                ctx.getPackageName(), 0, 16)) {
            // Counts every record, including non-game ones, so the first-run mark covers all
            // history.
            newestKnown = Math.max(newestKnown, r.getTimestamp());
            if (!r.getProcessName().endsWith(":game") || !reportable(r.getReason())) continue;
            if (newest == null || r.getTimestamp() > newest.getTimestamp()) newest = r;
        }
        if (!prefs.contains(KEY_SEEN)) {
            // First look ever: treat all existing history as already seen.
            prefs.edit().putLong(KEY_SEEN, Math.max(newestKnown, System.currentTimeMillis())).apply();
            return null;
        }
        // If several game deaths happened since the last check, only the newest is reported, and
        // the mark moves past the others.
        if (newest == null || newest.getTimestamp() <= prefs.getLong(KEY_SEEN, 0)) return null;
        // The mark is saved before the report is written, so a failed write does not cause the
        // same crash to be reported again.
        prefs.edit().putLong(KEY_SEEN, newest.getTimestamp()).apply();

        String report = report(ctx, newest);
        File log = new File(dir, "GameCrash.log");
        // A write failure is only logged; Found still points at this path.
        try (OutputStream out = new FileOutputStream(log)) {
            out.write(report.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.w(TAG, "GameCrash.log: " + e);
        }
        // Locale.ROOT keeps the file name's digits stable across device locales.
        String name = "GameCrash-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT)
                .format(new Date(newest.getTimestamp())) + ".txt";
        Uri shared = toDownloads(ctx, name, report);
        return new Found(newest.getReason(), log, shared, name);
    }

    /**
     * Any reason not listed here, such as a normal or user-requested exit, is never reported.
     */
    private static boolean reportable(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_LOW_MEMORY:
            case ApplicationExitInfo.REASON_CRASH:
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
            case ApplicationExitInfo.REASON_ANR:
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return true;
            default:
                return false;
        }
    }

    private static String reasonName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "killed for low memory";
            case ApplicationExitInfo.REASON_CRASH: return "Java crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "native crash";
            case ApplicationExitInfo.REASON_ANR: return "not responding (ANR)";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "failed to start";
            default: return "reason " + reason;
        }
    }

    private static String report(Context ctx, ApplicationExitInfo r) {
        // Starts with room for 1 << 20 characters, since the two logcat dumps can run to thousands
        // of lines.
        StringBuilder sb = new StringBuilder(1 << 20);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT);
        sb.append("GTA V (Fuzzy) game crash report\n");
        sb.append("Crashed: ").append(fmt.format(new Date(r.getTimestamp()))).append('\n');
        sb.append("Reason: ").append(reasonName(r.getReason()));
        if (r.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE)
            sb.append(", signal ").append(r.getStatus());
        sb.append('\n');
        if (r.getDescription() != null) sb.append("Description: ").append(r.getDescription()).append('\n');
        // PSS and RSS come in kilobytes; the integer division by 1024 gives truncated megabytes.
        sb.append("Process: ").append(r.getProcessName()).append(" pid ").append(r.getPid())
                .append(", PSS ").append(r.getPss() / 1024).append(" MB, RSS ")
                .append(r.getRss() / 1024).append(" MB\n");
        // If package info fails, the App line is left out and the rest of the report continues.
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            sb.append("App: ").append(ctx.getPackageName()).append(' ').append(pi.versionName)
                    .append(" (").append(pi.getLongVersionCode()).append("), build ")
                    .append(AppUpdate.buildStamp(ctx)).append('\n');
        } catch (Exception ignored) {}
        sb.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" (").append(Build.DEVICE).append("), Android ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(')');
        // The SoC fields exist only from API 31.
        if (Build.VERSION.SDK_INT >= 31)
            sb.append(", ").append(Build.SOC_MANUFACTURER).append(' ').append(Build.SOC_MODEL);
        sb.append('\n');

        sb.append("\n===== Crash (DEBUG / crash buffer) =====\n");
        // Starts the dump 60 seconds before the crash, at logcat's yearless -T time format; the
        // filter keeps DEBUG at all levels, libc fatal, AndroidRuntime errors and silences every
        // other tag.
        logcat(sb, CRASH_LINES, "-T",
                new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.ROOT)
                        .format(new Date(r.getTimestamp() - 60_000)),
                "-b", "crash", "-b", "main", "DEBUG:V", "libc:F", "AndroidRuntime:E", "*:S");

        sb.append("\n===== Game process ").append(r.getPid()).append(" (last ")
                .append(GAME_LINES).append(" lines) =====\n");
        // Every line the crashed pid logged in the main, system and crash buffers; only the last
        // GAME_LINES survive.
        logcat(sb, GAME_LINES, "-b", "main", "-b", "system", "-b", "crash",
                "--pid=" + r.getPid());
        return sb.toString();
    }

    /** Appends the last {@code keep} lines of a logcat dump run with the given arguments. */
    private static void logcat(StringBuilder sb, int keep, String... args) {
        // "-d" makes logcat dump and exit instead of following, so the read loop below ends.
        String[] cmd = new String[args.length + 4];
        cmd[0] = "logcat";
        cmd[1] = "-d";
        cmd[2] = "-v";
        cmd[3] = "threadtime";
        System.arraycopy(args, 0, cmd, 4, args.length);
        // Ring buffer: once keep lines are held, each new line evicts the oldest.
        ArrayDeque<String> tail = new ArrayDeque<>(keep);
        try {
            // stderr is merged, so logcat's own error text ends up in the tail.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null;) {
                    if (tail.size() == keep) tail.removeFirst();
                    tail.addLast(line);
                }
            }
            // Called after the output is read to its end, so the process can exit before the wait.
            p.waitFor();
        } catch (Exception e) {
            // Lines read before the failure are still appended after this note.
            sb.append("(logcat failed: ").append(e).append(")\n");
        }
        if (tail.isEmpty()) sb.append("(no lines)\n");
        for (String line : tail) sb.append(line).append('\n');
    }

    private static Uri toDownloads(Context ctx, String name, String text) {
        try {
            ContentResolver cr = ctx.getContentResolver();
            ContentValues v = new ContentValues();
            // RELATIVE_PATH places the file in the public Download directory.
            v.put(MediaStore.Downloads.DISPLAY_NAME, name);
            v.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
            v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            Uri u = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            // A null Uri means the insert failed; no copy exists to share.
            if (u == null) return null;
            try (OutputStream out = cr.openOutputStream(u)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            return u;
        } catch (Exception e) {
            Log.w(TAG, "Downloads copy: " + e);
            return null;
        }
    }

    /** Hands the report to the system share sheet. */
    static void share(Activity act, Found crash) {
        // Nothing is shared when the Downloads copy failed.
        if (crash.shared == null) return;
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_STREAM, crash.shared);
        send.putExtra(Intent.EXTRA_SUBJECT, crash.sharedName);
        // Lets the chosen app read the content Uri without holding storage permission itself.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        act.startActivity(Intent.createChooser(send, crash.sharedName));
    }

    /**
     * Result of collect: the exit reason, the local log file, the Downloads Uri (null if the copy
     * failed) and its display name.
     */
    static final class Found {
        final int reason;
        final File file;
        final Uri shared;
        final String sharedName;

        Found(int reason, File file, Uri shared, String sharedName) {
            this.reason = reason;
            this.file = file;
            this.shared = shared;
            this.sharedName = sharedName;
        }

        boolean lowMemory() {
            return reason == ApplicationExitInfo.REASON_LOW_MEMORY;
        }
    }
}
