package com.bratelio.fuzzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Test
    public void downloadFillsTheGameFolderFromTheChosenMirror() throws Exception {
        LauncherActivity launcher = Stands.launcher();
        // The enabled flag is read from the parent of the view showing the Play text. This proves
        // Play starts disabled before any game files exist.
        assertFalse(((android.view.View) Stands.find(launcher.getWindow().getDecorView(), Tr.t(Tr.PLAY)).getParent()).isEnabled());
        Stands.tap(launcher.getWindow().getDecorView(), Tr.t(Tr.DOWNLOAD));
        // Either hint proves the mirror probe finished and a mirror is preselected. Which one
        // appears depends on whether a previously picked mirror still answers, so the test accepts
        // both.
        Stands.await(() -> Stands.find(Stands.dialog(), Tr.t(Tr.MIRROR_HINT)) != null
                || Stands.find(Stands.dialog(), Tr.t(Tr.MIRROR_HINT_LAST)) != null);
        // Taps the dialog's own Download button, which is separate from the launcher button tapped
        // above.
        Stands.tap(Stands.dialog(), Tr.t(Tr.DOWNLOAD));
        // Polls until the launcher status shows the ready text. The checks below run only after
        // the download has fully completed.
        Stands.await(() -> Tr.t(Tr.FILES_READY).equals(Stands.status(launcher)));
        assertTrue(DepotState.ready(launcher));
        assertTrue(LocalGameData.ready(launcher));
        // A file deep in the game folder proves files were written under the real folder layout,
        // not just that a ready flag was set.
        assertTrue(new File(GameFolders.game(launcher), "update/update2.rpf").isFile());
        assertTrue(Stands.find(launcher.getWindow().getDecorView(), Tr.t(Tr.READY)) != null);
        // Checks that the download ran through DownloadService as a started service rather than
        // only inside the activity.
        assertEquals(DownloadService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        NotificationManager notes = launcher.getSystemService(NotificationManager.class);
        // "android.title" is the key of the notification title in its extras.
        assertTrue(shadowOf(notes).getAllNotifications().stream().anyMatch(n ->
                Tr.t(Tr.FILES_READY).equals(n.extras.getString("android.title"))));
    }

    @Test
    public void finishedNoticeOutlivesTheService() {
        org.robolectric.android.controller.ServiceController<DownloadService> service =
                org.robolectric.Robolectric.buildService(DownloadService.class);
        // start is called before the controller creates the service, so the service has its start
        // request when startCommand runs.
        DownloadService.start(RuntimeEnvironment.getApplication(), LauncherActivity.class);
        service.create().startCommand(0, 1);
        // finish is called while the service is running, and destroy follows. The notification
        // check after destroy proves the completion notice is not removed when the service ends.
        DownloadService.finish("12 files", true);
        service.destroy();
        NotificationManager notes = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals(Tr.t(Tr.FILES_READY), shadowOf(notes).getAllNotifications().get(0)
                .extras.getString("android.title"));
    }

    @Test
    public void mirrorIsChosenWithoutDownloading() throws Exception {
        LauncherActivity launcher = Stands.launcher();
        Stands.tap(launcher.getWindow().getDecorView(), Tr.t(Tr.SELECT_MIRROR));
        Stands.await(() -> Stands.find(Stands.dialog(), Tr.t(Tr.MIRROR_HINT)) != null
                || Stands.find(Stands.dialog(), Tr.t(Tr.MIRROR_HINT_LAST)) != null);
        Stands.tap(Stands.dialog(), Tr.t(Tr.SELECT));
        // The empty default makes the assertions below fail if selecting never stored a mirror.
        String picked = launcher.getSharedPreferences("mirrors", Context.MODE_PRIVATE).getString("picked", "");
        // picked is passed as the failure message so a wrong URL shows up in the test report.
        assertTrue(picked, picked.endsWith(":47443/release.json"));
        assertEquals(picked, Origins.indexUrl(launcher).toString());
        // Choosing a mirror only stores it, so the game files must still be absent afterwards.
        assertFalse(DepotState.ready(launcher));
        // The launcher shows the chosen mirror by its host name.
        assertNotNull(Stands.find(launcher.getWindow().getDecorView(), new URL(picked).getHost()));
    }

    // ---- The downloader's rules ---------------------------------------------------------

    private static List<DepotDownloader.Item> items(File root, String... names) throws Exception {
        // The results follow the order of the release index, not the order of names. A name
        // missing from the index is simply skipped, so a later get(0) throws
        // IndexOutOfBoundsException instead of failing with a clear message.
        JSONArray files = LauncherActivity.release(new URL("https://127.0.0.1:47443/release.json")).getJSONArray("files");
        List<DepotDownloader.Item> out = new ArrayList<>();
        for (int i = 0; i < files.length(); i++) {
            JSONObject entry = files.getJSONObject(i);
            for (String name : names) if (name.equals(entry.getString("path")))
                out.add(new DepotDownloader.Item(new File(root, name), name, entry.getLong("bytes"),
                        entry.getString("sha256"), new URL("https://127.0.0.1:47443/" + entry.getString("url"))));
        }
        return out;
    }

    private static DepotDownloader downloader(Context context) {
        // The progress listener discards every report, for tests that check only the outcome.
        return new DepotDownloader(url -> (HttpURLConnection) url.openConnection(),
                (done, total) -> { }, new DepotDownloader.Verified(context));
    }

    @Test
    public void partialFileResumesAfterItsWholeChunks() throws Exception {
        Stands.up();
        Context context = RuntimeEnvironment.getApplication();
        File root = GameFolders.game(context);
        File big = new File("target/test-mirror/files/big.rpf");
        // CHUNK + 1024 bytes makes one full chunk plus a 1024-byte tail. This is the smallest file
        // that has both a chunk that can be resumed and one that must be fetched.
        Stands.write(big, (int) DepotDownloader.CHUNK + 1024, 4);
        try {
            DepotDownloader.Item item = items(root, "big.rpf").get(0);
            // The first chunk already on disk under the partial name, with no chunk table: it
            // counts as done at once and only the second chunk is fetched.
            File part = new File(root, "big.rpf." + item.sha256 + ".fuzzy-part");
            part.getParentFile().mkdirs();
            try (java.io.InputStream in = new java.io.FileInputStream(big);
                 java.io.OutputStream out = new java.io.FileOutputStream(part)) {
                out.write(in.readNBytes((int) DepotDownloader.CHUNK));
            }
            List<Long> reports = new ArrayList<>();
            new DepotDownloader(url -> (HttpURLConnection) url.openConnection(),
                    (done, total) -> reports.add(done), new DepotDownloader.Verified(context))
                    .download(List.of(item), 0, item.size);
            // A first report of at least one CHUNK means the chunk already on disk was counted
            // before anything was fetched.
            assertTrue("first report " + reports.get(0), reports.get(0) >= DepotDownloader.CHUNK);
            assertEquals(item.size, (long) reports.get(reports.size() - 1));
            assertTrue(new DepotDownloader.Verified(context).known("big.rpf", item.file, item.size, item.sha256));
            // After verification the partial name must be gone and only the final file remains.
            assertFalse(part.exists());
        } finally {
            big.delete();
        }
    }

    @Test
    public void shaMismatchRemovesThePartialAndFails() throws Exception {
        Stands.up();
        Context context = RuntimeEnvironment.getApplication();
        File root = GameFolders.game(context);
        DepotDownloader.Item real = items(root, "androida.rpf").get(0);
        // Only the expected digest is replaced, and file, path, size and URL stay real, so the
        // failure can come only from the digest check.
        DepotDownloader.Item wrong = new DepotDownloader.Item(real.file, real.relative, real.size,
                "0".repeat(64), real.url);
        try {
            downloader(context).download(List.of(wrong), 0, wrong.size);
            throw new AssertionError("no failure");
        } catch (java.io.IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("SHA-256 mismatch"));
        }
        // On a digest failure neither the final file nor the partial may be left behind.
        assertFalse(real.file.exists());
        assertFalse(new File(root, "androida.rpf." + wrong.sha256 + ".fuzzy-part").exists());
    }

    @Test
    public void serverThatIgnoresRangeIsRejected() throws Exception {
        Stands.up();
        Context context = RuntimeEnvironment.getApplication();
        File big = new File("target/test-mirror/files/big.rpf");
        Stands.write(big, (int) DepotDownloader.CHUNK + 1024, 3);
        // With ranges off the mirror answers 200 with the whole body instead of a ranged answer.
        // The finally block turns ranges back on so later tests see a normal mirror.
        Stands.mirror.ranges = false;
        try {
            DepotDownloader.Item item = items(GameFolders.game(context), "big.rpf").get(0);
            downloader(context).download(List.of(item), 0, item.size);
            throw new AssertionError("no failure");
        } catch (java.io.IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Unexpected download response 200"));
        } finally {
            Stands.mirror.ranges = true;
            big.delete();
        }
    }

    @Test
    public void olderMirrorIsRankedOlderAndNeverBest() throws Exception {
        Stands.up();
        File newer = new File("target/test-mirror-newer");
        // The second mirror serves its own tree, including an app.versionCode file, which makes it
        // count as a newer release than the standing mirror.
        Stands.write(new File(newer, "files/common.rpf"), 96 * 1024, 1);
        Stands.write(new File(newer, "app.apk"), 1024, 2);
        java.nio.file.Files.writeString(new File(newer, "app.versionCode").toPath(), "5");
        mirror.Mirror second = new mirror.Mirror(newer, 0);
        try {
            List<Origins.Mirror> probed = Origins.probe(List.of(
                    new URL("https://127.0.0.1:47443/release.json"),
                    new URL("https://localhost:" + second.port() + "/release.json")));
            // Both mirrors are probed in one call. The standing mirror is marked OLDER, and best
            // still picks the second one even though it comes later in the list.
            assertEquals(Origins.OLDER, probed.get(0).state);
            assertEquals(Origins.OK, probed.get(1).state);
            assertEquals(probed.get(1), Origins.best(probed));
        } finally {
            // The finally block stops the second mirror even when an assertion fails, so it does
            // not outlive this test.
            second.stop();
        }
    }
}
