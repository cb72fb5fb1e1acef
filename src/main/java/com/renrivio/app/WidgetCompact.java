/*
 * Builds the RemoteViews for compact fitness home-screen widgets from a Face, which the caller
 * fills with the widget's size, theme, data, rows, metric and text. render picks the layout by
 * height alone: a strip below 96, otherwise a tile, so FULL is also drawn as a tile. Both layouts
 * run in the same order. They dress the shared root, derive at most one quick action, fit the
 * small title around that action, and then spend the remaining inner height on headline, subtitle,
 * chart, meter or rows, in a fixed priority. Bitmaps come from visual and meter, and row views and
 * their tap intents come from FitnessWidget.
 */
package com.renrivio.app;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class WidgetCompact {
    /**
     * Size classes returned by sizeClass. Their order follows the height thresholds.
     */
    static final int STRIP = 0, TILE = 1, FULL = 2;

    private WidgetCompact() {}

    /**
     * Mutable input for one render. metric holds {done, goal}, empty is a message that replaces
     * the subtitle and suppresses charts and rows when non-null, and tint colours the icon, title
     * and charts.
     */
    static final class Face {
        int widgetId, type;
        boolean signedIn, current, sleepOpen, sleepOffer;
        int width, height;
        WidgetTheme theme;
        JSONObject data, chartData, nextMeal;
        List<FitnessWidget.Row> list = new ArrayList<FitnessWidget.Row>();
        CharSequence title = "";
        float font = 1f;
        String subtitle = "", status = "", empty;
        int tint;
        double[] metric = {0, 0};
    }

    private static final int INSET = 4;   // fixed inset (dp) added to every layout's padding

    // ---- layout selection & shared presentation primitives ----

    static int sizeClass(int w, int h) { return h < 96 ? STRIP : h < 150 ? TILE : FULL; }

    /**
     * Only the height decides the layout. FULL falls through to tile because only STRIP is tested.
     */
    static RemoteViews render(Context c, Face f) {
        return sizeClass(f.width, f.height) == STRIP ? strip(c, f) : tile(c, f);
    }

    /**
     * Types 1, 3, 4, 5 and 9 show a drawn visual. Every other type shows rows and a meter instead.
     */
    private static boolean chartType(int type) { return type == 1 || type == 3 || type == 4 || type == 5 || type == 9; }
    private static boolean visualFirst(int type) { return type == 1 || type == 4; } // leads with its visual

    /**
     * Rounds to the nearest pixel. For example, 11 at density 2.75 gives 30.25, which becomes 30.
     */
    private static int dp(Context c, float v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }

    private static void dress(Context c, RemoteViews v, Face f, int pad) {
        WidgetTheme t = f.theme;
        // The root padding is pad plus INSET on all four sides, so a strip under 64 high gets 4 +
        // 4 = 8 dp each side.
        int e = pad + INSET;
        v.setViewPadding(R.id.widget_root, dp(c, e), dp(c, e), dp(c, e), dp(c, e));
        v.setInt(R.id.widget_root, "setBackgroundResource", t.background);
        // f.type indexes ICONS here and LABELS below, so it must be a valid index into both
        // arrays.
        v.setImageViewResource(R.id.widget_icon, PhoneSurfaces.ICONS[f.type]);
        v.setInt(R.id.widget_icon, "setColorFilter", f.tint);
        // narrow + large text: drop the icon to leave room for the title
        if (f.width < 150 && f.font > 1.3f) v.setViewVisibility(R.id.widget_icon, View.GONE);
        v.setTextColor(R.id.widget_title, f.tint);
        v.setTextColor(R.id.widget_brand, t.dim);
        v.setTextColor(R.id.widget_headline, t.ink);
        v.setTextColor(R.id.widget_subtitle, t.dim);
        v.setOnClickPendingIntent(R.id.widget_root, PhoneSurfaces.open(c, f.type));
        // Spoken summary joined with ". ": label, title, then the empty message or the subtitle,
        // then status.
        v.setContentDescription(R.id.widget_root, PhoneSurfaces.LABELS[f.type] + ". " + f.title + ". "
            + (f.empty != null ? f.empty : f.subtitle) + ". " + f.status);
    }

    // One quick action per face. brief is the short label for narrow layouts, full the long one.
    private static final class Action {
        final String full, brief, desc;
        final PendingIntent intent;
        Action(String brief, String full, String desc, PendingIntent intent) {
            this.brief = brief; this.full = full; this.desc = desc; this.intent = intent;
        }
    }

    private static Action action(Context c, Face f) {
        // Every action except sleep needs a live face: signed in, showing the current day, with
        // data, not flagged _day_reset in that data, and not in the empty state.
        boolean live = f.signedIn && f.current && f.data != null && !f.data.optBoolean("_day_reset") && f.empty == null;
        switch (f.type) {
            case 0: case 1:
                return (!live || f.nextMeal == null) ? null :
                    new Action("✓", "✓  Marcar", "Marcar " + f.nextMeal.optString("name") + " como consumida",
                        WidgetActions.meal(c, f.widgetId, f.nextMeal, f.data));
            case 2: case 6: {
                if (!live) return null;
                int i = nextIndex(f);
                FitnessWidget.Row n = i < 0 ? null : f.list.get(i);
                if (n == null || n.style != FitnessWidget.Row.TODO || !FitnessWidget.canTap(f.type, n)) return null;
                return f.type == 6
                    ? new Action("✓", "✓  Hecho", "Marcar " + n.text + " como hecho",
                        WidgetActions.habit(c, f.widgetId, n.ref, f.data))
                    : new Action("▶", "▶  Registrar", "Abrir " + n.text + " para registrar la serie",
                        PhoneSurfaces.openExercise(c, n.ref.optInt("index"), n.ref.optString("name")));
            }
            case 4:
                return !live ? null : new Action("+250", "+250 ml", "Agregar 250 mililitros de agua",
                    WidgetActions.water(c, f.widgetId, 250, f.data));
            // Sleep ignores live and shows only when sleepOffer is set. sleepOpen switches between
            // the wake-up action and the start-sleep action.
            case 5:
                if (!f.sleepOffer) return null;
                return f.sleepOpen
                    ? new Action("☀", "☀  Me desperté", "Terminar el descanso y guardar la noche",
                        FitnessWidget.sleepAction(c, true))
                    : new Action("☾", "☾  A dormir", "Empezar a contar el descanso de esta noche",
                        FitnessWidget.sleepAction(c, false));
            default: return null;
        }
    }

    /**
     * brief selects the short label. Callers reserve title space for the same label they pass
     * here.
     */
    private static void button(RemoteViews v, int id, Face f, Action a, boolean brief) {
        v.setViewVisibility(id, View.VISIBLE);
        v.setInt(id, "setBackgroundResource", f.theme.button);
        v.setTextColor(id, f.theme.onAccent);
        v.setTextViewText(id, brief ? a.brief : a.full);
        // large text + narrow: shrink the button so it doesn't swallow the title
        if (f.width < 150 && f.font > 1.3f) { v.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, 9); v.setViewPadding(id, 6, 0, 6, 0); }
        v.setContentDescription(id, a.desc);
        v.setOnClickPendingIntent(id, a.intent);
    }

    // Chart-first visuals shared by both layouts: daily rings, the water glass, or the family's chart.
    private static Bitmap visual(Context c, Face f, int wPx, int hPx) {
        // The rings always draw, with the height raised to at least 8.
        if (f.type == 1)
            return WidgetDailyCharts.draw(c, f.chartData, 1, wPx, Math.max(8, hPx), f.theme, f.font, false, false);
        // The glass is drawn only when at least 24 high. Shorter type 4 visuals fall through to
        // WidgetCharts below.
        if (f.type == 4 && hPx >= 24) {
            // Drawn at twice the size and tagged density 320, so the bitmap shows at wPx by hPx
            // while keeping twice the detail.
            Bitmap hero = Bitmap.createBitmap(Math.max(1, wPx * 2), Math.max(1, hPx * 2), Bitmap.Config.ARGB_8888);
            hero.setDensity(320);
            Canvas cv = new Canvas(hero);
            cv.scale(2f, 2f);
            // The glass is at most 0.72 of the height wide and centred. For wPx 120 and hPx 50, gw
            // is 36 and the rect spans 42 to 78.
            float gw = Math.min(wPx, hPx * 0.72f);
            WidgetWaterGlass.draw(cv, new RectF((wPx - gw) / 2f, 0f, (wPx + gw) / 2f, hPx),
                f.metric[1] > 0 ? f.metric[0] / f.metric[1] : 0);
            return hero;
        }
        Bitmap b = WidgetCharts.draw(f.chartData, f.type, wPx, hPx, f.tint, f.font, false, f.theme);
        if (b != null && wPx > 0)
            b.setDensity(Math.max(1, Math.round(b.getWidth() * 160f / wPx)));
        return b;
    }

    /**
     * Returns the first pending row (TODO), otherwise the first row that is not a HEAD, or -1
     * when the list is empty or all HEAD.
     */
    private static int nextIndex(Face f) {
        for (int i = 0; i < f.list.size(); i++) if (f.list.get(i).style == FitnessWidget.Row.TODO) return i;
        for (int i = 0; i < f.list.size(); i++) if (f.list.get(i).style != FitnessWidget.Row.HEAD) return i;
        return -1;
    }

    private static String nextText(Face f) {
        int i = nextIndex(f);
        // An empty list or an all-HEAD list falls back to the plain subtitle.
        if (i < 0) return f.subtitle;
        FitnessWidget.Row r = f.list.get(i);
        // With no pending row, a DONE row means everything is done.
        if (r.style == FitnessWidget.Row.DONE) return f.type == 0 ? "Todas marcadas hoy" : "Todo hecho hoy";
        // Type 2 says "Ahora:" and the others "Sigue:". The value is appended after " · " only
        // when it is non-empty, for example "Sigue: Agua · 2 l".
        return (f.type == 2 ? "Ahora: " : "Sigue: ") + r.text + (r.value.isEmpty() ? "" : " · " + r.value);
    }

    private static boolean tappable(Face f, FitnessWidget.Row r) {
        // Unlike action, this does not check signedIn, _day_reset or the empty state. It needs
        // only the current day, data, and canTap.
        return f.current && f.data != null && FitnessWidget.canTap(f.type, r);
    }

    private static void rowTap(Context c, RemoteViews row, Face f, int i) {
        FitnessWidget.Row r = f.list.get(i);
        if (tappable(f, r)) FitnessWidget.rowTap(c, row, r, f.type, f.widgetId, f.data);
    }

    // Segmented meter for meals and habits with 2..12 items; otherwise one continuous bar.
    private static int segments(Face f) {
        // A goal of 8 gives 8 segments. A goal of 1 or 15 gives 0, which means one continuous bar.
        // Fractional goals are rounded.
        return (f.type == 0 || f.type == 6) && f.metric[1] >= 2 && f.metric[1] <= 12
            ? (int) Math.round(f.metric[1]) : 0;
    }

    // Fit the title by its rendered width, leaving room for the action chip; falls back to the
    // short label. Returns whether a label fit.
    private static boolean title(Context c, RemoteViews v, Face f, int tw, String reserved, float hSp, int chipPad) {
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        Paint bold = new Paint();
        bold.setTypeface(Typeface.DEFAULT_BOLD);
        bold.setTextSize(dm.scaledDensity * hSp);
        // The chip is measured at the user's font scale and converted back to dp, then chipPad plus
        // 4 is added for its padding.
        float chipW = reserved == null ? 0 : bold.measureText(reserved) / dm.density + chipPad + 4;
        // The label itself is always measured at 10 sp, whatever hSp the chip used.
        bold.setTextSize(dm.scaledDensity * 10);
        // For example, tw 120 with a chip measuring 8 dp and chipPad 16 gives a chip width of 28,
        // so avail is 120 - 38 - 28 - 3 = 51.
        float avail = tw - 38 - chipW - 3;
        String label = FitnessWidget.label(f.type, f.width);
        // Tries the label chosen for this widget width first, then the label for width 0.
        if (bold.measureText(label) / dm.density > avail) label = FitnessWidget.label(f.type, 0);
        boolean fits = bold.measureText(label) / dm.density <= avail;
        // When neither label fits, the title is blanked and the callers recolour the headline with
        // the tint instead.
        v.setTextViewText(R.id.widget_title, fits ? label : "");
        return fits;
    }

    // ---- STRIP: header, one headline, one subtitle line, and either a side chart or a bottom chart.
    private static RemoteViews strip(Context c, Face f) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_strip);
        // Strips under 64 high get the tighter pad of 4, others get 7.
        int pad = f.height < 64 ? 4 : 7;
        dress(c, v, f, pad);
        // The font scale is capped at 1.5 only for these height estimates.
        float fs = Math.min(1.5f, f.font);
        int innerW = f.width - (pad + INSET) * 2, innerH = f.height - (pad + INSET) * 2;
        boolean roomy = f.width >= 150;
        Action act = action(c, f);
        boolean wantChart = chartType(f.type) && f.empty == null;
        boolean wantRows = !chartType(f.type) && f.empty == null;

        // Narrow strips put a brief action in the title row; wider ones use the side button.
        int btnWidth = 0;
        // Below 150 wide the brief action goes in the title row. Wider strips use the side button,
        // which is brief below 230 and reserves 48 or 88 plus a 10 gap.
        if (act != null && !roomy) {
            button(v, R.id.widget_quick, f, act, true);
        } else if (act != null) {
            button(v, R.id.widget_open, f, act, f.width < 230);
            btnWidth = (f.width < 230 ? 48 : 88) + 10;
        }
        // A side chart needs a roomy strip, a chart type other than 1 or 4, and either no action
        // or a width of at least 230. Types 1 and 4 always use the bottom slot.
        boolean side = wantChart && f.type != 4 && f.type != 1 && roomy && (act == null || f.width >= 230);
        boolean dailySide = f.type == 1 && wantChart;
        // Gives the chart 0.9 of 1.9 shares of what remains. With innerW 200 and no button, the
        // chart gets (200 - 10) * 0.9 / 1.9, which rounds to 90.
        int sideW = side ? Math.round((innerW - 10 - btnWidth) * 0.90f / 1.90f) : 0;
        // daily's rings replace the headline
        int titleW = innerW - btnWidth - (side ? sideW + 10 : 0);
        // Title space is reserved only for the brief chip in the title row, because the side
        // button's width is already subtracted.
        boolean titleFits = title(c, v, f, titleW,
                act != null && !roomy ? act.brief : null, 10, 16);

        int headPx = Math.round(15 * fs), numPx = Math.round(20 * fs), subPx = Math.round(13 * fs);
        String sub = f.empty != null ? f.empty : (wantRows ? nextText(f) : f.subtitle);
        boolean slot = wantChart && !side;
        // slotPx counts the headline, unless the daily rings replace it, plus a bottom chart of 8
        // (or 22 for daily) and a 4 gap.
        int slotPx = dailySide ? 0 : numPx;
        slotPx += slot ? (dailySide ? 22 : 8) + 4 : 0;
        // height the body needs below the header
        int need = slotPx + (!wantRows && f.empty == null ? 0 : subPx);
        // The header always shows for daily. Otherwise it shows when there is room for it plus the
        // body. For example, height 80 with pad 7 gives innerH 58. Type 3 with no action then
        // needs 20 + 12 = 32, and 15 + 32 = 47 fits.
        boolean header = dailySide
            || (act != null && !roomy && innerH >= numPx + headPx)
            || innerH >= headPx + need;
        v.setViewVisibility(R.id.widget_header, header ? View.VISIBLE : View.GONE);
        v.setViewVisibility(R.id.widget_headline, dailySide ? View.GONE : View.VISIBLE);
        v.setTextViewText(R.id.widget_headline, FitnessWidget.metricText(f.title.toString()));
        v.setTextViewTextSize(R.id.widget_headline, TypedValue.COMPLEX_UNIT_SP, roomy ? 19 : 17);
        // Without a visible title, the headline takes the tint so the face still carries its
        // colour.
        if (!header || !titleFits) v.setTextColor(R.id.widget_headline, f.tint);

        // ONE line under the headline, and only when no bottom chart takes that space.
        int headsPx = (header ? headPx : 0) + (dailySide ? 0 : numPx);
        // The subtitle is allowed 1 unit of slack and is never shown above a bottom chart.
        boolean subShown = !sub.isEmpty() && !slot && (innerH - headsPx) >= subPx - 1;
        v.setViewVisibility(R.id.widget_subtitle, subShown ? View.VISIBLE : View.GONE);
        v.setTextViewText(R.id.widget_subtitle, sub);

        if (slot) {
            // The bottom chart height is clamped between 6 and 12, or up to 30 for daily. It uses
            // the full width unless a roomy strip's button takes part of it.
            int hPx = Math.max(6, Math.min(innerH - headsPx - 4, dailySide ? 30 : 12));
            int wPx = Math.max(24, innerW - (roomy ? btnWidth : 0));
            v.setViewVisibility(R.id.widget_chart_bottom, View.VISIBLE);
            v.setImageViewBitmap(R.id.widget_chart_bottom, visual(c, f, wPx, hPx));
            v.setContentDescription(R.id.widget_chart_bottom, WidgetCharts.description(f.chartData, f.type));
        }
        if (side) {
            v.setViewVisibility(R.id.widget_chart, View.VISIBLE);
            v.setImageViewBitmap(R.id.widget_chart, visual(c, f, Math.max(24, sideW), Math.max(16, innerH)));
            v.setContentDescription(R.id.widget_chart, WidgetCharts.description(f.chartData, f.type));
        }
        return v;
    }

    // ---- TILE: header with an optional action button, headline, subtitle.
    //   Wide:   text column on the left, chart or rows on the right.
    //   Narrow: visual-first families fill the body with their visual; others show
    //           a bottom chart, or the meter and the next row.
    private static RemoteViews tile(Context c, Face f) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_tile);
        // Tiles use a fixed pad of 10 around the content.
        int pad = 10;
        dress(c, v, f, pad);
        float fs = Math.min(1.5f, f.font);
        int innerW = f.width - (pad + INSET) * 2, innerH = f.height - (pad + INSET) * 2;
        boolean wide = innerW >= 200;
        Action act = action(c, f);
        boolean wantChart = chartType(f.type) && f.empty == null;
        boolean wantRows = !chartType(f.type) && f.empty == null;

        WidgetTheme t = f.theme;
        // Type 0 in its row view drops the meal action, so no button or title chip is shown.
        if (f.type == 0 && wantRows) act = null;
        // The button stays brief unless the tile is wide and the widget is at least 260 wide.
        boolean brief = !wide || f.width < 260;
        int colW = wide ? (innerW - 12) / 2 : innerW;
        if (act != null) button(v, R.id.widget_quick, f, act, brief);
        // The title is fitted to one column, reserving space for the exact button label at 11 sp
        // with chipPad 18.
        boolean titleFits = title(c, v, f, colW, act == null ? null : (brief ? act.brief : act.full), 11, 18);
        if (!titleFits) v.setTextColor(R.id.widget_headline, f.tint);
        v.setTextViewText(R.id.widget_headline, FitnessWidget.metricText(f.title.toString()));
        // The headline is 18 sp when innerW is under 100, otherwise 22.
        v.setTextViewTextSize(R.id.widget_headline, TypedValue.COMPLEX_UNIT_SP, innerW < 100 ? 18 : 22);
        String sub = f.empty != null ? f.empty : f.subtitle;
        v.setTextViewText(R.id.widget_subtitle, sub);
        // The empty message may wrap to 3 lines.
        if (f.empty != null) v.setInt(R.id.widget_subtitle, "setMaxLines", 3);

        int headPx = Math.round(16 * fs), subPx = Math.round(15 * fs), numPx = Math.round(26 * fs);

        // Wide tiles split into two columns with a 12 gutter. The right column holds the chart or
        // the rows.
        if (wide && (wantChart || wantRows)) {
            v.setViewVisibility(R.id.widget_side, View.VISIBLE);
            int sideW = (innerW - 12) / 2;
            if (wantChart) {
                v.setViewVisibility(R.id.widget_chart, View.VISIBLE);
                v.setImageViewBitmap(R.id.widget_chart, visual(c, f, sideW, innerH));
                v.setContentDescription(R.id.widget_chart, WidgetCharts.description(f.chartData, f.type));
            } else {
                v.setViewVisibility(R.id.widget_rows_side, View.VISIBLE);
                v.removeAllViews(R.id.widget_rows_side);
                int rhPx = f.type == 0 ? 36 : 26;
                // Fits as many rows as the height allows, at least 1. For example, innerH 100 at
                // 26 per row gives 3.
                int max = Math.max(1, innerH / rhPx);
                int added = 0;
                // first pass: pending rows (TODO); second pass: the rest
                for (int pass = 0; pass < 2 && added < max; pass++)
                    for (int i = 0; i < f.list.size() && added < max; i++) {
                        FitnessWidget.Row r = f.list.get(i);
                        // Pass 0 keeps only TODO rows and pass 1 the rest, skipping HEAD rows. List
                        // order is kept within each pass.
                        if (r.style == FitnessWidget.Row.HEAD
                                || (r.style == FitnessWidget.Row.TODO) != (pass == 0)) continue;
                        RemoteViews row = FitnessWidget.row(c, r, sideW, rhPx, tappable(f, r), false);
                        // The tap intent is attached only when the row is tappable, matching the
                        // flag passed to FitnessWidget.row.
                        rowTap(c, row, f, i);
                        v.addView(R.id.widget_rows_side, row);
                        added++;
                    }
            }
            // The meter goes under the text in the left column.
            if (wantRows) meter(c, v, f, innerW - sideW - 12);
        } else {
            // budget is what remains below the header.
            int budget = innerH - headPx - 4; // headline is one line
            // Narrow visual-first types return early. The rings hide the headline and take its
            // height, while the glass keeps the headline and uses what remains. The visual is
            // skipped when it would be under 24 high.
            if (wantChart && visualFirst(f.type)) {
                boolean rings = f.type == 1;
                if (rings) v.setViewVisibility(R.id.widget_headline, View.GONE);
                int vh = budget - (rings ? 0 : numPx) - 3, vw = innerW;
                v.setViewVisibility(R.id.widget_subtitle, View.GONE);
                if (vh >= 24) {
                    v.setViewVisibility(R.id.widget_chart_top, View.VISIBLE);
                    v.setImageViewBitmap(R.id.widget_chart_top, visual(c, f, vw, vh));
                    v.setContentDescription(R.id.widget_chart_top, WidgetCharts.description(f.chartData, f.type));
                }
                return v;
            }
            // subtitle only when enough height stays for the chart or rows below it
            int needSub = subPx + (wantChart ? 30 : wantRows ? 32 : 0);
            boolean subShown = !sub.isEmpty() && (budget - numPx) >= needSub;
            // An empty message stays visible even when the height check fails.
            v.setViewVisibility(R.id.widget_subtitle, subShown ? View.VISIBLE : f.empty != null ? View.VISIBLE : View.GONE);
            int usedByLines = numPx + (subShown ? subPx : 0);
            int visH = budget - usedByLines;
            // The bottom chart needs at least 14 of height and is drawn 6 shorter to leave a
            // margin.
            if (wantChart && visH >= 14) {
                v.setViewVisibility(R.id.widget_chart_bottom, View.VISIBLE);
                v.setImageViewBitmap(R.id.widget_chart_bottom, visual(c, f, innerW, visH - 6));
                v.setContentDescription(R.id.widget_chart_bottom, WidgetCharts.description(f.chartData, f.type));
            } else if (wantRows) {
                meter(c, v, f, innerW);
                // For example, budget 90 minus 26 for the headline and 15 for the subtitle, minus
                // 12 for the meter, leaves 37. The row is then min(31, 34) = 31 high and not
                // compact, since 37 is not under 30.
                int rh = budget - usedByLines - 12; // height left after the meter
                int ni = nextIndex(f);
                if (ni >= 0 && rh >= 22) {
                    v.setViewVisibility(R.id.widget_rows, View.VISIBLE);
                    v.removeAllViews(R.id.widget_rows);
                    FitnessWidget.Row r = f.list.get(ni);
                    RemoteViews row = FitnessWidget.row(c, r, innerW, Math.min(rh - 6, 34), tappable(f, r), rh < 30);
                    rowTap(c, row, f, ni);
                    v.addView(R.id.widget_rows, row);
                }
            }
        }
        return v;
    }

    private static void meter(Context c, RemoteViews v, Face f, int wPx) {
        // Skipped entirely when the goal is zero or negative.
        if (f.metric[1] <= 0) return;
        v.setViewVisibility(R.id.widget_meter, View.VISIBLE);
        v.setImageViewBitmap(R.id.widget_meter,
            WidgetCharts.meter(Math.max(24, wPx), 6, f.metric[0], f.metric[1], f.tint, segments(f)));
        // Both values are rounded in the spoken text, for example "3 de 8 completados".
        v.setContentDescription(R.id.widget_meter,
            Math.round(f.metric[0]) + " de " + Math.round(f.metric[1]) + " completados");
    }
}
