/*
 * Robolectric tests of how the launcher imports game files: from a picked document tree served by
 * docs.FolderProvider, from a picked zip, and from a typed game folder that needs all-files
 * access. Source files come from "target/test-mirror/files". pickAndAwait taps a row, checks the
 * picker intent, returns the picked URI and waits for the status line.
 */
package com.bratelio.fuzzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private static File served(String name) {
        // Reference copies of the game files that the tests import or corrupt.
        return new File("target/test-mirror/files/" + name);
    }

    private static void pickAndAwait(LauncherActivity launcher, String row, String action, Uri picked) throws Exception {
        Stands.tap(launcher.getWindow().getDecorView(), row);
        // The launcher's picker request is recorded, not shown, so its intent is read back here.
        Intent picker = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(action, picker.getAction());
        // The picked URI comes back as an OK result, as a document picker would return it.
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        // The regex has to match the whole status, so any status that begins with "Imported" or
        // "Failed" ends the wait.
        Stands.await(() -> Stands.status(launcher).matches("(Imported|Failed).*"));
    }

    @Test
    public void folderImportCountsEachDepotFile() throws Exception {
        LauncherActivity launcher = Stands.launcher();
        File source = temp.newFolder("GTAV");
        // The update subfolder has to exist before update.rpf can be copied into it.
        Files.createDirectories(new File(source, "update").toPath());
        Files.copy(served("common.rpf").toPath(), new File(source, "common.rpf").toPath());
        Files.copy(served("update/update.rpf").toPath(), new File(source, "update/update.rpf").toPath());
        // Right size, wrong bytes: rejected. update2.rpf is missing.
        Stands.write(new File(source, "androida.rpf"), (int) served("androida.rpf").length(), 99);
        // The provider is created under its authority first and then pointed at the source folder.
        Robolectric.buildContentProvider(docs.FolderProvider.class).create(docs.FolderProvider.AUTHORITY);
        docs.FolderProvider.root = source;
        pickAndAwait(launcher, Tr.t(Tr.IMPORT_FOLDER), Intent.ACTION_OPEN_DOCUMENT_TREE,
                DocumentsContract.buildTreeDocumentUri(docs.FolderProvider.AUTHORITY, "root"));
        // Two good files, one corrupted file and one missing file must give the result formatted
        // with 2, 0, 1, 1.
        assertEquals(Tr.f(Tr.IMPORT_RESULT, 2, 0, 1, 1), Stands.status(launcher));
        assertTrue(new File(GameFolders.game(launcher), "update/update.rpf").isFile());
        // The corrupted file must not be copied into the game folder.
        assertFalse(new File(GameFolders.game(launcher), "androida.rpf").exists());
    }

    @Test
    public void zipImportFillsTheGameFolder() throws Exception {
        LauncherActivity launcher = Stands.launcher();
        File zip = temp.newFile("gtav.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : Stands.ESSENTIAL) {
                // Entries sit under a "GTAV\" top folder with backslash separators, and the import
                // still has to find all four files.
                out.putNextEntry(new ZipEntry("GTAV\\" + name.replace('/', '\\')));
                out.write(Files.readAllBytes(served(name).toPath()));
            }
        }
        pickAndAwait(launcher, Tr.t(Tr.IMPORT_ZIP), Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(zip));
        assertEquals(Tr.f(Tr.IMPORT_RESULT, 4, 0, 0, 0), Stands.status(launcher));
        // A finished import enables the play row, which is the parent of the play label.
        assertTrue(((View) Stands.find(launcher.getWindow().getDecorView(), Tr.t(Tr.PLAY)).getParent()).isEnabled());
        assertTrue(DepotState.ready(launcher));
    }

    @Test
    public void pickedGameFolderAsksForAllFilesAccess() throws Exception {
        LauncherActivity launcher = Stands.launcher();
        File folder = temp.newFolder("games");
        AppOpsManager appOps = launcher.getSystemService(AppOpsManager.class);
        // All-files access is denied before the folder is picked.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(),
                launcher.getPackageName(), AppOpsManager.MODE_IGNORED);
        Stands.tap(launcher.getWindow().getDecorView(), Tr.t(Tr.GAME_FOLDER));
        // The path field is found by its empty text.
        EditText path = (EditText) Stands.find(Stands.dialog(), "");
        path.setText(folder.getPath());
        Stands.enter(path);
        // The game folder changes as soon as the path is entered, before Select is tapped.
        assertEquals(folder, GameFolders.game(launcher));
        Stands.tap(Stands.dialog(), Tr.t(Tr.SELECT));
        // With access denied, Select opens the system screen for all-files access.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(launcher).getNextStartedActivity().getAction());
        for (String name : Stands.ESSENTIAL) {
            new File(folder, name).getParentFile().mkdirs();
            Files.copy(served(name).toPath(), new File(folder, name).toPath());
        }
        // The files are in place, but the data is not ready while access is denied. Allowing
        // access alone makes it ready, so ready() checks the access on each call.
        assertFalse(LocalGameData.ready(launcher));
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                android.os.Process.myUid(), launcher.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(LocalGameData.ready(launcher));
    }
}
