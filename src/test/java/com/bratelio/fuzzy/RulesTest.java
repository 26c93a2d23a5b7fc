/*
 * Robolectric unit tests for the launcher's rule-checking helpers: depot index validation,
 * benchmark log parsing, mirror ranking, driver pack import, gyro integration and the touch
 * preview fit. Each test builds a small input in memory or in a temporary folder and calls the
 * helper directly. It then checks either the returned values or the IOException it expects.
 */
package com.bratelio.fuzzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * 64 lowercase hex characters, the length of a SHA-256 digest in hex, so only the path or hash
     * under test can make an index bad.
     */
    private static final String SHA = "ab".repeat(32);

    /**
     * Puts the entry under test in a schema 1 index beside a valid common.rpf entry. The call
     * passes only when validate throws IOException: if validate returns, the AssertionError is not
     * an IOException and fails the test, as does any other exception.
     */
    private void assertRejected(String path, String sha) throws Exception {
        JSONObject index = new JSONObject().put("schema", 1).put("files", new JSONArray()
                .put(new JSONObject().put("path", "common.rpf").put("bytes", 1).put("sha256", SHA))
                .put(new JSONObject().put("path", path).put("bytes", 1).put("sha256", sha)));
        try {
            DepotState.validate(context, index);
            throw new AssertionError(path + " accepted");
        } catch (IOException expected) {
            // refused
        }
    }

    @Test
    public void depotIndexRefusesBadPathsAndHashes() throws Exception {
        new File(GameFolders.game(context), "update").mkdirs();
        assertRejected("../escape.rpf", SHA);
        assertRejected("/etc/passwd", SHA);
        // Besides parent escapes and absolute paths, the test expects an empty path segment and a
        // backslash separator to be refused.
        assertRejected("update//update.rpf", SHA);
        assertRejected("update\\update.rpf", SHA);
        // common.rpf is already the first entry, so this checks that a path listed twice is
        // refused.
        assertRejected("common.rpf", SHA);
        // The test also expects a refusal for a name ending in a .fuzzy-part suffix with the hash,
        // an uppercase hash, and a hash that is not 64 characters long.
        assertRejected("androida.rpf." + SHA + ".fuzzy-part", SHA);
        assertRejected("androida.rpf", SHA.toUpperCase());
        assertRejected("androida.rpf", "abc");
        JSONObject good = new JSONObject().put("schema", 1).put("files", new JSONArray()
                .put(new JSONObject().put("path", "update/update.rpf").put("bytes", 1).put("sha256", SHA)));
        // A single well-formed entry under update/ validates and saves. The test writes none of
        // the listed files and expects ready to stay false.
        DepotState.validate(context, good);
        DepotState.save(context, good);
        assertFalse(DepotState.ready(context));
    }

    @Test
    public void benchmarkFileIsReadPerPass() throws Exception {
        File file = temp.newFile("Benchmark-7.txt");
        Files.writeString(file.toPath(), String.join("\n",
                "Frames Per Second (Higher is better) Min, Max, Avg",
                "Pass 0, 30.5, 70.5, 55.25",
                "Pass 1, 20.0, 60.0, 41.0",
                "===",
                "Pass 9, 1, 2, 3",
                "Frames under 16ms (for 60fps):",
                "Pass 0: 900/1000 (90.4%)",
                "Frames under 33ms (for 30fps):",
                "Pass 0: 990/1000 (98.6%)",
                "Percentiles in ms for pass 1",
                "95%, 18.0",
                "99%, 21.6",
                "Display: 2400x1080"));
        BenchmarkResults r = BenchmarkResults.read(file);
        // The pass after the "===" line is not counted, so Pass 9 is left out.
        assertEquals(2, r.passes.size());
        BenchmarkResults.Pass first = r.passes.get(0), second = r.passes.get(1);
        assertEquals(30.5f, first.min, 0);
        assertEquals(70.5f, first.max, 0);
        assertEquals(55.25f, first.avg, 0);
        // Percentages are rounded to whole numbers: 90.4% gives "90%" and 98.6% gives "99%".
        assertEquals("90%", first.at60);
        assertEquals("99%", first.at30);
        // Pass 0 has no percentile block, so its p99 stays -1. Pass 1's 21.6 ms rounds to 22, and
        // with no 60 fps line its at60 is "?".
        assertEquals(-1, first.p99);
        assertEquals(22, second.p99);
        assertEquals("?", second.at60);
        // The mean of the per-pass averages: (55.25 + 41.0) / 2 = 48.125.
        assertEquals(48.125f, r.averageFps(), 0.0001f);
        assertEquals("Display: 2400x1080", r.display);
    }

    @Test
    public void originsRankOkByThroughputThenIndexOnlyByPing() throws Exception {
        // older has the lowest ping and by far the highest speed, so these mirrors show that the
        // state alone decides which mirrors can win.
        Origins.Mirror slow = mirror(Origins.OK, 50, 1e6), fast = mirror(Origins.OK, 90, 5e6),
                quick = mirror(Origins.NO_FILES, 5, 0), older = mirror(Origins.OLDER, 1, 9e9),
                down = mirror(Origins.DOWN, -1, 0);
        // Among OK mirrors the higher throughput wins (5e6 over 1e6), even though the NO_FILES
        // mirror answers faster.
        assertSame(fast, Origins.best(List.of(quick, slow, older, fast, down)));
        // With no OK mirror, the NO_FILES mirror with the lower ping wins (5 ms over 30 ms).
        assertSame(quick, Origins.best(List.of(mirror(Origins.NO_FILES, 30, 0), quick, older, down)));
        // OLDER and DOWN mirrors are never chosen, so the result is null.
        assertNull(Origins.best(List.of(older, down)));
    }

    /**
     * Sets the measured fields by hand on a loopback URL, so ranking is tested without any network
     * call.
     */
    private static Origins.Mirror mirror(int state, int ping, double speed) throws Exception {
        Origins.Mirror m = new Origins.Mirror(new URL("https://127.0.0.1/release.json"));
        m.state = state;
        m.pingMs = ping;
        m.bytesPerSecond = speed;
        return m;
    }

    @Test
    public void driverPackNeedsMetaAndItsLibrary() throws Exception {
        // Three packs the import must refuse: one without meta, one whose meta names a library
        // absent from the zip, and one whose library sits in a subfolder.
        File noMeta = LauncherJobsTest.pack(temp.newFile("a.zip"), null, "libvulkan_x.so");
        File noLibrary = LauncherJobsTest.pack(temp.newFile("b.zip"),
                "{\"name\":\"X\",\"libraryName\":\"libvulkan_missing.so\"}", "libvulkan_x.so");
        File nested = LauncherJobsTest.pack(temp.newFile("c.zip"),
                "{\"name\":\"Y\",\"libraryName\":\"lib/libvulkan_y.so\"}", "lib/libvulkan_y.so");
        for (File pack : new File[]{noMeta, noLibrary, nested}) {
            try {
                VulkanDrivers.importPack(context, Uri.fromFile(pack));
                throw new AssertionError(pack.getName() + " accepted");
            } catch (IOException expected) {
                // refused
            }
        }
        // After the refusals nothing is installed, and there is no environment for the nested
        // pack's name.
        assertTrue(VulkanDrivers.installed(context).isEmpty());
        assertNull(VulkanDrivers.environment(context, "Y-"));
    }

    @Test
    public void gyroDeltasFollowTheScreenRotationAndRejectBadInput() {
        float[] out = new float[2];
        // At rotation 0 with a 0.01 s step, rates (1, 2) become deltas (2 × 0.01, −1 × 0.01) =
        // (0.02, −0.01).
        assertTrue(TouchGyroMath.integrate(Surface.ROTATION_0, 1f, 2f, 0f, 0f, 0f, 0f, false, 0.01f, 1f, out));
        assertEquals(0.02f, out[0], 1e-6f);
        assertEquals(-0.01f, out[1], 1e-6f);
        // ROTATION_90: screen up is device +X, screen right device -Y.
        TouchGyroMath.integrate(Surface.ROTATION_90, 1f, 2f, 0f, 0f, 0f, 0f, false, 0.01f, 1f, out);
        // The same rates at rotation 90 give (1 × 0.01, 2 × 0.01).
        assertEquals(0.01f, out[0], 1e-6f);
        assertEquals(0.02f, out[1], 1e-6f);
        TouchGyroMath.integrate(Surface.ROTATION_270, 1f, 2f, 0f, 0f, 0f, 0f, false, 0.01f, 100f, out);
        assertEquals(-0.08f, out[0], 1e-6f);
        // About gravity: the rate around the (0, 0, 9.8) axis is the z rate.
        TouchGyroMath.integrate(Surface.ROTATION_0, 1f, 2f, 3f, 0f, 0f, 9.8f, true, 0.01f, 1f, out);
        assertEquals(0.03f, out[0], 1e-6f);
        // A 0.2 s step is refused, and so is a NaN rate on the next line.
        assertFalse(TouchGyroMath.integrate(Surface.ROTATION_0, 1f, 1f, 1f, 0f, 0f, 0f, false, 0.2f, 1f, out));
        assertFalse(TouchGyroMath.integrate(Surface.ROTATION_0, Float.NaN, 1f, 1f, 0f, 0f, 0f, false, 0.01f, 1f, out));
        // The refused NaN call leaves out[0] at 0, not the 0.03 from the gravity case.
        assertEquals(0f, out[0], 0f);
    }

    @Test
    public void previewFitsAndMapsBack() {
        TouchPreviewTransform fit = new TouchPreviewTransform();
        // Fitting a 200×100 source into a 1000×500 view with 10 on each side gives a scale that is
        // the smaller of 980/200 = 4.9 and 480/100 = 4.8. The 960×480 picture is then centred at
        // left 20, top 10.
        assertTrue(fit.fit(1000, 500, 200, 100, 10));
        assertEquals(4.8f, fit.scale, 1e-5f);
        assertEquals(20f, fit.left, 1e-4f);
        assertEquals(10f, fit.top, 1e-4f);
        // Mapping back: (500 − 20) / 4.8 = 100.
        assertEquals(100f, fit.sourceX(500), 1e-4f);
        // x = 15 lies left of the picture's edge at 20.
        assertFalse(fit.contains(15, 250));
        // A 20-wide view leaves no room after the margins, so the fit is refused and the earlier
        // scale is kept.
        assertFalse(fit.fit(20, 500, 200, 100, 10));
        assertEquals(4.8f, fit.scale, 1e-5f);
    }
}
