package com.bratelio.fuzzy;

import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The stand-ins on this machine, and small steps a user would take in the app. */
final class Stands {
    static final String[] ESSENTIAL = {"common.rpf", "androida.rpf", "update/update.rpf", "update/update2.rpf"};
    static mirror.Mirror mirror;

    private Stands() {}

    /** The mirror of origins.conf, serving the game's four files, once per test run. */
    static synchronized void up() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        if (mirror != null) return;
        tls.LoopbackTls.trust();
        File folder = new File("target/test-mirror");
        for (String name : ESSENTIAL) write(new File(folder, "files/" + name), 96 * 1024, name.hashCode());
        mirror = new mirror.Mirror(folder, 47443);
    }

    static void write(File file, int size, int seed) throws Exception {
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        try (OutputStream out = new FileOutputStream(file)) { out.write(data); }
    }

    static LauncherActivity launcher() throws Exception {
        up();
        // The device's shared storage, which Robolectric leaves out.
        ShadowEnvironment.addExternalDir("emulated");
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    /** Lets time pass on the main looper until the condition holds; 30 s at most. */
    static void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** The shown view whose text is the given one. */
    static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Clicks the row, pill or button that shows the text. */
    static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    /** Presses the shown pill of a pad glyph, as the pad key does. */
    static void pill(View root, String glyph) {
        View pill = root.findViewWithTag(GtaFrontend.PILL_TAG + glyph);
        assertNotNull(glyph, pill);
        pill.performClick();
    }

    /** Every shown view of a type, in tree order. */
    static <T extends View> java.util.List<T> all(View root, Class<T> type, java.util.List<T> into) {
        if (root.getVisibility() != View.VISIBLE) return into;
        if (type.isInstance(root)) into.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all(((ViewGroup) root).getChildAt(i), type, into);
        return into;
    }

    /** A GWSC client signed in to the stand-in on this port. */
    static GwscClient login(android.content.Context context, int port, String email, String password) throws Exception {
        GwscClient client = new GwscClient(context);
        client.configure("127.0.0.1:" + port, true);
        org.json.JSONObject[] answer = new org.json.JSONObject[1];
        client.call("POST", "/auth/login", new org.json.JSONObject().put("email", email).put("password", password),
                (data, error, status) -> answer[0] = data);
        await(() -> answer[0] != null);
        client.setToken(answer[0].getString("token"));
        return client;
    }

    /** Presses and releases Enter on a keyboard in the field, within the shown dialog. */
    static void enter(android.widget.EditText field) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        field.requestFocus();
        ShadowLooper.idleMainLooper();   // laid out, so the key reaches the field
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        dialog.dispatchKeyEvent(down);
        dialog.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
    }

    static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : dialog.getWindow().getDecorView();
    }

    static String status(LauncherActivity launcher) {
        View root = launcher.getWindow().getDecorView();
        ViewGroup page = (ViewGroup) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) page.getChildAt(page.getChildCount() - 1)).getText().toString();
    }
}
