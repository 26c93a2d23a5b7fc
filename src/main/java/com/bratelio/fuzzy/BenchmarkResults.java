/*
 * Lists benchmark text files in a directory, newest first, and parses one of them into per-pass
 * records. read scans the file line by line: heading lines switch a section state, and each line
 * starting with "Pass " is read according to the current section. pass() finds or creates the
 * record for a pass index, so figures from separate sections merge into one record. averageFps,
 * when and details then summarise the parsed passes and the file's timestamp.
 */
package com.bratelio.fuzzy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Per-pass figures parsed from a Benchmark-*.txt file.
 */
final class BenchmarkResults {
    final File file;
    String display = "";          // the file's "Display:" line
    final List<Pass> passes = new ArrayList<>();

    static final class Pass {
        int index;
        float min, avg, max;                       // FPS
        int p99 = -1;                              // in ms
        String at60 = "?", at30 = "?";             // frames under 16ms / 33ms, e.g. "100%"
    }

    private BenchmarkResults(File f) { this.file = f; }

    /** All benchmark files, newest first. */
    static List<File> runs(File documentsDir) {
        // listFiles gives null for a null, missing or unreadable directory; each of these cases
        // yields an empty list.
        File[] fs = documentsDir == null ? null : documentsDir.listFiles();
        List<File> out = new ArrayList<>();
        if (fs != null) for (File f : fs)
            if (f.getName().startsWith("Benchmark-") && f.getName().endsWith(".txt")) out.add(f);
        // Sorts by modification time, descending; Collections.sort is stable, so files with equal
        // times keep their listing order.
        Collections.sort(out, new Comparator<File>() {
            public int compare(File a, File b) { return Long.compare(b.lastModified(), a.lastModified()); }
        });
        return out;
    }

    static BenchmarkResults read(File f) {
        BenchmarkResults r = new BenchmarkResults(f);
        // Holds the current heading; while it is empty, "Pass " lines are ignored.
        String section = "";
        Pass cur = null;
        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            String ln;
            while ((ln = br.readLine()) != null) {
                ln = ln.trim();
                if (ln.startsWith("Frames Per Second")) { section = "fps"; continue; }
                if (ln.startsWith("Time in milliseconds")) { section = "ms"; continue; }
                if (ln.startsWith("Frames under 16ms")) { section = "60"; continue; }
                if (ln.startsWith("Frames under 33ms")) { section = "30"; continue; }
                if (ln.startsWith("Percentiles in ms for pass")) {
                    // The index is the last space-separated token, so "Percentiles in ms for pass
                    // 2" selects pass 2; cur stays on that pass until the next such heading.
                    cur = pass(r, parseInt(ln.substring(ln.lastIndexOf(' ') + 1)));
                    section = "pct"; continue;
                }
                if (ln.startsWith("Display:")) { r.display = ln; continue; }
                // A "===" line closes the current section.
                if (ln.startsWith("===")) { section = ""; continue; }
                if (section.equals("fps") && ln.startsWith("Pass ")) {
                    // CSV after "Pass ": index, min, max, avg
                    String[] p = ln.substring(5).split(",");
                    // Shorter rows are skipped, and unparseable fields become 0.
                    if (p.length >= 4) {
                        Pass ps = pass(r, parseInt(p[0]));
                        ps.min = parseFloat(p[1]); ps.max = parseFloat(p[2]); ps.avg = parseFloat(p[3]);
                    }
                } else if ((section.equals("60") || section.equals("30")) && ln.startsWith("Pass ")) {
                    int colon = ln.indexOf(':'), lp = ln.indexOf('('), rp = ln.indexOf(')');
                    // Needs a colon after "Pass " and a parenthesis pair: for "Pass 1: 590
                    // (98.3%)" the index is "1" and "98.3" rounds to "98%".
                    if (colon <= 5 || lp <= 0 || rp <= lp) continue;
                    Pass ps = pass(r, parseInt(ln.substring(5, colon)));
                    String pct = Math.round(parseFloat(ln.substring(lp + 1, rp).replace("%", ""))) + "%";
                    if (section.equals("60")) ps.at60 = pct; else ps.at30 = pct;
                } else if (section.equals("pct") && cur != null && ln.startsWith("99%")) {
                    // Reads the value after the first comma, so "99%, 21.6" gives 22; with no
                    // comma the whole line fails to parse and gives 0.
                    cur.p99 = Math.round(parseFloat(ln.substring(ln.indexOf(',') + 1)));
                }
            }
        } catch (IOException ignored) {}
        return r;
    }

    /**
     * Linear search, so passes stay in the order their index first appeared.
     */
    private static Pass pass(BenchmarkResults r, int i) {
        for (Pass p : r.passes) if (p.index == i) return p;
        Pass p = new Pass(); p.index = i; r.passes.add(p); return p;
    }

    /**
     * Malformed numbers become 0, so a bad index merges into pass 0.
     */
    private static int parseInt(String s) { try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; } }
    private static float parseFloat(String s) { try { return Float.parseFloat(s.trim()); } catch (NumberFormatException e) { return 0f; } }

    float averageFps() {
        // -1 marks "no passes" and stays apart from a real average of 0.
        if (passes.isEmpty()) return -1f;
        float sum = 0;
        for (Pass p : passes) sum += p.avg;
        return sum / passes.size();
    }

    /** The file's own timestamp, formatted for the device locale. */
    String when() {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(file.lastModified()));
    }

    /** Readable, line-broken summary of all passes. */
    String details() {
        StringBuilder b = new StringBuilder();
        for (Pass p : passes) {
            if (b.length() > 0) b.append('\n');
            // The stored index is shown plus one.
            b.append(Tr.f(Tr.RESULT_PASS, p.index + 1, p.avg, p.min, p.max)).append('\n');
            // An unset p99 of -1 is shown as 0.
            b.append(Tr.f(Tr.RESULT_FRAMES, p.at60, p.at30, Math.max(p.p99, 0)));
        }
        // The display line is separated by a blank line only when pass text comes before it.
        if (!display.isEmpty()) b.append(b.length() > 0 ? "\n\n" : "").append(display);
        return b.toString();
    }
}
