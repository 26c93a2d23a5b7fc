/*
 * Holds every user-facing text of the app in tables and turns an id into a text. Each int constant
 * is a row index into TEXTS. t reads that row at the LANGUAGE column, and f passes the result
 * through String.format with the caller's arguments, so the placeholders in a row decide how many
 * arguments of which types its id needs. LAYOUTS and CONTROLS have the same row-per-name,
 * column-per-language shape. LAYOUTS is package-visible and is indexed directly by callers, while
 * CONTROLS is private and read only through controlName, which shifts 1-based icon numbers onto
 * 0-based rows.
 */
package com.bratelio.fuzzy;

/** The app's texts: one row per id, one column per language. English is column 0. */
final class Tr {
    /** The language column in use; English is the one shipped. */
    static final int LANGUAGE = 0;

    /**
     * Every id must equal the position of its row in TEXTS, since t indexes the array with it
     * directly. Adding a text means appending a row and giving the new constant the next free
     * number, or moving every later row and constant together. A duplicated or skipped number
     * silently shows the wrong text.
     */
    static final int ACCEPT = 0;
    static final int ACHIEVEMENTS = 1;
    /**
     * Two integer placeholders, filled in order: f(ACH_PROGRESS, 3, 10) gives "3 of 10 unlocked".
     * With only one argument, String.format throws MissingFormatArgumentException.
     */
    static final int ACH_PROGRESS = 2;
    static final int ADD_BY_NICKNAME = 3;
    static final int ADD_FRIEND = 4;
    static final int ALERT = 5;
    static final int ALL = 6;
    static final int BACK = 7;
    static final int BANK = 8;
    static final int BLOCK = 9;
    static final int BLOCK_CONFIRM = 10;
    static final int CANCEL = 11;
    static final int CANCELLED = 12;
    static final int CANT_REACH = 13;
    static final int CLAIM = 14;
    static final int CLAIMED = 15;
    static final int CONTROLLER_TRAY = 16;
    static final int DECLINE = 17;
    static final int DECLINED = 18;
    static final int DONE = 19;
    static final int DOWNLOAD = 20;
    static final int DOWNLOADING_FILES = 21;
    static final int DOWNLOADS = 22;
    static final int DOWNLOAD_STOPPED = 23;
    static final int EXIT_OVERLAY = 24;
    static final int FASTEST = 25;
    static final int FILES_READY = 26;
    static final int FRIENDS = 27;
    static final int FRIENDS_N = 28;
    static final int FRIENDS_ONLY = 29;
    static final int FRIEND_REQUEST = 30;
    static final int GROUP_NAME = 31;
    static final int GTAO_RANK = 32;
    static final int GUIDANCE = 33;
    static final int GYRO_AIM = 34;
    static final int GYRO_NONE = 35;
    /**
     * REMOVE, REMOVED and REMOVE_TITLE are separate rows with different shapes: the first has no
     * placeholder, and the other two each take one string-like argument.
     */
    static final int GYRO_SENS = 36;
    static final int INVITE_SESSION = 37;
    static final int IN_GTA_ONLINE = 38;
    static final int JOINING = 39;
    /**
     * This row formats one integer and three floating-point values. An Integer passed for a %.1f
     * slot throws IllegalFormatConversionException, so callers must pass float or double there.
     * The decimal separator follows the default locale, because f passes no Locale to
     * String.format.
     */
    static final int JOIN_SESSION = 40;
    /**
     * The first two slots are %s, so callers pass ready-made percentage strings, while the third
     * is %d. The "99%%" in the row prints as a single literal percent sign.
     */
    static final int LAYOUT_UPPER = 41;
    static final int LEAVE = 42;
    static final int MEMBER_SINCE = 43;
    static final int MESSAGES = 44;
    static final int MESSAGE_BUTTON = 45;
    static final int MESSAGE_DELETED = 46;
    static final int MIRROR_DOWN = 47;
    static final int MIRROR_HINT = 48;
    static final int MIRROR_HINT_LAST = 49;
    static final int MIRROR_NO_FILES = 50;
    static final int MIRROR_OLDER = 51;
    static final int NEW_GROUP = 52;
    static final int NOT_GWSC = 53;
    static final int NOW_FRIENDS = 54;
    static final int NO_CONVERSATIONS = 55;
    static final int NO_FRIENDS = 56;
    static final int NO_MIRROR = 57;
    static final int NO_SERVER_SET = 58;
    /**
     * "%1$d%%" prints the number followed by a percent sign: f(SIZE_PCT, 120) gives "SIZE 120%".
     * GYRO_SENS uses the same pattern.
     */
    static final int OFFLINE = 59;
    static final int OFF_UPPER = 60;
    static final int ONLINE = 61;
    static final int ON_ITS_WAY = 62;
    static final int ON_UPPER = 63;
    static final int OPEN_WEBSITE = 64;
    static final int PICK_CONVERSATION = 65;
    static final int PICTURE = 66;
    static final int PICTURE_WEB = 67;
    static final int PLAYING_GTAV = 68;
    static final int RECENT_UNLOCKS = 69;
    static final int REMOVE = 70;
    static final int REMOVED = 71;
    static final int REMOVE_TITLE = 72;
    static final int REQUESTS_UPPER = 73;
    static final int REQUEST_SENT = 74;
    static final int RESET_LAYOUT = 75;
    static final int RESULT_PASS = 76;
    /**
     * The ids from here on are numbered after YOU_PREFIX, and their rows follow that row in TEXTS
     * in the same order.
     */
    static final int RESULT_FRAMES = 77;
    static final int SAVED_AUTO = 78;
    static final int SEARCH_FRIENDS = 79;
    static final int SEEN_DAYS = 80;
    static final int SEEN_HOURS = 81;
    static final int SEEN_MIN = 82;
    static final int SELECT = 83;
    static final int SELECT_CONTROL = 84;
    static final int SELECT_FRIEND = 85;
    static final int SELECT_MIRROR = 86;
    static final int SEND = 87;
    static final int SEND_MESSAGE = 88;
    static final int SENT_UPPER = 89;
    static final int SERVER_ANSWERED = 90;
    static final int SETTINGS_TITLE = 91;
    static final int SHOW_MORE = 92;
    static final int SIGN_IN_FIRST = 93;
    static final int SIZE = 94;
    static final int SIZE_PCT = 95;
    static final int STARTER_CLAIMED = 96;
    static final int STARTER_DESC = 97;
    static final int STARTER_PACK = 98;
    static final int STORE = 99;
    static final int STORE_FREE = 100;
    static final int STORE_SIGN_IN = 101;
    static final int TAP_TO_INSTALL = 102;
    static final int TESTING_MIRRORS = 103;
    static final int TEST_AGAIN = 104;
    static final int THE_SERVER = 105;
    static final int TOAST_SETTING = 106;
    static final int TOUCH_LAYOUT = 107;
    static final int UNBLOCK = 108;
    static final int UPDATE = 109;
    static final int UPDATE_READY = 110;
    static final int YOURS = 111;
    /**
     * WORKING is the highest id, so TEXTS needs exactly 149 rows for every constant to resolve,
     * numbered 0 through 148.
     */
    static final int YOU_PREFIX = 112;
    static final int APP_NAME = 113;
    static final int PLAY = 114;
    static final int READY = 115;
    static final int FILES_MISSING = 116;
    static final int IMPORT_FOLDER = 117;
    static final int IMPORT_ZIP = 118;
    static final int IMPORT_RESULT = 119;
    static final int GAME_FOLDER = 120;
    static final int GAME_FOLDER_HINT = 121;
    static final int ALL_FILES = 122;
    static final int GRAPHICS_DRIVER = 123;
    static final int SYSTEM_DRIVER = 124;
    static final int IMPORT_PACK = 125;
    static final int DOWNLOAD_RECOMMENDED = 126;
    static final int NOT_OFFERED = 127;
    static final int REMOVE_DRIVER = 128;
    static final int BENCHMARKS = 129;
    static final int NO_BENCHMARKS = 130;
    static final int AVERAGE_FPS = 131;
    static final int ONLINE_OVERLAY = 132;
    static final int ACCOUNT = 133;
    static final int NOT_SIGNED_IN = 134;
    static final int SIGN_IN = 135;
    static final int SERVER = 136;
    static final int SELF_SIGNED = 137;
    static final int EMAIL = 138;
    static final int PASSWORD = 139;
    static final int APPROVAL_PENDING = 140;
    static final int UPDATE_OFFERED = 141;
    static final int CRASH = 142;
    static final int CRASH_LOW_MEMORY = 143;
    static final int CRASH_BODY = 144;
    static final int SHARE = 145;
    static final int CLOSE = 146;
    static final int FAILED = 147;
    static final int WORKING = 148;

    /**
     * Each row has a single column, so LANGUAGE is the only column index that resolves. Any other
     * value makes t throw ArrayIndexOutOfBoundsException, unless every row gains that column too.
     */
    private static final String[][] TEXTS = {
            {"Accept"},
            {"Achievements"},
            {"%1$d of %2$d unlocked"},
            {"Add by nickname"},
            {"Add friend"},
            {"Alert"},
            {"All"},
            {"Back"},
            {"Bank: %1$s"},
            {"Block"},
            {"Block %1$s? You will no longer be friends."},
            {"Cancel"},
            {"Request cancelled"},
            {"Can't reach %1$s: %2$s"},
            {"Claim"},
            {"%1$s claimed"},
            {"CONTROLLER"},
            {"Decline"},
            {"Request declined"},
            {"Done"},
            {"Download"},
            {"Downloading game files"},
            {"Downloads"},
            {"Download stopped"},
            {"Exit overlay"},
            {"fastest"},
            {"Game files ready"},
            {"Friends"},
            {"Friends: %1$d"},
            {"Only friends can see achievements"},
            {"%1$s sent a friend request"},
            {"Group name"},
            {"Rank %1$d"},
            {"Touch a control in the preview to select it, then drag it to move it. The size row resizes it."},
            {"GYRO AIM"},
            {"GYRO AIM (NO GYROSCOPE)"},
            {"Gyro sensitivity %1$d%%"},
            {"Invite to session"},
            {"In GTA Online"},
            {"Joining %1$s…"},
            {"Join session"},
            {"LAYOUT"},
            {"Leave"},
            {"Member since %1$s"},
            {"Messages"},
            {"Message"},
            {"Message deleted"},
            {"unavailable"},
            {"The fastest mirror is selected. Press A to use it."},
            {"Your last mirror still answers and is selected."},
            {"index only"},
            {"an older release"},
            {"New group"},
            {"%1$s is not a GWSC server"},
            {"You and %1$s are now friends"},
            {"No conversations yet"},
            {"No friends yet"},
            {"No mirror offers the game files right now. Test again later."},
            {"No server set"},
            {"Offline"},
            {"OFF"},
            {"Online"},
            {"%1$s on its way"},
            {"ON"},
            {"Open web site"},
            {"Pick a conversation"},
            {"Picture"},
            {"More pictures on the web site"},
            {"Playing GTA V"},
            {"Recent unlocks"},
            {"Remove"},
            {"%1$s removed"},
            {"Remove %1$s?"},
            {"REQUESTS"},
            {"Friend request sent to %1$s"},
            {"RESET LAYOUT"},
            {"Pass %1$d: %2$.1f FPS average (min %3$.1f, max %4$.1f)"},
            {"%1$s of frames under 16 ms, %2$s under 33 ms, 99%% under %3$d ms"},
            {"Changes are saved automatically."},
            {"Search friends"},
            {"Seen %1$d d ago"},
            {"Seen %1$d h ago"},
            {"Seen %1$d min ago"},
            {"Select"},
            {"SELECT A CONTROL"},
            {"Select a friend"},
            {"Release mirror"},
            {"Send"},
            {"Send a message"},
            {"SENT"},
            {"The server answered %1$d"},
            {"Settings"},
            {"SHOW MORE"},
            {"Sign in from the launcher first"},
            {"SIZE"},
            {"SIZE %1$d%%"},
            {"Starter pack claimed"},
            {"Claim the starter pack"},
            {"Starter pack"},
            {"STORE"},
            {"Cards are free on %1$s"},
            {"Sign in again to use the store"},
            {"Tap to install"},
            {"Testing…"},
            {"Test again"},
            {"the server"},
            {"Show notices"},
            {"TOUCH LAYOUT"},
            {"Unblock"},
            {"Update"},
            {"Update ready"},
            {"Yours"},
            {"You: "},
            {"Fuzzy"},
            {"Play"},
            {"ready"},
            {"files missing"},
            {"Import from folder"},
            {"Import from zip"},
            {"Imported %1$d, already there %2$d, missing %3$d, rejected %4$d"},
            {"Game folder"},
            {"Path of the game folder; empty for the default"},
            {"All files access is needed to use this folder."},
            {"Graphics driver"},
            {"System driver (Vulkan %1$s)"},
            {"Import a driver pack"},
            {"Download %1$s"},
            {"Not offered: %1$s"},
            {"Remove the picked driver"},
            {"Benchmark results"},
            {"No benchmark results yet"},
            {"%1$.1f FPS"},
            {"Social Club"},
            {"Account"},
            {"not signed in"},
            {"Sign in"},
            {"Server"},
            {"Self-signed certificate"},
            {"Email"},
            {"Password"},
            {"Your account waits for approval."},
            {"Version %1$d"},
            {"The game stopped"},
            {"The system closed the game for low memory."},
            {"The game closed unexpectedly. The report is in %1$s."},
            {"Share"},
            {"Close"},
            {"Failed: %1$s"},
            {"Working…"},
    };

    /** Names of the layout contexts, in TouchOverlay.CONTEXTS order. */
    static final String[][] LAYOUTS = {
            {"On foot"},
            {"In a vehicle"},
            {"Aiming"},
            {"Swimming"},
            {"Parachute"},
            {"Aircraft"},
            {"Helicopter"},
            {"Boat"},
            {"Bicycle"},
            {"Submarine"},
            {"Phone"},
            {"Menu"},
            {"Cover"},
            {"Melee"},
            {"Spectating"},
            {"Cutscene"},
    };

    /** Names of touch icons 1..30, in TouchOverlay.ICONS order. */
    private static final String[][] CONTROLS = {
            {"FIRE"},
            {"AIM"},
            {"JUMP"},
            {"ENTER"},
            {"MELEE"},
            {"COVER"},
            {"ACTION"},
            {"PHONE"},
            {"WEAPONS"},
            {"SPECIAL"},
            {"CROUCH"},
            {"SWITCH"},
            {"VIEW"},
            {"PAUSE"},
            {"GAS"},
            {"BRAKE"},
            {"EXIT"},
            {"HANDBRAKE"},
            {"HORN"},
            {"RADIO"},
            {"LIGHTS"},
            {"BEHIND"},
            {"CINEMATIC"},
            {"SKIP"},
            {"UP"},
            {"DOWN"},
            {"LEFT"},
            {"RIGHT"},
            {"SELECT"},
            {"BACK"},
    };

    /**
     * The constructor is private because all members are static and the class is never
     * instantiated.
     */
    private Tr() {}

    /**
     * No range check is done, so an id below 0 or above 148 throws ArrayIndexOutOfBoundsException.
     * The text is returned unformatted, so a row such as ACH_PROGRESS comes back with its "%1$d"
     * placeholders still in it.
     */
    static String t(int id) {
        return TEXTS[id][LANGUAGE];
    }

    /**
     * Uses the default-locale String.format. With no args, a row that contains placeholders
     * throws, while a row without them returns unchanged. Extra arguments beyond the placeholders
     * are ignored by String.format. A literal "%" in a row must be written "%%", otherwise
     * formatting fails.
     */
    static String f(int id, Object... args) {
        return String.format(t(id), args);
    }

    /** A name for touch icons 1..30; null for the others, whose caption is used instead. */
    static String controlName(int icon) {
        // Icons are numbered from 1 while the array starts at 0. Icon 1 reads CONTROLS[0]
        // ("FIRE"), icon 30 reads CONTROLS[29] ("BACK"), and icon 0 or 31 fails the range test and
        // returns null.
        return icon >= 1 && icon <= CONTROLS.length ? CONTROLS[icon - 1][LANGUAGE] : null;
    }
}
