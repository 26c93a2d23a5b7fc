/*
 * The launcher screen is a vertical list of rows built in code, each bound to one action, with a
 * status line under it. Long work runs in order on one worker thread through background and job,
 * and results come back to the main thread through the handler. onResume refreshes the row values,
 * looks for a crash report and quietly checks release.json for a newer APK, showing the update row
 * only when one is offered. Game files come from a mirror download, where files already verified
 * are skipped, or from a folder or zip import. The picked driver pack and the signed-in account
 * are kept in the "launcher" prefs, which the game screen reads for its driver and the online
 * overlay needs for its token.
 */
package com.bratelio.fuzzy;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** The launcher: the game's files, its driver, results, the online overlay and the update. */
public final class LauncherActivity extends Activity {
    /**
     * Request codes that tell onActivityResult which picker answered.
     */
    private static final int PICK_FOLDER = 1, PICK_ZIP = 2, PICK_PACK = 3;

    /**
     * Work results are posted through this handler, since views may only change on the main
     * thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so jobs run one at a time in the order they were started.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private SharedPreferences prefs;
    private TextView status;
    /**
     * Kept so refresh can update their values and visibility.
     */
    private GtaFrontend.Row play, mirror, folder, driver, account, update;
    /** The release.json that the update row offers from, and its apk entry. */
    private URL updateIndex;
    /**
     * Set together by the update check in onResume; the update row hands both to
     * AppUpdate.install.
     */
    private JSONObject updateApk;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        UiSounds.init(this);
        // The same prefs the game screen reads for the driver.
        prefs = getSharedPreferences("launcher", MODE_PRIVATE);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(0xFF000000);
        int pad = GtaFrontend.dp(this, 24);
        page.setPadding(pad, pad, pad, pad);
        page.addView(GtaFrontend.title(this, Tr.t(Tr.APP_NAME)));
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        List<GtaFrontend.Row> rows = new ArrayList<>();
        play = row(list, rows, Tr.PLAY, this::play);
        row(list, rows, Tr.DOWNLOAD, this::download);
        mirror = row(list, rows, Tr.SELECT_MIRROR,
                () -> MirrorPicker.show(this, this::refresh, false));
        row(list, rows, Tr.IMPORT_FOLDER, () -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER));
        row(list, rows, Tr.IMPORT_ZIP, () -> pick("application/zip", PICK_ZIP));
        folder = row(list, rows, Tr.GAME_FOLDER, this::gameFolder);
        driver = row(list, rows, Tr.GRAPHICS_DRIVER, this::drivers);
        // The driver row is hidden when VulkanDrivers.offered says no.
        driver.setVisibility(VulkanDrivers.offered(this) ? View.VISIBLE : View.GONE);
        row(list, rows, Tr.BENCHMARKS, this::benchmarks);
        row(list, rows, Tr.ONLINE_OVERLAY, this::online);
        account = row(list, rows, Tr.ACCOUNT, () -> signIn(this::refresh));
        update = row(list, rows, Tr.UPDATE, () -> {
            status.setText(Tr.t(Tr.WORKING));
            // On success the status shows the update row's title; an exception shows the failure
            // text instead.
            background(() -> { AppUpdate.install(this, updateIndex, updateApk); return Tr.t(Tr.UPDATE); },
                    status::setText);
        });
        // Hidden until the check in onResume finds a newer APK.
        update.setVisibility(View.GONE);
        GtaFrontend.selectable(rows.toArray(new GtaFrontend.Row[0]));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        // Height 0 with weight 1 lets the scroll area take the space left above the status line.
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(-1, 0, 1);
        listParams.topMargin = GtaFrontend.dp(this, 12);
        page.addView(scroll, listParams);
        // status is created after the rows, but their actions only read it when clicked, by which
        // time it is set.
        status = GtaFrontend.description(this, "");
        page.addView(status, new LinearLayout.LayoutParams(-1, -2));
        setContentView(page);
    }

    private GtaFrontend.Row row(LinearLayout list, List<GtaFrontend.Row> rows, int text, Runnable action) {
        GtaFrontend.Row row = new GtaFrontend.Row(this, Tr.t(text));
        row.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = GtaFrontend.dp(this, 2);
        list.addView(row, params);
        rows.add(row);
        return row;
    }

    @Override
    protected void onResume() {
        super.onResume();
        LauncherMusic.play(this);
        refresh();
        // CrashReport.collect returns null when there is nothing to report, and background then
        // never calls crashed.
        background(() -> CrashReport.collect(this, GameFolders.user(this)), this::crashed);
        background(() -> {
            // A quiet check: no mirror answering only means no update is offered.
            try {
                URL index = Origins.indexUrl(this);
                JSONObject apk = AppUpdate.offered(this, release(index));
                // updateIndex is only set when an APK is offered, so the row never gets a URL
                // without an apk entry.
                if (apk != null) updateIndex = index;
                return apk;
            } catch (Exception e) {
                return null;
            }
        }, apk -> {
            // Only reached with a non-null apk, because background drops null results.
            updateApk = apk;
            update.value.setText(Tr.f(Tr.UPDATE_OFFERED, apk.optInt("versionCode")));
            update.setVisibility(View.VISIBLE);
        });
    }

    @Override
    protected void onPause() {
        LauncherMusic.pause();
        super.onPause();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys go to GtaFrontend first; the activity sees them only when GtaFrontend does not
        // handle them.
        return GtaFrontend.dispatchKey(getWindow().getDecorView(), event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return GtaFrontend.dispatchMotion(getWindow().getDecorView(), event)
                || super.dispatchGenericMotionEvent(event);
    }

    private void refresh() {
        boolean ready = LocalGameData.ready(this);
        // Play is enabled only when LocalGameData reports the files ready.
        play.setEnabled(ready);
        play.value.setText(Tr.t(ready ? Tr.READY : Tr.FILES_MISSING));
        String picked = getSharedPreferences("mirrors", MODE_PRIVATE).getString("picked", "");
        mirror.value.setText(picked.isEmpty() ? "" : Uri.parse(picked).getHost());
        folder.value.setText(GameFolders.game(this).getPath());
        String pack = prefs.getString(VulkanDrivers.PREF, "");
        // The system driver text is shown first and replaced when an installed pack's folder
        // matches the saved choice; a saved folder that no longer exists leaves the system text.
        driver.value.setText(Tr.f(Tr.SYSTEM_DRIVER, VulkanDrivers.systemVersion(this)));
        for (VulkanDrivers.Driver d : VulkanDrivers.installed(this))
            if (d.folder.equals(pack)) driver.value.setText(d.label());
        // An empty token means no account is signed in.
        account.value.setText(prefs.getString("token", "").isEmpty() ? Tr.t(Tr.NOT_SIGNED_IN)
                : prefs.getString("nickname", ""));
    }

    /** Runs work off the main thread; a result other than null goes to done on the main thread. */
    private <T> void background(Callable<T> work, Consumer<T> done) {
        worker.execute(() -> {
            try {
                T result = work.call();
                // A null result means nothing to show, so done is skipped.
                if (result != null) ui.post(() -> done.accept(result));
            } catch (Exception e) {
                // Any exception skips done and shows its message in the status line instead.
                String failed = Tr.f(Tr.FAILED, e.getMessage());
                ui.post(() -> status.setText(failed));
            }
        });
    }

    /** A job whose result text is shown in the status line, and the rows refreshed. */
    private void job(Callable<String> work) {
        status.setText(Tr.t(Tr.WORKING));
        // Rows are refreshed after each job, since jobs change files, drivers or prefs.
        background(work, text -> { status.setText(text); refresh(); });
    }

    /** release.json at the origin's index URL (at most 2 MiB, like the origins' probe). */
    static JSONObject release(URL index) throws Exception {
        // 2 << 20 is 2,097,152 bytes, that is 2 MiB.
        return new JSONObject(new String(VulkanDrivers.fetch(index, 2 << 20, null), StandardCharsets.UTF_8));
    }

    // ---- Game files --------------------------------------------------------------------

    private void play() {
        // Music stops before the game starts.
        LauncherMusic.stop();
        startActivity(new Intent(this, GTAVNativeActivity.class));
    }

    private void download() {
        // The job starts only after a mirror is confirmed in the picker.
        MirrorPicker.show(this, () -> job(() -> {
            URL index = Origins.indexUrl(this);
            JSONObject release = release(index);
            DepotState.save(this, release);
            File root = GameFolders.game(this).getCanonicalFile();
            DepotDownloader.Verified verified = new DepotDownloader.Verified(this);
            JSONArray files = release.getJSONArray("files");
            List<DepotDownloader.Item> items = new ArrayList<>();
            // Example: files of 100 and 50 bytes where the first is verified give existing 100,
            // total 150 and one item to fetch.
            long existing = 0, total = 0;
            for (int i = 0; i < files.length(); i++) {
                JSONObject entry = files.getJSONObject(i);
                String path = entry.getString("path");
                long bytes = entry.getLong("bytes");
                File file = new File(root, path);
                total += bytes;
                // Files already verified are not fetched again; they count as done.
                if (verified.known(path, file, bytes, entry.getString("sha256"))) existing += bytes;
                else items.add(new DepotDownloader.Item(file, path, bytes, entry.getString("sha256"),
                        new URL(index, entry.getString("url"))));
            }
            // The download service is started before the download and finished below in both
            // outcomes.
            DownloadService.start(this, LauncherActivity.class);
            try {
                new DepotDownloader(url -> (HttpURLConnection) url.openConnection(),
                        DownloadService::progress, verified).download(items, existing, total);
            } catch (Exception e) {
                DownloadService.finish(e.getMessage(), false);
                // Rethrown after the notice so background also shows the failure in the status
                // line.
                throw e;
            }
            // DepotState.ready decides between the ready text and the stopped text after the
            // download returns.
            String done = Tr.t(DepotState.ready(this) ? Tr.FILES_READY : Tr.DOWNLOAD_STOPPED);
            DownloadService.finish(done, true);
            return done;
        }));
    }

    private void pick(String type, int request) {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType(type), request);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker, or one that returned no URI, does nothing.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri picked = data.getData();
        // Driver packs are imported on their own; folder and zip share the release-based import
        // below.
        if (request == PICK_PACK) {
            job(() -> VulkanDrivers.importPack(this, picked).label());
            return;
        }
        job(() -> {
            URL index = Origins.indexUrl(this);
            JSONObject release = release(index);
            DepotState.save(this, release);
            // Byte progress is ignored; each file name is posted to the status line, since this
            // runs on the worker.
            GameImport.Progress progress = new GameImport.Progress() {
                @Override public void report(long done, long total) {}
                @Override public void file(String name) { ui.post(() -> status.setText(name)); }
            };
            File root = GameFolders.game(this).getCanonicalFile();
            DepotDownloader.Verified verified = new DepotDownloader.Verified(this);
            GameImport.Result r = request == PICK_FOLDER
                    ? GameImport.fromFolder(this, picked, release.getJSONArray("files"), root, verified, progress)
                    : GameImport.fromZip(this, picked, release.getJSONArray("files"), root, verified, progress);
            // The result line reports four counts: imported, already there, missing and rejected.
            return Tr.f(Tr.IMPORT_RESULT, r.imported, r.alreadyThere, r.missing, r.rejected);
        });
    }

    private void gameFolder() {
        EditText path = new EditText(this);
        path.setSingleLine(true);
        path.setHint(Tr.t(Tr.GAME_FOLDER_HINT));
        // The field is pre-filled only when a custom folder is set.
        if (GameFolders.custom(this)) path.setText(GameFolders.game(this).getPath());
        GtaFrontend.Shown shown = new GtaFrontend.Builder(this, Tr.t(Tr.GAME_FOLDER)).setView(path)
                .setPositiveButton(Tr.t(Tr.SELECT), (d, w) -> {
                    GameFolders.use(this, path.getText().toString().trim());
                    refresh();
                    // Without access to the new folder, a warning offers the system page for
                    // all-files access.
                    if (GameFolders.accessible(this)) return;
                    GtaFrontend.warning(this, Tr.t(Tr.GAME_FOLDER), Tr.t(Tr.ALL_FILES),
                            new String[]{Tr.t(Tr.SELECT), Tr.t(Tr.BACK)}, null, index -> {
                                // Index 0 is the Select button.
                                if (index == 0) startActivity(new Intent(
                                        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                        Uri.parse("package:" + getPackageName())));
                            }).show();
                })
                .setNegativeButton(Tr.t(Tr.BACK), null).show();
        // Hooked after show, since it needs the shown dialog's positive button.
        submitOnEnter(path, shown);
    }

    /** Enter or Done in the field presses the form's A button (a key calls this on down and up). */
    private static void submitOnEnter(EditText field, GtaFrontend.Shown shown) {
        // Returns true, consuming the key, once the dialog is gone, so the second call for the
        // same key does not click again.
        field.setOnEditorActionListener((v, action, key) -> !shown.dialog.isShowing()
                || shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
    }

    // ---- Driver, results, crash --------------------------------------------------------

    private void drivers() {
        // Item order: 0 is the system driver, 1 to packs the installed packs, then import,
        // download and remove. Example: with 2 packs, 3 imports, 4 downloads and 5 removes.
        List<VulkanDrivers.Driver> installed = VulkanDrivers.installed(this);
        List<String> items = new ArrayList<>();
        items.add(Tr.f(Tr.SYSTEM_DRIVER, VulkanDrivers.systemVersion(this)));
        for (VulkanDrivers.Driver pack : installed) items.add(pack.label());
        items.add(Tr.t(Tr.IMPORT_PACK));
        items.add(Tr.f(Tr.DOWNLOAD_RECOMMENDED, VulkanDrivers.RECOMMENDED_NAME));
        items.add(Tr.t(Tr.REMOVE_DRIVER));
        int packs = installed.size();
        new GtaFrontend.Builder(this, Tr.t(Tr.GRAPHICS_DRIVER)).setItems(items.toArray(new String[0]), (d, which) -> {
            if (which <= packs) {
                // Choice 0 stores an empty string, which means the system driver.
                prefs.edit().putString(VulkanDrivers.PREF, which == 0 ? "" : installed.get(which - 1).folder).apply();
                refresh();
            } else if (which == packs + 1) {
                pick("*/*", PICK_PACK);
            } else if (which == packs + 2) {
                job(() -> {
                    try {
                        return VulkanDrivers.downloadRecommended(this).label();
                    } catch (VulkanDrivers.NotOffered e) {
                        // An unoffered driver is shown as a message rather than as a failed job.
                        return Tr.f(Tr.NOT_OFFERED, e.getMessage());
                    }
                });
            } else {
                String picked = prefs.getString(VulkanDrivers.PREF, "");
                // The current pack is removed and the choice reset to the system driver; with none
                // picked only the reset happens.
                if (!picked.isEmpty()) VulkanDrivers.remove(this, picked);
                prefs.edit().putString(VulkanDrivers.PREF, "").apply();
                refresh();
            }
        }).show();
    }

    private void benchmarks() {
        // Results are read on the worker; the list is never null, so the callback always runs.
        background(() -> {
            List<BenchmarkResults> runs = new ArrayList<>();
            for (File file : BenchmarkResults.runs(GameFolders.user(this))) runs.add(BenchmarkResults.read(file));
            return runs;
        }, runs -> {
            if (runs.isEmpty()) { status.setText(Tr.t(Tr.NO_BENCHMARKS)); return; }
            String[] items = new String[runs.size()];
            for (int i = 0; i < items.length; i++) {
                float fps = runs.get(i).averageFps();
                // A negative average means the run has no frame rate, and none is shown.
                items[i] = runs.get(i).when() + (fps < 0 ? "" : "   " + Tr.f(Tr.AVERAGE_FPS, fps));
            }
            // Picking a run opens a second dialog with its details.
            new GtaFrontend.Builder(this, Tr.t(Tr.BENCHMARKS)).setItems(items, (d, which) ->
                    new GtaFrontend.Builder(this, runs.get(which).when())
                            .setMessage(runs.get(which).details())
                            .setNegativeButton(Tr.t(Tr.BACK), null).show()).show();
        });
    }

    private void crashed(CrashReport.Found found) {
        // Low-memory crashes get their own text; others show the report file's path.
        GtaFrontend.warning(this, Tr.t(Tr.CRASH), found.lowMemory() ? Tr.t(Tr.CRASH_LOW_MEMORY)
                        : Tr.f(Tr.CRASH_BODY, found.file.getPath()),
                new String[]{Tr.t(Tr.SHARE), Tr.t(Tr.CLOSE)}, null, index -> {
                    if (index == 0) CrashReport.share(this, found);
                }).show();
    }

    // ---- Online ------------------------------------------------------------------------

    private void online() {
        Runnable open = () -> new SocialOverlay(this, SocialOverlay.PAGE_FRIENDS, "").show();
        // Without a token the user signs in first, and the overlay opens once that succeeds.
        if (prefs.getString("token", "").isEmpty()) signIn(open);
        else open.run();
    }

    /** Signs in to the GWSC server and keeps the account in the launcher prefs; then runs next. */
    private void signIn(Runnable next) {
        // Only supplies the default host and self-signed setting when none are saved.
        GwscClient defaults = new GwscClient(this);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        EditText server = field(form, Tr.SERVER, prefs.getString("server", defaults.defaultHost), false);
        CheckBox selfSigned = new CheckBox(this);
        selfSigned.setText(Tr.t(Tr.SELF_SIGNED));
        selfSigned.setChecked(prefs.getBoolean("selfSigned", defaults.defaultSelfSigned));
        form.addView(selfSigned);
        EditText email = field(form, Tr.EMAIL, prefs.getString("email", ""), false);
        EditText password = field(form, Tr.PASSWORD, "", true);
        GtaFrontend.Shown shown = new GtaFrontend.Builder(this, Tr.t(Tr.SIGN_IN)).setView(form)
                .setPositiveButton(Tr.t(Tr.SIGN_IN), (d, w) -> {
                    String host = server.getText().toString().trim();
                    // A fresh client takes the entered host and self-signed choice; nothing is
                    // saved before the server answers.
                    GwscClient gwsc = new GwscClient(this);
                    gwsc.configure(host, selfSigned.isChecked());
                    JSONObject body = new JSONObject();
                    try {
                        body.put("email", email.getText().toString().trim());
                        body.put("password", password.getText().toString());
                    } catch (Exception ignored) {
                    }
                    status.setText(Tr.t(Tr.WORKING));
                    gwsc.callWithApproval("POST", "/auth/login", body, (answer, error, code, approval) -> {
                        if (answer == null) {
                            // With no answer, the status shows the pending approval notice or the
                            // error text.
                            status.setText(approval ? Tr.t(Tr.APPROVAL_PENDING) : error);
                            return;
                        }
                        // Saved only after a successful login; the password itself is never
                        // stored.
                        prefs.edit().putString("server", host).putBoolean("selfSigned", selfSigned.isChecked())
                                .putString("token", answer.optString("token"))
                                .putInt("rockstarId", answer.optInt("rockstarId"))
                                .putString("nickname", answer.optString("nickname"))
                                .putString("email", answer.optString("email")).apply();
                        status.setText(answer.optString("nickname"));
                        refresh();
                        next.run();
                    });
                })
                .setNegativeButton(Tr.t(Tr.BACK), null).show();
        // Enter in the password field submits the form.
        submitOnEnter(password, shown);
    }

    private EditText field(LinearLayout form, int hint, String value, boolean secret) {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setHint(Tr.t(hint));
        field.setText(value);
        // Password input masks the characters.
        if (secret) field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(field, new LinearLayout.LayoutParams(-1, -2));
        return field;
    }
}
