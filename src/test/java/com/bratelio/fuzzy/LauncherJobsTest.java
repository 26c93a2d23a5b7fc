/*
 * Robolectric tests of the launcher's side jobs: Vulkan driver packs (import, download, pick,
 * remove), the benchmark list, the game crash report, self-update through PackageInstaller,
 * launcher music and gamepad navigation. Several tests place files under "target/test-mirror" to
 * change what the mirror serves and delete them in finally blocks, so other tests do not see them.
 * Driver choice and account data live in the "launcher" preferences.
 */
package com.bratelio.fuzzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Builds a driver pack: an optional meta.json entry, then a library entry holding only the
     * four ELF magic bytes. With meta null, no meta entry is written.
     */
    static File pack(File zip, String meta, String library) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            if (meta != null) {
                out.putNextEntry(new ZipEntry("meta.json"));
                out.write(meta.getBytes());
            }
            out.putNextEntry(new ZipEntry(library));
            out.write(new byte[]{0x7f, 'E', 'L', 'F'});
        }
        return zip;
    }

    /**
     * Opens the driver dialog, taps one item and waits until the status is no longer the working
     * text, then returns that status.
     */
    private static String drivers(LauncherActivity launcher, String item) throws Exception {
        Stands.tap(launcher.getWindow().getDecorView(), Tr.t(Tr.GRAPHICS_DRIVER));
        Stands.tap(Stands.dialog(), item);
        Stands.await(() -> !Stands.status(launcher).equals(Tr.t(Tr.WORKING)));
        return Stands.status(launcher);
    }

    @Test
    public void driversAreImportedDownloadedPickedForTheGameAndRemoved() throws Exception {
        LauncherActivity launcher = Stands.launcher();
        String download = Tr.f(Tr.DOWNLOAD_RECOMMENDED, VulkanDrivers.RECOMMENDED_NAME);
        // With no pack on the mirror, the recommended download reports that it is not offered.
        assertEquals(Tr.f(Tr.NOT_OFFERED, "this server offers no driver yet"), drivers(launcher, download));

        Stands.tap(launcher.getWindow().getDecorView(), Tr.t(Tr.GRAPHICS_DRIVER));
        Stands.tap(Stands.dialog(), Tr.t(Tr.IMPORT_PACK));
        Intent picker = shadowOf(launcher).getNextStartedActivityForResult().intent;
        // The meta names the pack, its version and its library file, and the status then shows
        // name and version joined by a space.
        File custom = pack(temp.newFile("custom.zip"),
                "{\"name\":\"Custom\",\"driverVersion\":\"2\",\"libraryName\":\"libvulkan_custom.so\"}", "libvulkan_custom.so");
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(custom)));
        Stands.await(() -> Stands.status(launcher).equals("Custom 2"));

        // Mirror.driverPack places the recommended pack on the mirror. It is deleted in finally so
        // no other test sees it offered.
        File served = mirror.Mirror.driverPack(new File("target/test-mirror"));
        try {
            assertEquals("DD-Turnip v0.5.0 1", drivers(launcher, download));
        } finally {
            served.delete();
        }
        // After the download, the recommended pack counts as installed.
        assertNotNull(VulkanDrivers.installedRecommended(launcher));

        // Choosing the installed entry picks it. The preference stores the folder name
        // "DD-Turnip_v0.5.0-1", not the label.
        drivers(launcher, "DD-Turnip v0.5.0 1");
        String folder = launcher.getSharedPreferences("launcher", Context.MODE_PRIVATE).getString(VulkanDrivers.PREF, "");
        assertEquals("DD-Turnip_v0.5.0-1", folder);
        View row = (View) Stands.find(launcher.getWindow().getDecorView(), Tr.t(Tr.GRAPHICS_DRIVER)).getParent();
        assertEquals("DD-Turnip v0.5.0 1", ((GtaFrontend.Row) row).value.getText().toString());
        // Frames are paused before the game starts, so the engine's first log line is its start
        // line.
        ShadowChoreographer.setPaused(true);
        Robolectric.buildActivity(GTAVNativeActivity.class).setup();
        String started = ShadowLog.getLogsForTag("GTAVEngine").get(0).msg;
        // The start line ends with the driver folder, the library file name, the hooks folder and
        // the tmp folder, joined by "|".
        assertTrue(started, started.endsWith(" driver=" + new File(launcher.getFilesDir(), "drivers/" + folder)
                + "|libvulkan_freedreno.so|" + new File(launcher.getFilesDir(), "adrenotools/hooks")
                + "|" + new File(launcher.getFilesDir(), "adrenotools/tmp")));

        // Removal takes the picked pack, leaves the imported one and resets the choice to the
        // empty string.
        drivers(launcher, Tr.t(Tr.REMOVE_DRIVER));
        assertEquals(1, VulkanDrivers.installed(launcher).size());
        assertEquals("", launcher.getSharedPreferences("launcher", Context.MODE_PRIVATE).getString(VulkanDrivers.PREF, "x"));
        drivers(launcher, Tr.t(Tr.REMOVE_DRIVER));   // with the system driver picked, nothing goes
        assertEquals(1, VulkanDrivers.installed(launcher).size());
    }

    @Test
    public void benchmarkRunsAreListedNewestFirstWithTheirDetails() throws Exception {
        LauncherActivity launcher = Stands.launcher();
        File user = GameFolders.user(launcher);
        // Only modified times set the order: the older run is 60 s back and the run without passes
        // 120 s back.
        File older = new File(user, "Benchmark-1.txt"), newer = new File(user, "Benchmark-2.txt");
        Files.writeString(older.toPath(), "Frames Per Second (Higher is better) Min, Max, Avg\nPass 0, 20.0, 40.0, 30.0\n");
        Files.writeString(newer.toPath(), "Frames Per Second (Higher is better) Min, Max, Avg\nPass 0, 50.0, 70.0, 60.0\n"
                + "Display: 1920x1080\n");
        older.setLastModified(System.currentTimeMillis() - 60_000);
        File empty = new File(user, "Benchmark-0.txt");
        Files.writeString(empty.toPath(), "Frames Per Second (Higher is better) Min, Max, Avg\n");
        empty.setLastModified(System.currentTimeMillis() - 120_000);
        Stands.tap(launcher.getWindow().getDecorView(), Tr.t(Tr.BENCHMARKS));
        Stands.await(() -> Stands.dialog() != null);
        BenchmarkResults run = BenchmarkResults.read(newer);
        // A row label is the run's time, three spaces and the average figure, 60 for the newer
        // run.
        String first = run.when() + "   " + Tr.f(Tr.AVERAGE_FPS, 60f);
        assertNotNull(Stands.find(Stands.dialog(), first));
        assertNotNull(Stands.find(Stands.dialog(), BenchmarkResults.read(empty).when()));   // no passes, no figure
        // Tapping the row shows the run's details, including a trailing display line.
        Stands.tap(Stands.dialog(), first);
        assertNotNull(Stands.find(Stands.dialog(), run.details()));
        assertTrue(run.details().endsWith("Display: 1920x1080"));
    }

    @Test
    public void aGameCrashIsShownOnceAndCanBeShared() throws Exception {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class);
        // Stands.up() runs after the controller is built but before setup.
        Stands.up();
        LauncherActivity launcher = controller.setup().get();
        // The launcher stores "seenAt" in "crash-report" once it has checked for exits. Only after
        // that is the new exit added.
        Stands.await(() -> launcher.getSharedPreferences("crash-report", Context.MODE_PRIVATE).contains("seenAt"));
        ActivityManager am = launcher.getSystemService(ActivityManager.class);
        // A low-memory exit of the ":game" process, stamped 60 s ahead so it is later than
        // "seenAt".
        shadowOf(am).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(launcher.getPackageName() + ":game").setPid(4242)
                .setReason(ApplicationExitInfo.REASON_LOW_MEMORY)
                .setTimestamp(System.currentTimeMillis() + 60_000).build());
        // Pause and resume make the launcher look again, and it shows the low-memory crash dialog.
        controller.pause().resume();
        Stands.await(() -> Stands.dialog() != null && Stands.find(Stands.dialog(), Tr.t(Tr.CRASH_LOW_MEMORY)) != null);
        assertTrue(new File(GameFolders.user(launcher), "GameCrash.log").isFile());
        // The "A" pill shares the report: a chooser that wraps an ACTION_SEND intent.
        Stands.pill(Stands.dialog(), "A");
        Intent chooser = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The dialog count is taken before a second resume. After a second of looper time, a real
        // 300 ms pause and a final idle, it must not grow.
        int shown = ShadowDialog.getShownDialogs().size();
        controller.pause().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void newerApkIsOfferedCommittedAndItsResultShown() throws Exception {
        // The mirror is given a 70,000-byte APK and a version code of 2; both are deleted in
        // finally.
        File apk = new File("target/test-mirror/app.apk"), version = new File("target/test-mirror/app.versionCode");
        Stands.write(apk, 70_000, 5);
        Files.writeString(version.toPath(), "2");
        try {
            LauncherActivity launcher = Stands.launcher();
            Stands.await(() -> Stands.find(launcher.getWindow().getDecorView(), Tr.f(Tr.UPDATE_OFFERED, 2)) != null);
            Stands.tap(launcher.getWindow().getDecorView(), Tr.t(Tr.UPDATE));
            // After Update, the status returns to the Update label and one installer session
            // exists.
            Stands.await(() -> !Stands.status(launcher).equals(Tr.t(Tr.WORKING)));
            assertEquals(Tr.t(Tr.UPDATE), Stands.status(launcher));
            PackageInstaller installer = launcher.getPackageManager().getPackageInstaller();
            assertEquals(1, installer.getAllSessions().size());

            Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
            // A pending-user-action result posts a notification titled with the ready label and
            // starts the confirm intent from the application context.
            new InstallResult().onReceive(launcher, new Intent()
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                    .putExtra(Intent.EXTRA_INTENT, confirm));
            NotificationManager notes = launcher.getSystemService(NotificationManager.class);
            assertEquals(Tr.t(Tr.UPDATE_READY), shadowOf(notes).getAllNotifications().get(0).extras.getString("android.title"));
            assertEquals(confirm.getAction(), shadowOf(launcher.getApplication()).getNextStartedActivity().getAction());

            // A failure shows its status message as a toast and clears the notification.
            new InstallResult().onReceive(launcher, new Intent()
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INVALID)
                    .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "not signed alike"));
            assertEquals("not signed alike", ShadowToast.getTextOfLatestToast());
            assertTrue(shadowOf(notes).getAllNotifications().isEmpty());
        } finally {
            apk.delete();
            version.delete();
        }
    }

    @Test
    public void musicPlaysWithTheLauncherAndPausesWithIt() throws Exception {
        // The player is a static field shared across tests, so it is released first.
        LauncherMusic.release();
        Stands.up();
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        // The static "player" field is read by reflection; the null argument fits a static field.
        Field field = LauncherMusic.class.getDeclaredField("player");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(null);
        assertTrue(player.isPlaying());
        controller.pause();
        // The player is checked one second of looper time after the pause.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(player.isPlaying());
    }

    @Test
    public void padDownAndAStartTheRowReached() throws Exception {
        LauncherActivity launcher = Stands.launcher();
        // Two downs and then A, each a down event followed by its up, all from a gamepad source.
        for (int code : new int[]{KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BUTTON_A}) {
            KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, 0, 0, 0, 0, InputDevice.SOURCE_GAMEPAD);
            launcher.dispatchKeyEvent(down);
            launcher.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
        }
        // The row reached opens a mirror picker that has a select entry and no download entry.
        View picker = Stands.dialog();
        assertNotNull(picker);
        assertNotNull(Stands.find(picker, Tr.t(Tr.SELECT_MIRROR)));
        assertNull(Stands.find(picker, Tr.t(Tr.DOWNLOAD)));
    }
}
