/*
 * Reads candidate release mirrors from two assets, probes each one at the same time over HTTPS and
 * ranks them, keeping the winner for indexUrl. candidates parses the asset lines through add.
 * probe runs test for every candidate on a thread pool and then demotes mirrors whose release lags
 * the newest. best picks a winner from the resulting Mirror states. indexUrl and choose share the
 * static chosen, chosenAt and pinned fields under the class lock: a pick from choose is returned
 * by every later call, while a probed pick is reused for ten minutes before the next call probes
 * again.
 */
package com.bratelio.fuzzy;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Release origins: candidate mirrors read from the assets, probed and ranked.
 */
final class Origins {
    /**
     * usable() covers only OK and NO_FILES.
     */
    static final int OK = 0;       // index answers and a file sample was measured
    static final int OLDER = 1;    // index answers, but lags the newest release seen this probe
    static final int NO_FILES = 2; // index only: alive, but no file sample was measured
    static final int DOWN = 3;     // index unreachable or unusable

    private static final String TAG = "GTAVOrigins";
    /**
     * Ten minutes (600_000 ms) before an unpinned, probed choice is probed again.
     */
    private static final long KEEP_MS = 10 * 60_000L;
    private static final int TIMEOUT_MS = 6000;   // connect and read alike
    /**
     * 2 << 20 is 2_097_152 bytes (2 MiB), the cap on both the index body and the file sample.
     */
    private static final int SAMPLE_BYTES = 2 << 20;
    /**
     * Wall-clock limit on the speed sample, counted from the file response onward.
     */
    private static final long SAMPLE_MS = 4000;

    /** Returns the chosen origin, probing the candidates when none is pinned or still fresh. */
    static synchronized URL indexUrl(Context context) throws IOException {
        long now = SystemClock.elapsedRealtime();
        // A pinned pick is returned however old it is, an unpinned one only while younger than
        // KEEP_MS; elapsedRealtime is monotonic, so changes to the wall clock neither shorten nor
        // extend this window.
        if (chosen != null && (pinned || now - chosenAt < KEEP_MS)) return chosen;
        List<URL> candidates = candidates(context);
        if (candidates.isEmpty()) throw new IOException("No release origin configured");

        // A lone candidate is used without probing. With several, a null from best (no OK or
        // NO_FILES mirror) falls back to the last candidate, which is the preload-url entry
        // whenever that line added a new valid https URL.
        Mirror winner = candidates.size() == 1 ? null : best(probe(candidates));

        chosen = winner != null ? winner.url : candidates.get(candidates.size() - 1);
        // Stamping now restarts the KEEP_MS window in the fallback case too, so a probe in which
        // every mirror failed is not repeated for ten minutes.
        chosenAt = now;
        Log.i(TAG, "release origin: " + chosen.getHost()
                + " (" + candidates.size() + " candidates)");
        return chosen;
    }

    /** Pins the picker's pick. */
    static synchronized void choose(URL url) {
        chosen = url;
        chosenAt = SystemClock.elapsedRealtime();
        // Once pinned, indexUrl never probes again, because nothing here clears the flag.
        pinned = true;
        Log.i(TAG, "release origin chosen: " + url.getHost());
    }

    private static URL chosen;
    private static long chosenAt;
    private static boolean pinned;

    /** origins.conf in order, then the first line of preload-url. */
    static List<URL> candidates(Context context) {
        List<URL> out = new ArrayList<>();
        // Order matters: indexUrl falls back to the last entry, and a duplicate keeps its first
        // position.
        for (String line : lines(context, "origins.conf")) add(out, line);
        List<String> preload = lines(context, "preload-url");
        if (!preload.isEmpty()) add(out, preload.get(0));
        return out;
    }

    /** Probes every candidate concurrently and times each from its own response. */
    static List<Mirror> probe(List<URL> candidates) {
        // newFixedThreadPool rejects a size of zero, hence the floor of one for an empty list;
        // otherwise each candidate gets its own thread, so all probes run at once.
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, candidates.size()));
        List<Future<Mirror>> jobs = new ArrayList<>();
        for (URL candidate : candidates) jobs.add(pool.submit(() -> test(candidate)));
        List<Mirror> out = new ArrayList<>();
        double newest = -1;
        for (int i = 0; i < candidates.size(); i++) {
            Mirror mirror;
            try {
                // Results are collected in candidate order. Each wait is capped at three times
                // TIMEOUT_MS (18 s), and a timeout, interruption or failure counts the candidate
                // as DOWN.
                mirror = jobs.get(i).get(TIMEOUT_MS * 3L, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                mirror = new Mirror(candidates.get(i));
            }
            // Only OK and NO_FILES mirrors count here; newest stays -1 when none is usable.
            if (mirror.usable()) newest = Math.max(newest, mirror.release);
            out.add(mirror);
        }
        pool.shutdownNow();   // a mirror that will not die in time must not stall the caller
        for (Mirror m : out) {
            // Example: releases 1_000_000_042 and 1_000_000_041 make the second OLDER, which also
            // removes it from best and from the picker's choosable rows; equal releases all keep
            // their state.
            if (m.usable() && m.release < newest) m.state = OLDER;
            Log.i(TAG, m.host() + ": " + describe(m));
        }
        return out;
    }

    /** Prefers the fastest OK mirror; failing that, the NO_FILES mirror with the lowest ping. */
    static Mirror best(List<Mirror> mirrors) {
        // An OK mirror replaces a NO_FILES best, but never the reverse. The comparisons are
        // strict, so ties keep the earlier mirror. OLDER and DOWN mirrors are never picked, so
        // null means no usable mirror.
        Mirror best = null;
        for (Mirror m : mirrors) {
            if (m.state == OK && (best == null || best.state != OK
                    || m.bytesPerSecond > best.bytesPerSecond)) best = m;
            else if (m.state == NO_FILES && (best == null || best.state == NO_FILES
                    && m.pingMs < best.pingMs)) best = m;
        }
        return best;
    }

    /**
     * Log text for one mirror; the picker formats its own rows.
     */
    static String describe(Mirror m) {
        switch (m.state) {
            case OK: return m.pingMs + " ms, "
                    + String.format(Locale.ROOT, "%.1f MB/s", m.bytesPerSecond / 1_048_576.0);
            case OLDER: return "an older release";
            case NO_FILES: return m.pingMs + " ms, index only";
            default: return "unavailable";
        }
    }

    private static void add(List<URL> out, String line) {
        String value = line.trim();
        // Anything after # is a comment, so a blank line or a comment-only line is skipped.
        int comment = value.indexOf('#');
        if (comment >= 0) value = value.substring(0, comment).trim();
        if (value.isEmpty()) return;
        try {
            URL url = new URL(value);
            // Only https origins are kept, which matches the HttpsURLConnection cast in test.
            if (!"https".equals(url.getProtocol())) return;
            // Duplicates are found by exact string form, so URLs that differ only in case or a
            // trailing slash are both kept.
            for (URL have : out) if (have.toString().equals(url.toString())) return;
            out.add(url);
        } catch (IOException e) {
            // MalformedURLException is an IOException, so a bad line is logged and skipped without
            // failing the whole list.
            Log.w(TAG, "origins.conf: not a URL: " + value);
        }
    }

    private static List<String> lines(Context context, String asset) {
        List<String> out = new ArrayList<>();
        // A read error partway through keeps the lines read so far.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                context.getAssets().open(asset), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) out.add(line);
        } catch (IOException e) {
            // Asset absent: no lines.
        }
        return out;
    }

    /** Fetches one mirror's index, then times a ranged read of its largest file. */
    private static Mirror test(URL candidate) {
        // The mirror starts as DOWN and each later stage raises its state, so an early return or
        // exception reports how far the probe got.
        Mirror mirror = new Mirror(candidate);
        try {
            // A check parameter carrying the current time is appended, so each probe requests a
            // distinct URL.
            HttpsURLConnection con = (HttpsURLConnection) new URL(
                    Uri.parse(candidate.toString()).buildUpon()
                            .appendQueryParameter("check", Long.toString(System.currentTimeMillis()))
                            .build()
                            .toString())
                    .openConnection();
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            // Redirects are not followed, so a 3xx answer is not 200 and leaves the mirror DOWN.
            con.setInstanceFollowRedirects(false);
            long sent = SystemClock.elapsedRealtime();
            JSONObject index;
            try {
                if (con.getResponseCode() != 200) return mirror;
                // Ping spans connecting, the TLS handshake and waiting for the status line,
                // because getResponseCode performs the request.
                mirror.pingMs = (int) (SystemClock.elapsedRealtime() - sent);
                try (InputStream in = con.getInputStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] data = new byte[8192];
                    for (int got; (got = in.read(data)) != -1; ) {
                        // An index larger than SAMPLE_BYTES leaves the mirror DOWN without being
                        // parsed.
                        if (body.size() + got > SAMPLE_BYTES) return mirror;
                        body.write(data, 0, got);
                    }
                    index = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
                }
            } finally {
                con.disconnect();
            }
            // optInt gives 0 when schema is missing, so only an explicit schema 1 goes on;
            // anything else stays DOWN.
            if (index.optInt("schema") != 1) return mirror;
            JSONObject apk = index.optJSONObject("apk");
            // Release rank is 1e9 when gameApp is non-blank, plus the apk versionCode. Example:
            // gameApp set and versionCode 42 give 1_000_000_042, while no gameApp and versionCode
            // 57 give 57, so any index naming gameApp outranks one that does not.
            mirror.release = (index.optString("gameApp", "").trim().isEmpty() ? 0.0 : 1e9)
                    + (apk == null ? 0 : apk.optInt("versionCode"));
            mirror.state = NO_FILES;

            // The largest file, not the first.
            JSONArray files = index.optJSONArray("files");
            JSONObject target = null;
            // Entries without url are skipped, a missing bytes counts as 0, and the strict
            // comparison keeps the first of equal sizes.
            for (int i = 0; files != null && i < files.length(); i++) {
                JSONObject entry = files.optJSONObject(i);
                if (entry != null && entry.has("url")
                        && (target == null || entry.optLong("bytes")
                                > target.optLong("bytes"))) target = entry;
            }
            if (target == null) return mirror;
            URL file = new URL(candidate, target.getString("url"));
            // The file URL is resolved against the index URL and must keep the same host and port;
            // a file elsewhere leaves the mirror NO_FILES.
            if (!file.getAuthority().equals(candidate.getAuthority())) return mirror;
            // A range caps the sample.
            HttpsURLConnection fc = (HttpsURLConnection) file.openConnection();
            fc.setConnectTimeout(TIMEOUT_MS);
            fc.setReadTimeout(TIMEOUT_MS);
            fc.setInstanceFollowRedirects(false);
            // A compressed body would measure the packer, not the mirror.
            fc.setRequestProperty("Accept-Encoding", "identity");
            // Asks for the first SAMPLE_BYTES bytes. A 200 from a server that ignores the range is
            // accepted too, since the read loop stops near SAMPLE_BYTES anyway.
            fc.setRequestProperty("Range", "bytes=0-" + (SAMPLE_BYTES - 1));
            try {
                int status = fc.getResponseCode();
                if (status != 206 && status != 200) return mirror;
                // The clock restarts after the response headers, so the speed leaves out
                // connection setup.
                sent = SystemClock.elapsedRealtime();
                long read = 0;
                byte[] sample = new byte[64 << 10];
                try (InputStream in = fc.getInputStream()) {
                    // read can pass SAMPLE_BYTES by up to one buffer, because the limit is checked
                    // before each read.
                    for (int got; read < SAMPLE_BYTES && (got = in.read(sample)) != -1; ) {
                        read += got;
                        // By clock too: a slow mirror ends the sample after SAMPLE_MS.
                        if (SystemClock.elapsedRealtime() - sent > SAMPLE_MS) break;
                    }
                }
                // Clamping to 1 ms avoids dividing by zero on an instant read.
                long ms = Math.max(1, SystemClock.elapsedRealtime() - sent);
                // At least 65_536 bytes (the buffer size) must arrive for OK; a shorter sample
                // keeps NO_FILES. Example: 2_097_152 bytes in 1000 ms give 2_097_152 bytes per
                // second, shown as 2.0 MB/s.
                if (read >= sample.length) {
                    mirror.bytesPerSecond = 1000.0 * read / ms;
                    mirror.state = OK;
                }
            } finally {
                fc.disconnect();
            }
        } catch (Exception e) {
            // The state reached so far stands.
        }
        return mirror;
    }

    /**
     * One probe result: url is fixed, test fills in state, pingMs, bytesPerSecond and release, and
     * probe may later lower state to OLDER. A pingMs or release of -1 means it was not measured.
     */
    static final class Mirror {
        final URL url;
        int state = DOWN;
        int pingMs = -1;
        double bytesPerSecond;
        double release = -1;

        Mirror(URL url) { this.url = url; }
        String host() { return url.getHost(); }
        boolean usable() { return state == OK || state == NO_FILES; }
    }
}
