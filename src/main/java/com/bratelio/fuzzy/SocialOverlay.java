/*
 * Builds a modal, full-screen social screen in code with five tabbed pages (friends, messages,
 * achievements, store and settings), and drives each page through calls to a service client whose
 * callbacks repaint the views. The constructor lays out a title, a rounded content frame, a tab
 * strip led by an avatar chip, and an exit row, then builds the first page. select() empties the
 * frame and builds one page at a time; the tab field lets every late callback tell whether its
 * page is still showing. The Friends and Messages pages keep their last server reply in fields, so
 * filtering, search and pushed events can repaint without a new request. show() must be called to
 * display the dialog and start listening for pushes; dismissing removes that listener and clears
 * the static open conversation.
 */
package com.bratelio.fuzzy;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Social Club overlay: friends, messages, achievements, the store and settings,
 * drawn as a native screen on top of the game.
 *
 * <p>A modal {@link Dialog}, dismissed with the exit row under the tab strip.
 */
final class SocialOverlay {
    // Colours used throughout the overlay.
    private static final int TEXT      = 0xFFFFFFFF;
    private static final int DIM       = 0xFF9C9C9C;
    private static final int CARD      = 0xFF2A2A2A;
    private static final int PANEL     = 0xF2181818;   // the overlay card itself
    private static final int CARD_HI   = 0xFF3A3A3A;   // selected row
    private static final int BAR       = 0xF2232323;   // the tab strip under the card
    private static final int LEFT      = 0xF21F1F1F;   // left column
    private static final int GREEN     = 0xFF3ECF6E;
    private static final int GOLD      = 0xFFE8C04A;

    private final Activity activity;
    private final FrameLayout content;
    /**
     * Built once in the constructor; the exit row, join() and the dismiss listener all act on this
     * one dialog.
     */
    private final Dialog dialog;
    /**
     * Every request on every page goes through this client; its host() also decides signedIn() and
     * is shown on the store and settings pages.
     */
    private final GwscClient gwsc;
    /**
     * The "launcher" preferences, read for the token, nickname, email and numeric id; this class
     * only reads them and never writes to them.
     */
    private final SharedPreferences prefs;

    /**
     * The five tab labels in index order, so tabs.get(i) matches TAB_ constant i; select() and
     * paintTabs() colour each one by that index.
     */
    private final List<TextView> tabs = new ArrayList<>();
    /**
     * Index of the page now built, -1 until the constructor's first select(). Every async callback
     * compares it with its own page and returns early if the user has moved on, so a late reply
     * never draws into a page that has already been torn down.
     */
    private int tab = -1;

    // friends state
    private LinearLayout friendList;
    /**
     * The filter chips, rebuilt on each paintFriends; like the other Friends widgets it is set
     * only while building that page.
     */
    private LinearLayout chipRow;
    private LinearLayout profilePane;
    /**
     * Null until the Friends page is first built; the constructor and addFriend's callback both
     * check for null before touching it.
     */
    private EditText addField;
    private static final int FILTER_ALL = 0, FILTER_ONLINE = 1, FILTER_OFFLINE = 2;
    /**
     * One of the FILTER_ constants. buildFriends does not reset it, so the chosen chip survives
     * leaving and returning to the page.
     */
    private int filter = FILTER_ALL;
    /**
     * Lower-cased, trimmed search text. While it is non-empty, paintFriends hides the incoming and
     * sent request sections and shows only matching friends.
     */
    private String query = "";
    /**
     * The last successful /friends reply, kept so that chip taps and search keystrokes repaint
     * without a new request. It is null until the first reply arrives, and paintFriends does
     * nothing until then.
     */
    private JSONObject friendsResult;
    /**
     * Id of the person whose profile is open, 0 for none. The row highlight, showProfile's
     * stale-reply check and the refreshes in act(), addFriend and block all read it.
     */
    private int selected;

    /**
     * Values for the constructor's page argument. PAGE_PROFILE opens Friends with the profile
     * whose id is parsed from the nickname argument; PAGE_ADD_FRIEND opens Friends with the add
     * field shown and focused. Every value other than PAGE_STORE lands on the Friends tab.
     */
    static final int PAGE_FRIENDS = 0, PAGE_ADD_FRIEND = 1, PAGE_PROFILE = 2;
    /** Opens straight on the store page. */
    static final int PAGE_STORE = 5;

    // messages state
    private LinearLayout conversationList;
    /**
     * The bubbles of the open conversation, oldest at the top; each bubble carries its message id
     * as its view tag.
     */
    private LinearLayout thread;
    private ScrollView threadScroll;
    private EditText composer;
    /**
     * Hidden until a conversation is opened and hidden again when the pane goes empty, so the
     * composer is only usable with a thread open.
     */
    private View composerRow;
    private LinearLayout threadHead;
    /**
     * The new-group form under the + button, rebuilt empty each time it is opened.
     */
    private LinearLayout groupForm;
    /**
     * The last /conversations list. It never holds null after a reply, because an absent array is
     * swapped for an empty one. Pushed messages edit these objects in place (their "last" and
     * "unread" fields) instead of refetching the list.
     */
    private JSONArray conversations = new JSONArray();
    /** The conversation open on the Messages page, or 0 when none is. */
    static int openConversation;
    /** The name of the player last joined or invited. */
    static String joiningName = "";
    /**
     * The order matches the label array built in the constructor, which is what lets a tab's list
     * index serve as its page id.
     */
    private static final int TAB_FRIENDS = 0, TAB_MESSAGES = 1, TAB_ACHIEVEMENTS = 2,
            TAB_STORE = 3, TAB_SETTINGS = 4;

    // store state
    private LinearLayout storeCards;
    /**
     * Bank total and any pending amount, filled by loadStore.
     */
    private TextView storeBank;
    /**
     * Starts with a message naming the service host and is overwritten by load errors or claim
     * results.
     */
    private TextView storeStatus;

    /** Mine, as last reported by the service, and painted into whichever avatar is showing. */
    private String myAvatar;

    /**
     * Handles a push only when it belongs to the page now built. A friends event refetches the
     * list, a message event is merged into the conversation list and the thread, and a
     * conversation event refetches the list without reopening the thread. Pushes for other pages
     * are dropped, since those pages fetch fresh data whenever they are built.
     */
    private final GwscEvents.Listener events = new GwscEvents.Listener() {
        @Override
        public void event(String type, JSONObject data) {
            if ("friends".equals(type) && tab == TAB_FRIENDS) {
                refreshFriends();
            } else if ("message".equals(type) && tab == TAB_MESSAGES) {
                chatMessage(data);
            } else if ("conversation".equals(type) && tab == TAB_MESSAGES) {
                loadConversations(false);
            }
        }
    };

    /**
     * Builds the whole view tree once (the title, the content frame that pages are swapped into,
     * the tab strip and the exit row), wraps it in a full-screen dialog and builds the first page.
     * The dialog is not shown here; show() does that.
     */
    SocialOverlay(final Activity activity, int page, String nickname) {
        this.activity = activity;
        gwsc = GwscClient.fromLauncherPrefs(activity);
        prefs = activity.getSharedPreferences("launcher", Activity.MODE_PRIVATE);
        // Only the profile page reads the nickname, expected as "SC" followed by a number; any
        // other form leaves selected at 0, so Friends opens with no profile.
        if (page == PAGE_PROFILE) selected = rockstarIdOf(nickname);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(28), dp(18), dp(28), dp(10));

        TextView brand = text("Social Club", 15, TEXT, true);
        brand.setLetterSpacing(0.08f);
        root.addView(brand, new LinearLayout.LayoutParams(-2, -2));

        // The single host for page views: select() empties it and a page builder fills it.
        content = new FrameLayout(activity);
        content.setBackground(rounded(PANEL, 22));
        // Clips the page views to the rounded background, so their own backgrounds don't square
        // off its corners.
        content.setClipToOutline(true);
        // Height 0 with weight 1 gives the frame all the height left after the title, the tab
        // strip and the exit row.
        LinearLayout.LayoutParams contentLp = new LinearLayout.LayoutParams(-1, 0, 1f);
        contentLp.topMargin = dp(10);
        contentLp.leftMargin = contentLp.rightMargin = dp(36);
        root.addView(content, contentLp);

        // The tab strip doubles as the account chip: the round avatar on the left opens
        // Settings.
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackground(rounded(BAR, 28));
        bar.setPadding(dp(8), dp(6), dp(8), dp(6));
        // The chip starts as a letter circle from the stored nickname, or "?" when none is stored,
        // until /me answers.
        final TextView chip = avatar(prefs.getString("nickname", "?"), 34);
        // /me is fetched here only for the picture; on failure the letter circle stays. The
        // picture is kept in myAvatar, so Settings can paint it without another request.
        gwsc.call("GET", "/me", null, new GwscClient.Callback() {
            @Override public void done(JSONObject data, String error, int status) {
                if (data != null) {
                    myAvatar = data.optString("avatar", null);
                    Avatars.load(gwsc, myAvatar, chip, true);
                }
            }
        });
        chip.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { select(TAB_SETTINGS); }
        });
        bar.addView(chip);
        String[] tabLabels = { Tr.t(Tr.FRIENDS), Tr.t(Tr.MESSAGES), Tr.t(Tr.ACHIEVEMENTS),
                titleCase(Tr.t(Tr.STORE)), Tr.t(Tr.SETTINGS_TITLE) };
        for (int i = 0; i < tabLabels.length; i++) {
            // Copied into a final local so that each listener selects its own index rather than
            // needing the loop variable, which Java would not let an anonymous class capture.
            final int index = i;
            TextView tab = text(tabLabels[i], 14, TEXT, true);
            tab.setPadding(dp(16), dp(9), dp(16), dp(9));
            tab.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { select(index); }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.leftMargin = dp(6);
            bar.addView(tab, lp);
            tabs.add(tab);
        }
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(-2, -2);
        barLp.topMargin = dp(12);
        root.addView(bar, barLp);

        // Exit overlay, with the B button hint.
        final Dialog[] holder = new Dialog[1];
        LinearLayout exit = new LinearLayout(activity);
        exit.setGravity(Gravity.CENTER_VERTICAL);
        // Upper-cased with the device locale, so letters with locale-specific case rules follow
        // that locale.
        exit.addView(text(Tr.t(Tr.EXIT_OVERLAY).toUpperCase(Locale.getDefault()), 11, DIM, true));
        TextView b = text("B", 11, TEXT, true);
        b.setGravity(Gravity.CENTER);
        b.setBackground(outlined(Color.TRANSPARENT, 0x80FFFFFF, 6));
        LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(dp(28), dp(24));
        bLp.leftMargin = dp(8);
        exit.addView(b, bLp);
        exit.setPadding(dp(10), dp(8), dp(10), dp(2));
        exit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { holder[0].dismiss(); }
        });
        root.addView(exit, new LinearLayout.LayoutParams(-2, -2));

        // The full-screen dialog and its scrim come from GtaFrontend.
        dialog = GtaFrontend.screen(activity, root, 0xC8000000);
        // Set before the dialog is ever shown, so the exit row can never find the slot empty.
        holder[0] = dialog;
        // Runs however the dialog closes, including through the exit row and join(). It stops push
        // handling and clears the static open conversation, so no conversation reads as open once
        // the overlay is gone.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface d) {
                GwscEvents.remove(events);
                openConversation = 0;
                // The activity is told only when it passes this type check; other hosting
                // activities get no callback.
                if (activity instanceof GTAVNativeActivity) GTAVNativeActivity.overlayClosed();
            }
        });
        // The add-friend field opens focused, so the keyboard comes up with it.
        if (page == PAGE_ADD_FRIEND) {
            // The window can be null before the dialog is shown, so the soft-input request is
            // skipped in that case.
            Window w = dialog.getWindow();
            if (w != null) w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        // Only the store page has its own starting tab here; the friends, profile and add-friend
        // pages all start on Friends.
        select(page == PAGE_STORE ? TAB_STORE : TAB_FRIENDS);
        // addField exists only if the Friends page was actually built, which select() skips when
        // signed out; the null check covers that case.
        if (page == PAGE_ADD_FRIEND && addField != null) {
            addField.setVisibility(View.VISIBLE);
            addField.requestFocus();
        }
    }

    /**
     * Must be called after construction to display the overlay. The listener added here is removed
     * only by the dismiss listener, so each show needs a matching dismiss to avoid a second
     * registration.
     */
    void show() {
        dialog.show();
        // Pushes from the service are listened to while the overlay is up.
        GwscEvents.add(activity, events);
    }

    // -- Helpers ---------------------------------------------------------------------------

    private boolean signedIn() {
        // Both a service host and a stored token are needed; when either is empty, select() shows
        // a sign-in prompt instead of any page.
        return !gwsc.host().isEmpty() && !prefs.getString("token", "").isEmpty();
    }

    /**
     * Defaults to 0 when no id is stored.
     */
    private int myId() { return prefs.getInt("rockstarId", 0); }

    /** "SC 1234" -> 1234; anything else -> 0. */
    private static int rockstarIdOf(String nickname) {
        if (nickname == null) return 0;
        // Splitting on runs of whitespace also accepts extra spaces between the words. A third
        // word, a different first word, or a number too large for an int gives 0; for example, "SC
        // 1234" gives 1234.
        String[] parts = nickname.trim().split("\\s+");
        try {
            return parts.length == 2 && parts[0].equals("SC") ? Integer.parseInt(parts[1]) : 0;
        } catch (NumberFormatException e) { return 0; }
    }

    // -- Page selection ----------------------------------------------------------------------

    private void select(int index) {
        // Tapping the tab already shown does nothing, so a page keeps its state. Otherwise the
        // method recolours the strip, empties the content frame and builds the chosen page; any
        // index past TAB_STORE builds Settings.
        if (index == tab) return;
        tab = index;
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).setBackground(i == index ? rounded(0xFF3C3C3C, 20) : null);
            tabs.get(i).setTextColor(i == index ? TEXT : 0xFFD0D0D0);
        }
        content.removeAllViews();
        // Checked on every switch. The tab index is already updated, so tapping the same tab again
        // does nothing until another tab is chosen.
        if (!signedIn()) {
            content.addView(centred(Tr.t(Tr.SIGN_IN_FIRST)));
            return;
        }
        // No conversation is open on a freshly built page.
        openConversation = 0;
        if (index == TAB_FRIENDS) buildFriends();
        else if (index == TAB_MESSAGES) buildMessages(0);
        else if (index == TAB_ACHIEVEMENTS) buildAchievements();
        else if (index == TAB_STORE) buildStore();
        else buildSettings();
    }

    // -- Friends -------------------------------------------------------------------------

    private void buildFriends() {
        // Builds the two-column Friends page: on the left the add field, search box, filter chips
        // and friend list; on the right the profile pane. The widgets are stored in fields, so
        // refreshFriends, paintFriends and showProfile can repaint them later. The list holds a
        // placeholder until the /friends reply arrives.
        LinearLayout split = new LinearLayout(activity);
        content.addView(split, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout side = new LinearLayout(activity);
        side.setOrientation(LinearLayout.VERTICAL);
        side.setBackgroundColor(LEFT);
        side.setPadding(dp(20), dp(18), dp(14), dp(10));
        // A width of 0 with weights 0.38 and 0.62 splits the row about 38 to 62 between the list
        // column and the profile.
        split.addView(side, new LinearLayout.LayoutParams(0, -1, 0.38f));

        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(text(Tr.t(Tr.FRIENDS), 22, TEXT, true),
                new LinearLayout.LayoutParams(0, -2, 1f));
        TextView add = roundIcon("+");
        add.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Toggles the add field; focus is requested only when it has just been shown.
                addField.setVisibility(addField.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                if (addField.getVisibility() == View.VISIBLE) addField.requestFocus();
            }
        });
        head.addView(add);
        side.addView(head);

        addField = field(Tr.t(Tr.ADD_BY_NICKNAME));
        addField.setVisibility(View.GONE);
        // Any editor action, such as Enter or Done, submits the trimmed text; a hardware Enter
        // submits on its DOWN only.
        addField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && event.getAction() == KeyEvent.ACTION_UP) return true;
                // addFriend ignores an empty name, so pressing Enter on a blank field sends
                // nothing.
                addFriend(addField.getText().toString().trim());
                return true;
            }
        });
        side.addView(addField, fieldParams());

        EditText search = field("\ud83d\udd0d  " + Tr.t(Tr.SEARCH_FRIENDS));
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // Each keystroke repaints from the cached reply without a request. Both the query
                // and each nickname are lower-cased, so matching ignores case; for example, "ali"
                // matches "Alice".
                query = s.toString().trim().toLowerCase(Locale.getDefault());
                paintFriends();
            }
        });
        side.addView(search, fieldParams());

        chipRow = new LinearLayout(activity);
        LinearLayout.LayoutParams chipLp = new LinearLayout.LayoutParams(-1, -2);
        chipLp.topMargin = dp(10);
        chipLp.bottomMargin = dp(8);
        side.addView(chipRow, chipLp);

        ScrollView listScroll = new ScrollView(activity);
        friendList = new LinearLayout(activity);
        friendList.setOrientation(LinearLayout.VERTICAL);
        listScroll.addView(friendList);
        side.addView(listScroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        ScrollView profileScroll = new ScrollView(activity);
        profilePane = new LinearLayout(activity);
        profilePane.setOrientation(LinearLayout.VERTICAL);
        profilePane.setPadding(dp(28), dp(22), dp(28), dp(18));
        profileScroll.addView(profilePane);
        split.addView(profileScroll, new LinearLayout.LayoutParams(0, -1, 0.62f));

        friendList.addView(dimLine("…"));
        refreshFriends();
        // A preselected id, from PAGE_PROFILE or the settings head, loads its profile at once;
        // otherwise the pane prompts the user to pick someone.
        if (selected != 0) showProfile(selected);
        else profilePane.addView(centred(Tr.t(Tr.SELECT_FRIEND)));
    }

    private void refreshFriends() {
        // Refetches the list. On failure the list shows the error text but friendsResult keeps the
        // older reply, so a later chip tap or keystroke repaints that older data.
        gwsc.call("GET", "/friends", null, new GwscClient.Callback() {
            @Override public void done(JSONObject data, String error, int status) {
                // Dropped if the user has left Friends, because friendList then belongs to a page
                // no longer shown.
                if (tab != TAB_FRIENDS) return;
                if (data == null) {
                    friendList.removeAllViews();
                    friendList.addView(dimLine(error));
                    return;
                }
                friendsResult = data;
                paintFriends();
            }
        });
    }

    /** Requests first, then friends through the filter and search, then sent requests. */
    private void paintFriends() {
        // Fully rebuilds the chips and the list from friendsResult every time. The online count
        // comes from one pass over the friends; the offline chip shows the total minus that count,
        // so a friend without an online flag counts as offline.
        if (friendsResult == null || friendList == null) return;
        JSONArray friends = friendsResult.optJSONArray("friends");
        JSONArray incoming = friendsResult.optJSONArray("incoming");
        JSONArray outgoing = friendsResult.optJSONArray("outgoing");
        int total = friends == null ? 0 : friends.length();
        int online = 0;
        for (int i = 0; i < total; i++)
            if (friends.optJSONObject(i).optBoolean("online")) online++;

        chipRow.removeAllViews();
        chip(Tr.t(Tr.ALL) + "  " + total, FILTER_ALL, 0);
        chip(Tr.t(Tr.ONLINE) + "  " + online, FILTER_ONLINE, GREEN);
        chip(Tr.t(Tr.OFFLINE) + "  " + (total - online), FILTER_OFFLINE, DIM);

        friendList.removeAllViews();
        // Incoming requests appear under any filter chip but only while no search is active; the
        // sent section below needs both no search and the All chip.
        if (incoming != null && incoming.length() > 0 && query.isEmpty()) {
            friendList.addView(section(Tr.t(Tr.REQUESTS_UPPER)));
            for (int i = 0; i < incoming.length(); i++)
                friendList.addView(friendRow(incoming.optJSONObject(i), 1));
        }
        int shown = 0;
        for (int i = 0; i < total; i++) {
            JSONObject friend = friends.optJSONObject(i);
            boolean on = friend.optBoolean("online");
            if (filter == FILTER_ONLINE && !on) continue;
            if (filter == FILTER_OFFLINE && on) continue;
            if (!query.isEmpty() && !friend.optString("nickname")
                    .toLowerCase(Locale.getDefault()).contains(query)) continue;
            friendList.addView(friendRow(friend, 0));
            shown++;
        }
        // The no-friends text appears only when the list is really empty; when friends exist but
        // the filter or search hides them all, a dash is shown instead.
        if (shown == 0) friendList.addView(dimLine(total == 0 ? Tr.t(Tr.NO_FRIENDS) : "—"));
        if (outgoing != null && outgoing.length() > 0 && query.isEmpty() && filter == FILTER_ALL) {
            friendList.addView(section(Tr.t(Tr.SENT_UPPER)));
            for (int i = 0; i < outgoing.length(); i++)
                friendList.addView(friendRow(outgoing.optJSONObject(i), 2));
        }
    }

    /** A filter chip; a non-zero {@code dot} colours a leading bullet. */
    private void chip(String label, final int which, int dot) {
        // Builds one filter chip and appends it to chipRow; it is drawn filled when which equals
        // the current filter. The span colours only the first character, the bullet, and a dot of
        // 0 means no bullet and no span. Tapping sets the filter and repaints from the cached
        // reply.
        TextView c = text((dot != 0 ? "● " : "") + label, 12, TEXT, true);
        if (dot != 0) {
            SpannableString s = new SpannableString(c.getText());
            s.setSpan(new ForegroundColorSpan(dot), 0, 1, 0);
            c.setText(s);
        }
        c.setPadding(dp(12), dp(6), dp(12), dp(6));
        c.setBackground(which == filter ? rounded(0xFF4A4A4A, 8) : outlined(Color.TRANSPARENT, 0x40FFFFFF, 8));
        c.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                filter = which;
                paintFriends();
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = dp(6);
        chipRow.addView(c, lp);
    }

    /** {@code kind}: 0 a friend, 1 an incoming request, 2 a sent request. */
    private View friendRow(JSONObject friend, int kind) {
        // Builds one list row, with kind deciding the status line and the controls: a friend (0)
        // gets a presence dot, an incoming request (1) gets accept and decline buttons, and a sent
        // request (2) gets only a label. Every row, whatever its kind, selects that id and opens
        // its profile when tapped.
        final int rockstarId = friend.optInt("rockstarId");
        final String nickname = friend.optString("nickname");

        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(10), dp(8), dp(8), dp(8));
        // The row of the selected id is highlighted; paintFriends rebuilds all rows, so the
        // highlight moves with selected.
        row.setBackground(rockstarId == selected ? rounded(CARD_HI, 12) : null);

        FrameLayout faceFrame = new FrameLayout(activity);
        TextView face = avatar(nickname, 40);
        Avatars.load(gwsc, friend.optString("avatar", null), face, true);
        faceFrame.addView(face);
        boolean online = friend.optBoolean("online");
        if (kind == 0) {
            View dot = new View(activity);
            GradientDrawable g = new GradientDrawable();
            g.setShape(GradientDrawable.OVAL);
            g.setColor(online ? GREEN : 0xFF6A6A6A);
            // The stroke is in the column colour, which rings the dot so it stands apart from the
            // avatar it overlaps at the bottom-end corner.
            g.setStroke(dp(2), LEFT);
            dot.setBackground(g);
            faceFrame.addView(dot, new FrameLayout.LayoutParams(dp(12), dp(12), Gravity.BOTTOM | Gravity.END));
        }
        row.addView(faceFrame);

        LinearLayout meta = new LinearLayout(activity);
        meta.setOrientation(LinearLayout.VERTICAL);
        meta.setPadding(dp(12), 0, dp(6), 0);
        TextView name = text(nickname, 15, TEXT, true);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(name);
        boolean inGtao = friend.optBoolean("inGtao");
        // The status text is chosen in order: request labels first, then the online-session flag,
        // then plain online, and otherwise the last-seen text. The request label has its format
        // placeholder stripped and trimmed, so it reads without a name.
        String status = kind == 1 ? Tr.t(Tr.FRIEND_REQUEST).replace("%1$s", "").replace("%s", "").trim()
                : kind == 2 ? Tr.t(Tr.SENT_UPPER)
                : inGtao ? Tr.t(Tr.IN_GTA_ONLINE)
                : online ? Tr.t(Tr.PLAYING_GTAV) : seen(friend.optString("lastSeen", null));
        // Green for the online-session flag on a row of any kind, or for an online friend row; all
        // other rows are dim.
        TextView sub = text(status, 12, inGtao || (online && kind == 0) ? GREEN : DIM, false);
        sub.setSingleLine(true);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(sub);
        row.addView(meta, new LinearLayout.LayoutParams(0, -2, 1f));

        // Accept and decline go through act(), which refetches the list and redoes the profile
        // pane once the server answers.
        if (kind == 1) {
            row.addView(smallButton(Tr.t(Tr.ACCEPT), true, new Runnable() {
                @Override public void run() {
                    act("POST", "/friends/" + rockstarId + "/accept", Tr.f(Tr.NOW_FRIENDS, nickname));
                }
            }));
            row.addView(smallButton("✕", false, new Runnable() {
                @Override public void run() {
                    act("DELETE", "/friends/" + rockstarId, Tr.t(Tr.DECLINED));
                }
            }));
        }

        // Repaints the whole list first, so the highlight moves to this row, then loads the
        // profile.
        row.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                selected = rockstarId;
                paintFriends();
                showProfile(rockstarId);
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(2);
        row.setLayoutParams(lp);
        return row;
    }

    private void showProfile(final int rockstarId) {
        // Shows a placeholder, then fetches the profile. The reply is dropped if the page has
        // changed or a different person was selected in the meantime; an id of 0 skips the
        // selection check.
        profilePane.removeAllViews();
        profilePane.addView(dimLine("…"));
        gwsc.call("GET", "/users/" + rockstarId + "/profile", null, new GwscClient.Callback() {
            @Override public void done(JSONObject data, String error, int status) {
                if (tab != TAB_FRIENDS || (selected != rockstarId && rockstarId != 0)) return;
                profilePane.removeAllViews();
                if (data == null) {
                    profilePane.addView(centred(error));
                    return;
                }
                paintProfile(data);
            }
        });
    }

    private void paintProfile(JSONObject profile) {
        // Appends to profilePane, which showProfile has just emptied: a head with avatar, name,
        // crew tag, presence and join date, then the bio and friend count, a button row chosen by
        // the relation string, an achievements card and, when the service sends them, a stats
        // card.
        final int rockstarId = profile.optInt("rockstarId");
        final String nickname = profile.optString("nickname");
        String relation = profile.optString("relation");
        boolean online = profile.optBoolean("online");
        boolean inGtao = profile.optBoolean("inGtao");

        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView face = avatar(nickname, 64);
        Avatars.load(gwsc, profile.optString("avatar", null), face, true);
        head.addView(face);
        LinearLayout who = new LinearLayout(activity);
        who.setOrientation(LinearLayout.VERTICAL);
        who.setPadding(dp(16), 0, 0, 0);
        String crew = profile.optString("crewTag", "");
        // optString returns JSON null as the text "null", so that text is treated as no crew tag.
        // The bio check below does the same.
        who.addView(text(nickname + (!crew.isEmpty() && !"null".equals(crew) ? "  [" + crew + "]" : ""),
                22, TEXT, true));
        who.addView(text(inGtao ? Tr.t(Tr.IN_GTA_ONLINE)
                : online ? Tr.t(Tr.PLAYING_GTAV) : seen(profile.optString("lastSeen", null)),
                13, inGtao || online ? GREEN : DIM, false));
        // date() returns "" for a missing or unreadable time, and the member-since part is then
        // left out of the id line.
        String since = date(profile.optString("createdAt", null));
        who.addView(text("Rockstar ID " + rockstarId
                + (since.isEmpty() ? "" : "   •   " + Tr.f(Tr.MEMBER_SINCE, since)), 12, DIM, false));
        head.addView(who, new LinearLayout.LayoutParams(0, -2, 1f));
        profilePane.addView(head);

        String bio = profile.optString("bio", "");
        String friendsCount = Tr.f(Tr.FRIENDS_N, profile.optInt("friendsCount"));
        if (!bio.isEmpty() && !"null".equals(bio)) {
            TextView bioLine = text(bio, 15, TEXT, false);
            bioLine.setPadding(0, dp(14), 0, 0);
            profilePane.addView(bioLine);
        }
        TextView countLine = text(friendsCount, 12, DIM, false);
        countLine.setPadding(0, dp(6), 0, 0);
        profilePane.addView(countLine);

        LinearLayout actions = new LinearLayout(activity);
        LinearLayout.LayoutParams actionsLp = new LinearLayout.LayoutParams(-2, -2);
        actionsLp.topMargin = dp(16);
        // Joining needs the person to be a friend in an online session and the activity to pass
        // the type check, since join() calls the activity's static join.
        if (inGtao && "friends".equals(relation) && activity instanceof GTAVNativeActivity) {
            actions.addView(pillButton(Tr.t(Tr.JOIN_SESSION), true, new Runnable() {
                @Override public void run() { join(rockstarId, nickname); }
            }));
        }
        // Invite needs the viewer to be in an online session now; the button is primary only when
        // the friend is not already in one.
        if ("friends".equals(relation) && activity instanceof GTAVNativeActivity
                && GTAVNativeActivity.inOnlineSession()) {
            actions.addView(pillButton(Tr.t(Tr.INVITE_SESSION), !inGtao, new Runnable() {
                @Override public void run() {
                    joiningName = nickname;
                    GTAVNativeActivity.inviteGamer(rockstarId);
                }
            }));
        }
        // At most one of these branches adds buttons. "self", or any relation value not named
        // here, gets none of them.
        if ("none".equals(relation)) {
            actions.addView(pillButton(Tr.t(Tr.ADD_FRIEND), true, new Runnable() {
                @Override public void run() { addFriend(nickname); }
            }));
        } else if ("incoming".equals(relation)) {
            actions.addView(pillButton(Tr.t(Tr.ACCEPT), true, new Runnable() {
                @Override public void run() {
                    act("POST", "/friends/" + rockstarId + "/accept", Tr.f(Tr.NOW_FRIENDS, nickname));
                }
            }));
            actions.addView(pillButton(Tr.t(Tr.DECLINE), false, new Runnable() {
                @Override public void run() {
                    act("DELETE", "/friends/" + rockstarId, Tr.t(Tr.DECLINED));
                }
            }));
        } else if ("outgoing".equals(relation)) {
            actions.addView(pillButton(Tr.t(Tr.CANCEL), false, new Runnable() {
                @Override public void run() {
                    act("DELETE", "/friends/" + rockstarId, Tr.t(Tr.CANCELLED));
                }
            }));
        } else if ("friends".equals(relation)) {
            actions.addView(pillButton(Tr.t(Tr.MESSAGE_BUTTON), true, new Runnable() {
                @Override public void run() { chatWith(rockstarId); }
            }));
            actions.addView(pillButton(Tr.t(Tr.REMOVE), false, new Runnable() {
                @Override public void run() {
                    // Asks first; choice 0 is the first button, Remove. selected is cleared before
                    // act(), so its refresh shows the pick-a-friend prompt rather than reloading
                    // the removed profile.
                    GtaFrontend.warning(activity, "Social Club", Tr.f(Tr.REMOVE_TITLE, nickname),
                            new String[] { Tr.t(Tr.REMOVE), Tr.t(Tr.CANCEL) }, new String[] { "A", "B" },
                            new GtaFrontend.Choice() {
                        @Override public void chosen(int choice) {
                            if (choice == 0) {
                                selected = 0;
                                act("DELETE", "/friends/" + rockstarId, Tr.f(Tr.REMOVED, nickname));
                            }
                        }
                    }).show();
                }
            }));
        }
        // Blocking is offered for every relation except self. Unblocking runs at once; blocking
        // asks for confirmation first.
        if (!"self".equals(relation)) {
            final boolean blocked = profile.optBoolean("blocked");
            actions.addView(pillButton(Tr.t(blocked ? Tr.UNBLOCK : Tr.BLOCK), false, new Runnable() {
                @Override public void run() {
                    if (blocked) {
                        block(rockstarId, false);
                        return;
                    }
                    GtaFrontend.warning(activity, "Social Club", Tr.f(Tr.BLOCK_CONFIRM, nickname),
                            new String[] { Tr.t(Tr.BLOCK), Tr.t(Tr.CANCEL) }, new String[] { "A", "B" },
                            new GtaFrontend.Choice() {
                        @Override public void chosen(int choice) {
                            if (choice == 0) block(rockstarId, true);
                        }
                    }).show();
                }
            }));
        }
        // The button row scrolls sideways, so several pills fit on a narrow pane, and it is left
        // out when no button applies.
        if (actions.getChildCount() > 0) {
            HorizontalScrollView hs = new HorizontalScrollView(activity);
            hs.setHorizontalScrollBarEnabled(false);
            hs.addView(actions);
            profilePane.addView(hs, actionsLp);
        }

        // Achievements are only sent for friends and oneself.
        JSONObject achievements = profile.optJSONObject("achievements");
        // A missing object means the achievements are hidden; the method ends here with a notice,
        // so no stats card is drawn either.
        if (achievements == null) {
            TextView hidden = text(Tr.t(Tr.FRIENDS_ONLY), 13, DIM, false);
            hidden.setPadding(0, dp(22), 0, 0);
            profilePane.addView(hidden);
            return;
        }
        LinearLayout achCard = card();
        int count = achievements.optInt("count");
        // The total falls back to 77 when absent and is floored at 1, so the progress bar never
        // gets a max of 0.
        int total = Math.max(achievements.optInt("total", 77), 1);
        achCard.addView(text(Tr.t(Tr.ACHIEVEMENTS), 16, TEXT, true));
        achCard.addView(text(Tr.f(Tr.ACH_PROGRESS, count, total), 12, DIM, false));
        achCard.addView(progress(count, total));
        JSONArray recent = achievements.optJSONArray("recent");
        if (recent != null && recent.length() > 0) {
            TextView label = text(Tr.t(Tr.RECENT_UNLOCKS), 12, DIM, true);
            label.setPadding(0, dp(12), 0, dp(4));
            achCard.addView(label);
            for (int i = 0; i < recent.length(); i++) {
                JSONObject unlock = recent.optJSONObject(i);
                // Each recent unlock is shown by id with its date; a missing or unreadable time
                // leaves the date blank.
                achCard.addView(achievementLine(unlock.optInt("id"), date(unlock.optString("at", null))));
            }
        }
        // Only the viewer's own profile links on to the full achievements tab.
        if (rockstarId == myId()) {
            TextView more = text(Tr.t(Tr.ACHIEVEMENTS) + "  ›", 13, GOLD, true);
            more.setPadding(0, dp(10), 0, 0);
            more.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { select(TAB_ACHIEVEMENTS); }
            });
            achCard.addView(more);
        }
        profilePane.addView(achCard, cardParams());

        JSONObject game = profile.optJSONObject("game");
        if (game != null && game.optBoolean("hasStats")) {
            JSONArray characters = game.optJSONArray("characters");
            // lastCharacter indexes the characters array; an index out of range gives null, and
            // the card is then skipped.
            JSONObject character = characters == null ? null
                    : characters.optJSONObject(game.optInt("lastCharacter"));
            if (character != null && character.optBoolean("active")) {
                LinearLayout gtao = card();
                gtao.addView(text("GTA Online", 16, TEXT, true));
                gtao.addView(text(Tr.f(Tr.GTAO_RANK, character.optInt("rank")), 13, TEXT, false));
                // The character's wallet plus the game-level bank, grouped with US commas; for
                // example, 1500 and 20000 give "$21,500".
                gtao.addView(text(String.format(Locale.US, "$%,d",
                        character.optLong("wallet") + game.optLong("bank")), 13, GREEN, false));
                profilePane.addView(gtao, cardParams());
            }
        }
    }

    private View achievementLine(int id, String when) {
        // An icon, a title and a date. When the id has no local definition the title falls back to
        // "#" plus the id, for example "#12", and the icon call still receives the null
        // definition.
        Achievements.Definition def = Achievements.get(activity, id);
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(3), 0, dp(3));
        ImageView icon = new ImageView(activity);
        icon.setImageBitmap(Achievements.icon(activity, def, false));
        row.addView(icon, new LinearLayout.LayoutParams(dp(30), dp(30)));
        TextView title = text(def == null ? "#" + id : def.title, 13, TEXT, false);
        title.setPadding(dp(10), 0, dp(8), 0);
        row.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
        row.addView(text(when, 11, DIM, false));
        return row;
    }

    private void join(int rockstarId, String nickname) {
        // The name is recorded before dismissing. Dismissing runs the dismiss listener; the notice
        // and the join request follow.
        joiningName = nickname;
        dialog.dismiss();
        SocialToasts.notice(activity, Tr.f(Tr.JOINING, nickname));
        GTAVNativeActivity.joinGamer(rockstarId);
    }

    /** A friend-list request, then the list and the open profile repainted. */
    private void act(String method, String path, final String done) {
        // The notice shows done on success and the error text otherwise. Either way the list is
        // refetched and the profile pane is redone: reloaded when an id is selected, or reset to
        // the prompt when selected is 0.
        gwsc.call(method, path, null, new GwscClient.Callback() {
            @Override public void done(JSONObject data, String error, int status) {
                SocialToasts.notice(activity, data != null ? done : error);
                refreshFriends();
                if (selected != 0) {
                    showProfile(selected);
                } else {
                    profilePane.removeAllViews();
                    profilePane.addView(centred(Tr.t(Tr.SELECT_FRIEND)));
                }
            }
        });
    }

    private void addFriend(final String nickname) {
        // Blank names are ignored. On success the field is cleared and hidden; on failure its text
        // stays for another try. The open profile is reloaded so it shows the new relation.
        if (nickname.isEmpty()) return;
        JSONObject body = new JSONObject();
        try { body.put("nickname", nickname); } catch (JSONException e) { return; }
        gwsc.call("POST", "/friends", body, new GwscClient.Callback() {
            @Override public void done(JSONObject data, String error, int status) {
                SocialToasts.notice(activity, data != null ? Tr.f(Tr.REQUEST_SENT, nickname) : error);
                if (data != null && addField != null) {
                    addField.setText("");
                    addField.setVisibility(View.GONE);
                }
                refreshFriends();
                if (selected != 0) showProfile(selected);
            }
        });
    }

    // -- Achievements --------------------------------------------------------------------

    /** My own achievements, synced from the service. */
    private void buildAchievements() {
        // Builds a summary column on the left and the unlock list on the right. The count,
        // progress text and bar are appended to the column only once the sync reports back, so
        // they appear under the heading after a short wait.
        LinearLayout split = new LinearLayout(activity);
        content.addView(split, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout side = new LinearLayout(activity);
        side.setOrientation(LinearLayout.VERTICAL);
        side.setBackgroundColor(LEFT);
        side.setPadding(dp(24), dp(22), dp(20), dp(14));
        split.addView(side, new LinearLayout.LayoutParams(0, -1, 0.32f));

        side.addView(text(Tr.t(Tr.ACHIEVEMENTS), 22, TEXT, true));

        ScrollView scroll = new ScrollView(activity);
        final LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(18), dp(16), dp(18), dp(16));
        scroll.addView(list);
        split.addView(scroll, new LinearLayout.LayoutParams(0, -1, 0.68f));

        list.addView(dimLine("…"));

        Achievements.sync(activity, gwsc, myId(), new Achievements.Synced() {
            @Override public void done(SparseArray<Achievements.Unlock> unlocked,
                                       boolean fresh) {
                // Dropped after leaving the tab, since side and list belong to a page that is no
                // longer shown.
                if (tab != TAB_ACHIEVEMENTS) return;

                // The total is at least 77 even when fewer definitions are known locally; for
                // example, 5 unlocks with 40 local definitions reads "5 / 77".
                int total = Math.max(Achievements.count(activity), 77);
                TextView count = text(unlocked.size() + " / " + total, 34, GOLD, true);
                count.setPadding(0, dp(18), 0, 0);
                side.addView(count);
                side.addView(text(Tr.f(Tr.ACH_PROGRESS, unlocked.size(), total), 13, DIM, false));
                side.addView(progress(unlocked.size(), total));

                list.removeAllViews();
                for (View row : AchievementsPage.rows(activity, unlocked)) list.addView(row);
            }
        });
    }

    // -- Store ---------------------------------------------------------------------------

    /** Shark cards and the starter pack, claimed from the service. */
    private void buildStore() {
        // Builds a side column with the bank total and a status line, and a card list on the right
        // that loadStore fills.
        LinearLayout split = new LinearLayout(activity);
        content.addView(split, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout side = new LinearLayout(activity);
        side.setOrientation(LinearLayout.VERTICAL);
        side.setBackgroundColor(LEFT);
        side.setPadding(dp(24), dp(22), dp(20), dp(14));
        split.addView(side, new LinearLayout.LayoutParams(0, -1, 0.32f));

        side.addView(text(titleCase(Tr.t(Tr.STORE)), 22, TEXT, true));

        storeBank = text("", 26, GREEN, true);
        storeBank.setPadding(0, dp(18), 0, dp(4));
        side.addView(storeBank);

        storeStatus = text(Tr.f(Tr.STORE_FREE, gwsc.host()), 13, DIM, false);
        storeStatus.setPadding(0, dp(10), 0, 0);
        side.addView(storeStatus);

        ScrollView scroll = new ScrollView(activity);
        storeCards = new LinearLayout(activity);
        storeCards.setOrientation(LinearLayout.VERTICAL);
        storeCards.setPadding(dp(20), dp(18), dp(20), dp(18));
        scroll.addView(storeCards);
        split.addView(scroll, new LinearLayout.LayoutParams(0, -1, 0.68f));

        storeCards.addView(dimLine("…"));

        loadStore();
    }

    private void loadStore() {
        // Refetches the cards and the bank. Each claim calls this again, so after a claim the list
        // and the bank match the server.
        gwsc.call("GET", "/sharkcards", null, new GwscClient.Callback() {
            @Override public void done(JSONObject data, String error, int status) {
                if (tab != TAB_STORE) return;
                storeCards.removeAllViews();
                if (data == null) {
                    // On 401 ask to sign in rather than show the raw error.
                    storeStatus.setText(status == 401 ? Tr.t(Tr.STORE_SIGN_IN) : error);
                    return;
                }

                long pending = data.optLong("pending", 0);
                // A positive pending amount adds a second line under the bank; for example, bank
                // 175000 with pending 50000 shows "$175,000", then an on-its-way line with
                // "$50,000".
                storeBank.setText(Tr.f(Tr.BANK, money(data.optLong("bank", 0)))
                        + (pending > 0 ? "\n" + Tr.f(Tr.ON_ITS_WAY, money(pending)) : ""));

                JSONArray cards = data.optJSONArray("cards");
                // Entries that are not objects are skipped. Each claim button posts to the card's
                // own id path.
                for (int i = 0; cards != null && i < cards.length(); i++) {
                    final JSONObject card = cards.optJSONObject(i);
                    if (card == null) continue;
                    final String name = card.optString("name");
                    storeCard(name, money(card.optLong("amount")), Tr.t(Tr.CLAIM),
                            new Runnable() {
                        @Override public void run() {
                            claim("/sharkcards/" + card.optString("id"),
                                    Tr.f(Tr.CLAIMED, name));
                        }
                    });
                }

                JSONObject starter = data.optJSONObject("starterPack");
                if (starter != null) {
                    // An owned pack gets a green body and no button, because storeCard draws the
                    // body green exactly when the claim label is null.
                    boolean owned = starter.optBoolean("owned");
                    storeCard(Tr.t(Tr.STARTER_PACK),
                            owned ? Tr.t(Tr.YOURS) : Tr.t(Tr.STARTER_DESC),
                            owned ? null : Tr.t(Tr.CLAIM),
                            new Runnable() {
                        @Override public void run() {
                            claim("/starterpack", Tr.t(Tr.STARTER_CLAIMED));
                        }
                    });
                }
            }
        });
    }

    /** A shark card or the starter pack, in the shape of the other cards on the page. */
    private void storeCard(String title, String body, String claim, final Runnable onClaim) {
        // Lays out the title and body on the left and, when claim is non-null, a primary pill on
        // the right that runs onClaim.
        LinearLayout card = card();
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);

        // The local named text does not hide the text() helper, because Java looks up method names
        // separately from variable names.
        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        text.addView(text(title, 16, TEXT, true));
        text.addView(text(body, 13, claim == null ? GREEN : DIM, false));
        card.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));

        if (claim != null) card.addView(pillButton(claim, true, onClaim));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(10);
        storeCards.addView(card, lp);
    }

    private void claim(String path, final String done) {
        // Posts an empty JSON body. The result goes to the status line and, on success, also to a
        // notice; the store is then reloaded whether or not the claim worked. A reply that arrives
        // after leaving the store is dropped without a notice.
        gwsc.call("POST", path, new JSONObject(), new GwscClient.Callback() {
            @Override public void done(JSONObject data, String error, int status) {
                if (tab != TAB_STORE) return;
                storeStatus.setText(data != null ? done : error);
                if (data != null) {
                    SocialToasts.notice(activity, done);
                }
                loadStore();
            }
        });
    }

    /** 175000 -> "$175,000". */
    private static String money(long value) {
        // Grouped with commas under the US locale, with no decimals; a negative value gives
        // "$-500".
        return "$" + NumberFormat.getIntegerInstance(Locale.US).format(value);
    }

    // -- Settings ------------------------------------------------------------------------

    /** The account head, the picture presets, the toast switch and the web site link. */
    private void buildSettings() {
        // Builds one scrolling column: the account head, a picture card whose swatches arrive from
        // /avatars/presets, the notice switch and, when the client has a web address, a button to
        // open it. Tapping the head opens the viewer's own profile on Friends.
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(32), dp(24), dp(32), dp(18));

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(root);
        content.addView(scroll);

        // Defaults to "", which gives "?" initials on both the large avatar and the swatches.
        final String nickname = prefs.getString("nickname", "");

        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        final TextView bigAvatar = avatar(nickname, 64);
        // Uses the picture last reported by /me; if that reply has not come yet, the field is
        // still null.
        Avatars.load(gwsc, myAvatar, bigAvatar, true);
        head.addView(bigAvatar);
        LinearLayout who = new LinearLayout(activity);
        who.setOrientation(LinearLayout.VERTICAL);
        who.setPadding(dp(16), 0, 0, 0);
        who.addView(text(nickname, 22, TEXT, true));
        who.addView(text("Rockstar ID " + myId() + "   •   "
                + prefs.getString("email", ""), 12, DIM, false));
        who.addView(text(gwsc.host(), 12, DIM, false));
        head.addView(who);
        root.addView(head);
        head.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Switches pages without select(): tab and selected are set by hand and Friends is
                // built directly, so paintTabs() must move the highlight afterwards.
                tab = TAB_FRIENDS;
                selected = myId();
                for (TextView t : tabs) t.setBackground(null);
                content.removeAllViews();
                buildFriends();
                paintTabs();
            }
        });

        // Picture
        LinearLayout pictureCard = card();
        pictureCard.addView(text(Tr.t(Tr.PICTURE), 16, TEXT, true));
        LinearLayout swatches = new LinearLayout(activity);
        swatches.setPadding(0, dp(10), 0, dp(6));
        HorizontalScrollView hs = new HorizontalScrollView(activity);
        hs.setHorizontalScrollBarEnabled(false);
        hs.addView(swatches);
        pictureCard.addView(hs);
        pictureCard.addView(text(Tr.t(Tr.PICTURE_WEB), 12, DIM, false));
        root.addView(pictureCard, cardParams());

        // Preset colours
        gwsc.call("GET", "/avatars/presets", null, new GwscClient.Callback() {
            @Override public void done(JSONObject data, String error, int status) {
                // On failure, or when the colours array is absent, no swatches are added and the
                // row stays empty.
                JSONArray colours = (data == null) ? null : data.optJSONArray("colours");
                for (int i = 0; colours != null && i < colours.length(); i++) {
                    TextView swatch = text(nickname.isEmpty() ? "?"
                            : nickname.substring(0, 1).toUpperCase(Locale.getDefault()), 20, TEXT, true);
                    swatch.setGravity(Gravity.CENTER);
                    GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                            new int[] { parseColour(colours.optString(i)), 0xFF111111 });
                    g.setShape(GradientDrawable.OVAL);
                    swatch.setBackground(g);
                    // The swatch posts its position in the array as the preset index, so the order
                    // of the server's list matters.
                    final int preset = i;
                    swatch.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            JSONObject body = new JSONObject();
                            try { body.put("preset", preset); } catch (JSONException ignored) { }
                            gwsc.call("POST", "/me/avatar/preset", body, new GwscClient.Callback() {
                                @Override public void done(JSONObject saved, String failure, int savedStatus) {
                                    if (saved == null) {
                                        SocialToasts.notice(activity, failure);
                                        return;
                                    }
                                    // On success the returned picture replaces myAvatar and is
                                    // painted into the large avatar; on failure a notice shows the
                                    // error.
                                    myAvatar = saved.optString("avatar", null);
                                    Avatars.load(gwsc, myAvatar, bigAvatar, true);
                                }
                            });
                        }
                    });
                    LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(dp(48), dp(48));
                    slp.rightMargin = dp(8);
                    swatches.addView(swatch, slp);
                }
            }
        });

        // Toast setting
        LinearLayout appCard = card();
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(text(Tr.t(Tr.TOAST_SETTING), 15, TEXT, false),
                new LinearLayout.LayoutParams(0, -2, 1f));
        final TextView state = text("", 13, TEXT, true);
        // Reads the stored switch each time it runs, so the label always matches what SocialToasts
        // now holds.
        final Runnable paint = new Runnable() {
            @Override public void run() {
                boolean on = SocialToasts.enabled(activity);
                state.setText(Tr.t(on ? Tr.ON_UPPER : Tr.OFF_UPPER));
                state.setTextColor(on ? GREEN : DIM);
            }
        };
        paint.run();
        row.addView(state);
        row.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Flips the stored value, then repaints from storage rather than from a local
                // flag.
                SocialToasts.setEnabled(activity, !SocialToasts.enabled(activity));
                paint.run();
            }
        });
        appCard.addView(row);
        root.addView(appCard, cardParams());

        // A link to the service's web site, when it has one.
        final String web = gwsc.webUrl;
        // Null and empty both mean there is no site, so no button row is added.
        if (web != null && !web.isEmpty()) {
            LinearLayout links = new LinearLayout(activity);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(-2, -2);
            llp.topMargin = dp(16);
            links.addView(pillButton(Tr.t(Tr.OPEN_WEBSITE), false, new Runnable() {
                @Override public void run() {
                    try {
                        // A device with no app for the view intent throws
                        // ActivityNotFoundException; catching it makes the tap do nothing.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(web)));
                    } catch (ActivityNotFoundException ignored) { }
                }
            }));
            root.addView(links, llp);
        }
    }

    private void paintTabs() {
        // Repaints the highlight after a page was switched to without select().
        for (int i = 0; i < tabs.size(); i++) {
            // Uses the same colours as select(), keyed on the current tab field.
            tabs.get(i).setBackground(i == tab ? rounded(0xFF3C3C3C, 20) : null);
            tabs.get(i).setTextColor(i == tab ? TEXT : 0xFFD0D0D0);
        }
    }

    // -- Messages ------------------------------------------------------------------------

    private void buildMessages(int openId) {
        // Builds the conversation list on the left, with the group form hidden under its + button,
        // and the thread pane on the right: a head, scrolling bubbles, and a composer hidden until
        // a thread opens. openId becomes the open conversation before the list loads, so
        // loadConversations(true) opens it once the list arrives; 0 leaves the pane empty.
        LinearLayout split = new LinearLayout(activity);
        content.addView(split, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(LEFT);
        list.setPadding(dp(20), dp(18), dp(14), dp(10));
        split.addView(list, new LinearLayout.LayoutParams(0, -1, 0.36f));

        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(text(Tr.t(Tr.MESSAGES), 22, TEXT, true),
                new LinearLayout.LayoutParams(0, -2, 1f));
        TextView newGroup = roundIcon("+");
        newGroup.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { toggleGroupForm(); }
        });
        head.addView(newGroup);
        list.addView(head);

        groupForm = new LinearLayout(activity);
        groupForm.setOrientation(LinearLayout.VERTICAL);
        groupForm.setVisibility(View.GONE);
        list.addView(groupForm);

        ScrollView lscroll = new ScrollView(activity);
        conversationList = new LinearLayout(activity);
        conversationList.setOrientation(LinearLayout.VERTICAL);
        conversationList.setPadding(0, dp(10), 0, 0);
        lscroll.addView(conversationList);
        list.addView(lscroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout pane = new LinearLayout(activity);
        pane.setOrientation(LinearLayout.VERTICAL);
        split.addView(pane, new LinearLayout.LayoutParams(0, -1, 0.64f));

        threadHead = new LinearLayout(activity);
        threadHead.setGravity(Gravity.CENTER_VERTICAL);
        threadHead.setPadding(dp(22), dp(14), dp(18), dp(12));
        pane.addView(threadHead);

        threadScroll = new ScrollView(activity);
        thread = new LinearLayout(activity);
        thread.setOrientation(LinearLayout.VERTICAL);
        thread.setPadding(dp(22), dp(6), dp(22), dp(10));
        threadScroll.addView(thread);
        pane.addView(threadScroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout composeBar = new LinearLayout(activity);
        composeBar.setGravity(Gravity.CENTER_VERTICAL);
        composeBar.setPadding(dp(16), dp(8), dp(16), dp(12));
        composer = field(Tr.t(Tr.SEND_MESSAGE));
        // field() makes single-line fields; the composer undoes that to grow up to four lines, and
        // its input type adds the multi-line flag so Enter inserts a newline.
        composer.setSingleLine(false);
        composer.setMaxLines(4);
        composer.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        composeBar.addView(composer, new LinearLayout.LayoutParams(0, -2, 1f));
        View send = pillButton(Tr.t(Tr.SEND), true, new Runnable() {
            @Override public void run() { sendMessage(); }
        });
        ((LinearLayout.LayoutParams) send.getLayoutParams()).leftMargin = dp(8);
        composeBar.addView(send);
        composerRow = composeBar;
        composerRow.setVisibility(View.GONE);
        pane.addView(composeBar);

        openConversation = openId;
        loadConversations(true);
    }

    private void loadConversations(final boolean openThread) {
        // Replaces the cached list and repaints it, then settles the thread pane: if the open id
        // is no longer in the list the pane goes empty; with openThread true its messages are
        // fetched; otherwise only the head is repainted and the bubbles stay as they are.
        gwsc.call("GET", "/conversations", null, new GwscClient.Callback() {
            @Override public void done(JSONObject data, String error, int status) {
                if (tab != TAB_MESSAGES) return;
                if (data == null) {
                    conversationList.removeAllViews();
                    conversationList.addView(dimLine(error));
                    return;
                }
                conversations = data.optJSONArray("conversations");
                if (conversations == null) conversations = new JSONArray();
                paintConversations();
                JSONObject open = conversation(openConversation);
                if (open == null) {
                    openConversation = 0;
                    paintThreadEmpty();
                } else if (openThread) {
                    openThread(openConversation);
                } else {
                    paintThreadHead(open);
                }
            }
        });
    }

    private JSONObject conversation(int id) {
        // A linear search of the cached list by id; returns null when nothing matches.
        for (int i = 0; conversations != null && i < conversations.length(); i++)
            if (conversations.optJSONObject(i).optInt("id") == id)
                return conversations.optJSONObject(i);
        return null;
    }

    private JSONObject other(JSONObject conversation) {
        // Returns the first member whose id is not the viewer's, used as the face and title of a
        // one-to-one chat. If every member is the viewer it falls back to the first member, and
        // with no members to an empty object, so callers' opt lookups get defaults instead of
        // throwing.
        JSONArray members = conversation.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            if (members.optJSONObject(i).optInt("rockstarId") != myId())
                return members.optJSONObject(i);
        }
        return (members != null && members.length() > 0) ? members.optJSONObject(0) : new JSONObject();
    }

    private String titleOf(JSONObject conversation) {
        // Groups use their own name; one-to-one chats take the other member's nickname.
        if ("group".equals(conversation.optString("kind"))) return conversation.optString("name");
        return other(conversation).optString("nickname");
    }

    /** A member's nickname, for system lines that carry only the sender's id. */
    private String nameIn(JSONObject conversation, int id) {
        // Returns "?" when the id is not in the member list.
        JSONArray members = conversation.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++)
            if (members.optJSONObject(i).optInt("rockstarId") == id)
                return members.optJSONObject(i).optString("nickname");
        return "?";
    }

    private void paintConversations() {
        // Rebuilds every row from the cache on each call; openThread, markRead and pushed messages
        // all call it to move the highlight or change the unread badges.
        conversationList.removeAllViews();
        if (conversations.length() == 0) {
            conversationList.addView(dimLine(Tr.t(Tr.NO_CONVERSATIONS)));
            return;
        }
        for (int i = 0; i < conversations.length(); i++) {
            final JSONObject conversation = conversations.optJSONObject(i);
            final int id = conversation.optInt("id");

            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(10), dp(8), dp(8), dp(8));
            row.setBackground(id == openConversation ? rounded(CARD_HI, 12) : null);

            boolean group = "group".equals(conversation.optString("kind"));
            TextView face = avatar(group ? "#" : other(conversation).optString("nickname"), 40);
            if (group) face.setBackground(oval(0xFF4A4A4A));
            else Avatars.load(gwsc, other(conversation).optString("avatar", null), face, true);
            row.addView(face);

            LinearLayout meta = new LinearLayout(activity);
            meta.setOrientation(LinearLayout.VERTICAL);
            meta.setPadding(dp(12), 0, dp(6), 0);
            TextView name = text(titleOf(conversation), 15, TEXT, true);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            meta.addView(name);

            JSONObject last = conversation.optJSONObject("last");
            String preview = "";
            // The preview is either the deleted text, a system line shown as sender name plus
            // body, or the body with a "you" prefix when the viewer sent it.
            if (last != null) {
                if (last.optBoolean("deleted")) preview = Tr.t(Tr.MESSAGE_DELETED);
                else if ("system".equals(last.optString("kind")))
                    preview = nameIn(conversation, last.optInt("sender")) + " "
                            + last.optString("body");
                else preview = (last.optInt("sender") == myId() ? Tr.t(Tr.YOU_PREFIX) : "")
                            + last.optString("body");
            }
            TextView lastLine = text(preview, 12, DIM, false);
            lastLine.setSingleLine(true);
            lastLine.setEllipsize(TextUtils.TruncateAt.END);
            meta.addView(lastLine);
            row.addView(meta, new LinearLayout.LayoutParams(0, -2, 1f));

            // The badge appears only for a positive count; markRead and chatMessage change this
            // field in the cache.
            int unread = conversation.optInt("unread");
            if (unread > 0) {
                TextView dot = text(String.valueOf(unread), 12, 0xFF000000, true);
                dot.setPadding(dp(8), dp(2), dp(8), dp(2));
                dot.setBackground(rounded(GOLD, 10));
                row.addView(dot);
            }

            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { openThread(id); }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.bottomMargin = dp(2);
            conversationList.addView(row, lp);
        }
    }

    private void paintThreadEmpty() {
        // Clears the head and bubbles and hides the composer, leaving a prompt to pick a
        // conversation.
        threadHead.removeAllViews();
        thread.removeAllViews();
        thread.addView(centred(Tr.t(Tr.PICK_CONVERSATION)));
        composerRow.setVisibility(View.GONE);
    }

    private void paintThreadHead(final JSONObject conversation) {
        // Redraws only the head: avatar, title, and a subline listing the members of a group or
        // the presence of the other person. Groups get a leave button; one-to-one chats get a ›
        // button to that person's profile.
        threadHead.removeAllViews();
        boolean group = "group".equals(conversation.optString("kind"));
        TextView face = avatar(group ? "#" : other(conversation).optString("nickname"), 40);
        if (group) face.setBackground(oval(0xFF4A4A4A));
        else Avatars.load(gwsc, other(conversation).optString("avatar", null), face, true);
        threadHead.addView(face);
        LinearLayout meta = new LinearLayout(activity);
        meta.setOrientation(LinearLayout.VERTICAL);
        meta.setPadding(dp(12), 0, dp(8), 0);
        meta.addView(text(titleOf(conversation), 17, TEXT, true));
        StringBuilder names = new StringBuilder();
        if (group) {
            JSONArray members = conversation.optJSONArray("members");
            for (int i = 0; members != null && i < members.length(); i++)
                names.append(i > 0 ? ", " : "").append(members.optJSONObject(i).optString("nickname"));
        } else {
            JSONObject them = other(conversation);
            names.append(them.optBoolean("online") ? Tr.t(Tr.ONLINE)
                    : seen(them.optString("lastSeen", null)));
        }
        TextView sub = text(names.toString(), 12, DIM, false);
        sub.setSingleLine(true);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(sub);
        threadHead.addView(meta, new LinearLayout.LayoutParams(0, -2, 1f));
        if (group) {
            threadHead.addView(smallButton(Tr.t(Tr.LEAVE), false, new Runnable() {
                @Override public void run() {
                    // After the leave call, whether it succeeded or not, no conversation is open
                    // and the list is refetched without a thread, so the pane goes empty.
                    gwsc.call("DELETE",
                            "/conversations/" + conversation.optInt("id")
                                    + "/members/" + myId(), null, new GwscClient.Callback() {
                        @Override public void done(JSONObject data, String error, int status) {
                            if (data == null) SocialToasts.notice(activity, error);
                            openConversation = 0;
                            loadConversations(false);
                        }
                    });
                }
            }));
        } else {
            final int them = other(conversation).optInt("rockstarId");
            threadHead.addView(smallButton("›", false, new Runnable() {
                @Override public void run() {
                    // Switches to Friends without select(), clearing openConversation as select()
                    // would and relying on paintTabs() for the highlight.
                    selected = them;
                    tab = TAB_FRIENDS;
                    openConversation = 0;
                    content.removeAllViews();
                    buildFriends();
                    paintTabs();
                }
            }));
        }
    }

    /** The server sends the newest first; they are shown oldest to newest down the screen. */
    private void openThread(final int id) {
        // Unknown ids do nothing. Otherwise the id becomes open before the fetch, the list and
        // head are repainted and the composer appears. A reply is dropped if another thread was
        // opened in the meantime.
        final JSONObject conversation = conversation(id);
        if (conversation == null) return;
        openConversation = id;
        paintConversations();
        paintThreadHead(conversation);
        composerRow.setVisibility(View.VISIBLE);

        thread.removeAllViews();
        thread.addView(dimLine("…"));
        gwsc.call("GET", "/conversations/" + id + "/messages", null, new GwscClient.Callback() {
            @Override public void done(JSONObject data, String error, int status) {
                if (tab != TAB_MESSAGES || openConversation != id) return;
                thread.removeAllViews();
                if (data == null) {
                    thread.addView(dimLine(error));
                    return;
                }
                JSONArray messages = data.optJSONArray("messages");
                int newest = 0;
                // Messages arrive newest first, so they are added from the end of the array back
                // to index 0. When the array is absent, i starts at -1 and nothing is added;
                // newest then stays 0, which markRead ignores.
                for (int i = (messages == null ? -1 : messages.length() - 1); i >= 0; i--) {
                    JSONObject message = messages.optJSONObject(i);
                    thread.addView(bubble(conversation, message));
                    newest = Math.max(newest, message.optInt("id"));
                }
                // Scrolls to the bottom, where the newest bubble now sits.
                scrollToEnd();
                markRead(conversation, newest);
            }
        });
    }

    private void markRead(JSONObject conversation, int lastMessageId) {
        // Skipped when there are no messages (id 0) or nothing is unread. The local count is
        // zeroed and the list repainted before the request, so the badge disappears at once; the
        // server's reply is ignored.
        if (lastMessageId <= 0 || conversation.optInt("unread") == 0) return;
        try { conversation.put("unread", 0); } catch (JSONException ignored) { }
        paintConversations();
        JSONObject body = new JSONObject();
        try { body.put("lastId", lastMessageId); } catch (JSONException ignored) { }
        gwsc.call("POST", "/conversations/" + conversation.optInt("id") + "/read", body,
                new GwscClient.Callback() {
            @Override public void done(JSONObject data, String error, int status) { }
        });
    }

    private View bubble(JSONObject conversation, JSONObject message) {
        // System messages become a centred dim line of the form "name body". Other messages get a
        // bubble, aligned to the end in the accent colour when the viewer sent them and to the
        // start otherwise; in groups, other people's bubbles carry the sender's name above the
        // body.
        boolean mine = message.optInt("sender") == myId();
        if ("system".equals(message.optString("kind"))) {
            TextView line = text(nameIn(conversation, message.optInt("sender")) + " "
                    + message.optString("body"), 12, DIM, false);
            line.setGravity(Gravity.CENTER);
            line.setPadding(0, dp(6), 0, dp(6));
            return line;
        }
        LinearLayout bubble = new LinearLayout(activity);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setPadding(dp(12), dp(8), dp(12), dp(6));
        bubble.setBackground(rounded(mine ? GtaFrontend.ACCENT : CARD_HI, 14));

        if (!mine && "group".equals(conversation.optString("kind")))
            bubble.addView(text(nameIn(conversation, message.optInt("sender")), 11, GOLD, true));
        TextView body = text(message.optBoolean("deleted") ? Tr.t(Tr.MESSAGE_DELETED)
                : message.optString("body"), 15, TEXT, false);
        if (message.optBoolean("deleted")) body.setAlpha(0.6f);
        bubble.addView(body);
        TextView stamp = text(time(message.optString("at", null)), 10, 0xB0FFFFFF, false);
        stamp.setGravity(Gravity.END);
        bubble.addView(stamp);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.gravity = mine ? Gravity.END : Gravity.START;
        lp.topMargin = dp(4);
        bubble.setLayoutParams(lp);
        // The message id is stored as the view's tag.
        bubble.setTag(message.optInt("id"));
        return bubble;
    }

    /** One pushed message, whatever conversation it is for. */
    private void chatMessage(JSONObject message) {
        // An id missing from the cache means the list is stale, so the whole list is refetched
        // instead. Otherwise the message becomes the preview, and unread rises by one only when it
        // is for another thread, from someone else, and not a deletion.
        int id = message.optInt("conversationId");
        JSONObject conversation = conversation(id);
        if (conversation == null) {
            loadConversations(false);
            return;
        }
        try {
            conversation.put("last", message);
            if (id != openConversation && message.optInt("sender") != myId()
                    && !message.optBoolean("deleted"))
                conversation.put("unread", conversation.optInt("unread") + 1);
        } catch (JSONException ignored) { }
        paintConversations();
        if (id != openConversation) return;
        if (message.optBoolean("deleted")) {
            openThread(id);      // easier to fetch than to splice a bubble out of the middle
            return;
        }
        // Appended at the bottom, since a pushed message is the newest in the thread.
        thread.addView(bubble(conversation, message));
        scrollToEnd();
        // In the open thread, a message from someone else is marked read at once; unread is set to
        // 1 first so that markRead's zero check does not skip it.
        if (message.optInt("sender") != myId()) {
            try { conversation.put("unread", 1); } catch (JSONException ignored) { }
            markRead(conversation, message.optInt("id"));
        }
    }

    private void sendMessage() {
        // Does nothing for blank text or when no thread is open. Nothing is appended to the thread
        // here; only openThread and chatMessage add bubbles.
        final String body = composer.getText().toString().trim();
        if (body.isEmpty() || openConversation == 0) return;
        // Cleared now, and put back if the send fails.
        composer.setText("");
        JSONObject message = new JSONObject();
        try { message.put("body", body); } catch (JSONException e) { return; }
        gwsc.call("POST", "/conversations/" + openConversation + "/messages", message,
                new GwscClient.Callback() {
            @Override public void done(JSONObject data, String error, int status) {
                if (data == null) {
                    SocialToasts.notice(activity, error);
                    composer.setText(body);
                }
            }
        });
    }

    private void scrollToEnd() {
        // Posted so the scroll runs after the new bubbles have been laid out; scrolling straight
        // away would stop short of them.
        threadScroll.post(new Runnable() {
            @Override public void run() { threadScroll.fullScroll(View.FOCUS_DOWN); }
        });
    }

    /** The "new group" + button: name it, tick the friends, send. */
    private void toggleGroupForm() {
        // A second tap hides the form. Each opening rebuilds it from nothing: a name field, a tick
        // list loaded from /friends, and a create button. The chosen ids live in a list local to
        // this opening, so hiding and reopening the form starts over.
        if (groupForm.getVisibility() == View.VISIBLE) {
            groupForm.setVisibility(View.GONE);
            return;
        }
        groupForm.removeAllViews();
        groupForm.setVisibility(View.VISIBLE);
        final EditText name = field(Tr.t(Tr.GROUP_NAME));
        groupForm.addView(name, fieldParams());
        final LinearLayout picks = new LinearLayout(activity);
        picks.setOrientation(LinearLayout.VERTICAL);
        picks.setPadding(0, dp(6), 0, dp(6));
        groupForm.addView(picks);
        final List<Integer> chosen = new ArrayList<>();
        gwsc.call("GET", "/friends", null, new GwscClient.Callback() {
            @Override public void done(JSONObject data, String error, int status) {
                // On failure no tick rows appear, though the form and its create button are still
                // shown.
                JSONArray friends = (data == null) ? null : data.optJSONArray("friends");
                for (int i = 0; friends != null && i < friends.length(); i++) {
                    final JSONObject friend = friends.optJSONObject(i);
                    final TextView tick = text("□  " + friend.optString("nickname"),
                            14, TEXT, false);
                    tick.setPadding(dp(6), dp(8), dp(6), dp(8));
                    tick.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // Boxed as an Integer so that remove() removes the value rather than
                            // the item at that index; with an int, remove(5) would drop the sixth
                            // entry.
                            Integer rid = friend.optInt("rockstarId");
                            boolean on = chosen.contains(rid);
                            if (on) chosen.remove(rid); else chosen.add(rid);
                            tick.setText((on ? "□  " : "■  ") + friend.optString("nickname"));
                        }
                    });
                    picks.addView(tick);
                }
            }
        });
        groupForm.addView(pillButton(Tr.t(Tr.NEW_GROUP), true, new Runnable() {
            @Override public void run() {
                JSONObject body = new JSONObject();
                try {
                    // Sends the trimmed name, which may be empty, and the ticked ids in the order
                    // they were ticked.
                    body.put("name", name.getText().toString().trim())
                            .put("rockstarIds", new JSONArray(chosen));
                } catch (JSONException e) { return; }
                gwsc.call("POST", "/conversations", body, new GwscClient.Callback() {
                    @Override public void done(JSONObject data, String error, int status) {
                        if (data == null) {
                            SocialToasts.notice(activity, error);
                            return;
                        }
                        groupForm.setVisibility(View.GONE);
                        // The new conversation's id becomes open before the reload, so
                        // loadConversations(true) opens its thread once the list arrives.
                        openConversation = data.optInt("id");
                        loadConversations(true);
                    }
                });
            }
        }));
    }

    /** Opens a conversation with a friend on the Messages page. */
    private void chatWith(int rockstarId) {
        // Posts the friend's id and, on success, rebuilds the Messages page with the returned
        // conversation open; on failure the user stays on Friends with a notice.
        JSONObject body = new JSONObject();
        try { body.put("rockstarId", rockstarId); } catch (JSONException e) { return; }
        gwsc.call("POST", "/conversations", body, new GwscClient.Callback() {
            @Override public void done(JSONObject data, String error, int status) {
                if (data == null) {
                    SocialToasts.notice(activity, error);
                    return;
                }
                // Switches pages without select(), so the tab field and the highlight are set here
                // before the page is built.
                tab = TAB_MESSAGES;
                paintTabs();
                content.removeAllViews();
                buildMessages(data.optInt("id"));
            }
        });
    }

    /** Blocks or unblocks a user. */
    private void block(final int rockstarId, final boolean on) {
        // POST blocks and DELETE unblocks the same path. After blocking, the profile is closed and
        // selected is cleared; after unblocking, the profile is reloaded. Either way the list is
        // refetched.
        gwsc.call(on ? "POST" : "DELETE", "/users/" + rockstarId + "/block", null,
                new GwscClient.Callback() {
            @Override public void done(JSONObject data, String error, int status) {
                if (data == null) {
                    SocialToasts.notice(activity, error);
                    return;
                }
                if (on) {
                    selected = 0;
                    profilePane.removeAllViews();
                    profilePane.addView(centred(Tr.t(Tr.SELECT_FRIEND)));
                } else {
                    showProfile(rockstarId);
                }
                refreshFriends();
            }
        });
    }

    /** A pushed timestamp as a clock reading — the bubble's, not the date. */
    private static String time(String iso) {
        // Parsed as UTC from the start of the text; DateFormat.parse stops after the seconds, so a
        // trailing fraction or zone suffix is ignored. The "null" check covers a JSON null read as
        // text. The result is a short time of day in the device's zone and locale, or "" when the
        // text can't be parsed.
        if (iso == null || iso.isEmpty() || "null".equals(iso)) return "";
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            in.setTimeZone(TimeZone.getTimeZone("UTC"));
            return DateFormat.getTimeInstance(DateFormat.SHORT).format(in.parse(iso));
        } catch (ParseException e) {
            return "";
        }
    }

    private static int parseColour(String css) {
        // Strings that Color.parseColor rejects fall back to opaque mid-grey.
        try { return Color.parseColor(css); }
        catch (IllegalArgumentException e) { return 0xFF888888; }
    }

    /**
     * A filled circle, used for the "#" face of group conversations.
     */
    private GradientDrawable oval(int colour) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(colour);
        return g;
    }

    /** Lower-cases a label and capitalises its first letter. */
    private static String titleCase(String s) {
        // Empty input is returned as is, so substring(0, 1) cannot fail; for example, "STORE"
        // becomes "Store".
        if (s.isEmpty()) return s;
        String lower = s.toLowerCase(Locale.getDefault());
        return lower.substring(0, 1).toUpperCase(Locale.getDefault()) + lower.substring(1);
    }

    private String seen(String iso) {
        // Whole minutes since the UTC time. Under 60 it reads in minutes, at least 1, so 0 or a
        // clock running ahead shows 1; under 1440 in whole hours; otherwise in whole days. For
        // example, 150 minutes gives 2 hours and 3000 gives 2 days. Missing or unreadable text
        // reads as offline.
        if (iso == null || iso.isEmpty() || "null".equals(iso)) return Tr.t(Tr.OFFLINE);
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            in.setTimeZone(TimeZone.getTimeZone("UTC"));
            long minutes = (System.currentTimeMillis() - in.parse(iso).getTime()) / 60000L;
            if (minutes < 60) return Tr.f(Tr.SEEN_MIN, Math.max(1, minutes));
            if (minutes < 24 * 60) return Tr.f(Tr.SEEN_HOURS, minutes / 60);
            return Tr.f(Tr.SEEN_DAYS, minutes / (24 * 60));
        } catch (ParseException e) {
            return Tr.t(Tr.OFFLINE);
        }
    }

    static String date(String iso) {
        // Package-visible. Gives a medium date in the device's zone and locale, or "" for missing
        // or unreadable input, which callers test with isEmpty().
        if (iso == null || iso.isEmpty() || "null".equals(iso)) return "";
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            in.setTimeZone(TimeZone.getTimeZone("UTC"));
            return DateFormat.getDateInstance(DateFormat.MEDIUM).format(in.parse(iso));
        } catch (ParseException e) {
            return "";
        }
    }

    // -- Building blocks -------------------------------------------------------------------

    private TextView text(CharSequence s, int sp, int colour, boolean bold) {
        // Every label comes through here; the size is in sp, so it follows the user's font scale,
        // and "bold" means the medium-weight family rather than a bold style.
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextColor(colour);
        t.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return t;
    }

    private TextView centred(String s) {
        // Accepts null because error text from callbacks is passed straight in.
        TextView t = text(s == null ? "" : s, 15, DIM, false);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(24), dp(60), dp(24), dp(60));
        return t;
    }

    private TextView dimLine(String s) {
        // Also accepts null, for the same reason as centred().
        TextView t = text(s == null ? "" : s, 13, DIM, false);
        t.setPadding(dp(10), dp(10), dp(10), dp(10));
        return t;
    }

    private TextView section(String s) {
        // Small spaced heading for the list sections, such as requests and sent.
        TextView t = text(s, 11, DIM, true);
        t.setLetterSpacing(0.08f);
        t.setPadding(dp(10), dp(12), 0, dp(4));
        return t;
    }

    /** A circle with the nickname's first letter, coloured from a hash of the nickname. */
    private TextView avatar(String nickname, int sizeDp) {
        // The initial is black, at two fifths of the circle; for example, a 40 dp circle gets 16
        // sp text. The hash is masked to non-negative so that hue % 360 falls between 0 and 359,
        // and the same nickname always gets the same colour.
        final TextView t = text(nickname == null || nickname.isEmpty() ? "?"
                : nickname.substring(0, 1).toUpperCase(Locale.getDefault()), sizeDp * 2 / 5, 0xFF000000, true);
        t.setGravity(Gravity.CENTER);
        int hue = (nickname == null ? "?" : nickname).hashCode() & 0x7FFFFFFF;
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(Color.HSVToColor(new float[] { hue % 360, 0.55f, 0.95f }));
        t.setBackground(g);
        t.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
        return t;
    }

    private TextView roundIcon(String s) {
        // A 36 dp circle holding one symbol, used for the + buttons on the Friends and Messages
        // heads.
        TextView t = text(s, 18, TEXT, true);
        t.setGravity(Gravity.CENTER);
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(CARD_HI);
        t.setBackground(g);
        t.setLayoutParams(new LinearLayout.LayoutParams(dp(36), dp(36)));
        return t;
    }

    private EditText field(String hint) {
        // Single-line with suggestions off; the composer overrides both.
        EditText e = new EditText(activity);
        e.setHint(hint);
        e.setHintTextColor(DIM);
        e.setTextColor(TEXT);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        e.setSingleLine(true);
        e.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        e.setBackground(rounded(0xFF141414, 12));
        e.setPadding(dp(14), dp(10), dp(14), dp(10));
        return e;
    }

    private LinearLayout.LayoutParams fieldParams() {
        // A fresh object on each call, so no two views share and change one params instance.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(12);
        return lp;
    }

    private View smallButton(String label, boolean primary, final Runnable action) {
        // Uses a left margin because these buttons trail a row; pillButton uses a right margin
        // because its buttons lead one.
        TextView b = text(label, 12, primary ? 0xFF000000 : TEXT, true);
        b.setPadding(dp(12), dp(6), dp(12), dp(6));
        b.setBackground(rounded(primary ? 0xFFF0F0F0 : CARD_HI, 16));
        b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { action.run(); } });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.leftMargin = dp(6);
        b.setLayoutParams(lp);
        return b;
    }

    private View pillButton(String label, boolean primary, final Runnable action) {
        TextView b = text(label, 14, primary ? 0xFF000000 : TEXT, true);
        b.setPadding(dp(20), dp(11), dp(20), dp(11));
        b.setBackground(rounded(primary ? 0xFFF0F0F0 : CARD_HI, 24));
        b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { action.run(); } });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = dp(10);
        b.setLayoutParams(lp);
        return b;
    }

    private LinearLayout card() {
        // A rounded, padded vertical panel; storeCard switches it to horizontal.
        LinearLayout l = new LinearLayout(activity);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackground(rounded(CARD, 16));
        l.setPadding(dp(18), dp(14), dp(18), dp(14));
        return l;
    }

    private LinearLayout.LayoutParams cardParams() {
        // Full width with the standard gap above each card.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(18);
        return lp;
    }

    private View progress(int value, int max) {
        // Max is set before progress, because setProgress clamps to the current max; in the other
        // order, 150 of 200 would first be clamped to the default of 100.
        ProgressBar p = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        p.setMax(max);
        p.setProgress(value);
        p.setProgressTintList(ColorStateList.valueOf(GOLD));
        p.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF4A4A4A));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(8));
        lp.topMargin = dp(8);
        p.setLayoutParams(lp);
        return p;
    }

    /**
     * The corner radius is given in dp and converted here.
     */
    private GradientDrawable rounded(int colour, int radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(colour);
        g.setCornerRadius(dp(radiusDp));
        return g;
    }

    /**
     * Adds a 1 dp stroke in the given colour to a rounded fill.
     */
    private GradientDrawable outlined(int colour, int stroke, int radiusDp) {
        GradientDrawable g = rounded(colour, radiusDp);
        g.setStroke(dp(1), stroke);
        return g;
    }

    /**
     * Every size in this class passes through here, so all the layout numbers above are in dp.
     */
    private int dp(int value) { return GtaFrontend.dp(activity, value); }
}
