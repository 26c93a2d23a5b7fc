/*
 * Robolectric tests of sign-in and the social overlay against a gwsc.Gwsc server in the same
 * process. Each test gets a new server from serve(), and close() dismisses every shown dialog,
 * idles the looper and stops the server. signIn fills the launcher's three-field account form and
 * returns the status, and overlay() signs in the seeded account and opens the overlay. Pages are
 * then driven by their visible texts, and Stands.await waits for server answers and pushed events.
 */
package com.bratelio.fuzzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    private gwsc.Gwsc server;
    private LauncherActivity launcher;

    @Before
    public void serve() throws Exception {
        Stands.up();
        // The server is built with 0, and its real port is read back with port() in each test.
        server = new gwsc.Gwsc(0);
    }

    @After
    public void close() {
        // Every dialog shown in the test is dismissed so no overlay keeps a stream open to a
        // stopped server.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) shown.dismiss();
        ShadowLooper.idleMainLooper();   // the overlays' dismiss listeners end their event streams
        server.stop();
    }

    /** The launcher's account form, filled in and sent. */
    private String signIn(String host, String email, String password) throws Exception {
        launcher = Stands.launcher();
        Stands.tap(launcher.getWindow().getDecorView(), Tr.t(Tr.ACCOUNT));
        // Fields in view order: host, email, password.
        List<EditText> fields = Stands.all(Stands.dialog(), EditText.class, new ArrayList<>());
        fields.get(0).setText(host);
        fields.get(1).setText(email);
        fields.get(2).setText(password);
        // Enter on the password field sends the form.
        Stands.enter(fields.get(2));
        Stands.await(() -> !Stands.status(launcher).equals(Tr.t(Tr.WORKING)));
        return Stands.status(launcher);
    }

    /** Signed in as Trevor, the overlay open from the launcher. */
    private View overlay() throws Exception {
        // A successful sign-in leaves the account's nickname as the status.
        assertEquals("Trevor", signIn("127.0.0.1:" + server.port(), "trevor@example.com", "sandy"));
        Stands.tap(launcher.getWindow().getDecorView(), Tr.t(Tr.ONLINE_OVERLAY));
        View overlay = Stands.dialog();
        // Waits until the friends list has loaded its known friend.
        Stands.await(() -> Stands.find(overlay, "Franklin") != null);
        return overlay;
    }

    private static void awaitShown(View root, String text) throws Exception {
        Stands.await(() -> Stands.find(root, text) != null);
    }

    @Test
    public void signInKeepsTheAccountAndShowsWhyItFails() throws Exception {
        // A fixed port keeps the stored server string predictable, and this server is stopped in
        // finally.
        gwsc.Gwsc fixed = new gwsc.Gwsc(47480);
        try {
            // The JDK's connection, Robolectric's here, hides a 401's body from a streamed POST.
            assertEquals(Tr.f(Tr.SERVER_ANSWERED, 401), signIn("127.0.0.1:47480", "trevor@example.com", "nope"));
            // An account that is not approved yet gets the pending-approval status.
            assertEquals(Tr.t(Tr.APPROVAL_PENDING), signIn("127.0.0.1:47480", "jimmy@example.com", "games"));
            assertEquals("Trevor", signIn("127.0.0.1:47480", "trevor@example.com", "sandy"));
        } finally {
            fixed.stop();
        }
        SharedPreferences prefs = launcher.getSharedPreferences("launcher", Context.MODE_PRIVATE);
        // The stored account holds id 1001, the server and a non-empty token.
        assertEquals(1001, prefs.getInt("rockstarId", 0));
        assertEquals("127.0.0.1:47480", prefs.getString("server", ""));
        assertFalse(prefs.getString("token", "").isEmpty());
        assertNotNull(Stands.find(launcher.getWindow().getDecorView(), "Trevor"));
        // Without the settings asset the client keeps the certificate checks.
        assertFalse(new GwscClient(new android.content.ContextWrapper(launcher) {
            @Override public android.content.res.AssetManager getAssets() {
                return android.content.res.Resources.getSystem().getAssets();
            }
        }).defaultSelfSigned);
    }

    @Test
    public void friendsAreFilteredSearchedAddedAcceptedRemovedAndBlocked() throws Exception {
        View overlay = overlay();
        assertNotNull(Stands.find(overlay, Tr.t(Tr.REQUESTS_UPPER)));
        // The Online filter with 0 hides the known friend, and All with 1 brings it back.
        Stands.tap(overlay, "● " + Tr.t(Tr.ONLINE) + "  0");
        assertNull(Stands.find(overlay, "Franklin"));
        Stands.tap(overlay, Tr.t(Tr.ALL) + "  1");
        EditText search = Stands.all(overlay, EditText.class, new ArrayList<>()).get(0);
        // The search text "lam" hides the known friend, and clearing it shows the list again.
        search.setText("lam");
        assertNull(Stands.find(overlay, "Franklin"));
        search.setText("");

        // Accepting the pending request raises the All count to 2.
        Stands.tap(overlay, Tr.t(Tr.ACCEPT));
        awaitShown(overlay, Tr.t(Tr.ALL) + "  2");
        Stands.tap(overlay, "+");
        EditText add = Stands.all(overlay, EditText.class, new ArrayList<>()).get(0);
        add.setText("Amanda");
        // The IME done action sends the friend request by name.
        add.onEditorAction(EditorInfo.IME_ACTION_DONE);
        awaitShown(overlay, Tr.t(Tr.SENT_UPPER));
        assertNotNull(Stands.find(overlay, "Amanda"));

        Stands.tap(overlay, "Franklin");
        awaitShown(overlay, Tr.t(Tr.REMOVE));
        Stands.tap(overlay, Tr.t(Tr.REMOVE));
        // The "A" pill confirms the removal in the confirmation dialog.
        Stands.pill(Stands.dialog(), "A");
        awaitShown(overlay, Tr.t(Tr.ALL) + "  1");

        Stands.tap(overlay, "Lamar");
        awaitShown(overlay, Tr.t(Tr.BLOCK));
        Stands.tap(overlay, Tr.t(Tr.BLOCK));
        Stands.pill(Stands.dialog(), "A");
        awaitShown(overlay, Tr.t(Tr.NO_FRIENDS));
        // A profile page is opened directly for the blocked user, so it can be unblocked there.
        new SocialOverlay(launcher, SocialOverlay.PAGE_PROFILE, "SC 1003").show();
        View profile = Stands.dialog();
        awaitShown(profile, Tr.t(Tr.UNBLOCK));
        Stands.tap(profile, Tr.t(Tr.UNBLOCK));
        awaitShown(profile, Tr.t(Tr.ADD_FRIEND));
    }

    @Test
    public void messagesAreSentPushedGroupedAndLeft() throws Exception {
        View overlay = overlay();
        Stands.tap(overlay, Tr.t(Tr.MESSAGES));
        awaitShown(overlay, "Heist crew");
        Stands.tap(overlay, "Heist crew");
        // The thread is found through the parent of the "…" text, because the group's name also
        // appears in its list row.
        View thread = (View) Stands.find(overlay, "…").getParent();   // not the row's preview
        awaitShown(thread, "Ready when you are.");
        // Waits until the server sees one event stream for account 1001.
        Stands.await(() -> server.listening(1001) == 1);   // the overlay's event stream
        EditText composer = Stands.all(overlay, EditText.class, new ArrayList<>()).get(0);
        composer.setText("On my way");
        Stands.tap(overlay, Tr.t(Tr.SEND));
        awaitShown(thread, "On my way");

        // Franklin writes: the push reaches the open thread.
        GwscClient franklin = Stands.login(launcher, server.port(), "franklin@example.com", "chop");
        franklin.call("POST", "/conversations/1/messages", new JSONObject().put("body", "Pushed hello"),
                (data, error, status) -> { });
        awaitShown(thread, "Pushed hello");

        // Closed and opened again while the old stream still waits: a push shows once.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        Stands.tap(launcher.getWindow().getDecorView(), Tr.t(Tr.ONLINE_OVERLAY));
        overlay = Stands.dialog();
        Stands.tap(overlay, Tr.t(Tr.MESSAGES));
        awaitShown(overlay, "Heist crew");
        Stands.tap(overlay, "Heist crew");
        thread = (View) Stands.find(overlay, "…").getParent();
        awaitShown(thread, "Pushed hello");
        // Reopening while the old stream still waits gives two listeners on the server.
        Stands.await(() -> server.listening(1001) == 2);
        franklin.call("POST", "/conversations/1/messages", new JSONObject().put("body", "Pushed again"),
                (data, error, status) -> { });
        awaitShown(thread, "Pushed again");
        // After the push, a real 300 ms pause and an idle give any duplicate time to arrive before
        // exactly one copy is counted.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(1, Stands.all(thread, TextView.class, new ArrayList<>()).stream()
                .filter(t -> "Pushed again".contentEquals(t.getText())).count());

        Stands.tap(overlay, Tr.t(Tr.LEAVE));
        GwscClient trevor = GwscClient.fromLauncherPrefs(launcher);
        JSONObject[] mine = new JSONObject[1];
        // Each false pass sends a new GET, and a later pass checks its answer until the
        // conversations list is empty.
        Stands.await(() -> {
            if (mine[0] != null && mine[0].optJSONArray("conversations").length() == 0) return true;
            trevor.call("GET", "/conversations", null, (data, error, status) -> mine[0] = data);
            return false;
        });
        Stands.tap(overlay, "+");
        // The new-group form lists each friend with an unchecked box before the name.
        awaitShown(overlay, "□  Franklin");
        Stands.all(overlay, EditText.class, new ArrayList<>()).get(0).setText("Getaway");
        Stands.tap(overlay, "□  Franklin");
        Stands.tap(overlay, Tr.t(Tr.NEW_GROUP));
        awaitShown(overlay, "Getaway");
    }

    @Test
    public void achievementsPageListsUnlockedFirstThenLocked() throws Exception {
        View overlay = overlay();
        Stands.tap(overlay, Tr.t(Tr.ACHIEVEMENTS));
        // The counter shows 3 unlocked of 77.
        awaitShown(overlay, "3 / 77");
        List<TextView> texts = Stands.all(overlay, TextView.class, new ArrayList<>());
        List<String> titles = new ArrayList<>();
        for (TextView t : texts) {
            String s = t.getText().toString();
            if (s.equals("First Steps") || s.equals("Friendly") || s.equals("#9") || s.equals("Chatty")) titles.add(s);
        }
        // Unlocked titles must come before locked ones in view order.
        assertEquals(List.of("First Steps", "Friendly", "#9", "Chatty"), titles);
        // A locked row, two parents above its title, is drawn with alpha below 1.
        assertTrue(((View) Stands.find(overlay, "Chatty").getParent().getParent()).getAlpha() < 1f);
    }

    @Test
    public void storeClaimsRaiseTheBank() throws Exception {
        View overlay = overlay();
        Stands.tap(overlay, "Store");
        awaitShown(overlay, Tr.f(Tr.BANK, "$50,000"));
        Stands.tap(overlay, Tr.t(Tr.CLAIM));
        // A first claim raises the bank from $50,000 to $150,000, and the last claim to
        // $1,150,000.
        awaitShown(overlay, Tr.f(Tr.BANK, "$150,000"));
        List<TextView> claims = new ArrayList<>();
        for (TextView t : Stands.all(overlay, TextView.class, new ArrayList<>()))
            if (t.getText().toString().equals(Tr.t(Tr.CLAIM))) claims.add(t);
        claims.get(claims.size() - 1).performClick();
        awaitShown(overlay, Tr.t(Tr.YOURS));
        awaitShown(overlay, Tr.f(Tr.BANK, "$1,150,000"));
    }

    @Test
    public void settingsChangeTheAvatarAndTheNotices() throws Exception {
        View overlay = overlay();
        Stands.tap(overlay, Tr.t(Tr.SETTINGS_TITLE));
        // Waits for six views showing the letter "T". The first is the large avatar and the others
        // are presets.
        Stands.await(() -> Stands.all(overlay, TextView.class, new ArrayList<>()).stream()
                .filter(t -> "T".contentEquals(t.getText())).count() == 6);
        List<TextView> letters = new ArrayList<>();
        for (TextView t : Stands.all(overlay, TextView.class, new ArrayList<>())) if ("T".contentEquals(t.getText())) letters.add(t);
        TextView big = letters.get(0);
        letters.get(3).performClick();   // the third preset, #50C060
        // A picked preset clears the avatar's letter and sets a bitmap background whose centre
        // pixel is that preset's colour.
        Stands.await(() -> big.getText().length() == 0 && big.getBackground() instanceof BitmapDrawable);
        android.graphics.Bitmap picture = ((BitmapDrawable) big.getBackground()).getBitmap();
        assertEquals(0xFF50C060, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));

        assertTrue(SocialToasts.enabled(launcher));
        Stands.tap(overlay, Tr.t(Tr.TOAST_SETTING));
        // Tapping the toast setting turns social toasts off and shows the off label.
        assertFalse(SocialToasts.enabled(launcher));
        assertNotNull(Stands.find(overlay, Tr.t(Tr.OFF_UPPER)));
    }

    @Test
    public void errorsOfTheServerAreShown() throws Exception {
        View overlay = overlay();
        SharedPreferences prefs = launcher.getSharedPreferences("launcher", Context.MODE_PRIVATE);
        // A stale token makes the store page ask for sign-in.
        prefs.edit().putString("token", "stale").commit();
        new SocialOverlay(launcher, SocialOverlay.PAGE_STORE, "").show();
        awaitShown(Stands.dialog(), Tr.t(Tr.STORE_SIGN_IN));
        // Pointed at that address, the friends page shows the server's 404 answer.
        prefs.edit().putString("server", "127.0.0.1:47443").commit();
        new SocialOverlay(launcher, SocialOverlay.PAGE_FRIENDS, "").show();
        awaitShown(Stands.dialog(), Tr.f(Tr.SERVER_ANSWERED, 404));
        // With the server stopped, the page has to show a "Can't reach" message with host and
        // port.
        server.stop();
        prefs.edit().putString("server", "127.0.0.1:" + server.port()).commit();
        new SocialOverlay(launcher, SocialOverlay.PAGE_FRIENDS, "").show();
        View down = Stands.dialog();
        Stands.await(() -> Stands.all(down, TextView.class, new ArrayList<>()).stream()
                .anyMatch(t -> t.getText().toString().startsWith("Can't reach 127.0.0.1:" + server.port())));
    }

    @Test
    public void achievementsSyncKeepsWhatItHadWhenOffline() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GwscClient client = Stands.login(context, server.port(), "trevor@example.com", "sandy");
        List<Object[]> reports = new ArrayList<>();
        Achievements.Synced synced = (unlocked, fresh) -> reports.add(new Object[]{unlocked, fresh});
        // The first sync runs against the live server and reports fresh data.
        Achievements.sync(context, client, 1001, synced);
        Stands.await(() -> reports.size() == 1);
        server.stop();
        // With the server stopped, the second sync reports not-fresh data and still returns the
        // three unlocks it had.
        Achievements.sync(context, client, 1001, synced);
        Stands.await(() -> reports.size() == 2);
        assertEquals(true, reports.get(0)[1]);
        assertEquals(false, reports.get(1)[1]);
        SparseArray<?> kept = (SparseArray<?>) reports.get(1)[0];
        assertEquals(3, kept.size());
        // Achievement 2 keeps the timestamp it had from the first sync.
        assertEquals("2026-11-03T18:30:00Z", ((Achievements.Unlock) kept.get(2)).at);
    }
}
