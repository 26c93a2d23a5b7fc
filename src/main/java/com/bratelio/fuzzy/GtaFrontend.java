/*
 * Builds a full-screen, controller-driven menu layer from plain Android views. Factory methods
 * make styled text, tabs, rows and glyph pills, and screen() wraps a page in an immersive dialog
 * whose key, motion and touch dispatch call back into this class. A key press goes from
 * dispatchKey to handleKey, which finds the visible pad columns and enabled Row views in the tree,
 * then moves the selected row, steps an option or slider row, crosses between columns or clicks a
 * pill found by its tag. Static state ties the pieces together: weak maps of pills and their
 * authored gaps, the icon cache, the touch-or-pad look flag, the active column, the row to return
 * to and the key codes whose DOWN was consumed. Builder and warning() assemble confirmation pages
 * from these parts; warning() returns its dialog unshown, while Builder.show() shows it.
 */
package com.bratelio.fuzzy;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** Full-screen GTA-style frontend primitives: pills, rows, columns and pad navigation. */
final class GtaFrontend {
    /**
     * Colours are packed ARGB ints whose high byte is alpha, so BACKDROP, PANEL and ROW are
     * translucent black at falling opacity (0xE6, 0xC8, 0xA0) and the remaining constants are
     * opaque.
     */
    static final int BACKDROP = 0xE6000000;
    static final int PANEL = 0xC8000000;
    static final int ROW = 0xA0000000;
    static final int ROW_SELECTED = 0xFFFFFFFF;
    static final int TEXT = 0xFFFFFFFF;
    static final int TEXT_SELECTED = 0xFF000000;
    static final int DIM = 0xFF9A9A9A;
    static final int ALERT = 0xFFF0C850;
    static final int ACCENT = 0xFF2D6EB9;
    static final int BAR_EMPTY = 0xFF3A3A3A;

    /**
     * Pill views mapped to their glyph, so setPadLook and padFocus can restyle every registered
     * pill. The weak keys let a pill view drop out of the map once nothing else references it,
     * with no explicit removal.
     */
    private static final WeakHashMap<View, String> s_Pills = new WeakHashMap<>();
    /**
     * The left margin each pill had the first time applyLook saw margin params, so the touch look
     * can restore the gap that the pad look sets to zero.
     */
    private static final WeakHashMap<View, Integer> s_PillGaps = new WeakHashMap<>();
    /**
     * Icon cache keyed by asset name. A null value records an asset that failed to open or decode,
     * so it is not tried again.
     */
    private static final Map<String, Bitmap> s_PadIcons = new HashMap<>();
    /**
     * Prefix of the tag on every pill view. press() searches for PILL_TAG plus a glyph, so a view
     * responds to pad keys only if it carries exactly that tag.
     */
    static final String PILL_TAG = "pad:";

    private GtaFrontend() {}

    static Typeface font(Context context) {
        return GameUiFont.get(context);
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel. For example, 30 dp at density 2.75 is
     * 82.5, which rounds to 83.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static Drawable flat(int color) {
        return new ColorDrawable(color);
    }

    /**
     * Builds a label in the shared font with its sp size multiplied by uiScale. Uppercase labels
     * are also bold, forced to caps and squeezed to 82% of their normal width.
     */
    static TextView text(Context context, CharSequence value, float sp, int color, boolean uppercase) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTypeface(font(context), uppercase ? Typeface.BOLD : Typeface.NORMAL);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp * uiScale(context));
        view.setTextColor(color);
        // Without the extra font padding, the view's height follows the glyphs alone. This keeps
        // fixed-height chips and tab labels from gaining hidden space above and below the text.
        view.setIncludeFontPadding(false);
        if (uppercase) {
            view.setTextScaleX(0.82f);
            view.setAllCaps(true);
        }
        return view;
    }

    /**
     * A 34 sp bold caps title with a dark shadow, offset 1 dp down and blurred over 3 dp.
     */
    static TextView title(Context context, CharSequence value) {
        TextView view = text(context, value, 34, Color.WHITE, true);
        view.setShadowLayer(dp(context, 3), 0, dp(context, 1), 0xC0000000);
        return view;
    }

    /**
     * Builds a tab strip of equal width. Each tab is a 4 dp bar above a 36 dp label, and only the
     * tab at index selected gets the accent bar and the white background with black text. A
     * selected value outside the labels range leaves every tab unselected.
     */
    static LinearLayout tabs(Context context, String[] labels, int selected) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int index = 0; index < labels.length; index++) {
            boolean on = index == selected;
            LinearLayout tab = new LinearLayout(context);
            tab.setOrientation(LinearLayout.VERTICAL);
            View bar = new View(context);
            bar.setBackgroundColor(on ? ACCENT : Color.TRANSPARENT);
            tab.addView(bar, new LinearLayout.LayoutParams(-1, dp(context, 4)));
            TextView label = text(context, labels[index], 15, on ? TEXT_SELECTED : TEXT, false);
            label.setGravity(Gravity.CENTER);
            label.setBackgroundColor(on ? TEXT : ROW);
            label.setAllCaps(true);
            tab.addView(label, new LinearLayout.LayoutParams(-1, dp(context, 36)));
            // A width of 0 with weight 1 shares the strip evenly among the tabs. Every tab after
            // the first is set off by a 2 dp gap.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            if (index > 0) params.leftMargin = dp(context, 2);
            row.addView(tab, params);
        }
        return row;
    }

    static TextView description(Context context, CharSequence value) {
        TextView view = text(context, value, 14, TEXT, false);
        view.setBackgroundColor(PANEL);
        // The padding is converted from dp and then multiplied by uiScale, matching the scaled
        // text. With density 2 and a scale of 0.8, 12 dp becomes round(24 * 0.8) = 19 px.
        float scale = uiScale(context);
        view.setPadding(Math.round(dp(context, 12) * scale), Math.round(dp(context, 10) * scale),
                Math.round(dp(context, 12) * scale), Math.round(dp(context, 10) * scale));
        view.setLineSpacing(0, 1.15f);
        return view;
    }

    /**
     * Makes a group of rows act as one single-selection list by wrapping each row's onSelect. The
     * wrapper calls UiSounds.move only if the row was not already selected, selects this row and
     * clears all the others, then runs any hook the row had before. Calling this twice on the same
     * rows nests a second wrapper around the first.
     */
    static void selectable(final Row... rows) {
        for (final Row row : rows) {
            // The previous hook is captured so it still runs, after the selection state of the
            // whole group has been updated.
            final Runnable previous = row.onSelect;
            row.onSelect = new Runnable() {
                @Override public void run() {
                    if (!row.selectedRow) UiSounds.move();
                    for (Row other : rows) other.setSelectedRow(other == row);
                    if (previous != null) previous.run();
                }
            };
        }
    }

    /** A clickable prompt pill: a glyph chip and a caption, tagged so pad keys can press it. */
    static View pill(Context context, final String glyph, CharSequence value, final Runnable action) {
        // The pill registers itself in s_Pills before it is styled, so later look switches reach
        // it. Its first child must be the chip TextView, because applyLook restyles child 0 of a
        // LinearLayout pill.
        LinearLayout pill = new LinearLayout(context);
        s_Pills.put(pill, glyph);
        pill.setOrientation(LinearLayout.HORIZONTAL);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        float scale = uiScale(context);
        TextView chip = text(context, glyph, 15, 0xFF101010, false);
        chip.setGravity(Gravity.CENTER);
        chip.setTypeface(font(context), Typeface.BOLD);
        // The chip is a square of 30 dp scaled by uiScale. applyLook later gives it either the
        // disc background with the glyph text, or the controller icon with no text.
        pill.addView(chip, new LinearLayout.LayoutParams(Math.round(dp(context, 30) * scale),
                Math.round(dp(context, 30) * scale)));
        TextView label = text(context, value, 17, TEXT, false);
        label.setSingleLine(true);
        label.setPadding(Math.round(dp(context, 10) * scale), 0, 0, 0);
        pill.addView(label);
        // applyLook sets the background, padding and chip face for the current look. The pill has
        // no layout params yet, so the margin step is skipped until a later restyle, after addPill
        // has placed it.
        applyLook(pill, glyph);
        pill.setClickable(true);
        // This tag is what press() matches when a pad key should click the pill.
        pill.setTag(PILL_TAG + glyph);
        pill.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // A B pill calls UiSounds.back and every other glyph calls UiSounds.accept, before
                // the action runs. A null action still gets the sound call.
                if ("B".equals(glyph)) UiSounds.back(); else UiSounds.accept();
                if (action != null) action.run();
            }
        });
        return pill;
    }

    /** The button-face disc with the glyph drawn on it. */
    static Drawable glyphDisc(final Context context, final String glyph) {
        // The disc is sized at 30 dp times uiScale. It draws relative to its current bounds, so
        // setBounds with another size scales both the circle and the glyph.
        final int size = Math.round(dp(context, 30) * uiScale(context));
        Drawable disc = new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFFE6E6E6);
                // The circle's diameter is the width of the bounds, and the glyph's text size is
                // half their height.
                canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), bounds.width() / 2.0f, paint);
                paint.setColor(0xFF101010);
                paint.setTypeface(Typeface.create(font(context), Typeface.BOLD));
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(bounds.height() * 0.5f);
                Paint.FontMetrics metrics = paint.getFontMetrics();
                // Centres the glyph vertically by moving the baseline down by minus half of
                // (ascent + descent). Ascent is negative, so with ascent -40 and descent 10 the
                // baseline sits 15 px below the centre, which puts the glyph's visual middle on
                // the centre.
                canvas.drawText(glyph, bounds.exactCenterX(), bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2,
                        paint);
            }
            @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
            @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
            // Reports itself as translucent because the corners outside the circle are left
            // unpainted.
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
            @Override public int getIntrinsicWidth() { return size; }
            @Override public int getIntrinsicHeight() { return size; }
        };
        // Bounds are set at creation, so a caller that uses the disc as a compound drawable gets a
        // face of the right size without calling setBounds itself.
        disc.setBounds(0, 0, size, size);
        return disc;
    }

    /** Style an existing TextView as a pad-aware controller pill. */
    static void stylePill(TextView view, String glyph) {
        // Turns an existing TextView, such as a Button, into a pill. Unlike pill(), it keeps the
        // view's own click listener and gets its face from applyLook as a left compound drawable.
        view.setTag(PILL_TAG + glyph);
        s_Pills.put(view, glyph);
        Context context = view.getContext();
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTextColor(TEXT);
        view.setTypeface(font(context));
        view.setSingleLine(true);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17 * uiScale(context));
        applyLook(view, glyph);
        view.setAllCaps(false);
        // Clears the press animator and the minimum sizes a Button brings, so the view shrinks to
        // its text, its icon and the pill padding.
        view.setStateListAnimator(null);
        view.setMinHeight(0);
        view.setMinimumHeight(0);
        view.setMinWidth(0);
        view.setMinimumWidth(0);
    }

    /**
     * A horizontal strip that packs pills against its end edge, centred vertically.
     */
    static LinearLayout pillBar(Context context) {
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        return bar;
    }

    /**
     * The first pill gets no margin and each later one a 10 dp left gap. That margin is what
     * applyLook records as the authored gap and sets to zero in the pad look.
     */
    static void addPill(LinearLayout bar, View pill) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        if (bar.getChildCount() > 0) params.leftMargin = dp(bar.getContext(), 10);
        bar.addView(pill, params);
    }

    /** 1.0 on screens at least 760dp wide, scaled down on narrower ones but never below 0.72. */
    static float uiScale(Context context) {
        // Divides the smallest screen width by 760 dp and clamps the result. For example, 600 dp
        // gives about 0.79, 480 dp gives 0.63 which is raised to 0.72, and 800 dp is capped at
        // 1.0.
        Configuration configuration = context.getResources().getConfiguration();
        return Math.max(0.72f, Math.min(1.0f, configuration.smallestScreenWidthDp / 760.0f));
    }

    /**
     * Called with the index of the chosen label in warning().
     */
    interface Choice { void chosen(int index); }

    /** Multi-line warning modal in a scrolling area above a pinned pill bar. */
    static Dialog warning(Activity activity, CharSequence heading, CharSequence body,
            String[] labels, String[] glyphs, final Choice choice) {
        // The page is a vertical stack: a flexible area holding a centred, scrolling block
        // (heading, rule, message, rule), then a pill bar pinned at the bottom. The dialog is
        // built through screen() and returned without being shown.
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout area = new FrameLayout(activity);
        LinearLayout shown = new LinearLayout(activity);
        shown.setOrientation(LinearLayout.VERTICAL);
        shown.setGravity(Gravity.CENTER_HORIZONTAL);
        // A null or empty heading falls back to the text of Tr.t(Tr.ALERT).
        TextView head = text(activity, heading == null || heading.length() == 0
                ? Tr.t(Tr.ALERT) : heading, 52, ALERT, true);
        // Undoes the caps that text() forces for uppercase=true. The heading keeps its bold,
        // squeezed look but shows its own casing.
        head.setAllCaps(false);
        head.setGravity(Gravity.CENTER);
        shown.addView(head);
        View rule = new View(activity);
        rule.setBackgroundColor(0x80FFFFFF);
        float scale = uiScale(activity);
        // One params object serves both rules, so both are 520 dp times uiScale wide with the same
        // scaled margins, while their height stays at an unscaled 1 dp.
        LinearLayout.LayoutParams ruleParams = new LinearLayout.LayoutParams(
                Math.round(dp(activity, 520) * scale), dp(activity, 1));
        ruleParams.topMargin = Math.round(dp(activity, 14) * scale);
        ruleParams.bottomMargin = Math.round(dp(activity, 18) * scale);
        shown.addView(rule, ruleParams);
        TextView message = text(activity, body, 19, TEXT, false);
        message.setGravity(Gravity.CENTER);
        message.setLineSpacing(0, 1.2f);
        message.setMaxWidth(Math.round(dp(activity, 620) * scale));
        shown.addView(message);
        View ruleBottom = new View(activity);
        ruleBottom.setBackgroundColor(0x80FFFFFF);
        shown.addView(ruleBottom, ruleParams);
        ScrollView scroll = new ScrollView(activity);
        // fillViewport is false, and the scroll view wraps its content inside a centred
        // FrameLayout. Short content therefore sits centred in the area, and only content taller
        // than the area scrolls.
        scroll.setFillViewport(false);
        scroll.addView(shown);
        area.addView(scroll, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        // A height of 0 with weight 1 gives the scroll area all the height left over after the
        // pill bar, which keeps the bar at the bottom.
        page.addView(area, new LinearLayout.LayoutParams(-1, 0, 1));
        // The pill Runnables are created before the dialog exists, so this one-slot array lets
        // them reach it later. holder[0] is filled from screen() before the method returns, so any
        // click finds it set.
        final Dialog[] holder = new Dialog[1];
        LinearLayout bar = pillBar(activity);
        for (int index = 0; index < labels.length; index++) {
            // Each label takes its glyph from glyphs when one is there, otherwise a letter counted
            // from A; for example, the third label without a glyph gets C. handleKey maps only A,
            // B, X, Y, L1, R1 and the menu glyph, so a pill with any other glyph can be tapped but
            // not pressed from the pad.
            String glyph = glyphs != null && index < glyphs.length ? glyphs[index] : String.valueOf((char) ('A' + index));
            final int result = index;
            addPill(bar, pill(activity, glyph, labels[index], new Runnable() {
                @Override public void run() {
                    // The choice is reported with the label's index before the dialog is
                    // dismissed.
                    if (choice != null) choice.chosen(result);
                    if (holder[0] != null) holder[0].dismiss();
                }
            }));
        }
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(-1, -2);
        // The pill bar gets unscaled 32 dp side margins and a 28 dp bottom margin.
        barParams.setMargins(dp(activity, 32), 0, dp(activity, 32), dp(activity, 28));
        page.addView(bar, barParams);
        holder[0] = screen(activity, page, BACKDROP);
        return holder[0];
    }

    /** Answer glyphs for custom warning sets that outnumber the face buttons. */
    static String[] answerGlyphs(int count) {
        // The first four answers take the face-button letters, and the rest take their one-based
        // position as text. For example, a count of 6 gives A, B, X, Y, 5, 6, and a count of 0
        // gives an empty array.
        String[] pool = {"A", "B", "X", "Y"};
        String[] glyphs = new String[count];
        for (int index = 0; index < count; index++) {
            glyphs[index] = index < pool.length ? pool[index] : String.valueOf(index + 1);
        }
        return glyphs;
    }

    /**
     * Whether pills show the controller look. It starts false (the touch look) and changes only
     * through setPadLook, from key, motion and touch input.
     */
    private static boolean s_PadLook;
    /**
     * Key codes whose DOWN was consumed by dispatchKey. The matching UP is then consumed as well,
     * instead of reaching the dialog's default handling on its own.
     */
    private static final Set<Integer> s_ConsumedDowns = new HashSet<>();

    /** Loads and caches the controller icon for a glyph; null when there is none. */
    private static Bitmap padIcon(Context context, String glyph) {
        // Only six glyphs map to an icon asset. Any other glyph, including the menu glyph and
        // digit answers, returns null, so applyLook falls back to the drawn disc.
        String asset = null;
        switch (glyph) {
            case "A": asset = "pad_a"; break;
            case "B": asset = "pad_b"; break;
            case "X": asset = "pad_x"; break;
            case "Y": asset = "pad_y"; break;
            case "L1": asset = "pad_lb"; break;
            case "R1": asset = "pad_rb"; break;
            default: return null;
        }
        // Uses containsKey rather than a null check on get, so a cached null for a missing asset
        // also short-circuits.
        if (s_PadIcons.containsKey(asset)) return s_PadIcons.get(asset);
        Bitmap bitmap = null;
        // Assets are read from touch/<name>.png. A failure to open is swallowed and decodeStream
        // may also return null; either way null is cached and returned.
        try (InputStream stream = context.getAssets().open("touch/" + asset + ".png")) {
            bitmap = BitmapFactory.decodeStream(stream);
        } catch (IOException ignored) {}
        s_PadIcons.put(asset, bitmap);
        return bitmap;
    }

    /**
     * Rebuilds a pill's face, background, padding and left margin for the current look. Each call
     * overwrites these settings rather than adding to them, so it can run repeatedly on the same
     * pill.
     */
    private static void applyLook(View pill, String glyph) {
        Context context = pill.getContext();
        float scale = uiScale(context);
        int size = Math.round(dp(context, 30) * scale);
        // Icons are used only in the pad look. In the touch look, every pill gets the drawn glyph
        // disc.
        Bitmap icon = s_PadLook ? padIcon(context, glyph) : null;
        Drawable face;
        if (icon != null) {
            face = new BitmapDrawable(context.getResources(), icon);
            // Bounds are set explicitly because setCompoundDrawables, used for TextView pills,
            // draws at the drawable's bounds, not at its intrinsic size.
            face.setBounds(0, 0, size, size);
        } else {
            face = glyphDisc(context, glyph);
            face.setBounds(0, 0, size, size);
        }
        if (s_PadLook) {
            // The pad look is a flat translucent panel with no rounded chrome, and its left
            // padding is wider than in the touch look.
            pill.setBackground(new ColorDrawable(PANEL));
            pill.setPadding(Math.round(dp(context, 10) * scale), Math.round(dp(context, 6) * scale),
                    Math.round(dp(context, 14) * scale), Math.round(dp(context, 6) * scale));
        } else {
            // Touch look: rounded pill chrome behind the prompt.
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xD0141414);
            background.setStroke(dp(context, 1), 0x30FFFFFF);
            background.setCornerRadius(dp(context, 30));
            pill.setBackground(background);
            pill.setPadding(Math.round(dp(context, 6) * scale), Math.round(dp(context, 5) * scale),
                    Math.round(dp(context, 16) * scale), Math.round(dp(context, 5) * scale));
        }
        // For LinearLayout pills built by pill(), chip child 0 either shows the glyph text over a
        // plain oval, or shows no text with the icon as its background.
        if (pill instanceof LinearLayout && ((LinearLayout) pill).getChildCount() > 0
                && ((LinearLayout) pill).getChildAt(0) instanceof TextView) {
            TextView chip = (TextView) ((LinearLayout) pill).getChildAt(0);
            chip.setText(icon != null ? "" : glyph);
            chip.setBackground(icon == null ? discBackground() : face);
        } else if (pill instanceof TextView) {
            TextView text = (TextView) pill;
            text.setCompoundDrawables(face, null, null, null);
            text.setCompoundDrawablePadding(Math.round(dp(context, 10) * scale));
        }
        // The margin toggle works like this. The first time a pill has margin params, its current
        // left margin is saved as the authored gap; the pad look then sets the margin to 0 and the
        // touch look restores the saved value. For example, the second pill in a bar saves 10 dp,
        // drops to 0 in the pad look and returns to 10 dp on touch.
        ViewGroup.LayoutParams changing = pill.getLayoutParams();
        if (changing instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) changing;
            Integer authored = s_PillGaps.get(pill);
            if (authored == null) {
                authored = margins.leftMargin;
                s_PillGaps.put(pill, authored);
            }
            int wanted = s_PadLook ? 0 : authored;
            // setLayoutParams is called only when the margin actually changes, so an unchanged
            // pill does not request a new layout.
            if (margins.leftMargin != wanted) {
                margins.leftMargin = wanted;
                pill.setLayoutParams(margins);
            }
        }
    }

    /**
     * A plain light-grey oval behind the chip's glyph text in the touch look. The glyph itself
     * stays the chip's text.
     */
    private static Drawable discBackground() {
        GradientDrawable disc = new GradientDrawable();
        disc.setShape(GradientDrawable.OVAL);
        disc.setColor(0xFFE6E6E6);
        return disc;
    }

    /**
     * Acts only on an actual change of look, then restyles every registered pill. It loops over a
     * copy of the entries rather than the weak map itself.
     */
    private static void setPadLook(boolean on) {
        if (s_PadLook == on) return;
        s_PadLook = on;
        for (Map.Entry<View, String> entry : new ArrayList<>(s_Pills.entrySet())) {
            // A key can read null if its view was collected after the copy was taken, so such
            // entries are skipped.
            if (entry.getKey() != null) applyLook(entry.getKey(), entry.getValue());
        }
    }

    /** Any touch switches the pills back to the touch look. */
    static void touched() {
        // Called on every touch-down in a screen() dialog. It does nothing while the touch look is
        // already active.
        setPadLook(false);
    }

    /** Screen-level key routing: D-pad, shoulder and face buttons drive the menu. */
    static boolean dispatchKey(View root, KeyEvent event) {
        // An UP returns whether a DOWN of the same code was consumed, and removes that mark.
        // Events that are neither DOWN nor UP are not handled here.
        int code = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_UP) return s_ConsumedDowns.remove(code);
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        // The first DOWN of each press prepares the tree again through padFocus, so views added
        // after the dialog was shown also get pill looks and focus strokes. Auto-repeats skip this
        // tree walk.
        if (event.getRepeatCount() == 0) padFocus(root);
        int source = event.getSource();
        // Events from a gamepad or D-pad source, or a code the platform classes as a gamepad
        // button, switch the pills to the pad look. Other keys leave the look as it is.
        if ((source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD
                || KeyEvent.isGamepadButton(code)) setPadLook(true);
        boolean consumed = handleKey(root, code, event.getRepeatCount());
        // Remember the DOWN so the matching UP is consumed too. A first press that passes drops
        // an entry left by a DOWN whose UP went to another window.
        if (consumed) s_ConsumedDowns.add(code);
        else if (event.getRepeatCount() == 0) s_ConsumedDowns.remove(code);
        return consumed;
    }

    /**
     * Routes one key press: B backs out of a column, face and menu keys press pills,
     * the D-pad moves within the active column; a focused edit field keeps its keys.
     */
    private static boolean handleKey(View root, int code, int repeat) {
        // Looks up focus first, because a focused edit field changes what the keys do.
        View focus = root.findFocus();
        // A focused EditText keeps the D-pad and A/Enter keys. Back and the face, menu and
        // shoulder keys are still routed to pills.
        boolean editing = focus instanceof EditText;
        List<View> columns = new ArrayList<>();
        // The column list is rebuilt on every key from the visible PAD_COLUMN views, in tree
        // order.
        collectColumns(root, columns);
        View active = s_ActiveColumn.get();
        // The remembered column is used only if it is still among them. Otherwise the first column
        // acts as the active one for this key, without being stored.
        if (active == null || !columns.contains(active)) {
            active = columns.isEmpty() ? null : columns.get(0);
        }
        // -1 when the tree has no columns. In that case the whole root is one list and all column
        // moves are disabled.
        int activeIndex = active == null ? -1 : columns.indexOf(active);
        switch (code) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_B: {
                // A held B is swallowed after the first DOWN, so holding it acts only once.
                if (repeat > 0) return true;
                // In any column after the first, B moves the active column one to the left and
                // scrolls the row that entered this column back into view. The selected rows in
                // both columns are left as they are.
                if (activeIndex > 0 && !editing) {
                    // Zoom one column out to its host list.
                    setActiveColumn(columns.get(activeIndex - 1));
                    Row anchor = s_ReturnRow.get();
                    if (anchor != null && anchor.isShown()) {
                        anchor.requestRectangleOnScreen(
                                new Rect(0, 0, anchor.getWidth(), anchor.getHeight()), false);
                    }
                    UiSounds.back();
                    return true;
                }
                // Otherwise the visible B pill is clicked. If there is none, UiSounds.back is
                // called and false is returned, so the dialog's own back handling still gets the
                // event.
                if (press(root, "B")) return true;
                UiSounds.back();
                return false;
            }
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BUTTON_START:
                // MENU and START press the pill with the menu glyph. Like the other face and
                // shoulder keys here, this acts only on the first DOWN and returns false when no
                // matching pill is visible.
                return repeat == 0 && press(root, "\u2261");
            case KeyEvent.KEYCODE_BUTTON_X:
                return repeat == 0 && press(root, "X");
            case KeyEvent.KEYCODE_BUTTON_Y:
                return repeat == 0 && press(root, "Y");
            case KeyEvent.KEYCODE_BUTTON_L1:
                return repeat == 0 && press(root, "L1");
            case KeyEvent.KEYCODE_BUTTON_R1:
                return repeat == 0 && press(root, "R1");
            default:
                break;
        }
        // From here on the keys move within rows, so a focused edit field keeps them.
        if (editing) return false;
        List<Row> rows = new ArrayList<>();
        // Rows are gathered from the active column only, or from the whole tree when there are no
        // columns.
        collectRows(active == null ? root : active, rows);
        // The right column is simply the next column in tree order, which is where D-pad right and
        // A will enter.
        View rightColumn = activeIndex >= 0 && activeIndex + 1 < columns.size()
                ? columns.get(activeIndex + 1) : null;
        Row selected = null;
        // The first selected row in tree order acts as the cursor.
        for (Row row : rows) { if (row.selectedRow) { selected = row; break; } }
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                if (rows.isEmpty()) return false;
                int index = selected == null ? -1 : rows.indexOf(selected);
                // Without a selection the first row gets highlighted.
                int target = 0;
                if (index >= 0) {
                    // The move is clamped to the list. For example, UP on index 0 targets max(0,
                    // -1) = 0, which equals the current index, so nothing changes, but the key is
                    // still consumed.
                    target = Math.max(0, Math.min(rows.size() - 1,
                            index + (code == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1)));
                }
                if (target != index) {
                    highlight(rows, rows.get(target));
                }
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                int direction = code == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
                // Option and slider rows use left and right themselves. A selected row of either
                // kind therefore never crosses into another column with these keys.
                if (selected instanceof OptionRow) {
                    ((OptionRow) selected).step(direction);
                    return true;
                }
                if (selected instanceof SliderRow) {
                    ((SliderRow) selected).nudge(direction);
                    return true;
                }
                // Cross into the right column, remembering the row to return to.
                if (direction > 0 && rightColumn != null && selected != null) {
                    // enterColumn returns false when the right column has no enabled rows, and
                    // that result is passed on here.
                    return enterColumn(rightColumn, selected);
                }
                // Back out one zoom level when pressing further left.
                if (direction < 0 && activeIndex > 0) {
                    // Re-enters as a first B press, so the same zoom-out path runs, including its
                    // scroll and sound.
                    return handleKey(root, KeyEvent.KEYCODE_BUTTON_B, 0);
                }
                // A left or right press with nothing to do is still consumed when the list has
                // rows, so it does not fall through to the dialog's default handling.
                return !rows.isEmpty();
            }
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER: {
                // A held A is consumed without clicking again.
                if (repeat > 0) return !rows.isEmpty();
                // A is tried in this order: click the selected row, step an option row forward,
                // enter the right column, press the visible A pill. Only on a page without rows
                // does KEYCODE_BUTTON_A finally click the focused clickable view.
                if (selected != null && selected.hasOnClickListeners()) {
                    UiSounds.accept();
                    selected.performClick();
                    return true;
                }
                if (selected instanceof OptionRow) {
                    ((OptionRow) selected).step(1);
                    return true;
                }
                if (rightColumn != null && selected != null && enterColumn(rightColumn, selected)) return true;
                if (press(root, "A")) return true;
                if (rows.isEmpty()) {
                    // Buttons/switches outside the row abstraction also take A.
                    boolean keyA = code == KeyEvent.KEYCODE_BUTTON_A;
                    if (keyA && focus != null && focus.isClickable()) {
                        UiSounds.accept();
                        focus.performClick();
                        return true;
                    }
                }
                return !rows.isEmpty();
            }
            default:
                return false;
        }
    }

    /**
     * The last direction of each stick axis (-1, 0 or 1), shared by all dialogs. A D-pad step
     * fires only when an axis changes into a direction, from the centre or from the opposite side.
     */
    private static int s_StickX;
    private static int s_StickY;

    /** Translate the analog stick into one D-pad step per tilt. */
    static boolean dispatchMotion(View root, MotionEvent event) {
        // Only joystick MOVE events are handled. Any such event switches the pills to the pad
        // look, whatever the axis values are.
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
                || event.getActionMasked() != MotionEvent.ACTION_MOVE) return false;
        setPadLook(true);
        // For each axis, the stick or the hat value with the larger magnitude is used, so either
        // the left stick or a D-pad reported as hat axes drives the cursor.
        float x = pick(event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_HAT_X));
        float y = pick(event.getAxisValue(MotionEvent.AXIS_Y), event.getAxisValue(MotionEvent.AXIS_HAT_Y));
        // The threshold is ±0.6: x = -0.7 counts as left and 0.5 as centre. Holding a direction
        // never repeats, because the stored state does not change. Returning to the centre only
        // resets it.
        int stateX = x < -0.6f ? -1 : x > 0.6f ? 1 : 0;
        int stateY = y < -0.6f ? -1 : y > 0.6f ? 1 : 0;
        boolean consumed = false;
        // Vertical is handled before horizontal. A diagonal tilt that passes both thresholds in
        // one event steps on both axes.
        if (stateY != s_StickY && stateY != 0) {
            consumed |= handleKey(root, stateY < 0 ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN, 0);
        }
        if (stateX != s_StickX && stateX != 0) {
            consumed |= handleKey(root, stateX < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        }
        s_StickX = stateX;
        s_StickY = stateY;
        return consumed;
    }

    /**
     * On a tie the preferred value is kept; for example, pick(0.3, -0.3) returns 0.3.
     */
    private static float pick(float preferred, float fallback) {
        return Math.abs(fallback) > Math.abs(preferred) ? fallback : preferred;
    }

    /**
     * Walks depth-first in tree order and skips any branch that is not VISIBLE. A Row ends the
     * descent, so rows nested inside a row are never collected, and disabled rows are left out.
     */
    private static void collectRows(View view, List<Row> into) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Row) {
            if (view.isEnabled()) into.add((Row) view);
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                collectRows(group.getChildAt(index), into);
            }
        }
    }

    /**
     * The tag value that marks a column. It takes the view's single tag, so a view tagged as a
     * pill cannot also be a column.
     */
    static final String PAD_COLUMN = "pad-column";
    /**
     * Column-change listeners keyed by view. Registering again with the same key replaces the
     * earlier action, and the weak keys let entries go once the key view is collected.
     */
    private static final WeakHashMap<View, Runnable> s_ColumnFocus = new WeakHashMap<>();
    /**
     * Held weakly, so a dismissed page's column is not kept alive. handleKey treats a cleared or
     * stale reference as a reason to use the first column.
     */
    private static WeakReference<View> s_ActiveColumn = new WeakReference<>(null);
    /**
     * The row that was selected when the current column was entered. Backing out with B scrolls it
     * into view again.
     */
    private static WeakReference<Row> s_ReturnRow = new WeakReference<>(null);

    /** Registers a callback run whenever the active column changes. */
    static void onColumnFocus(View key, Runnable action) {
        // The action runs on whatever thread calls setActiveColumn, which here means from key
        // handling or from a row's touch-down.
        s_ColumnFocus.put(key, action);
    }

    /** The column D-pad navigation operates in; null until one was set. */
    static View activeColumn() {
        // Also returns null after the referenced column has been collected.
        return s_ActiveColumn.get();
    }

    /** Sets the active column without moving the cursor and notifies column listeners. */
    static void setActiveColumn(View column) {
        // Setting the same column again does nothing and runs no listeners. Otherwise every
        // registered listener runs, over a copy of the values, so a listener may register or
        // replace listeners while running.
        if (s_ActiveColumn.get() == column) return;
        s_ActiveColumn = new WeakReference<>(column);
        for (Runnable listener : new ArrayList<>(s_ColumnFocus.values())) {
            if (listener != null) listener.run();
        }
    }

    /** Mark a vertical pad column; returns it for fluent use. */
    static <T extends View> T padColumn(T view) {
        // Replaces any tag the view already had.
        view.setTag(PAD_COLUMN);
        return view;
    }

    /** The innermost PAD_COLUMN ancestor of a view, if any. */
    static View columnOf(View view) {
        // Starts from the parent, so a column passed in itself is not returned. The walk ends at
        // the root, where the parent is no longer a View.
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            View candidate = (View) parent;
            if (PAD_COLUMN.equals(candidate.getTag())) return candidate;
            parent = candidate.getParent();
        }
        return null;
    }

    private static void collectColumns(View view, List<View> into) {
        // Skips hidden subtrees. Unlike collectRows, it keeps descending below a found column, so
        // nested columns are listed after their outer column; this is the order handleKey uses for
        // left and right.
        if (view.getVisibility() != View.VISIBLE) return;
        if (PAD_COLUMN.equals(view.getTag())) into.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                collectColumns(group.getChildAt(index), into);
            }
        }
    }

    /**
     * Picks the column's already selected row if it has one, otherwise its first enabled row. It
     * then records from as the return row, activates the column and calls UiSounds.accept.
     */
    private static boolean enterColumn(View column, Row from) {
        List<Row> rows = new ArrayList<>();
        collectRows(column, rows);
        if (rows.isEmpty()) return false;
        Row target = rows.get(0);
        for (Row row : rows) {
            if (row.selectedRow) { target = row; break; }
        }
        s_ReturnRow = new WeakReference<>(from);
        setActiveColumn(column);
        UiSounds.accept();
        // A new target is highlighted. A target that was already selected is only scrolled into
        // view, so its onSelect hook does not run again.
        if (!target.selectedRow) highlight(rows, target);
        else target.requestRectangleOnScreen(new Rect(0, 0, target.getWidth(), target.getHeight()), false);
        return true;
    }

    static TextView sectionHeader(Context context, CharSequence value) {
        // A centred caps heading with 8 dp above and 6 dp below.
        TextView view = text(context, value, 15, TEXT, false);
        view.setAllCaps(true);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, dp(context, 8), 0, dp(context, 6));
        return view;
    }

    /** Selects one row of a list, runs its select hook and scrolls it into view. */
    private static void highlight(List<Row> rows, Row target) {
        // If the row has a hook, the hook runs alone. Without one, the sound call and the
        // single-selection loop happen here.
        if (target.onSelect != null) {
            target.onSelect.run();
        } else {
            if (!target.selectedRow) UiSounds.move();
            for (Row row : rows) row.setSelectedRow(row == target);
        }
        // These lines then force the target on and every other row off, so the selection ends up
        // right even if the hook does not set it.
        if (!target.selectedRow) target.setSelectedRow(true);
        for (Row row : rows) {
            if (row != target && row.selectedRow) row.setSelectedRow(false);
        }
        // The rectangle is in the row's own coordinates. Scrolling ancestors bring the whole row
        // into view, and false allows them to scroll smoothly.
        target.requestRectangleOnScreen(new Rect(0, 0, target.getWidth(), target.getHeight()), false);
    }

    private static boolean press(View root, String glyph) {
        // Clicks the first visible, enabled view tagged PILL_TAG plus the glyph, and returns false
        // when there is none. performClick runs the pill's listener, including any sound call in
        // it.
        View button = findShown(root, PILL_TAG + glyph);
        if (button == null) return false;
        button.performClick();
        return true;
    }

    private static View findShown(View view, Object tag) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // A tagged view that is disabled does not end the search; its children and the remaining
        // siblings are still checked.
        if (tag.equals(view.getTag()) && view.isEnabled()) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // The topmost sibling drawn last is the one the user sees.
            for (int index = group.getChildCount() - 1; index >= 0; index--) {
                View found = findShown(group.getChildAt(index), tag);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Wraps content in a full-screen immersive dialog that routes pad keys and stick motion. */
    static Dialog screen(Activity activity, View content, int color) {
        // The frame holds the content over a background colour. The anonymous Dialog sends key and
        // generic motion events to dispatchKey and dispatchMotion first, with the decor view as
        // the root. It falls back to normal dispatch when they are not consumed. Touch-downs
        // switch to the touch look but are always passed on.
        FrameLayout page = new FrameLayout(activity);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            @Override public boolean dispatchKeyEvent(KeyEvent event) {
                if (getWindow() != null && GtaFrontend.dispatchKey(getWindow().getDecorView(), event)) return true;
                return super.dispatchKeyEvent(event);
            }
            @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
                if (getWindow() != null && GtaFrontend.dispatchMotion(getWindow().getDecorView(), event)) return true;
                return super.dispatchGenericMotionEvent(event);
            }
            @Override public boolean dispatchTouchEvent(MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) GtaFrontend.touched();
                return super.dispatchTouchEvent(event);
            }
            // Each start fades the page in from transparent and 10 dp lower over 170 ms, so
            // showing the same dialog again replays the animation.
            @Override protected void onStart() {
                super.onStart();
                page.setAlpha(0f);
                page.setTranslationY(GtaFrontend.dp(getContext(), 10));
                page.animate().alpha(1f).translationY(0).setDuration(170)
                        .setInterpolator(new DecelerateInterpolator()).start();
            }
        };
        // The window feature is requested before setContentView, as Android requires features to
        // be set before content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        page.setBackgroundColor(color);
        page.addView(content, new FrameLayout.LayoutParams(-1, -1));
        dialog.setContentView(page);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            // On show, the tree is prepared for pad use (pill looks, focus strokes). dispatchKey
            // repeats this on each first key press.
            @Override public void onShow(DialogInterface dialogInterface) { padFocus(page); }
        });
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves the page colour as the only backdrop. The
            // window fills the screen, and the system bars are hidden in sticky immersive mode.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(-1, -1);
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        return dialog;
    }

    /**
     * Prepares a view tree for pad use: refreshes pills, keeps pills and scroll views
     * unfocusable and gives other plain focusables a focus stroke.
     */
    static void padFocus(View view) {
        // Children are handled before the view itself. Pills are restyled only while the pad look
        // is on.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) padFocus(group.getChildAt(index));
        }
        String glyph = s_Pills.get(view);
        if (glyph != null && s_PadLook) applyLook(view, glyph);
        // Pill-tagged views and focusable scroll views are made unfocusable and skip the rest.
        if (view.getTag() instanceof String && ((String) view.getTag()).startsWith(PILL_TAG)) {
            view.setFocusable(false);
            return;
        }
        if (view instanceof ScrollView && view.isFocusable()) {
            view.setFocusable(false);
            return;
        }
        // Rows, edit fields, buttons and non-focusable views are left alone. Every other focusable
        // gets a PadFocus that wraps its existing listener.
        if (!view.isFocusable() || view instanceof Row || view instanceof EditText || view instanceof Button) return;
        // Turns off the platform's default focus highlight, in favour of the stroke drawn by
        // PadFocus.
        view.setDefaultFocusHighlightEnabled(false);
        View.OnFocusChangeListener previous = view.getOnFocusChangeListener();
        // An existing PadFocus is detected, so repeated padFocus walks never wrap a view twice.
        if (previous instanceof PadFocus) return;
        view.setOnFocusChangeListener(new PadFocus(previous));
    }

    /**
     * A focus listener that sets a 2 dp white outline as the view's foreground while it is focused
     * and sets the foreground to null on focus loss. It then forwards the event to the listener it
     * replaced.
     */
    private static final class PadFocus implements View.OnFocusChangeListener {
        private final View.OnFocusChangeListener previous;

        PadFocus(View.OnFocusChangeListener previous) {
            this.previous = previous;
        }

        @Override public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                GradientDrawable stroke = new GradientDrawable();
                stroke.setColor(Color.TRANSPARENT);
                stroke.setStroke(GtaFrontend.dp(view.getContext(), 2), Color.WHITE);
                view.setForeground(stroke);
            } else {
                view.setForeground(null);
            }
            // Focus changes in touch mode stay silent.
            if (hasFocus && !view.isInTouchMode()) UiSounds.move();
            if (previous != null) previous.onFocusChange(view, hasFocus);
        }
    }

    /** A menu row with a label and a value; white with black text when selected. */
    static class Row extends LinearLayout {
        /**
         * The label takes the remaining width and is ellipsized at the end. The value text is
         * wrap-content and end-aligned after it.
         */
        final TextView label;
        final TextView value;
        /**
         * Selection state read by navigation. Change it through setSelectedRow so the colours
         * follow.
         */
        boolean selectedRow;
        /**
         * Runs on touch-down and from highlight(). selectable() wraps it so that one row of a
         * group is selected at a time.
         */
        Runnable onSelect;

        Row(Context context, CharSequence name) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            float scale = uiScale(context);
            // Only horizontal padding is set. The height comes from the 44 dp scaled minimum set
            // below.
            setPadding(Math.round(dp(context, 12) * scale), 0, Math.round(dp(context, 12) * scale), 0);
            label = text(context, name, 16, TEXT, false);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            addView(label, new LayoutParams(0, -2, 1));
            value = text(context, "", 16, TEXT, false);
            value.setSingleLine(true);
            value.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            addView(value, new LayoutParams(-2, -2));
            setMinimumHeight(Math.round(dp(context, 44) * scale));
            // Rows never take focus. Navigation tracks them through selectedRow instead, and
            // padFocus leaves them out.
            setFocusable(false);
            // This runs during construction, before any subclass fields are assigned. OptionRow
            // and SliderRow check their fields for null for that reason.
            refresh();
        }

        @Override public void setOnClickListener(final View.OnClickListener listener) {
            super.setOnClickListener(listener);
            // The row is set unfocusable again after the listener is set, so adding a click
            // listener does not bring it into focus navigation.
            setFocusable(false);
        }

        void setSelectedRow(boolean selected) {
            selectedRow = selected;
            refresh();
        }

        void refresh() {
            // Selected rows are white with black text, and unselected rows are translucent black
            // with white text. Disabled rows show DIM text whatever their selection.
            int background = selectedRow ? ROW_SELECTED : ROW;
            int foreground = isEnabled() ? (selectedRow ? TEXT_SELECTED : TEXT) : DIM;
            // On the first call, shown is still false, so construction paints directly. A detached
            // or hidden row also jumps straight to its colours, cancelling any running fade.
            if (shown && isAttachedToWindow() && isShown()) {
                // Fades only when the target differs from the last painted colours, so a refresh
                // with the same state does not restart a fade.
                if (background != shownBackground || foreground != shownText) animateTo(background, foreground);
                return;
            }
            if (fade != null) fade.cancel();
            paint(background, foreground);
            shown = true;
        }

        /**
         * The running crossfade, if any. A new fade or a direct paint cancels it first.
         */
        private ValueAnimator fade;
        /**
         * True once the row has been painted. Until then, refresh paints directly instead of
         * fading.
         */
        private boolean shown;
        /**
         * The last painted background and text colours. animateTo starts from them, and refresh
         * compares the target against them.
         */
        private int shownBackground;
        private int shownText;

        private void paint(int background, int foreground) {
            shownBackground = background;
            shownText = foreground;
            setBackgroundColor(background);
            label.setTextColor(foreground);
            value.setTextColor(foreground);
        }

        /** Crossfades the row colours to the new state. */
        private void animateTo(final int toBackground, final int toText) {
            // Starting from the last painted colours means an interrupted fade continues from its
            // current blended colour instead of jumping.
            final int fromBackground = shownBackground;
            final int fromText = shownText;
            final ArgbEvaluator mix = new ArgbEvaluator();
            if (fade != null) fade.cancel();
            fade = ValueAnimator.ofFloat(0f, 1f);
            // A 110 ms fade. Both the background and the text colour are blended by ArgbEvaluator
            // at the same fraction on each frame.
            fade.setDuration(110);
            fade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator animator) {
                    float fraction = (Float) animator.getAnimatedValue();
                    paint((Integer) mix.evaluate(fraction, fromBackground, toBackground),
                            (Integer) mix.evaluate(fraction, fromText, toText));
                }
            });
            fade.start();
        }

        @Override public void setEnabled(boolean enabled) {
            // A change of enabled state recolours the row too; for example, a disabled row
            // switches to DIM text.
            super.setEnabled(enabled);
            refresh();
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // Disabled rows ignore touches. A touch-down makes the row's column active, shrinks
            // the row to 98.5% and runs onSelect; up or cancel restores the scale.
            if (!isEnabled()) return false;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // A touch makes the row's column the active one.
                View column = GtaFrontend.columnOf(this);
                if (column != null) GtaFrontend.setActiveColumn(column);
                animate().scaleX(0.985f).scaleY(0.985f).setDuration(70).start();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                animate().scaleX(1f).scaleY(1f).setDuration(120).start();
            }
            // onSelect runs after the column is activated, so column listeners fire before the
            // selection changes.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && onSelect != null) onSelect.run();
            // The down event is always consumed, so the row receives the rest of the gesture.
            // Later events are consumed when handle returns true.
            if (handle(event) || event.getActionMasked() == MotionEvent.ACTION_DOWN) return true;
            return false;
        }

        boolean handle(MotionEvent event) {
            // By default a row clicks on any UP event, and calls UiSounds.accept only when it has
            // click listeners.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                if (hasOnClickListeners()) UiSounds.accept();
                performClick();
            }
            return true;
        }
    }

    /** A row that cycles a value with its left/right halves and shows ‹ value ›. */
    static final class OptionRow extends Row {
        /**
         * Called with the new index after each step.
         */
        interface Listener { void changed(int index); }
        Listener listener;
        private final String[] options;
        private int index;

        OptionRow(Context context, CharSequence name, String[] options, int initialIndex) {
            super(context, name);
            this.options = options;
            // The initial index is clamped into range. For example, with 4 options, -3 becomes 0
            // and 9 becomes 3.
            index = Math.max(0, Math.min(options.length - 1, initialIndex));
            refresh();
        }

        int index() { return index; }

        void setIndex(int value) {
            // Wraps in both directions. With 4 options, -1 gives ((-1 % 4) + 4) % 4 = 3, and 5
            // gives 1.
            index = ((value % options.length) + options.length) % options.length;
            refresh();
        }

        @Override void refresh() {
            super.refresh();
            // options is still null during the Row constructor's refresh. The constructor here
            // calls refresh again once options is set.
            if (options == null) return;
            // The ‹ › arrows appear only while the row is selected and enabled.
            value.setText(selectedRow && isEnabled() ? "\u2039  " + options[index] + "  \u203a" : options[index]);
        }

        @Override boolean handle(MotionEvent event) {
            if (event.getActionMasked() != MotionEvent.ACTION_UP) return true;
            // Releasing a touch in the left half steps back, and in the right half steps forward.
            // Other actions are consumed without effect.
            step(event.getX() < getWidth() * 0.5f ? -1 : 1);
            return true;
        }

        void step(int delta) {
            // A step calls UiSounds.move and notifies the listener after wrapping. setIndex on its
            // own does neither.
            setIndex(index + delta);
            UiSounds.move();
            if (listener != null) listener.changed(index);
        }
    }

    /** A label with a drawn progress bar (slider / bar graph). */
    static final class SliderRow extends Row {
        /**
         * done is true for a D-pad nudge and on touch release, and false while dragging.
         */
        interface Listener { void changed(float fraction, boolean done); }
        Listener listener;
        private final Bar bar;

        SliderRow(Context context, CharSequence name, float initialFraction) {
            super(context, name);
            // The value text is removed, and the bar takes its place at an unscaled 120 by 12 dp.
            removeView(value);
            bar = new Bar(context);
            bar.fraction = initialFraction;
            addView(bar, new LayoutParams(dp(context, 120), dp(context, 12)));
            refresh();
        }

        void setFraction(float fraction) {
            // Clamps the fraction to 0..1 and redraws the bar.
            bar.fraction = Math.max(0f, Math.min(1f, fraction));
            bar.invalidate();
        }

        /** D-pad left/right nudges the fill one step. */
        void nudge(int direction) {
            // Moves in steps of 5%; for example, 0.5 becomes 0.55. At 1.0 a right nudge stays at
            // 1.0 but still notifies the listener.
            setFraction(bar.fraction + direction * 0.05f);
            UiSounds.move();
            if (listener != null) listener.changed(bar.fraction, true);
        }

        @Override void refresh() {
            super.refresh();
            // bar is still null during the Row constructor's refresh.
            if (bar != null) {
                bar.selected = selectedRow;
                bar.enabled = isEnabled();
                bar.invalidate();
            }
        }

        @Override boolean handle(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
                    || action == MotionEvent.ACTION_UP) {
                // Asks the parents, such as a ScrollView, not to intercept, so a drag adjusts the
                // slider instead of scrolling.
                getParent().requestDisallowInterceptTouchEvent(true);
                // Converts the touch x into the bar's frame. A touch at bar.left + 60 on a 120 px
                // bar gives 0.5, and touches beyond either end clamp to 0 or 1. Math.max(1, ...)
                // avoids dividing by zero before layout.
                setFraction((event.getX() - bar.getLeft()) / Math.max(1, bar.getWidth()));
                if (listener != null) listener.changed(bar.fraction, action == MotionEvent.ACTION_UP);
            }
            return true;
        }

        private static final class Bar extends View {
            float fraction;
            boolean selected;
            boolean enabled = true;
            private final Paint paint = new Paint();
            private final RectF rect = new RectF();

            Bar(Context context) {
                super(context);
            }

            @Override protected void onDraw(Canvas canvas) {
                float width = getWidth();
                float height = getHeight();
                // The track is light grey when the row is selected and dark grey otherwise. The
                // fill is black when selected, white otherwise and DIM when disabled, and it is
                // fraction times the width wide.
                paint.setColor(selected ? 0xFFBDBDBD : BAR_EMPTY);
                rect.set(0, 0, width, height);
                canvas.drawRect(rect, paint);
                paint.setColor(!enabled ? DIM : selected ? TEXT_SELECTED : TEXT);
                rect.set(0, 0, width * fraction, height);
                canvas.drawRect(rect, paint);
            }
        }
    }

    /** AlertDialog-style builder that shows a full-screen page with pill buttons. */
    static final class Builder {
        /**
         * Collects settings like an AlertDialog builder. Nothing is created until show().
         */
        private final Activity activity;
        private final CharSequence title;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener itemListener;
        private String[] items;
        /**
         * Slot 0 holds the positive button, 1 the negative and 2 the neutral. WHICH and GLYPHS use
         * the same order, so positive answers to A, negative to B and neutral to X.
         */
        private final String[] labels = new String[3];
        private final DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[3];

        Builder(Activity activity, CharSequence title) {
            this.activity = activity;
            this.title = title;
        }

        Builder setMessage(CharSequence value) { message = value; return this; }
        Builder setView(View view) { this.view = view; return this; }
        Builder setItems(String[] items, DialogInterface.OnClickListener listener) {
            this.items = items;
            itemListener = listener;
            return this;
        }
        Builder setPositiveButton(String value, DialogInterface.OnClickListener listener) {
            labels[0] = value;
            listeners[0] = listener;
            return this;
        }
        Builder setNegativeButton(String value, DialogInterface.OnClickListener listener) {
            labels[1] = value;
            listeners[1] = listener;
            return this;
        }
        Builder setNeutralButton(String value, DialogInterface.OnClickListener listener) {
            labels[2] = value;
            listeners[2] = listener;
            return this;
        }

        /**
         * The platform's BUTTON_ constants, passed to the button listeners and used as keys for
         * Shown.getButton.
         */
        private static final int[] WHICH = {DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        private static final String[] GLYPHS = {"A", "B", "X"};

        Shown show() {
            // Each call builds and shows a new dialog. The scroll column holds the heading, a
            // rule, the message, the custom view and the item rows in that order, with the pills
            // below.
            LinearLayout page = new LinearLayout(activity);
            page.setOrientation(LinearLayout.VERTICAL);
            page.setPadding(dp(activity, 32), dp(activity, 24), dp(activity, 32), dp(activity, 24));
            ScrollView scroll = new ScrollView(activity);
            LinearLayout column = new LinearLayout(activity);
            column.setOrientation(LinearLayout.VERTICAL);
            column.setGravity(Gravity.CENTER_HORIZONTAL);
            // A null title gives an empty heading. Sizes here are unscaled dp, unlike warning(),
            // although text() still scales the text sizes.
            TextView heading = text(activity, title == null ? "" : title, 40, ALERT, true);
            heading.setAllCaps(false);
            heading.setGravity(Gravity.CENTER);
            column.addView(heading);
            View rule = new View(activity);
            rule.setBackgroundColor(0x80FFFFFF);
            LinearLayout.LayoutParams ruleParams = new LinearLayout.LayoutParams(dp(activity, 520), dp(activity, 1));
            ruleParams.topMargin = dp(activity, 12);
            ruleParams.bottomMargin = dp(activity, 14);
            column.addView(rule, ruleParams);
            if (message != null && message.length() > 0) {
                TextView body = text(activity, message, 17, TEXT, false);
                body.setGravity(Gravity.CENTER);
                body.setLineSpacing(0, 1.2f);
                body.setMaxWidth(dp(activity, 620));
                body.setPadding(0, 0, 0, dp(activity, 12));
                column.addView(body);
            }
            if (view != null) {
                // Detach the custom view from any previous parent before hosting it.
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                // Recolours the custom view tree for the dark page before it is added at a width
                // of 520 dp.
                styleForm(view);
                column.addView(view, new LinearLayout.LayoutParams(dp(activity, 520), -2));
            }
            // Lets the click listeners reach the dialog that is built below.
            final Dialog[] holder = new Dialog[1];
            // Each item becomes a Row. A click dismisses the dialog first, then reports the item's
            // index to the listener, and selectable() makes the rows single-select.
            if (items != null) {
                Row[] rows = new Row[items.length];
                for (int index = 0; index < items.length; index++) {
                    rows[index] = new Row(activity, items[index]);
                    final int result = index;
                    rows[index].setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View button) {
                            holder[0].dismiss();
                            if (itemListener != null) itemListener.onClick(holder[0], result);
                        }
                    });
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(dp(activity, 520), -2);
                    rowParams.bottomMargin = dp(activity, 2);
                    column.addView(rows[index], rowParams);
                }
                selectable(rows);
            }
            scroll.addView(column);
            FrameLayout center = new FrameLayout(activity);
            center.addView(scroll, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
            page.addView(center, new LinearLayout.LayoutParams(-1, 0, 1));
            LinearLayout bar = pillBar(activity);
            Map<Integer, View> built = new HashMap<>();
            // Only buttons that were set get a pill. This listener replaces the one pill()
            // installed, so a click only dismisses the dialog and calls the button's listener with
            // its BUTTON_ constant.
            for (int index = 0; index < 3; index++) {
                if (labels[index] == null) continue;
                final int result = index;
                View pill = pill(activity, GLYPHS[index], labels[index], null);
                pill.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View button) {
                        holder[0].dismiss();
                        if (listeners[result] != null) listeners[result].onClick(holder[0], WHICH[result]);
                    }
                });
                // Maps each BUTTON_ constant to its pill, so Shown.getButton can look it up the
                // way AlertDialog.getButton does.
                built.put(WHICH[index], pill);
                addPill(bar, pill);
            }
            // An item list without a negative button gets an extra B pill that just dismisses the
            // dialog, so B and the back key have a pill to press.
            if (labels[1] == null && items != null) {
                addPill(bar, pill(activity, "B", Tr.t(Tr.BACK), new Runnable() {
                    @Override public void run() { holder[0].dismiss(); }
                }));
            }
            LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(-1, -2);
            barParams.topMargin = dp(activity, 12);
            page.addView(bar, barParams);
            final Dialog dialog = screen(activity, page, BACKDROP);
            // holder is filled after screen() and before show(), so no click can find the slot
            // empty.
            holder[0] = dialog;
            Shown shown = new Shown(dialog);
            shown.buttons.putAll(built);
            dialog.show();
            return shown;
        }

        /** Restyles a custom form view tree for the dark page: white text, game font, boxed edit fields. */
        private void styleForm(View view) {
            // The first matching type wins. EditText and CompoundButton are checked before
            // TextView because both are TextView subclasses. Only ViewGroups recurse, and their
            // padding is cleared.
            if (view instanceof EditText) {
                EditText field = (EditText) view;
                GradientDrawable box = new GradientDrawable();
                box.setColor(0xFF0A0A0A);
                box.setStroke(dp(activity, 1), 0x80FFFFFF);
                field.setBackground(box);
                field.setTextColor(TEXT);
                field.setHintTextColor(DIM);
                field.setTypeface(font(activity));
                field.setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 10));
                ViewGroup.LayoutParams params = field.getLayoutParams();
                // The bottom margin is set only when the field already has margin params from its
                // own parent.
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) params).bottomMargin = dp(activity, 8);
                }
            } else if (view instanceof CompoundButton) {
                CompoundButton check = (CompoundButton) view;
                // Tints the check mark or switch thumb white along with the text.
                check.setTextColor(TEXT);
                check.setTypeface(font(activity));
                check.setButtonTintList(
                        ColorStateList.valueOf(TEXT));
            } else if (view instanceof TextView) {
                TextView text = (TextView) view;
                text.setTextColor(TEXT);
                text.setTypeface(font(activity));
            } else if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                group.setPadding(0, 0, 0, 0);
                for (int index = 0; index < group.getChildCount(); index++) styleForm(group.getChildAt(index));
            }
        }
    }

    /**
     * A handle to a shown Builder page: its dialog and the pills keyed by BUTTON_ constant.
     * getButton returns null for a button that was never set.
     */
    static final class Shown {
        final Dialog dialog;
        final Map<Integer, View> buttons = new HashMap<>();

        Shown(Dialog dialog) {
            this.dialog = dialog;
        }

        View getButton(int which) { return buttons.get(which); }
        void dismiss() { dialog.dismiss(); }
    }
}
