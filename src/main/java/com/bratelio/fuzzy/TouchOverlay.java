/*
 * Draws the game's touch controls each frame. It pulls a float draw list from native code, eases
 * per-control animation state toward it, and paints the result onto a translucent overlay window
 * scaled to game space. The game instance's constructor clears stale saved layout keys, replays
 * saved positions into native code, loads icon art and uploads it as glyph rasters. attach() adds
 * the window and starts the Choreographer loop. Each doFrame reads the list, refreshes labels when
 * their revision changes, snapshots changed data into shown, runs settle and invalidates. When
 * native code asks for the editor, showEditor opens a dialog around a second, editor-mode
 * instance; its touch handling moves and resizes one control and stores the result under
 * "context:icon:" keys.
 */
package com.bratelio.fuzzy;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.os.IBinder;
import android.util.SparseArray;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;

/** Draws the game's touch controls from the native draw list in a
 *  non-focusable, non-touchable overlay window. A second instance, created
 *  by the layout editor, draws the live preview of one layout context and
 *  lets the user move and resize its controls. */
final class TouchOverlay extends View implements Choreographer.FrameCallback {
    /** Asset names by icon index; the index is the icon id shared with native code. */
    private static final String[] ICONS = {
            null,
            "fire",      "aim",            "jump",       "enter",
            "melee",     "cover",          "action",     "phone",
            "weapons",   "special",        "crouch",     "switch",
            "view",      "pause",          "gas",        "brake",
            "exit",      "handbrake",      "horn",       "radio",
            "lights",    "behind",         "cinematic",  "skip",
            "up",        "down",           "left",       "right",
            "select",    "back",           "crouch",     "reload",
            "next_weapon","gear",          "yaw_left",   "yaw_right",
            "ascend",    "descend",        "deploy",     "detach",
            "sprint",    "edit",           null,         null,         null,
            "more",      "heavy",          "block",
            "detonate",  "secondary",      "smoke",      "boost",
            "roof",      "counter",        "bomb",       "zoom_in",
            "zoom_out",  "pad_a",          "pad_b",      "pad_x",
            "pad_y",     "pad_lb",         "pad_rb",     "pad_lt",
            "pad_rt",    "pad_ls",         "pad_rs",     "pad_up",
            "pad_down",  "pad_left",       "pad_right",  "pad_look_left",
            "pad_look_right", "pad_look_up", "pad_look_down", "pad_dpad",
            "pad_dpad_ud", "pad_dpad_lr",  "wings",      "hover",
            "hydraulics"
    };
    /** Layout contexts offered by the editor, in menu order. */
    private static final int[] CONTEXTS = {1, 2, 7, 8, 9, 10, 11, 12, 13, 14, 3, 15, 4, 5, 16, 17};
    /** Captions for icons 31..42. */
    private static final String[] ADDED_CAPTIONS = {"DUCK", "RELOAD", "WEAPON", "GEAR", "YAW L", "YAW R", "UP", "DOWN",
            "OPEN", "CUT", "SPRINT", "EDIT"};
    /** Captions for icons 46..75. */
    private static final String[] EXTRA_CAPTIONS = {"MORE", "HEAVY", "BLOCK", "BOMB", "ACTION 2", "SMOKE", "BOOST",
            "ROOF", "FLARES", "BAY", "ZOOM +", "ZOOM \u2212", "A", "B", "X", "Y", "LB", "RB", "LT", "RT", "L3", "R3",
            "\u2191", "\u2193", "\u2190", "\u2192", "LOOK \u2190", "LOOK \u2192", "LOOK \u2191", "LOOK \u2193"};
    /**
     * Exponential time constants in seconds, fed to approach(). For example, SHOW_TIME with a 16.7
     * ms frame gives a rate of 1 - exp(-0.0167/0.075) ≈ 0.20, so a control covers about a fifth of
     * its remaining fade each frame.
     */
    private static final float SHOW_TIME  = 0.075f;
    private static final float PRESS_TIME = 0.035f;
    private static final float KNOB_TIME  = 0.030f;
    private static final float FOCUS_TIME = 0.090f;

    /**
     * alpha() replaces the top byte of any colour passed through it, so the alpha byte of these
     * constants only matters where they are used directly, as INK is in inkIcon.
     */
    private static final int INK = 0xFF101014;
    private static final int AMBER = 0xFFF0C850;

    // Draw list layout: HEADER floats, then up to MAX_ITEMS entries of STRIDE floats.
    private static final int HEADER = 4;
    /**
     * Entry layout as settle reads it: [0..1] position, [2] radius, [3] icon, [4] shape, [5]
     * pressed, [6] primary, [7] highlighted, [8] half width, [9] prompt slot, [10..11] drag
     * deflection, [12] drag kind, [13..14] end icons.
     */
    private static final int STRIDE = 15;
    /**
     * The buffer holds 4 + 48 * 15 = 724 floats. The count returned by native code is used without
     * a bound check, so it must not exceed this.
     */
    private static final int MAX_ITEMS = 48;
    /**
     * Prompt slots 0..11 are fetched as hint indexes 3..14. keyOf keeps only the low 4 bits of a
     * slot, which covers all of them.
     */
    private static final int MAX_PROMPTS = 12;
    /**
     * Each uploaded raster is 64 * 64 = 4096 ARGB ints.
     */
    private static final int GLYPH_SIZE = 64;
    /** Icon radius relative to the art's square half-size. */
    private static final float RING_OUTER = 0.9296875f;

    /**
     * Drag kinds come from entry offset 12. The _X kinds move only horizontally and the _Y kinds
     * only vertically; DRAG_DPAD and any other non-zero kind move on both axes, and 0 means the
     * entry has no drag.
     */
    private static final int DRAG_PAIR_X = 1;
    private static final int DRAG_PAIR_Y = 2;
    private static final int DRAG_DPAD = 3;
    private static final int DRAG_STICK_L_X = 6;
    private static final int DRAG_STICK_L_Y = 7;
    private static final int DRAG_STICK_R_X = 8;
    private static final int DRAG_STICK_R_Y = 9;

    /**
     * Parallel to ICONS. Slots stay null where the name is null or loading failed, and callers
     * then fall back to a text caption.
     */
    private final Bitmap[] icons = new Bitmap[ICONS.length];
    // [0] draw emphasis, [1] hint-text revision, [2..3] design size, then
    // the entries of the draw list.
    private final float[] read = new float[HEADER + MAX_ITEMS * STRIDE];
    /**
     * Holds the last read that differed, bounded by shownCount. Editor drawing and hit-testing use
     * it so that they see one consistent snapshot.
     */
    private final float[] shown = new float[read.length];
    private int shownCount;
    /**
     * Updated only when the header carries a positive size, so the last valid size survives a
     * frame that reports zero.
     */
    private float windowWidth, windowHeight; // game space; overlay px scale to it
    /**
     * Used only by the editor instance. The initial 1 equals CONTEXTS[0], matching the layout
     * row's starting index 0.
     */
    private int previewContext = 1;

    /**
     * The game instance sets this in attach() and clears it in detach(); the editor instance sets
     * it from the window attach callbacks.
     */
    private boolean attached;
    private boolean running;
    /**
     * Runs 0..1 and rises while a SHAPE_DRAG entry is present in game mode. It darkens the screen
     * and dims controls that are not pressed.
     */
    private float focus;

    /**
     * Shared by editor drawing and touch mapping, so a touch lands in the same design coordinates
     * a control is drawn at.
     */
    private final TouchPreviewTransform layoutTransform = new TouchPreviewTransform();
    /**
     * These paints are mutated per draw (colour, stroke, alpha, filter). Each helper sets what it
     * uses first, and image's colour filter is set back to null after every tinted bitmap.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint image = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch objects reused across draws to avoid allocating in onDraw.
     */
    private final RectF rect = new RectF();
    private final Path chevron = new Path();
    /**
     * SRC_IN keeps each icon's alpha shape and replaces its colour with INK, for icons drawn on
     * light backgrounds.
     */
    private final PorterDuffColorFilter inkIcon =
            new PorterDuffColorFilter(INK, PorterDuff.Mode.SRC_IN);
    /** Per-control animation state, keyed by keyOf(). A control that leaves
     *  the list stays until its show value has faded to zero. */
    private static final class Anim {
        /**
         * Type and look fields are copied from the entry every frame. show and press ease between
         * 0 and 1, dragX and dragY hold the smoothed deflection, and live marks presence in the
         * current list.
         */
        int key, shape, icon, prompt, drag, iconA, iconB;
        float x, y, r, show, press, dragX, dragY, width;
        boolean live, pressed, primary, highlighted;
    }
    /**
     * Shape codes from entry offset 4. They also pick the draw layer: trays first, drag controls
     * last, everything else between.
     */
    private static final int SHAPE_BUTTON = 0;
    private static final int SHAPE_STICK_BASE = 1;
    private static final int SHAPE_STICK_KNOB = 2;
    private static final int SHAPE_TRAY = 3;
    private static final int SHAPE_PROMPT = 4;
    private static final int SHAPE_DRAG = 5;
    /**
     * anims and drawn hold the same Anim objects and are added to and removed from together. drawn
     * keeps insertion order, which is the draw order within a layer.
     */
    private final SparseArray<Anim> anims = new SparseArray<>();
    private final ArrayList<Anim> drawn = new ArrayList<>();
    /**
     * 0 means no frame has run yet, so the first step gets a dt of 0.
     */
    private long lastFrame;
    // Hint and prompt labels are fetched again only when the revision in
    // read[1] changes.
    private float hintRevision = -1f;
    /**
     * Filled from hint indexes 0..2.
     */
    private final String[] hintLabels = {"", "", ""}; // captions of icons 43..45
    /**
     * Entries are null until the first fetch. The editor instance never fetches, so its entries
     * stay null and its prompts show no text.
     */
    private final String[] promptLabels = new String[MAX_PROMPTS];

    // ---- editor state ---------------------------------------------------
    private final boolean editor;
    private final Activity activity;
    /**
     * Holds per-control "context:icon:x|y|size" keys and the global show_more, gyro_aim,
     * gyro_sensitivity and layout_generation values. Both instances open the same file.
     */
    private final SharedPreferences layouts;
    /**
     * Non-null only while the editor dialog is showing; detach() dismisses it through this field.
     */
    private Dialog editorDialog;
    // Saved positions from an older layout generation are cleared once.
    private static final int LAYOUT_GENERATION = 2;
    /**
     * Keeps doFrame from opening a second editor while one is up. The dialog's dismiss listener
     * clears it.
     */
    private boolean editorOpen;
    /**
     * Holds the icon id read from the picked entry, or -1 when nothing is picked.
     */
    private int selectedIcon = -1;          // editor-side selection (index)
    /**
     * Position as a 0..1 fraction of the design size; scale runs 0.6..1.8 from the size slider, or
     * the saved size.
     */
    private float selectedX, selectedY, selectedScale = 1f;
    /**
     * In design units, taken at touch-down so that the control does not jump under the finger.
     */
    private float offsetX, offsetY;         // finger minus centre while dragging
    /**
     * Pointer id that started the gesture, or -1 when no gesture is active.
     */
    private int dragPointer = -1;
    /**
     * Assigned by showEditor on the preview instance before the dialog shows. It is run after
     * every touch-down and every layout reset.
     */
    private Runnable selectionChanged;

    /**
     * Both public paths come here: the package constructor with editor false, and showEditor with
     * editor true.
     */
    private TouchOverlay(Activity activity, boolean editor) {
        super(activity);
        this.activity = activity;
        this.editor = editor;
        // Both instances read and write this one file, so sizes saved by the editor are replayed
        // the next time a game overlay is built.
        layouts = activity.getSharedPreferences("touch_layouts_v1", Activity.MODE_PRIVATE);
        if (!editor) {
            // A missing generation counts as 1. Keys shaped like "3:12:x" are removed and keys
            // such as "show_more" stay; writing the new generation keeps the sweep from running
            // again.
            if (layouts.getInt("layout_generation", 1) < LAYOUT_GENERATION) {
                SharedPreferences.Editor migration = layouts.edit();
                for (String name : layouts.getAll().keySet()) {
                    if (name.matches("\\d+:\\d+:.*")) migration.remove(name);
                }
                // apply() updates the in-memory map at once, so the replay loop below no longer
                // sees the removed keys.
                migration.putInt("layout_generation", LAYOUT_GENERATION).apply();
            }
            // The "show more" setting is global; push it before the first frame.
            GTAVNativeActivity.nativeTouchEditor(6, 0, 0,
                    layouts.getBoolean("show_more", false) ? 1f : 0f, 0f, 0f);
            // Replay the saved positions and sizes into the native layout.
            for (int context = 1; context < 18; ++context) {
                // Context 6 is skipped. The other values 1..17 are exactly the contexts listed in
                // CONTEXTS.
                if (context == 6) continue;
                for (int icon = 0; icon < ICONS.length; ++icon) {
                    // A control is replayed only when its x key exists. Missing y and size fall
                    // back to 0.5 and 1.
                    String key = context + ":" + icon + ":";
                    if (!layouts.contains(key + "x")) continue;
                    // Opcode 1 carries context, icon, x, y and size, the same call
                    // configureSelected makes.
                    GTAVNativeActivity.nativeTouchEditor(1, context,
                            icon, layouts.getFloat(key + "x", 0.5f),
                            layouts.getFloat(key + "y", 0.5f),
                            layouts.getFloat(key + "size", 1f));
                }
            }
        }
        // fill draws discs and backgrounds; ring draws outlines.
        fill.setStyle(Paint.Style.FILL);
        ring.setStyle(Paint.Style.STROKE);
        text.setTypeface(GameUiFont.get(activity));
        // Centre alignment is the default that drawPrompt borrows and then restores.
        text.setTextAlign(Paint.Align.CENTER);
        // Each named slot loads its own file, so a name listed twice, such as "crouch" at 11 and
        // 31, is decoded into two separate bitmaps.
        for (int i = 0; i < ICONS.length; ++i) {
            if (ICONS[i] == null) continue;
            // try-with-resources closes the stream on both paths. A failure leaves the slot null,
            // and that button then draws a text caption.
            try (InputStream in = activity.getAssets().open("touch/" + ICONS[i] + ".png")) {
                // decodeStream returns null for data it cannot decode, which also leads to the
                // caption fallback.
                icons[i] = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                GTAVNativeActivity.logStatus(
                        "GTAVTouch", "touch icon " + ICONS[i] + " missing: " + e);
            }
        }
        // The editor preview reuses the glyphs already sent by the game overlay.
        if (!editor) sendGlyphs();
    }

    /**
     * Builds the game overlay.
     */
    TouchOverlay(Activity activity) { this(activity, false); }

    /** Sends every icon to native code as a GLYPH_SIZE square ARGB raster. */
    private void sendGlyphs() {
        // One pixel buffer is reused for every icon; getPixels overwrites it completely each time.
        int[] pixels = new int[GLYPH_SIZE * GLYPH_SIZE];
        for (int i = 0; i < icons.length; ++i) {
            if (icons[i] == null) continue;
            // createScaledBitmap can hand back the source when it is already 64 x 64, hence the
            // identity check before recycle.
            Bitmap resized = Bitmap.createScaledBitmap(icons[i], GLYPH_SIZE, GLYPH_SIZE, true);
            resized.getPixels(pixels, 0, GLYPH_SIZE, 0, 0, GLYPH_SIZE, GLYPH_SIZE);
            // The index sent is the ICONS index, so native code and this class name the same glyph
            // by the same id.
            GTAVNativeActivity.nativeTouchGlyph(i, GLYPH_SIZE, GLYPH_SIZE, pixels);
            if (resized != icons[i]) resized.recycle();
        }
        // Marks the end of the glyph table.
        GTAVNativeActivity.nativeTouchGlyph(-1, 0, 0, null);
    }

    /** Adds the overlay window above the activity; failures are logged and ignored. */
    void attach() {
        // Repeated calls do nothing once the window is added.
        if (attached) return;
        Window window = activity.getWindow();
        // The panel window type attaches to this token as a child of the activity window.
        IBinder parent = window.getDecorView().getWindowToken();
        // The decor view may not have a window token yet; a sub-window
        // without one would be rejected.
        if (parent == null) return;
        // The window is full screen, not focusable and not touchable, so input goes to the game
        // window beneath it while the translucent pixels let the game show through.
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);
        // Uses the token checked above.
        p.token = parent;
        // Lay out into the display cutout so the overlay covers the same area as the game.
        p.layoutInDisplayCutoutMode = WindowManager.LayoutParams
                .LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        // Combined with MATCH_PARENT this anchors the window at the top-left corner of the screen.
        p.gravity = Gravity.TOP | Gravity.START;
        p.setTitle("TouchControls");
        // A refused addView leaves attached false, so a later attach() can try again.
        try { activity.getWindowManager().addView(this, p); }
        catch (RuntimeException e) {
            GTAVNativeActivity.logStatus("GTAVTouch", "touch overlay refused: " + e);
            return;
        }
        // The frame loop starts only after the window exists, because start() requires attached.
        attached = true;
        start();
    }

    /** Closes an open editor, stops the frame loop and removes the window. */
    void detach() {
        // Dismissing runs the dialog's dismiss listener, which saves the selection, stops the
        // preview and sends opcode 4.
        if (editorDialog != null) editorDialog.dismiss();
        // Called before the attached check so the loop stops even when the window was never added.
        stop();
        if (!attached) return;
        attached = false;
        // Removal errors are swallowed; attached is already false, so state stays consistent.
        try { activity.getWindowManager().removeViewImmediate(this); }
        catch (RuntimeException ignored) {
        }
    }

    /** Starts the per-frame update while attached. */
    void start() {
        // The editor instance becomes attached in onAttachedToWindow, so for it this only works
        // once the dialog shows it.
        if (running || !attached) return;
        running = true;
        // Choreographer callbacks fire once, which is why doFrame posts itself again.
        Choreographer.getInstance().postFrameCallback(this);
    }

    /** Stops the per-frame update. */
    void stop() {
        if (!running) return;
        running = false;
        // Removes any pending callback. A callback already being delivered sees running false and
        // does not repost.
        Choreographer.getInstance().removeFrameCallback(this);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // Guards against a callback delivered after stop().
        if (!running) return;
        // Native code asks for the layout editor through opcode 0.
        if (!editor && !editorOpen
                && GTAVNativeActivity.nativeTouchEditor(0, 0, 0, 0f, 0f, 0f)) {
            // showEditor sets editorOpen right away, so the following frames skip this query until
            // the dialog closes.
            showEditor();
        }
        // Both calls fill read and return the number of entries; the editor variant asks for the
        // preview of its chosen context.
        int count = editor
                ? GTAVNativeActivity.nativeTouchPreview(previewContext, read)
                : GTAVNativeActivity.nativeTouchDrawList(read);
        // Float count in use; for example 10 entries give 10 * 15 + 4 = 154.
        int length = count * STRIDE + HEADER;
        // Labels are fetched before settle runs, so prompt keys built this frame already use the
        // new text.
        if (!editor && hintRevision != read[1]) {
            hintRevision = read[1];
            for (int i = 0; i < hintLabels.length; ++i) {
                // Indexes 0..2 feed the captions of icons 43..45; indexes 3..14 feed prompt slots
                // 0..11.
                hintLabels[i] = GTAVNativeActivity.nativeTouchHint(i);
            }
            for (int i = 0; i < MAX_PROMPTS; ++i) {
                promptLabels[i] = GTAVNativeActivity.nativeTouchHint(i + 3);
            }
        }
        // The scan stops at the first difference. Data past length in shown may be stale, but
        // shownCount keeps readers inside the current range.
        boolean changed = count != shownCount;
        for (int i = 0; i < length && !changed; ++i) {
            changed = read[i] != shown[i];
        }
        if (changed) {
            // Copied only on change, so shown stays steady while the list repeats.
            System.arraycopy(read, 0, shown, 0, length);
            shownCount = count;
        }
        // Header slots 2 and 3 carry the design size.
        if (read[2] > 0f && read[3] > 0f) {
            windowWidth = read[2];
            windowHeight = read[3];
        }
        // Seconds since the last frame, capped at 0.1 s so a stall does not snap animations. For
        // example 16,666,667 ns gives 0.0167 s; the first frame gets 0, so every rate is 0 and
        // nothing moves.
        float dt = lastFrame != 0L ? Math.min(0.1f, (frameTimeNanos - lastFrame) / 1e9f) : 0f;
        lastFrame = frameTimeNanos;
        // settle sits left of || so it runs every frame, even when the list changed.
        if (settle(count, dt) || changed) invalidate();
        Choreographer.getInstance().postFrameCallback(this);
    }

    /** Moves every animation one step toward the latest list; returns true
     *  while anything is still moving. */
    private boolean settle(int count, float dt) {
        // At dt 0.0167 the rates are about 0.20 for show, 0.38 for press and 0.43 for the knob.
        float showRate = approach(dt, SHOW_TIME);
        float pressRate = approach(dt, PRESS_TIME);
        float knobRate = approach(dt, KNOB_TIME);
        // Everything starts as not live; entries present this frame mark themselves again below.
        for (int n = 0; n < drawn.size(); ++n) drawn.get(n).live = false;
        boolean moving = false;
        boolean dragging = false;
        for (int i = 0; i < count; ++i) {
            // Entry offset; entry 2 starts at 4 + 2 * 15 = 34.
            int o = HEADER + i * STRIDE;
            int shape = (int) read[o + 4];
            int icon = (int) read[o + 3];
            int prompt = (int) read[o + 9];
            // Entries that share a key in one frame update the same Anim, and the last one wins.
            int key = keyOf(shape, icon, prompt);
            Anim g = anims.get(key);
            // A new control is seeded at its target position so the knob lag does not pull it in
            // from the origin. In game mode it fades in from 0; in the editor it appears at once.
            if (g == null) {
                g = new Anim();
                g.key = key;
                g.show = editor ? 1f : 0f;
                g.x = read[o];
                g.y = read[o + 1];
                anims.put(key, g);
                drawn.add(g);
            }
            g.live = true;
            // The knob lags only in game mode; in the editor every control snaps to its entry.
            if (shape == SHAPE_STICK_KNOB && !editor) {
                // The knob follows the finger with a short lag.
                g.x += (read[o] - g.x) * knobRate;
                g.y += (read[o + 1] - g.y) * knobRate;
                // Counts as moving while the knob is more than 0.5 units (sum of both axes) from
                // its target.
                moving |= Math.abs(read[o] - g.x) + Math.abs(read[o + 1] - g.y) > 0.5f;
            } else {
                g.x = read[o];
                g.y = read[o + 1];
            }
            // Radius, flags, width and ids are copied each frame without easing.
            g.r = read[o + 2];
            g.icon = icon;
            g.shape = shape;
            g.prompt = prompt;
            g.pressed = read[o + 5] != 0f;
            g.primary = read[o + 6] != 0f;
            g.highlighted = read[o + 7] != 0f;
            g.width = read[o + 8];
            // A control that is still fully hidden snaps its deflection. Otherwise it follows at
            // twice the knob rate capped at 1; at 60 fps that is about 0.85.
            float follow = g.show == 0f ? 1f : Math.min(1f, knobRate * 2f);
            g.dragX += (read[o + 10] - g.dragX) * follow;
            g.dragY += (read[o + 11] - g.dragY) * follow;
            // The threshold is 0.005 in deflection units, the range drawDrag scales by the radius.
            moving |= Math.abs(read[o + 10] - g.dragX) + Math.abs(read[o + 11] - g.dragY) > 0.005f;
            g.drag = (int) read[o + 12];
            g.iconA = (int) read[o + 13];
            g.iconB = (int) read[o + 14];
            dragging |= shape == SHAPE_DRAG;
            // A highlighted control keeps the frame loop redrawing so that its pulse animates.
            moving |= g.highlighted;
        }
        // Iterating backwards lets drawn.remove(n) run without skipping the next element.
        for (int n = drawn.size() - 1; n >= 0; --n) {
            Anim g = drawn.get(n);
            float showTarget = g.live ? 1f : 0f;
            // A control that left the list releases its press while it fades.
            float pressTarget = g.pressed && g.live ? 1f : 0f;
            g.show += (showTarget - g.show) * showRate;
            g.press += (pressTarget - g.press) * pressRate;
            // Within 0.004 of the target the value snaps, ending the otherwise endless exponential
            // tail.
            if (Math.abs(showTarget - g.show) > 0.004f || Math.abs(pressTarget - g.press) > 0.004f) {
                moving = true;
            } else {
                g.show = showTarget;
                g.press = pressTarget;
            }
            // A control is forgotten only after it has fully faded, and it is removed from both
            // collections together.
            if (!g.live && g.show == 0f) {
                anims.remove(g.key);
                drawn.remove(n);
            }
        }
        // The editor never raises focus, so its preview is never darkened or dimmed.
        float focusTarget = dragging && !editor ? 1f : 0f;
        focus += (focusTarget - focus) * approach(dt, FOCUS_TIME);
        if (Math.abs(focusTarget - focus) > 0.004f) {
            moving = true;
        } else {
            focus = focusTarget;
        }
        return moving;
    }

    /**
     * Fraction of the remaining distance to cover in dt for an exponential with time constant
     * rest. Two half steps compound to the same result as one full step: 1 - exp(-a)·exp(-b) = 1 -
     * exp(-(a+b)).
     */
    private static float approach(float dt, float rest) {
        return 1f - (float) Math.exp(-dt / rest);
    }

    /** Identity of a control across frames: buttons by icon, prompts by slot
     *  and label, drag controls by prompt slot, other shapes by shape. */
    private int keyOf(int shape, int icon, int prompt) {
        // The keys sit in separate bands so that shapes cannot collide: 0x100000 for buttons,
        // 0x200000 for drags, 0x300000 for other shapes, and bit 30 for prompts. Two entries of
        // the same shape in the default case share one key and therefore one Anim.
        switch (shape) {
            case SHAPE_BUTTON: return 0x100000 | icon;
            case SHAPE_PROMPT: {
                // A new label in the same slot becomes a new control.
                int label = prompt < promptLabels.length && promptLabels[prompt] != null
                        ? promptLabels[prompt].hashCode() : 0;
                // The low 24 bits of the label hash are shifted above a 4-bit slot; slot 3 with no
                // label gives 0x40000003.
                return 0x40000000 | ((label & 0xFFFFFF) << 4) | (prompt & 0xF);
            }
            case SHAPE_DRAG: return 0x200000 | prompt;
            default: return 0x300000 | shape;
        }
    }

    /**
     * Replaces the top byte with a clamped to 0..255. For example alpha(0x000000, 0.34f) gives
     * 0x57000000, since 0.34 * 255 rounds to 87.
     */
    private static int alpha(int opaque, float a) {
        return (opaque & 0x00FFFFFF) | (Math.max(0, Math.min(255, Math.round(a * 255f))) << 24);
    }

    /**
     * Interpolates each RGB channel linearly and leaves the alpha byte at 0, so the result only
     * makes sense inside alpha(). Black to white at t = 0.5 gives 0x808080.
     */
    private static int mix(int from, int to, float t) {
        int r = Math.round(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t);
        int g = Math.round(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t);
        int b = Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return (r << 16) | (g << 8) | b;
    }

    /** Eased 0..1 curve that overshoots slightly before settling at 1. */
    private static float arrive(float t) {
        // f(0) = 1 - 2.2 + 1.2 = 0 and f(1) = 1. The curve peaks near 1.053 at t ≈ 0.64 before
        // settling, which gives the small overshoot.
        float u = t - 1f;
        return 1f + 2.2f * u * u * u + 1.2f * u * u;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn when no control remains and the darkening has fully faded.
        if (drawn.isEmpty() && focus == 0f) return;

        // Every exit path below restores this save, including the early return when the editor fit
        // fails.
        canvas.save();
        if (editor) {
            // Maps the design size into the view with a 12 dp margin; when fit reports failure,
            // nothing is drawn.
            if (!layoutTransform.fit(getWidth(), getHeight(), shown[2], shown[3], dp(12f))) {
                canvas.restore();
                return;
            }
            fill.setColor(INK);
            rect.set(layoutTransform.left, layoutTransform.top,
                    layoutTransform.left + layoutTransform.width, layoutTransform.top + layoutTransform.height);
            // The backdrop is drawn and clipped before the transform, so controls near the edge
            // cannot spill outside the preview.
            canvas.drawRoundRect(rect, dp(16f), dp(16f), fill);
            canvas.clipRect(rect);
            canvas.translate(layoutTransform.left, layoutTransform.top);
            canvas.scale(layoutTransform.scale, layoutTransform.scale);
            // Faint grid of square cells, 24 across the design width.
            ring.setColor(0x2049454F);
            // 1 / scale keeps each grid line one pixel wide after scaling.
            ring.setStrokeWidth(1f / layoutTransform.scale);
            // The same step is used on both axes so cells stay square; a 1920-unit design gives
            // 80-unit cells.
            float step = shown[2] / 24f;
            for (float x = step; x < shown[2]; x += step) {
                canvas.drawLine(x, 0f, x, shown[3], ring);
            }
            for (float y = step; y < shown[3]; y += step) {
                canvas.drawLine(0f, y, shown[2], y, ring);
            }
        } else {
            // Darken the game while a drag control has focus.
            if (focus > 0f) {
                // Up to 34% black at full focus.
                canvas.drawColor(alpha(0x000000, focus * 0.34f));
            }
            if (windowWidth > 0 && windowHeight > 0) {
                // Draw in game space and scale to the overlay's pixels.
                canvas.scale(getWidth() / windowWidth, getHeight() / windowHeight);
            }
        }

        // Header emphasis, added to a 0.35 base and capped at 1 when control opacity is worked
        // out.
        float rim = shown[0];
        // Shared pulse for highlighted controls.
        float beat = 0.75f + 0.25f * (float) Math.sin(System.nanoTime() / 180_000_000.0);

        // Three layers: trays, then ordinary controls, then drag controls.
        for (int layer = 0; layer < 3; ++layer)
        for (int n = 0; n < drawn.size(); ++n) {
            Anim g = drawn.get(n);
            if ((g.shape == SHAPE_TRAY ? 0 : g.shape == SHAPE_DRAG ? 2 : 1) != layer) continue;
            // Controls that are not pressed dim while focus is up.
            float a = g.show * (g.pressed ? 1f : (1f - focus * 0.6f));
            switch (g.shape) {
                case SHAPE_STICK_BASE: {
                    // The base grows from 90% to full size as it appears.
                    float lift = 0.9f + 0.1f * g.show;
                    float veil = Math.min(1f, 0.35f + rim) * a;
                    fill.setColor(alpha(0x000000, 0.20f * veil));
                    canvas.drawCircle(g.x, g.y, g.r * lift, fill);
                    ring.setStrokeWidth(g.r * 0.05f);
                    ring.setColor(alpha(g.highlighted ? AMBER : 0x000000,
                            (g.highlighted ? beat : 0.9f) * veil));
                    canvas.drawCircle(g.x, g.y, g.r * lift, ring);
                    break;
                }
                case SHAPE_STICK_KNOB: {
                    // The knob draws at 92% of its radius when released and at full radius when
                    // pressed.
                    float r = g.r * (0.92f + 0.08f * g.press);
                    float veil = Math.min(1f, 0.35f + rim) * a;
                    fill.setColor(alpha(0xFFFFFF, 0.92f * veil));
                    canvas.drawCircle(g.x, g.y, r, fill);
                    ring.setStrokeWidth(g.r * 0.09f);
                    ring.setColor(alpha(0x000000, veil));
                    canvas.drawCircle(g.x, g.y, r, ring);
                    break;
                }
                case SHAPE_TRAY: {
                    fill.setColor(alpha(0x211F26, 0.93f * g.show));
                    // The tray is 2r wide and r tall. Its title uses text size r * 12 / 200, so r
                    // = 200 gives 12 units.
                    rect.set(g.x - g.r, g.y - g.r * 0.5f, g.x + g.r, g.y + g.r * 0.5f);
                    canvas.drawRoundRect(rect, g.r * 0.1f, g.r * 0.1f, fill);
                    text.setColor(alpha(0xFFFFFF, g.show));
                    text.setTextSize(g.r * 12f / 200f);
                    canvas.drawText(Tr.t(Tr.CONTROLLER_TRAY), g.x,
                            rect.top + g.r * 12f / 200f, text);
                    break;
                }
                case SHAPE_PROMPT:
                    drawPrompt(canvas, g, rim, a);
                    break;
                case SHAPE_DRAG:
                    drawDrag(canvas, g);
                    break;
                case SHAPE_BUTTON:
                    drawButton(canvas, g, rim, a, beat);
                    break;
                default:
                    break;
            }
        }
        canvas.restore();
    }

    private void drawButton(Canvas canvas, Anim g, float rim, float alphaScale, float beat) {
        // In the editor buttons keep their exact size; in game they grow in
        // on arrival and shrink a little while pressed.
        float r = g.r * (editor ? 1f : (0.80f + 0.20f * arrive(g.show)) * (1f - g.press * 0.06f));
        // The match is by icon id, so in the editor every button showing the selected icon lights.
        boolean latched = editor && selectedIcon == g.icon;
        boolean committed = g.highlighted || latched;
        // Same 0.35 base plus emphasis as the stick shapes, scaled by fade and focus.
        float a = Math.min(1f, rim + 0.35f) * alphaScale;
        // Icon 0 and out-of-range ids get no art and fall back to a caption.
        Bitmap glyph = g.icon > 0 && g.icon < icons.length
                ? icons[g.icon] : null;
        // Icon art other than the pad_ set carries its own ring.
        boolean contactGlyph = glyph != null
                && !ICONS[g.icon].startsWith("pad_");
        float ringWidth = r * 0.075f;
        // A white press fill sits just inside the ring's centre line.
        if (g.press > 0f) {
            fill.setColor(alpha(0xFFFFFF, 0.55f * g.press * alphaScale));
            canvas.drawCircle(g.x, g.y, r - ringWidth * 0.5f, fill);
        }
        if (!contactGlyph) {
            fill.setColor(alpha(0x000000, 0.27f * a));
            canvas.drawCircle(g.x, g.y, r, fill);
            ring.setStrokeWidth(ringWidth);
            ring.setColor(alpha(0x000000, a));
            canvas.drawCircle(g.x, g.y, r - ringWidth * 0.5f, ring);
        }
        // Pulsing outer ring: white for the editor selection, amber otherwise.
        if (committed) {
            ring.setStrokeWidth(ringWidth);
            // Opacity stays at least 0.8 before the pulse; the ring sits outside r and moves out
            // as beat rises.
            ring.setColor(alpha(latched ? 0xFFFFFF : AMBER, Math.max(a, 0.80f) * beat));
            canvas.drawCircle(g.x, g.y, r + ringWidth * (0.5f + beat),
                    ring);
        }
        if (glyph != null) {
            // side is a half side: r / RING_OUTER for contact art, 0.6r for art that sits on the
            // disc.
            float side = contactGlyph
                    ? r / RING_OUTER
                    : r * 0.60f;
            rect.set(g.x - side, g.y - side, g.x + side, g.y + side);
            // The bitmap opacity follows the same a as the ring.
            image.setAlpha(Math.round(a * 255f));
            canvas.drawBitmap(glyph, null, rect, image);
        } else {
            String caption = caption(g.icon);
            text.setTextSize(r * 0.48f);
            float measured = text.measureText(caption);
            // Long captions shrink to 1.6r; with r = 50, a 100-unit caption at size 24 becomes
            // size 24 * 80 / 100 = 19.2.
            if (measured > r * 1.6f) {
                text.setTextSize(text.getTextSize() * r * 1.6f / measured);
            }
            text.setColor(alpha(0xFFFFFF, a));
            // Centre the text vertically on the button.
            Paint.FontMetrics font = text.getFontMetrics();
            // ascent is negative, so this shifts the baseline down by half the glyph height and
            // centres the text on g.y.
            float baseline = g.y - (font.ascent + font.descent) * 0.5f;
            canvas.drawText(caption, g.x, baseline, text);
        }
    }

    private void drawPrompt(Canvas canvas, Anim g, float rim, float alphaScale) {
        // Opacity is at least 0.75 before fading, and prompts that are not primary draw at 70% of
        // that.
        float a = Math.max(rim, 0.75f) * (g.primary ? 1f : 0.7f) * alphaScale;
        // g.width is a half width, since the pill spans x - w to x + w; it narrows 3% when
        // pressed.
        float w = g.width * (1f - g.press * 0.03f);
        // Slides in from below as it appears.
        float slide = (1f - arrive(g.show)) * g.r * 0.5f;
        float cy = g.y + slide;
        // The half height equals the radius, and using h as the corner radius makes the ends fully
        // round.
        float h = g.r;
        rect.set(g.x - w, cy - h, g.x + w, cy + h);
        // The fill blends from black to white with press and grows more opaque, from 0.60 to 0.92
        // of a.
        fill.setColor(alpha(mix(0x000000, 0xFFFFFF, g.press),
                (0.60f + 0.32f * g.press) * a));
        canvas.drawRoundRect(rect, h, h, fill);
        ring.setStrokeWidth(Math.max(1f, h * 0.03f));
        ring.setColor(alpha(0xFFFFFF, 0.16f * a));
        canvas.drawRoundRect(rect, h, h, ring);
        // A pressed prompt turns light, so its content switches to ink.
        boolean inverted = g.press > 0.5f;
        int ink = inverted ? INK : 0xFFFFFF;
        float spacing = 1.05f * h;
        // The icon centre sits 1.05h in from the pill's left edge.
        float glyphCx = g.x - w + spacing;
        float gr = h * 0.68f;
        if (g.icon > 0 && g.icon < icons.length && icons[g.icon] != null) {
            rect.set(glyphCx - gr, cy - gr, glyphCx + gr, cy + gr);
            // Dark ink on the light pressed pill; untinted art on the dark pill.
            image.setColorFilter(inverted ? inkIcon : null);
            image.setAlpha(Math.round(255f * a));
            canvas.drawBitmap(icons[g.icon], null, rect, image);
            image.setColorFilter(null);
        }
        // Right edge of the label area; drag prompts reserve room for chevrons.
        float rx = g.x + w - h * 0.5f;
        // Single-axis drags show two chevrons on their axis; other drag kinds show four in a
        // cross, spaced 1.7s from the centre.
        if (g.drag != 0) {
            float s = h * 0.17f;
            float chevronX = g.x + w - h * 0.72f;
            fill.setColor(alpha(ink, 0.70f * a));
            boolean offerHorizontal =
                    g.drag != DRAG_PAIR_Y &&
                    g.drag != DRAG_STICK_L_Y &&
                    g.drag != DRAG_STICK_R_Y;
            boolean offerVertical =
                    g.drag != DRAG_PAIR_X &&
                    g.drag != DRAG_STICK_L_X &&
                    g.drag != DRAG_STICK_R_X;
            if (offerHorizontal) {
                drawChevron(canvas, chevronX - 1.7f * s, cy, s, 180f);
                drawChevron(canvas, chevronX + 1.7f * s, cy, s, 0f);
            }
            if (offerVertical) {
                drawChevron(canvas, chevronX, cy - 1.7f * s, s, 270f);
                drawChevron(canvas, chevronX, cy + 1.7f * s, s, 90f);
            }
            // The label must end 3.2s left of the chevron centre, which clears the left chevron.
            rx = chevronX - 3.2f * s;
        }
        // A null label, which is what the editor instance has, draws the pill without text.
        String name = g.prompt < promptLabels.length ? promptLabels[g.prompt] : null;
        if (name != null && !name.isEmpty()) {
            // An icon id above 0 reserves the glyph space even when its art is missing.
            float left = g.icon > 0
                    ? glyphCx + gr + h * 0.3f : g.x - w + 0.7f * h;
            float maxW = rx - left;
            text.setTextSize(gr);
            float measured = text.measureText(name);
            // The text shrinks only to fit a positive width; if no room is left, it keeps its
            // size.
            if (measured > maxW && maxW > 0) {
                text.setTextSize(text.getTextSize() * maxW / measured);
            }
            text.setColor(alpha(ink, a));
            // Left alignment is used only for this draw and set back to CENTER, which the other
            // text draws rely on.
            text.setTextAlign(Paint.Align.LEFT);
            float baseline = cy - (text.getFontMetrics().ascent
                    + text.getFontMetrics().descent) * 0.5f;
            canvas.drawText(name, left, baseline, text);
            text.setTextAlign(Paint.Align.CENTER);
        }
    }

    private void drawDrag(Canvas canvas, Anim g) {
        // Drives the well's grow-in and is separate from the fade in h.
        float arrive = arrive(g.show);
        float r = g.r;
        // kn sets the knob, well and chevron scale at 0.62r; the outline is at least 1.5 units
        // wide.
        float kn = r * 0.62f;
        float lit = Math.max(1.5f, 0.022f * r);
        // The drag control fades only with show and is not dimmed by focus.
        float h = g.show;
        // hx means horizontal-only and hy vertical-only; when neither holds, the control moves on
        // both axes.
        boolean hx = g.drag == DRAG_PAIR_X
                || g.drag == DRAG_STICK_L_X
                || g.drag == DRAG_STICK_R_X;
        boolean hy = g.drag == DRAG_PAIR_Y
                || g.drag == DRAG_STICK_L_Y
                || g.drag == DRAG_STICK_R_Y;
        // The well is narrow along any axis the control does not move on.
        float wellScale = 0.72f + 0.28f * arrive;
        // With r = 100 a horizontal-only well has halfW 162 and halfH 62 before scaling, and it
        // grows from 72% to full size.
        float halfW = (hy ? kn : r + kn) * wellScale;
        float halfH = (hx ? kn : r + kn) * wellScale;
        rect.set(g.x - halfW, g.y - halfH, g.x + halfW, g.y + halfH);
        fill.setColor(alpha(0x000000, 0.74f * h));
        // A corner radius equal to the shorter half side gives a stadium shape.
        canvas.drawRoundRect(rect, Math.min(halfW, halfH), Math.min(halfW, halfH), fill);
        ring.setStrokeWidth(lit);
        ring.setColor(alpha(0xFFFFFF, 0.24f * h));
        canvas.drawRoundRect(rect, Math.min(halfW, halfH), Math.min(halfW, halfH), ring);
        fill.setColor(alpha(0xFFFFFF, 0.18f * h));
        // The centre dot radius doubles as the chevron size below.
        float centre = 0.2f * kn;
        canvas.drawCircle(g.x, g.y, centre, fill);
        if (g.drag == DRAG_PAIR_X ||
                g.drag == DRAG_PAIR_Y) {
            // Paired drags show the icon of each end; the end being pulled toward lights up.
            boolean horizontal = g.drag == DRAG_PAIR_X;
            float value = horizontal ? g.dragX : g.dragY;
            // Each end sits past the deflection travel r, so the knob does not cover it.
            float offer = r + kn * 0.35f;
            drawDragEnd(canvas, g.iconA,
                    horizontal ? g.x - offer : g.x,
                    horizontal ? g.y : g.y - offer, kn,
                    value < -0.30f, h);
            drawDragEnd(canvas, g.iconB,
                    horizontal ? g.x + offer : g.x,
                    horizontal ? g.y : g.y + offer, kn,
                    value > 0.30f, h);
        } else {
            // Chevrons on each free axis; only the d-pad lights the direction held.
            float gap = r + kn * 0.45f;
            boolean dpad = g.drag == DRAG_DPAD;
            // The dominant axis chooses which chevron may light; a tie counts as horizontal.
            boolean horizontal = Math.abs(g.dragX) >= Math.abs(g.dragY);
            if (!hy) {
                // Each chevronLit call sets fill, which the following drawChevron uses.
                chevronLit(dpad && horizontal && g.dragX < -0.3f, h);
                drawChevron(canvas, g.x - gap, g.y, centre, 180f);
                chevronLit(dpad && horizontal && g.dragX > 0.3f, h);
                drawChevron(canvas, g.x + gap, g.y, centre, 0f);
            }
            if (!hx) {
                chevronLit(dpad && !horizontal && g.dragY < -0.3f, h);
                drawChevron(canvas, g.x, g.y - gap, centre, 270f);
                chevronLit(dpad && !horizontal && g.dragY > 0.3f, h);
                drawChevron(canvas, g.x, g.y + gap, centre, 90f);
            }
        }
        // The knob follows the current deflection.
        float knobX = g.x + g.dragX * r;
        float knobY = g.y + g.dragY * r;
        float knobR = kn * 0.66f;
        fill.setColor(alpha(0xFFFFFF, 0.95f * h));
        canvas.drawCircle(knobX, knobY, knobR, fill);
        // The icon is tinted ink so it reads on the white knob.
        if (g.icon > 0 && g.icon < icons.length && icons[g.icon] != null) {
            float gr = knobR * 0.72f;
            rect.set(knobX - gr, knobY - gr, knobX + gr, knobY + gr);
            image.setColorFilter(inkIcon);
            image.setAlpha(Math.round(255f * h));
            canvas.drawBitmap(icons[g.icon], null, rect, image);
            image.setColorFilter(null);
        }
        String label = g.prompt < promptLabels.length ? promptLabels[g.prompt] : null;
        if (label != null && !label.isEmpty()) {
            text.setTextSize(kn * 0.5f);
            text.setColor(alpha(0xFFFFFF, h));
            // The label sits above the well, clear of its top edge.
            canvas.drawText(label, g.x, g.y - halfH - kn * 0.32f, text);
        }
    }

    private void drawDragEnd(Canvas canvas, int icon, float x, float y,float radius, boolean lit, float alphaScale) {
        // draw is the icon half side; a lit disc is 1.28 times that.
        float draw = radius * 0.56f;
        // A lit end gets an amber disc and an ink icon.
        if (lit) {
            fill.setColor(alpha(AMBER, 0.95f * alphaScale));
            canvas.drawCircle(x, y, draw * 1.28f, fill);
        }
        if (icon > 0 && icon < icons.length && icons[icon] != null) {
            rect.set(x - draw, y - draw, x + draw, y + draw);
            image.setColorFilter(lit ? inkIcon : null);
            // Unlit ends draw at 75% opacity.
            image.setAlpha(Math.round(255f * (lit ? 1f : 0.75f) * alphaScale));
            canvas.drawBitmap(icons[icon], null, rect, image);
            image.setColorFilter(null);
        }
    }

    /**
     * Sets only fill's colour, so it must run before the matching drawChevron.
     */
    private void chevronLit(boolean lit, float alphaScale) {
        // White when merely offered; opaque amber when active.
        fill.setColor(alpha(lit ? AMBER : 0xFFFFFF, (lit ? 1f : 0.55f) * alphaScale));
    }

    /**
     * Draws a triangle with its tip at +size on x and its base at -0.7 size spanning ±size. With
     * canvas y pointing down, 0° points right, 90° down, 180° left and 270° up.
     */
    private void drawChevron(Canvas canvas, float cx, float cy, float size,float degrees) {
        canvas.save();
        canvas.translate(cx, cy);
        canvas.rotate(degrees);
        chevron.reset();
        chevron.moveTo(size, 0f);
        chevron.lineTo(-0.7f * size, -size);
        chevron.lineTo(-0.7f * size, size);
        chevron.close();
        canvas.drawPath(chevron, fill);
        canvas.restore();
    }

    /** Text drawn on buttons that have no icon art. */
    private String caption(int icon) {
        // The 43..45 check runs first; these labels are empty strings until the game instance
        // fetches them, and the editor instance keeps them empty.
        if (icon >= 43 && icon <= 45) {
            return hintLabels[icon - 43];
        }
        if (icon >= 46 && icon < 76) {
            return EXTRA_CAPTIONS[icon - 46];
        }
        if (icon == 79) return "WINGS";
        if (icon == 80) return "HOVER";
        if (icon == 81) return "HYDRAULICS";
        // 12 entries cover 31..42. Ids with no rule, such as 76..78, get an empty string.
        if (icon >= 31 && icon < 43) return ADDED_CAPTIONS[icon - 31];
        if (icon == 0) return "STICK";
        return "";
    }

    /**
     * The editor instance lives in the dialog's view tree rather than in attach(), so it starts
     * its loop here. The game instance ignores this callback.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (editor) {
            attached = true;
            start();
        }
    }

    /**
     * The loop stops before the view leaves its window.
     */
    @Override protected void onDetachedFromWindow() {
        if (editor) {
            stop();
            attached = false;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Does nothing without a selection. Opcode 1 updates native code live, and a save writes the
     * same "context:icon:" keys the constructor replays.
     */
    private void configureSelected(boolean save) {
        if (selectedIcon < 0) return;
        GTAVNativeActivity.nativeTouchEditor(1, previewContext, selectedIcon, selectedX, selectedY,selectedScale);
        if (!save) return;
        String key = previewContext + ":" + selectedIcon + ":";
        layouts.edit().putFloat(key + "x", selectedX).putFloat(key + "y", selectedY)
                .putFloat(key + "size", selectedScale).apply();
    }

    /**
     * Only the editor handles touches, and only once a design size is known; the game window is
     * not touchable.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!editor || shown[2] <= 0 || shown[3] <= 0) {
            return false;
        }
        // fit runs again so the mapping matches the current view size and the last draw.
        if (!layoutTransform.fit(getWidth(), getHeight(), shown[2], shown[3], dp(12f))) {
            return false;
        }
        // Touches map back into design space through the same transform used for drawing.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The first pointer of the gesture is the one tracked for dragging.
            dragPointer = event.getPointerId(0);
            float x = layoutTransform.sourceX(event.getX());
            float y = layoutTransform.sourceY(event.getY());
            int hit = -1;
            float nearest = Float.MAX_VALUE;
            // Picks the nearest non-knob entry within 1.3 times its radius; r = 60 accepts touches
            // up to 78 units away.
            for (int i = 0; i < shownCount; ++i) {
                int o = HEADER + i * STRIDE;
                // Stick knobs are not selectable.
                if ((int) shown[o + 4] == SHAPE_STICK_KNOB) {
                    continue;
                }
                // A touch outside the fitted preview never selects anything.
                if (!layoutTransform.contains(event.getX(), event.getY())) {
                    continue;
                }
                float distance = (float) Math.hypot(x - shown[o], y - shown[o + 1]);
                // Accept touches a little outside the control's radius.
                float band = shown[o + 2] * 1.3f;
                if (distance <= band &&
                        distance < nearest) {
                    hit = o;
                    nearest = distance;
                }
            }
            // A miss clears the selection.
            selectedIcon = hit < 0 ? -1 : (int) shown[hit + 3];
            if (selectedIcon >= 0) {
                // Normalised to the design size; x = 960 in a 1920-wide design gives 0.5.
                selectedX = shown[hit] / shown[2];
                selectedY = shown[hit + 1] / shown[3];
                offsetX = x - shown[hit];
                offsetY = y - shown[hit + 1];
                // The size comes from saved preferences, defaulting to 1, not from the draw list.
                selectedScale = layouts.getFloat(previewContext + ":" + selectedIcon + ":size", 1f);
            }
            // Runs on every touch-down, so the panel also clears on a miss.
            if (selectionChanged != null) selectionChanged.run();
            invalidate();
            return true;
        }
        // -1 when the tracked pointer is not in this event.
        int slot = event.findPointerIndex(dragPointer);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && slot >= 0 &&
                selectedIcon >= 0) {
            // Clamped to 0..1; a finger at 2000 with offset 10 in a 1920-wide design gives 1.036,
            // which becomes 1.
            selectedX = Math.max(0f, Math.min(1f, (layoutTransform.sourceX(event.getX(slot)) - offsetX) / shown[2]));
            selectedY = Math.max(0f, Math.min(1f, (layoutTransform.sourceY(event.getY(slot))- offsetY) / shown[3]));
            configureSelected(false); // live feedback; persisted on lift
        }
        // Saves when the whole gesture ends or is cancelled, or when the tracked pointer alone
        // lifts. ACTION_DOWN returned earlier and never reaches this.
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL
                || (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
                && event.getPointerId(event.getActionIndex()) == dragPointer)) {
            configureSelected(true);
            dragPointer = -1;
        }
        // Every event is consumed so the gesture keeps arriving here.
        return true;
    }

    private void showEditor() {
        // Set first so doFrame cannot start another editor while this one is being built.
        editorOpen = true;
        // Opcode 3 opens the editor session, and the dismiss listener closes it with opcode 4.
        GTAVNativeActivity.nativeTouchEditor(3, 0, 0, 0, 0, 0);
        // The editor-mode constructor skips the key sweep, the replay and the glyph upload.
        TouchOverlay preview = new TouchOverlay(activity, true);
        // The activity must be this game activity class; the cast throws otherwise.
        GTAVNativeActivity game = (GTAVNativeActivity) activity;
        FrameLayout root = new FrameLayout(activity);
        // Full-screen live preview of the selected layout context.
        root.addView(preview, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout menu = new LinearLayout(activity);
        menu.setOrientation(LinearLayout.VERTICAL);
        TextView heading = GtaFrontend.title(activity, Tr.t(Tr.TOUCH_LAYOUT));
        heading.setTextSize(26);
        menu.addView(heading);
        LinearLayout lines = new LinearLayout(activity);
        lines.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(lines);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams body = new LinearLayout.LayoutParams(-1, -2);
        body.topMargin = dp(8);
        menu.addView(scroll, body);
        // Narrower side panel on smaller screens.
        int panelWidth = getResources().getConfiguration().screenWidthDp < 700 ? 270 : 330;
        // 82% of the display height, in pixels.
        int heightPx = Math.round(getResources().getDisplayMetrics().heightPixels * 0.82f);
        FrameLayout.LayoutParams panelPlacement = new FrameLayout.LayoutParams(dp(panelWidth), heightPx,
                Gravity.TOP | Gravity.END);
        panelPlacement.setMargins(0, dp(16), dp(24), 0);
        root.addView(menu, panelPlacement);

        // Names follow CONTEXTS order, so option index i selects context CONTEXTS[i].
        String[] names = new String[CONTEXTS.length];
        for (int i = 0; i < CONTEXTS.length; ++i) names[i] = Tr.LAYOUTS[i][Tr.LANGUAGE];
        String[] onOff = {Tr.t(Tr.OFF_UPPER), Tr.t(Tr.ON_UPPER)};
        GtaFrontend.OptionRow which = new GtaFrontend.OptionRow(
                activity, Tr.t(Tr.LAYOUT_UPPER), names, 0);
        GtaFrontend.Row pick = new GtaFrontend.Row(activity, Tr.t(Tr.SELECT_CONTROL));
        // 0.33 matches size 1.0 under the slider mapping, since (1 - 0.6) / 1.2 ≈ 0.33.
        GtaFrontend.SliderRow sizer = new GtaFrontend.SliderRow(activity, Tr.t(Tr.SIZE), 0.33f);
        sizer.setEnabled(false);
        GtaFrontend.OptionRow showMore = new GtaFrontend.OptionRow(
                activity, Tr.t(Tr.SHOW_MORE),
                onOff, layouts.getBoolean("show_more", false) ? 1 : 0);
        // Without a sensor the gyro row shows off and stays disabled.
        boolean movementSensor = game.gyroAvailable();
        GtaFrontend.OptionRow gyro = new GtaFrontend.OptionRow(
                activity, movementSensor ? Tr.t(Tr.GYRO_AIM) : Tr.t(Tr.GYRO_NONE), onOff,
                movementSensor && layouts.getBoolean("gyro_aim", false) ? 1 : 0);
        gyro.setEnabled(movementSensor);
        // Sensitivity ranges from 0.25 to 8.0; the slider holds its fraction.
        GtaFrontend.SliderRow gyroSensitivity = new GtaFrontend.SliderRow(activity, Tr.f(Tr.GYRO_SENS,
                Math.round(layouts.getFloat("gyro_sensitivity", TouchGyroMath.DEFAULT_SENSITIVITY) * 100f)),
                (layouts.getFloat("gyro_sensitivity", TouchGyroMath.DEFAULT_SENSITIVITY) - 0.25f) / 7.75f);
        // The sensitivity slider is usable only while gyro aiming is on; a stored 2.0 sits at (2 -
        // 0.25) / 7.75 ≈ 0.23.
        gyroSensitivity.setEnabled(gyro.index() == 1);
        GtaFrontend.Row reset = new GtaFrontend.Row(activity, Tr.t(Tr.RESET_LAYOUT));
        // Row order here is the panel's display order.
        GtaFrontend.Row[] rows = {which, pick, sizer, showMore, gyro, gyroSensitivity, reset};
        GtaFrontend.selectable(rows);
        for (GtaFrontend.Row row : rows) {
            LinearLayout.LayoutParams line = new LinearLayout.LayoutParams(-1, -2);
            line.bottomMargin = dp(2);
            lines.addView(row, line);
        }
        // The layout row starts as the selected row.
        which.setSelectedRow(true);
        TextView support = GtaFrontend.description(activity, Tr.t(Tr.GUIDANCE) + "\n\n" + Tr.t(Tr.SAVED_AUTO));
        LinearLayout.LayoutParams note = new LinearLayout.LayoutParams(-1, -2);
        note.topMargin = dp(8);
        lines.addView(support, note);

        // Shared by the reset pill and the reset row.
        Runnable clearLayout = new Runnable() {
            @Override public void run() {
                // Opcode 2 goes out for the context showing at run time. The prefix keeps its
                // colon, so clearing context 1 removes "1:..." keys but not "12:..." keys.
                GTAVNativeActivity.nativeTouchEditor(2, preview.previewContext, 0, 0f, 0f, 0f);
                SharedPreferences.Editor removed = layouts.edit();
                for (String name : layouts.getAll().keySet()) {
                    if (name.startsWith(preview.previewContext + ":")) removed.remove(name);
                }
                removed.apply();
                // selectionChanged is assigned before the dialog shows, so it is set whenever a
                // reset can run.
                preview.selectedIcon = -1;
                preview.selectionChanged.run();
            }
        };
        // A one-element holder lets the Done pill reach the dialog created further down.
        Dialog[] sheet = new Dialog[1];
        LinearLayout pills = GtaFrontend.pillBar(activity);
        // Y toggles the side panel so the whole layout can be seen.
        GtaFrontend.addPill(pills, GtaFrontend.pill(activity, "Y", Tr.t(Tr.LAYOUT_UPPER), new Runnable() {
            @Override public void run() {
                // Hides the side panel so the whole layout can be seen, then shows it again.
                menu.setVisibility(menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        }));
        GtaFrontend.addPill(pills, GtaFrontend.pill(activity, "X", Tr.t(Tr.RESET_LAYOUT), clearLayout));
        GtaFrontend.addPill(pills, GtaFrontend.pill(activity, "B", Tr.t(Tr.DONE), new Runnable() {
            // Dismissing runs the dismiss listener below, which does all the cleanup.
            @Override public void run() { sheet[0].dismiss(); }
        }));
        // The pill bar sits at the top centre, above the preview.
        FrameLayout.LayoutParams actions = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        actions.topMargin = dp(16);
        root.addView(pills, actions);

        preview.selectionChanged = new Runnable() {
            @Override public void run() {
                boolean active = preview.selectedIcon >= 0;
                sizer.setEnabled(active);
                // Inverts the slider mapping: scale 1.0 gives fraction 0.33. It runs even without
                // a selection, using the last scale.
                sizer.setFraction((preview.selectedScale - 0.6f) / 1.2f);
                pick.label.setText(active ? preview.controlName(preview.selectedIcon) : Tr.t(Tr.SELECT_CONTROL));
                sizer.label.setText(active ? Tr.f(Tr.SIZE_PCT, Math.round(preview.selectedScale * 100f)) : Tr.t(Tr.SIZE));
            }
        };
        which.listener = new GtaFrontend.OptionRow.Listener() {
            @Override public void changed(int value) {
                // Saves the old context's selection before switching. Zeroing shownCount drops
                // stale hits until the new context's list arrives.
                preview.configureSelected(true);
                preview.previewContext = CONTEXTS[value];
                preview.selectedIcon = -1;
                preview.shownCount = 0;
                preview.selectionChanged.run();
            }
        };
        sizer.listener = new GtaFrontend.SliderRow.Listener() {
            @Override public void changed(float fraction, boolean commit) {
                if (preview.selectedIcon < 0) return;
                // Size ranges from 0.6 to 1.8.
                preview.selectedScale = 0.6f + Math.round(fraction * 120f) / 100f;
                // Moves update native code live; the slider's commit also persists the size.
                preview.configureSelected(commit);
                sizer.label.setText(Tr.f(Tr.SIZE_PCT, Math.round(preview.selectedScale * 100f)));
            }
        };
        showMore.listener = new GtaFrontend.OptionRow.Listener() {
            @Override public void changed(int value) {
                // Stored and pushed with opcode 6, the same call the constructor makes at startup.
                layouts.edit().putBoolean("show_more", value == 1).apply();
                GTAVNativeActivity.nativeTouchEditor(6, 0, 0, value, 0f, 0f);
            }
        };
        gyro.listener = new GtaFrontend.OptionRow.Listener() {
            @Override public void changed(int value) {
                layouts.edit().putBoolean("gyro_aim", value == 1).apply();
                gyroSensitivity.setEnabled(value == 1);
                game.refreshGyro();
            }
        };
        gyroSensitivity.listener = new GtaFrontend.SliderRow.Listener() {
            @Override public void changed(float fraction, boolean commit) {
                // Maps 0..1 to 0.25..8.0 in 0.01 steps; 0.5 gives 387.5, rounded to 388, so 4.13.
                // The value is saved on every move, but refreshGyro runs only on commit.
                float multiplier = 0.25f + Math.round(fraction * 7.75f * 100f) / 100f;
                layouts.edit().putFloat("gyro_sensitivity", multiplier).apply();
                gyroSensitivity.label.setText(Tr.f(Tr.GYRO_SENS, Math.round(multiplier * 100f)));
                if (commit) game.refreshGyro();
            }
        };
        reset.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View clicked) { clearLayout.run(); }
        });
        // The sheet has an opaque black background behind the preview and panel.
        sheet[0] = GtaFrontend.screen(activity, root, 0xFF000000);
        // Kept so detach() can dismiss the editor.
        editorDialog = sheet[0];
        sheet[0].setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface closing) {
                // Saves any selection, stops the preview loop, sends opcode 4 and clears both
                // flags so a later request can open the editor again.
                preview.configureSelected(true);
                preview.stop();
                GTAVNativeActivity.nativeTouchEditor(4, 0, 0, 0, 0, 0);
                editorOpen = false;
                editorDialog = null;
            }
        });
        sheet[0].show();
    }

    /**
     * Rounds to whole pixels; 12 dp at density 2.75 gives 33 px.
     */
    private int dp(float d) {
        return Math.round(d * getResources().getDisplayMetrics().density);
    }

    private String controlName(int icon) {
        // Falls back to the on-button caption when no name is returned.
        String name = Tr.controlName(icon);
        return name != null ? name : caption(icon);
    }
}
