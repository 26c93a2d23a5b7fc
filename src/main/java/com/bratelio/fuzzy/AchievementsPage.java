/*
 * Builds the row views for the achievements page from every definition and the unlock set that
 * Achievements.sync reports. rows sorts definitions into unlocked rows with their date and greyed
 * locked rows, then adds unlocks that no definition matches, labelled "#" plus the id. The
 * unlocked list, unknown ones included, comes before all locked rows. row lays out the icon, the
 * title and description column, and the date.
 */
package com.bratelio.fuzzy;

import android.app.Activity;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/** The rows of the overlay's achievements page. */
final class AchievementsPage {
    private AchievementsPage() {}

    /** Unlocked definitions first with their date, then locked ones greyed, then unknown unlocks. */
    static List<View> rows(Activity activity, SparseArray<Achievements.Unlock> unlocked) {
        // Two lists are kept so that all unlocked rows can be put ahead of the locked ones at the
        // end.
        List<View> unlockedRows = new ArrayList<>();
        List<View> lockedRows = new ArrayList<>();
        SparseArray<Achievements.Definition> all = Achievements.all(activity);
        for (int i = 0; i < all.size(); i++) {
            Achievements.Definition def = all.valueAt(i);
            // An unlock's presence alone decides the state; its time only feeds the date text.
            Achievements.Unlock unlock = unlocked.get(def.id);
            if (unlock != null) unlockedRows.add(row(activity, def, def.title, def.description, SocialOverlay.date(unlock.at), false));
            else lockedRows.add(row(activity, def, def.title, def.description, "", true));
        }
        // Example: definitions 1, 2, 3 and unlocks 2 and 9 give rows for 2, then #9, then locked 1
        // and 3.
        for (int i = 0; i < unlocked.size(); i++) {
            Achievements.Unlock unlock = unlocked.valueAt(i);
            // Only ids missing from the definitions get a row here; known ones were already
            // handled above.
            if (all.get(unlock.id) == null)
                unlockedRows.add(row(activity, null, "#" + unlock.id, "", SocialOverlay.date(unlock.at), false));
        }
        unlockedRows.addAll(lockedRows);
        return unlockedRows;
    }

    private static View row(Activity activity, Achievements.Definition def, String title,
                            String description, String when, boolean locked) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int pad = GtaFrontend.dp(activity, 6);
        row.setPadding(0, pad, 0, pad);
        // Locked rows are faded as a whole on top of the icon's own fade from Achievements.icon.
        row.setAlpha(locked ? 0.55f : 1f);
        ImageView icon = new ImageView(activity);
        icon.setImageBitmap(Achievements.icon(activity, def, locked));
        int side = GtaFrontend.dp(activity, 40);
        row.addView(icon, new LinearLayout.LayoutParams(side, side));
        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(GtaFrontend.dp(activity, 12), 0, GtaFrontend.dp(activity, 8), 0);
        text.addView(GtaFrontend.text(activity, title, 15, GtaFrontend.TEXT, false));
        // Rows without a description, such as unknown unlocks, show only the title.
        if (!description.isEmpty())
            text.addView(GtaFrontend.text(activity, description, 12, GtaFrontend.DIM, false));
        // Width 0 with weight 1 lets the text column fill the space between the icon and the date;
        // -2 is wrap content.
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));
        // The date column is empty for locked rows.
        row.addView(GtaFrontend.text(activity, when, 12, GtaFrontend.DIM, false));
        return row;
    }
}
