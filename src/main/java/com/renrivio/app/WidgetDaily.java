/*
 * Builds the RemoteViews for the full-size daily widget from a prepared Face. supports decides
 * which sizes and types may use it. render hands short, large-font water and sleep faces to
 * WidgetCompact; otherwise it fills the widget_daily layout. It hides every optional section, sets
 * the shared chrome, then adds an optional action button and status banner, and finally one body:
 * an empty-state message, a headline with a drawn chart, or a paged list of meal or habit rows.
 * Each section subtracts its height from a running avail budget, so the body gets whatever height
 * is left.
 */
package com.renrivio.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

final class WidgetDaily {
    /**
     * Both sides must be at least 110, and the type must be 0, 1, 3, 4, 5 or 6, so a 110x200 type
     * 2 widget returns false.
     */
    static boolean supports(int type, int w, int h) {
        return w >= 110 && h >= 110
                && (type == 0 || type == 1
                || type == 3 || type == 4
                || type == 5 || type == 6);
    }

    /**
     * Converts dp to whole pixels, so at density 2.75 dp(c, 12) is 33.
     */
    private static int dp(Context c, int n) {
        return Math.round(n * c.getResources().getDisplayMetrics().density);
    }

    static RemoteViews render(Context c, WidgetCompact.Face f) {
        // Short type 4 or 5 faces with a font scale above 1.3 use the compact renderer. At font
        // 1.4, height 140 goes compact and height 150 stays here.
        if (f.height < 150 && f.font > 1.3f
                && (f.type == 4 || f.type == 5)) {
            return WidgetCompact.render(c, f);
        }
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_daily);
        // Start from a known state by emptying the row container and hiding every optional
        // section, so later branches only reveal what they fill.
        v.removeAllViews(R.id.widget_rows);
        for (int id : new int[]{R.id.widget_headline, R.id.widget_chart, R.id.widget_rows, R.id.widget_footer,
                R.id.widget_stamp, R.id.widget_detail, R.id.widget_page}) {
            v.setViewVisibility(id, View.GONE);
        }
        // avail is the body's height budget: height minus both paddings minus 20 for the title
        // row, so height 200 gives 156.
        int pad = 12, inner = f.width - pad * 2, avail = f.height - pad * 2 - 20;
        float font = Math.min(1.5f, f.font);
        boolean large = f.width >= 250 && f.height >= 250;
        boolean health = f.type == 4 && f.height >= 150;
        v.setViewPadding(R.id.widget_root, dp(c, pad), dp(c, pad), dp(c, pad), dp(c, pad));
        v.setInt(R.id.widget_root, "setBackgroundResource", f.theme.background);
        v.setImageViewResource(R.id.widget_icon, PhoneSurfaces.ICONS[f.type]);
        v.setInt(R.id.widget_icon, "setColorFilter", f.tint);
        v.setTextViewText(R.id.widget_title, health ? "Salud" : FitnessWidget.label(f.type, f.width));
        v.setTextColor(R.id.widget_title, f.theme.ink);
        v.setTextColor(R.id.widget_brand, f.theme.dim);
        for (int id : new int[]{R.id.widget_subtitle, R.id.widget_stamp, R.id.widget_detail, R.id.widget_page}) {
            v.setTextColor(id, f.theme.dim);
        }
        v.setTextColor(R.id.widget_headline, f.theme.ink);
        v.setTextViewText(R.id.widget_headline, f.title);
        v.setOnClickPendingIntent(R.id.widget_root, PhoneSurfaces.open(c, f.type));
        v.setContentDescription(R.id.widget_root, PhoneSurfaces.LABELS[f.type] + ". " + f.title + ". " + f.subtitle
                + ". " + f.status);

        // WidgetDay.display sets _day_reset when it zeroes an earlier day's snapshot. Such a face
        // gets the new-day banner and no write actions.
        boolean closed = f.data != null && f.data.optBoolean("_day_reset");
        boolean interactive = f.signedIn && f.current && f.data != null && f.empty == null && !closed;
        PendingIntent action = null;
        String actionText = null;
        String actionLabel = null;
        // At most one action button is chosen, by type. The sleep toggle depends only on
        // sleepOffer, not on interactive.
        if (f.type == 0 && interactive && f.nextMeal != null) {
            actionText = "Registrar";
            actionLabel = "Registrar " + f.nextMeal.optString("name") + " como consumida";
            action = WidgetActions.meal(c, f.widgetId, f.nextMeal, f.data);
        } else if (f.type == 4 && interactive) {
            actionText = "+ 1 vaso";
            actionLabel = "Agregar un vaso de 250 mililitros";
            action = WidgetActions.water(c, f.widgetId, 250, f.data);
        } else if (f.type == 5 && f.sleepOffer) {
            actionText = f.sleepOpen ? "Me desperté" : "A dormir";
            actionLabel = actionText;
            action = FitnessWidget.sleepAction(c, f.sleepOpen);
        }
        if (action != null) {
            // Button height scales with font, from 26 at font 1.0 on a short face up to 32 * 1.5 =
            // 48 on a tall one, and is taken from avail.
            int buttonHeight = Math.round((f.height < 150 ? 26 : 32) * font);
            avail -= buttonHeight;
            v.setViewVisibility(R.id.widget_footer, View.VISIBLE);
            v.setInt(R.id.widget_open, "setHeight", dp(c, buttonHeight));
            v.setTextViewText(R.id.widget_open, actionText);
            if (f.theme.minimal) {
                v.setInt(R.id.widget_open, "setBackgroundResource", f.theme.button);
                v.setTextColor(R.id.widget_open, f.theme.onAccent);
            }
            v.setContentDescription(R.id.widget_open, actionLabel);
            v.setOnClickPendingIntent(R.id.widget_open, action);
        }

        // Precedence: the day-reset notice overrides any status text. Otherwise a non-empty status
        // wins, then a stale-date notice, then the offline notice.
        String banner = WidgetActions.status(c);
        if (closed) {
            banner = "Nuevo día · actualizando";
        } else if (banner.isEmpty() && !f.current && f.data != null) {
            banner = "Datos del " + f.data.optString("date");
        } else if (banner.isEmpty() && !NetworkStatus.connected(c)) {
            banner = "Sin conexión · guardado";
        }
        if (!banner.isEmpty()) {
            int stampHeight = Math.round(13 * font);
            avail -= stampHeight;
            v.setViewVisibility(R.id.widget_stamp, View.VISIBLE);
            v.setInt(R.id.widget_stamp, "setHeight", dp(c, stampHeight));
            v.setTextViewText(R.id.widget_stamp, banner);
            // The banner's spoken description is f.status, not the banner text.
            v.setContentDescription(R.id.widget_stamp, f.status);
        }

        // With an empty message the body is just that text, but a footer and banner set above
        // still show.
        if (f.empty != null) {
            v.setViewVisibility(R.id.widget_detail, View.VISIBLE);
            v.setTextViewText(R.id.widget_detail, f.empty);
            return v;
        }

        // Meals and habits are shown as a list; every other type as a chart.
        boolean listType = f.type == 0 || f.type == 6;
        if (!listType) {
            // Types 3 and 5 get a headline above the chart: 24 high with 18sp text when inner is
            // under 120, else 32 high with 25sp, both scaled by font.
            if (f.type == 3 || f.type == 5) {
                int headline = Math.round((inner < 120 ? 24 : 32) * font);
                avail -= headline;
                v.setViewVisibility(R.id.widget_headline, View.VISIBLE);
                v.setInt(R.id.widget_headline, "setHeight", dp(c, headline));
                v.setTextViewTextSize(R.id.widget_headline, TypedValue.COMPLEX_UNIT_SP,
                        inner < 120 ? 18 : 25);
                String shown = f.title.toString();
                if (f.type == 3) {
                    shown = WidgetDailyCharts.number(f.metric[0]) + " pasos";
                }
                v.setTextViewText(R.id.widget_headline, FitnessWidget.metricText(shown));
            }
            v.setViewVisibility(R.id.widget_chart, View.VISIBLE);
            // The chart takes the full inner width and the remaining height, never below 8 even
            // when earlier sections used up avail.
            v.setImageViewBitmap(R.id.widget_chart, WidgetDailyCharts.draw(c, f.chartData, f.type, inner,
                    Math.max(8, avail), f.theme, font, large, health));
            v.setContentDescription(R.id.widget_chart, WidgetDailyCharts.description(f.chartData, f.type, health));
            return v;
        }

        String key = f.type == 6 ? "habits" : "meals";
        // A missing array gives count 0. Pages and display still come out as 1, and the loop adds
        // no rows.
        JSONArray rows = f.data.optJSONArray(key);
        int count = rows == null ? 0 : rows.length();
        // A slot is a row plus a gap (6 large, 2 otherwise), and visible adds one gap back because
        // the last row needs none. With avail 156 at font 1.0, not large, item is 26 and visible
        // is (156 + 2) / 26 = 6.
        int item = Math.round((large ? 38 : 24) * font) + (large ? 6 : 2);
        int visible = Math.max(1, (avail + (large ? 6 : 2)) / item);
        if (count > visible) {
            // Leave room for the page indicator.
            avail -= 18;
            // With 8 rows, avail drops to 138 and visible to (138 + 2) / 26 = 5.
            visible = Math.max(1, (avail + (large ? 6 : 2)) / item);
        }
        // Ceiling division gives 2 pages for 8 rows at 5 per page. It is never below 1, so
        // floorMod cannot divide by zero.
        int pages = Math.max(1, (count + visible - 1) / visible);
        // The stored index is wrapped into range. The page + 1 sent by the indicator returns to
        // the first page after the last, and an index left over after rows shrink stays valid.
        int page = Math.floorMod(PhoneSurfaces.prefs(c).getInt("page_" + f.widgetId, 0), pages);
        // The last page of 8 rows at 5 per page shows 3, and those rows stretch to fill avail: 138
        // / 3 - 2 = 44.
        int display = Math.max(1, Math.min(visible, count - page * visible));
        int itemHeight = Math.max(1, avail / display - (large ? 6 : 2));
        if (pages > 1) {
            v.setViewVisibility(R.id.widget_page, View.VISIBLE);
            v.setTextViewText(R.id.widget_page, (page + 1) + " / " + pages + "  ›");
            // The data Uri and the request code 4900 + widgetId keep each widget's page intent
            // distinct, and FLAG_UPDATE_CURRENT refreshes its page extra on every render.
            Intent next = new Intent(c, PhoneSurfaces.PROVIDERS[f.type])
                    .setAction(FitnessWidget.PAGE)
                    .setData(Uri.parse("efwidget://page/" + f.widgetId + "/" + f.type))
                    .putExtra("widget", f.widgetId)
                    .putExtra("page", page + 1)
                    .putExtra("owner", HealthAccount.owner(c));
            v.setOnClickPendingIntent(R.id.widget_page, PendingIntent.getBroadcast(c, 4900 + f.widgetId, next,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        v.setViewVisibility(R.id.widget_rows, View.VISIBLE);
        for (int i = page * visible; i < Math.min(count, (page + 1) * visible); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            String title = row.optString("name");
            if (!large && title.contains(":")) title = title.substring(0, title.indexOf(':'));
            // Details appear only on tall enough rows: meal time and kcal at 44 or more, habit
            // status at 60 or more.
            String detail = f.type == 0 && itemHeight >= 44
                    ? row.optString("time") + " · " + row.optInt("kcal") + " kcal"
                    : f.type == 6 && itemHeight >= 60
                    ? (row.optBoolean("done") ? "Completado hoy" : "Pendiente hoy")
                    : "";
            FitnessWidget.Row state = FitnessWidget.Row.done(row.optBoolean("done"), title, detail);
            RemoteViews line = FitnessWidget.row(c, state, inner, Math.min(itemHeight, avail), interactive,
                    itemHeight < 44);
            line.setInt(R.id.row_text, "setMaxLines", itemHeight >= 70 * font ? 2 : 1);
            // Text size is row height divided by 3.5 times font, clamped to 11..22 sp, so a
            // 44-high row at font 1.0 gets about 12.6 sp.
            line.setTextViewTextSize(R.id.row_text, TypedValue.COMPLEX_UNIT_SP,
                    Math.max(11, Math.min(22, itemHeight / (3.5f * font))));
            // Rows 48 or taller get a larger mark at 48% of the row, up to 34. A 60-high row gives
            // 29, with text at 0.55 of that, up to 18.
            if (itemHeight >= 48) {
                int size = Math.min(34, Math.round(itemHeight * .48f));
                line.setInt(R.id.row_mark, "setWidth", dp(c, size));
                line.setInt(R.id.row_mark, "setHeight", dp(c, size));
                line.setTextViewTextSize(R.id.row_mark, TypedValue.COMPLEX_UNIT_SP,
                        Math.min(18, size * .55f));
            }
            line.setViewPadding(R.id.row_space, 0, dp(c, (large ? 6 : 2) / 2), 0,
                    dp(c, large ? 3 : 1));
            // Meal rows are tappable only when interactive and with a positive id. Habit rows
            // always are, calling WidgetActions.habit when interactive and PhoneSurfaces.open
            // otherwise.
            if (interactive && f.type == 0 && row.optLong("id") > 0) {
                line.setOnClickPendingIntent(R.id.row_root,
                        WidgetActions.meal(c, f.widgetId, row, f.data));
            }
            if (f.type == 6) {
                line.setOnClickPendingIntent(R.id.row_root, interactive
                        ? WidgetActions.habit(c, f.widgetId, row, f.data)
                        : PhoneSurfaces.open(c, 6));
            }
            line.setContentDescription(R.id.row_root,
                    (row.optBoolean("done") ? "Desmarcar " : "Marcar ") + row.optString("name"));
            v.addView(R.id.widget_rows, line);
        }
        return v;
    }
}
