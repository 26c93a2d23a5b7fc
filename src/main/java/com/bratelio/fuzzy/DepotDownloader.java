/*
 * Downloads a list of files in parallel, resumes from partial files and checks each file's SHA-256
 * before moving it into place. `download` builds one Target per Item and opens its `.fuzzy-part`
 * data file and `.fuzzy-chunks` sidecar. It counts chunks already on disk, queues the rest as
 * Jobs, and then starts `WORKERS` threads that drain the shared queue through `fetch`. After each
 * chunk is written, `Target.finished` flushes it, marks it in the sidecar and extends the running
 * hash over the contiguous completed prefix. When a target's last chunk lands, `complete` compares
 * the digest, renames the file and records it in Verified. The queue, the `received` counter and
 * `failure` are shared by all workers, and the queue's monitor guards `failure`.
 */
package com.bratelio.fuzzy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.system.Os;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

final class DepotDownloader {
    private static final String TAG = "GTAVDepot";
    /**
     * Chunk i covers bytes [i*CHUNK, min(size, (i+1)*CHUNK)); for example a 70 MiB file has three
     * chunks, and the last one holds 6 MiB.
     */
    static final long CHUNK = 32L * 1024 * 1024;
    static final int WORKERS = 6;
    /**
     * Tries per chunk within one `fetch` call, with exponential backoff between them.
     */
    private static final int ATTEMPTS = 5;

    interface Opener { HttpURLConnection open(URL url) throws IOException; }
    interface Progress { void report(long done, long total); }

    /**
     * Stores "size:lastModified:sha" per relative path; `known` is true only if the file exists at
     * the expected size and that stored string still matches, so touching the file's mtime
     * invalidates the record.
     */
    static final class Verified {
        private final SharedPreferences prefs;
        Verified(Context context) { prefs = context.getSharedPreferences("depot-verified", Context.MODE_PRIVATE); }
        boolean known(String relative, File file, long size, String sha) {
            return file.isFile() && file.length() == size &&
                    (size + ":" + file.lastModified() + ":" + sha).equals(prefs.getString(relative, ""));
        }
        void remember(String relative, File file, String sha) {
            prefs.edit().putString(relative, file.length() + ":" + file.lastModified() + ":" + sha).apply();
        }
    }

    static final class Item {
        final File file;
        final String relative;
        final long size;
        final String sha256;
        final URL url;
        Item(File file, String relative, long size, String sha256, URL url) {
            this.file = file; this.relative = relative; this.size = size;
            this.sha256 = sha256; this.url = url;
        }
    }

    private final Opener opener;
    private final Progress progress;
    private final Verified verified;
    /**
     * Jobs not yet taken by a worker; its monitor also serialises the first write to `failure`.
     */
    private final ArrayDeque<Job> queue = new ArrayDeque<>();
    /**
     * Bytes counted for this run: chunks already done at start plus bytes written by workers,
     * minus the bytes of any failed attempt.
     */
    private final AtomicLong received = new AtomicLong();
    /**
     * Bytes outside these items, added to `received` only for progress reports.
     */
    private long base;
    private long total;
    private long lastReport;
    /**
     * First exception from any worker; once set, `next()` hands out no more jobs and `fetch` stops
     * retrying.
     */
    private volatile Exception failure;

    DepotDownloader(Opener opener, Progress progress, Verified verified) {
        this.opener = opener; this.progress = progress; this.verified = verified;
    }

    /**
     * `existingBytes` and `totalBytes` feed only progress. Throws the first worker failure after
     * every thread has joined, and always closes every opened target.
     */
    void download(List<Item> items, long existingBytes, long totalBytes) throws Exception {
        base = existingBytes;
        total = totalBytes;
        List<Target> targets = new ArrayList<>();
        long queued = 0;
        try {
            for (Item item : items) {
                Target target = new Target(item);
                target.open();
                targets.add(target);
                for (int chunk = 0; chunk < target.chunks; chunk++) {
                    if (target.done[chunk]) received.addAndGet(target.end(chunk) - target.start(chunk));
                    else {
                        queue.add(new Job(target, chunk));
                        queued += target.end(chunk) - target.start(chunk);
                    }
                }
            }
            // The free-space check uses only the first item's directory and compares it with the
            // bytes still to fetch.
            File parent = items.isEmpty() ? null : items.get(0).file.getParentFile();
            if (parent != null && parent.getUsableSpace() < queued)
                throw new IOException("Not enough free space");
            Log.i(TAG, items.size() + " files, " + queue.size() + " chunks (" +
                    (queued / (1024 * 1024)) + " MB) on " + WORKERS + " connections");
            // Hashes each target's already-done prefix before workers start, so the digest sees
            // bytes strictly in file order whatever order chunks finish in.
            for (Target target : targets) target.hashContiguous();
            // Targets fully present at open have no queued jobs, so they are verified and renamed
            // here.
            for (Target target : targets) if (target.remaining == 0) target.complete();
            List<Thread> workers = new ArrayList<>();
            for (int i = 0; i < WORKERS; i++) {
                Thread worker = new Thread(this::work, "depot-" + i);
                workers.add(worker);
                worker.start();
            }
            for (Thread worker : workers) worker.join();
            if (failure != null) throw failure;
            // Forced so the final figure bypasses the 250 ms throttle.
            report(true);
        } finally {
            for (Target target : targets) target.close();
        }
    }

    private Job next() {
        // Checked under the lock so that no new job is handed out after a failure is recorded.
        synchronized (queue) { return failure != null ? null : queue.poll(); }
    }

    private void work() {
        byte[] buffer = new byte[256 * 1024];
        for (Job job; (job = next()) != null;) {
            try {
                fetch(job, buffer);
                // `finished` returns true once per target, after the last of its chunks, so
                // `complete` runs on exactly one worker.
                if (job.target.finished(job.chunk)) job.target.complete();
            } catch (Exception e) {
                // Only the first exception is kept; this worker exits, and the others stop after
                // their current fetch.
                synchronized (queue) { if (failure == null) failure = e; }
                Log.w(TAG, "stopped: " + e);
                return;
            }
        }
    }

    private void fetch(Job job, byte[] buffer) throws Exception {
        Target target = job.target;
        long start = target.start(job.chunk), end = target.end(job.chunk);
        IOException last = null;
        for (int attempt = 0; attempt < ATTEMPTS && failure == null; attempt++) {
            HttpURLConnection connection = opener.open(target.item.url);
            long copied = 0;
            try {
                // A single chunk covering the whole file is fetched without a Range header
                boolean whole = start == 0 && end == target.item.size;
                // The Range end is inclusive: chunk 1 of a 70 MiB file requests
                // bytes=33554432-67108863.
                if (!whole) connection.setRequestProperty("Range", "bytes=" + start + "-" + (end - 1));
                int status = connection.getResponseCode();
                // A whole-file request accepts 200 or 206. A ranged request needs 206 and a
                // Content-Range of exactly "bytes start-(end-1)/size".
                if (whole ? status != 200 && status != 206 : status != 206 ||
                        !("bytes " + start + "-" + (end - 1) + "/" + target.item.size).equals(
                                connection.getHeaderField("Content-Range")))
                    throw new IOException("Unexpected download response " + status + " for " +
                            target.item.file.getName());
                try (InputStream input = connection.getInputStream()) {
                    for (int read; (read = input.read(buffer)) != -1;) {
                        long next = copied + read;
                        if (next > end - start) throw new IOException("Download exceeds declared size");
                        ByteBuffer data = ByteBuffer.wrap(buffer, 0, read);
                        long offset = start + copied;
                        while (data.hasRemaining()) offset += target.channel.write(data, offset);
                        received.addAndGet(read);
                        report(false);
                        copied = next;
                    }
                }
                if (copied != end - start)
                    throw new IOException("Incomplete download of " + target.item.file.getName());
                return;
            } catch (IOException e) {
                // Takes back this attempt's bytes from the counter, because the next attempt
                // rewrites the chunk from its start.
                last = e; received.addAndGet(-copied);
                Log.w(TAG, target.item.file.getName() + " chunk " + job.chunk +
                        " attempt " + (attempt + 1) + ": " + e.getMessage());
                // Backoff of 1, 2, 4, 8, then 16 seconds; the shift is capped at 4.
                SystemClock.sleep(1000L << Math.min(attempt, 4));
            } finally {
                connection.disconnect();
            }
        }
        // `last` is null only when a failure elsewhere stopped the loop before any attempt.
        throw last != null ? last : new IOException("Download stopped");
    }

    /**
     * Throttles to one report per 250 ms; the lock guards only the timestamp, and the callback may
     * run on any worker thread.
     */
    private void report(boolean force) {
        long now = SystemClock.elapsedRealtime();
        synchronized (this) {
            if (!force && now - lastReport < 250) return;
            lastReport = now;
        }
        progress.report(Math.min(total, base + received.get()), total);
    }

    /**
     * Per-item on-disk state: the data file, one sidecar byte per chunk, done flags, and a SHA-256
     * digest fed up to `hashedTo`.
     */
    private final class Target {
        final Item item;
        final File part, chunksFile;
        final int chunks;
        final boolean[] done;
        RandomAccessFile data, sidecar;
        FileChannel channel;
        MessageDigest digest;
        long hashedTo;
        int remaining;

        Target(Item item) throws IOException {
            this.item = item;
            File parent = item.file.getParentFile();
            // The expected hash is part of the names, so a new hash for the same file starts a
            // fresh partial.
            part = new File(parent, item.file.getName() + "." + item.sha256 + ".fuzzy-part");
            chunksFile = new File(parent, item.file.getName() + "." + item.sha256 + ".fuzzy-chunks");
            // Always at least one chunk: a zero-byte file gets chunk 0 with start 0 and end 0,
            // fetched as a whole-file request.
            chunks = (int) Math.max(1, (item.size + CHUNK - 1) / CHUNK);
            done = new boolean[chunks];
        }

        void open() throws Exception {
            File parent = part.getParentFile();
            if (!parent.mkdirs() && !parent.isDirectory()) throw new IOException("Cannot create " + parent);
            // A part file longer than the item is deleted and restarted from nothing.
            if (part.length() > item.size && !part.delete()) throw new IOException("Cannot reset partial file");
            long partial = part.length();
            // The sidecar is trusted only once the part file has full length. A sidecar of the
            // wrong length leaves the table at zero, so every chunk is fetched again.
            if (chunksFile.isFile() && partial == item.size) {
                byte[] table = new byte[chunks];
                try (RandomAccessFile file = new RandomAccessFile(chunksFile, "r")) {
                    if (file.length() == chunks) file.readFully(table);
                }
                for (int i = 0; i < chunks; i++) done[i] = table[i] == 1;
            } else {
                if (chunksFile.isFile() && !chunksFile.delete()) throw new IOException("Cannot reset " + chunksFile);
                // Without a sidecar, chunks wholly inside the existing length count as done. With
                // 40 MiB present, chunk 0 qualifies (32 ≤ 40) but chunk 1 does not (64 > 40).
                for (int i = 0; i < chunks && (i + 1) * CHUNK <= partial; i++) done[i] = true;
                // A full-length part with no sidecar is assumed complete, and the hash check in
                // `complete` decides. Size 0 is excluded so an empty file is still fetched.
                if (partial == item.size && item.size > 0) Arrays.fill(done, true);
            }
            data = new RandomAccessFile(part, "rw");
            // Pre-sizes the file so positional writes at any chunk offset land inside it.
            data.setLength(item.size);
            channel = data.getChannel();
            // Sidecar holds one byte per chunk: 1 once the chunk is written and flushed
            sidecar = new RandomAccessFile(chunksFile, "rw");
            byte[] table = new byte[chunks];
            // Rewrites the sidecar to match `done`, including flags rebuilt from the part length.
            for (int i = 0; i < chunks; i++) table[i] = done[i] ? (byte) 1 : 0;
            sidecar.setLength(chunks);
            sidecar.seek(0);
            sidecar.write(table);
            digest = MessageDigest.getInstance("SHA-256");
            for (boolean value : done) if (!value) remaining++;
        }

        long start(int chunk) { return chunk * CHUNK; }
        long end(int chunk) { return Math.min(item.size, (chunk + 1) * CHUNK); }

        /**
         * The data is forced to storage before the sidecar byte is set, so a chunk is marked 1
         * only after its bytes are flushed.
         */
        synchronized boolean finished(int chunk) throws Exception {
            channel.force(false); done[chunk] = true;
            sidecar.seek(chunk); sidecar.write(1); remaining--;
            hashContiguous();
            return remaining == 0;
        }

        /**
         * Reads consecutive done chunks in 1 MiB pieces and stops at the first missing one. With
         * chunks 0 and 2 done it hashes only chunk 0; when chunk 1 finishes, it hashes 1 and 2.
         */
        synchronized void hashContiguous() throws IOException {
            ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
            while (hashedTo < item.size) {
                int chunk = (int) (hashedTo / CHUNK);
                if (!done[chunk]) break;
                long end = end(chunk);
                while (hashedTo < end) {
                    buffer.clear();
                    buffer.limit((int) Math.min(buffer.capacity(), end - hashedTo));
                    int read = channel.read(buffer, hashedTo);
                    if (read <= 0) throw new IOException("Short read hashing " + item.file.getName());
                    digest.update(buffer.array(), 0, read);
                    hashedTo += read;
                }
            }
        }

        /**
         * Formats the digest as lowercase hex to match the validated index form. It closes the
         * files before the rename, and on a mismatch it deletes both files so the next run starts
         * over.
         */
        void complete() throws Exception {
            StringBuilder actual = new StringBuilder();
            for (byte b : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", b & 255));
            close();
            if (!actual.toString().equals(item.sha256)) {
                part.delete(); chunksFile.delete();
                throw new IOException("SHA-256 mismatch for " + item.file.getName());
            }
            // `Os.rename` replaces the target path in one step and throws ErrnoException on
            // failure.
            Os.rename(part.getPath(), item.file.getPath());
            chunksFile.delete();
            // Recorded after the rename, so the stored mtime is the final file's.
            verified.remember(item.relative, item.file, item.sha256);
        }

        /**
         * Nulls the handles so a second call, from `complete` and then the `finally` in
         * `download`, does nothing.
         */
        void close() {
            try { if (data != null) data.close(); } catch (IOException ignored) { }
            try { if (sidecar != null) sidecar.close(); } catch (IOException ignored) { }
            data = null; sidecar = null;
        }
    }

    private static final class Job {
        final Target target;
        final int chunk;
        Job(Target target, int chunk) { this.target = target; this.chunk = chunk; }
    }
}
