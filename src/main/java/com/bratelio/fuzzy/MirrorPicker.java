/*
 * Shows a dialog that lists the release mirrors from Origins.candidates, probes them on a
 * background thread, and lets the user pick one before onChosen runs. The probe runnable marks
 * every row as testing and calls Origins.probe off the main thread. It then posts the results back
 * through a main-looper Handler, which relabels the rows, enables only OK mirrors and preselects
 * one. Single-element arrays hold the selection, the in-progress flag and the latest results, so
 * the pill and probe lambdas can share and change them. Confirming pins the mirror with
 * Origins.choose and stores its URL in shared preferences, so a later probe can preselect it
 * again.
 */
package com.bratelio.fuzzy;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Probes the candidate release origins and shows a picker. */
final class MirrorPicker {
    private static final String PREFS = "mirrors";
    /**
     * Read back after each probe to preselect the same mirror while it is still OK, and written
     * only when a pick is confirmed.
     */
    private static final String KEY_PICKED = "picked";   // url the user chose last time

    private MirrorPicker() {}

    /**
     * Same as the three-argument form with continueDownload true, which only makes the confirm
     * pill read DOWNLOAD instead of SELECT.
     */
    static void show(Activity activity, Runnable onChosen) {
        show(activity, onChosen, true);
    }

    static void show(Activity activity, Runnable onChosen, boolean continueDownload) {
        List<URL> candidates = Origins.candidates(activity);
        // With zero or one candidate there is nothing to pick: onChosen runs at once, no dialog is
        // shown and Origins.choose is not called, so Origins.indexUrl settles the origin on its
        // own.
        if (candidates.size() <= 1) { onChosen.run(); return; }
        Handler ui = new Handler(Looper.getMainLooper());
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);

        int padding = GtaFrontend.dp(activity, 44);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(padding, GtaFrontend.dp(activity, 24), padding, GtaFrontend.dp(activity, 16));

        panel.addView(GtaFrontend.title(activity, Tr.t(Tr.SELECT_MIRROR)));
        TextView hint = GtaFrontend.description(activity, Tr.t(Tr.TESTING_MIRRORS));
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hp.topMargin = GtaFrontend.dp(activity, 10);
        panel.addView(hint, hp);

        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        sp.topMargin = GtaFrontend.dp(activity, 10);
        panel.addView(scroll, sp);

        // Rows are indexed like candidates, and probe results are read back by the same index;
        // this holds because Origins.probe returns exactly one mirror per candidate, in candidate
        // order.
        GtaFrontend.Row[] rows = new GtaFrontend.Row[candidates.size()];
        // Index of the highlighted row, or -1 for none; the confirm pill reads it.
        int[] selected = {-1};
        for (int i = 0; i < rows.length; i++) {
            GtaFrontend.Row row = new GtaFrontend.Row(activity, candidates.get(i).getHost());
            rows[i] = row;
            row.value.setText(Tr.t(Tr.TESTING_MIRRORS));
            final int index = i;
            row.onSelect = () -> selected[0] = index;
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (i > 0) rp.topMargin = GtaFrontend.dp(activity, 2);
            list.addView(row, rp);
        }
        GtaFrontend.selectable(rows);

        LinearLayout pills = GtaFrontend.pillBar(activity);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pp.topMargin = GtaFrontend.dp(activity, 12);
        panel.addView(pills, pp);

        Dialog dialog = GtaFrontend.screen(activity, panel, GtaFrontend.BACKDROP);
        List<Origins.Mirror> results = new ArrayList<>();
        // True while a probe thread runs; it stops a second probe from starting and makes the
        // confirm pill do nothing until results arrive.
        boolean[] testing = {false};

        Runnable test = new Runnable() {
            @Override public void run() {
                if (testing[0]) return;
                testing[0] = true;
                hint.setText(Tr.t(Tr.TESTING_MIRRORS));
                // Every row is reset and re-enabled so a repeated test shows no stale numbers; the
                // enabled flags are set again from the fresh states when results arrive.
                for (GtaFrontend.Row row : rows) { row.value.setText(Tr.t(Tr.TESTING_MIRRORS)); row.setEnabled(true); }
                new Thread(() -> {
                    List<Origins.Mirror> done = Origins.probe(candidates);
                    // The widgets and the shared arrays are only changed on the main thread, so
                    // the results are handed back through the main-looper Handler.
                    ui.post(() -> {
                        testing[0] = false;
                        results.clear();
                        results.addAll(done);
                        Origins.Mirror fastest = Origins.best(done);
                        for (int i = 0; i < rows.length; i++) {
                            Origins.Mirror m = done.get(i);
                            rows[i].label.setText(m.host() + (m == fastest ? "   ★ " + Tr.t(Tr.FASTEST) : ""));
                            rows[i].value.setText(value(m));
                            // Only OK rows can be chosen; OLDER, NO_FILES and DOWN rows are
                            // disabled.
                            rows[i].setEnabled(m.state == Origins.OK);
                        }
                        // Last successful pick still answering wins the fresh probe;
                        // otherwise the measured winner is preselected.
                        int winner = fastest != null && fastest.state == Origins.OK ? done.indexOf(fastest) : -1;
                        // Origins.best can return a NO_FILES mirror, which is not choosable, so
                        // winner stays -1 unless the fastest mirror is OK.
                        String last = prefs.getString(KEY_PICKED, "");
                        boolean sticky = false;
                        for (int i = 0; i < done.size(); i++) {
                            Origins.Mirror m = done.get(i);
                            // Origins.candidates drops duplicate URLs, so at most one mirror
                            // matches the stored pick. Example: fastest at index 0 and stored pick
                            // OK at index 2 give winner 2, sticky true and the last-pick hint.
                            if (m.state == Origins.OK && m.url.toString().equals(last)) { winner = i; sticky = true; }
                        }
                        selected[0] = winner;
                        for (int i = 0; i < rows.length; i++) rows[i].setSelectedRow(i == winner);
                        // With no OK mirror nothing is selected and the no-mirror hint shows, so
                        // the confirm pill does nothing.
                        hint.setText(winner < 0 ? Tr.t(Tr.NO_MIRROR)
                                : (sticky ? Tr.t(Tr.MIRROR_HINT_LAST) : Tr.t(Tr.MIRROR_HINT)));
                    });
                }, "mirror-probe").start();
            }
        };

        GtaFrontend.addPill(pills, GtaFrontend.pill(activity, "X", Tr.t(Tr.TEST_AGAIN), test));
        // Back only dismisses: nothing is pinned and onChosen does not run.
        GtaFrontend.addPill(pills, GtaFrontend.pill(activity, "B", Tr.t(Tr.BACK), dialog::dismiss));
        GtaFrontend.addPill(pills, GtaFrontend.pill(activity, "A",
                Tr.t(continueDownload ? Tr.DOWNLOAD : Tr.SELECT), () -> {
            int chosen = selected[0];
            // Confirming is ignored while a probe runs, before the first results arrive (results
            // is still empty), with no selection, or when the selected mirror is not OK.
            if (testing[0] || chosen < 0 || chosen >= results.size()
                    || results.get(chosen).state != Origins.OK) return;
            // Pins the pick for Origins.indexUrl, then persists it for the next preselection;
            // onChosen runs only after the dialog is dismissed.
            Origins.choose(results.get(chosen).url);
            prefs.edit().putString(KEY_PICKED, results.get(chosen).url.toString()).apply();
            dialog.dismiss();
            onChosen.run();
        }));
        pills.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        dialog.show();
        // The first probe starts as soon as the dialog shows, and TEST_AGAIN reruns the same
        // runnable.
        test.run();
    }

    private static String value(Origins.Mirror m) {
        switch (m.state) {
            case Origins.OK:
                // 1_048_576 is bytes per MB (2^20). Example: pingMs 85 and 3_145_728 bytes per
                // second show as 85 ms and 3.0 MB/s, and Locale.ROOT keeps the decimal point a
                // dot.
                return String.format(Locale.ROOT, "%d ms   •   %.1f MB/s",
                        m.pingMs, m.bytesPerSecond / 1_048_576.0);
            case Origins.OLDER:
                return Tr.t(Tr.MIRROR_OLDER);
            case Origins.NO_FILES:
                return Tr.t(Tr.MIRROR_NO_FILES);
            default:
                return Tr.t(Tr.MIRROR_DOWN);
        }
    }
}
