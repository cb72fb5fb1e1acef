/*
 * Builds a bottom navigation bar inside a given LinearLayout, with one equal-width cell per Tab,
 * each a glyph drawn from the icon font above a text label. Tapping a cell plays a haptic tick,
 * moves the selection for every tab except MAS and reports the tap to the Listener. The selected
 * tab and the ShellPalette are the shared state: select and setPalette change them and then call
 * paint, which recolours every cell, swapping line and fill glyphs and moving the pill background.
 * Tab.forPage maps a page name back to a tab so callers can sync the bar with the page being
 * shown.
 */
package com.renrivio.app;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

/** Native bottom navigation with Remix line/fill icons and Android touch motion. */
final class NativeTabBar {
    /**
     * The reselected flag is computed before the selection changes, so it is true only when the
     * tapped tab was already the selected one.
     */
    interface Listener { void onTab(Tab tab, boolean reselected); }

    enum Tab {
        INICIO(R.string.tab_home, "Dashboard.php", ShellIcons.HOME_LINE, ShellIcons.HOME_FILL),
        NUTRICION(R.string.tab_nutrition, "Nutrition.php", ShellIcons.NUTRI_LINE, ShellIcons.NUTRI_FILL),
        ENTRENOS(R.string.tab_training, "Workouts.php", ShellIcons.TRAIN_LINE, ShellIcons.TRAIN_FILL),
        PROGRESO(R.string.tab_progress, "Progress.php", ShellIcons.PROGRESS_LINE,
                ShellIcons.PROGRESS_FILL),
        /**
         * MAS has no page of its own and is never stored as the selection, so its cell never gets
         * the active look.
         */
        MAS(R.string.tab_more, null, ShellIcons.MORE_LINE, ShellIcons.MORE_FILL);

        final int label;
        final String page;
        final String iconLine;
        final String iconFill;

        Tab(int label, String page, String line, String fill) {
            this.label = label;
            this.page = page;
            iconLine = line;
            iconFill = fill;
        }

        /**
         * Several secondary pages map to MAS, so they still resolve to a tab; null or any unlisted
         * page gives null, and passing that to select clears the highlight.
         */
        static Tab forPage(String page) {
            if (page == null) return null;
            switch (page) {
                case "Dashboard.php": return INICIO;
                case "Nutrition.php": return NUTRICION;
                case "Workouts.php": return ENTRENOS;
                case "Progress.php": return PROGRESO;
                case "Community.php":
                case "Metas.php":
                case "Profile.php":
                case "Settings.php":
                case "Suscripcion.php":
                case "Mis_Consejos.php": return MAS;
                default: return null;
            }
        }
    }

    private final LinearLayout bar;
    private final Listener listener;
    /**
     * All three arrays are indexed by Tab ordinal and filled once by build, so paint can reach a
     * tab's views without searching.
     */
    private final LinearLayout[] cells = new LinearLayout[Tab.values().length];
    private final TextView[] glyphs = new TextView[Tab.values().length];
    private final TextView[] labels = new TextView[Tab.values().length];
    private final Typeface icons;
    /**
     * Used until setPalette is called; paint reads accent, secondary and activeSurface from it.
     */
    private ShellPalette palette = ShellPalette.legacy("dark", "#000000");
    /**
     * Starts as null, so no cell is highlighted until select is called.
     */
    private Tab selected;

    NativeTabBar(LinearLayout bar, Listener listener) {
        this.bar = bar;
        this.listener = listener;
        // The font must be loaded before build runs, because every glyph is given this typeface.
        icons = ResourcesCompat.getFont(bar.getContext(), R.font.remixicon);
        build();
    }

    void select(Tab tab) {
        // Returning early skips a repaint when the selection would not change.
        if (tab == selected) return;
        selected = tab;
        paint();
    }

    void setPalette(ShellPalette next) {
        palette = next;
        paint();
    }

    Tab selected() { return selected; }

    private void build() {
        Context context = bar.getContext();
        bar.removeAllViews();
        for (Tab tab : Tab.values()) {
            LinearLayout cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setClickable(true);
            cell.setFocusable(true);
            cell.setContentDescription(context.getString(tab.label));
            TextView glyph = new TextView(context);
            glyph.setTypeface(icons);
            glyph.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
            glyph.setGravity(Gravity.CENTER);
            glyph.setIncludeFontPadding(false);
            glyph.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            TextView label = new TextView(context);
            label.setText(tab.label);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f);
            label.setGravity(Gravity.CENTER);
            label.setMaxLines(1);
            label.setIncludeFontPadding(false);
            label.setPadding(0, dp(3), 0, 0);
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            cell.addView(glyph, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            cell.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            // For MAS the listener is told reselected false on every tap, because selected can
            // never be MAS.
            cell.setOnClickListener(view -> {
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                boolean reselected = tab == selected;
                if (tab != Tab.MAS) select(tab);
                listener.onTab(tab, reselected);
            });
            // The touch listener adds the press-scale animation without consuming events, so the
            // click listener above still fires.
            pressable(cell);
            cells[tab.ordinal()] = cell;
            glyphs[tab.ordinal()] = glyph;
            labels[tab.ordinal()] = label;
            // Zero width with weight 1 gives every cell an equal share of the bar.
            bar.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        // The first paint draws every cell in its unselected state, since selected is still null.
        paint();
    }

    /**
     * Every cell is repainted on each call; the selected one gets a new rounded pill drawable, and
     * the rest have their background removed.
     */
    private void paint() {
        int active = palette.accent;
        int muted = palette.secondary;
        int surface = palette.activeSurface;
        for (Tab tab : Tab.values()) {
            int index = tab.ordinal();
            boolean on = tab == selected;
            glyphs[index].setText(on ? tab.iconFill : tab.iconLine);
            glyphs[index].setTextColor(on ? active : muted);
            labels[index].setTextColor(on ? active : muted);
            labels[index].setTypeface(Typeface.DEFAULT, on ? Typeface.BOLD : Typeface.NORMAL);
            cells[index].setSelected(on);
            if (on) {
                GradientDrawable pill = new GradientDrawable();
                pill.setColor(surface);
                // A 28 dp radius is larger than half of a typical cell's height, so the background
                // is drawn as a pill.
                pill.setCornerRadius(dp(28));
                cells[index].setBackground(pill);
            } else {
                cells[index].setBackground(null);
            }
        }
    }

    /**
     * Returning false leaves the event for the view's own click handling; ACTION_CANCEL also
     * restores full scale, so a press that slides off does not leave the cell shrunk.
     */
    static void pressable(View view) {
        view.setOnTouchListener((target, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    target.animate().scaleX(0.92f).scaleY(0.92f).setDuration(90).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    target.animate().scaleX(1f).scaleY(1f).setDuration(160).start();
                    break;
            }
            return false;
        });
    }

    /**
     * Converts dp to pixels with rounding, e.g. 28 dp at density 2.75 gives 77 px.
     */
    private int dp(float value) {
        return Math.round(value * bar.getResources().getDisplayMetrics().density);
    }
}
