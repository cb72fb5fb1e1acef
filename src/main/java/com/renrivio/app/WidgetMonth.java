/*
 * Draws a month-long activity calendar into a bitmap for a home-screen widget. render hides the
 * other widget views, reads the "consistency.days" array and "date" from the data, sizes a
 * supersampled bitmap and hands drawing to paintFull. Month turns those inputs into the current
 * month's grid layout and a count of active days; both painters build their own Month. paint is a
 * second, more compact painter that switches to a strip of recent days in small areas. Cell
 * colours are blends of theme colours with the tint, and contrast picks the day-number colour on
 * strong cells.
 */
package com.renrivio.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RemoteViews;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pure renderer: monthly calendar from the dated activity history. */
final class WidgetMonth {

    /**
     * Parses the reference date, falling back to the device clock when parsing fails. It keeps
     * only records dated inside that month, keyed by ISO date, so a later duplicate date replaces
     * an earlier one. active counts kept days up to today that are not flagged "future" and have
     * level 2 or more.
     */
    static final class Month {
        final YearMonth month;
        final LocalDate today;
        final Map<String, JSONObject> days = new HashMap<>();
        final int offset;
        final int rows;
        int active;

        Month(JSONArray source, String date) {
            LocalDate parsed;
            try { parsed = LocalDate.parse(date); }
            catch (Exception ignored) { parsed = LocalDate.now(); }
            today = parsed;
            month = YearMonth.from(today);
            // getValue runs Monday=1 to Sunday=7, so offset is the number of blank cells (0 to 6)
            // before day 1; a month starting on Wednesday gets offset 2.
            offset = month.atDay(1).getDayOfWeek().getValue() - 1; // week starts on Monday
            // Ceiling of cells over 7: offset 6 with 31 days gives (6+31+6)/7 = 6 rows, and a
            // 28-day February starting Monday gives 34/7 = 4.
            rows = (offset + month.lengthOfMonth() + 6) / 7;
            for (int i = 0; source != null && i < source.length(); i++) {
                JSONObject day = source.optJSONObject(i);
                if (day == null) continue;
                try {
                    // A missing or malformed "date" throws and the record is dropped by the catch
                    // below.
                    LocalDate d = LocalDate.parse(day.optString("date"));
                    if (YearMonth.from(d).equals(month)) days.put(d.toString(), day);
                } catch (Exception ignored) {}
            }
            // ISO yyyy-MM-dd strings sort like dates, so the string comparison keeps days on or
            // before today.
            for (Map.Entry<String, JSONObject> entry : days.entrySet()) {
                if (entry.getKey().compareTo(today.toString()) <= 0
                        && !entry.getValue().optBoolean("future")
                        && entry.getValue().optInt("level") >= 2) active++;
            }
        }

        /**
         * Linear grid index, with slot % 7 as column and slot / 7 as row; day 1 with offset 2
         * lands in slot 2.
         */
        int slot(int day) { return offset + day - 1; }

        /**
         * Spanish month name plus year, using the MONTHS table.
         */
        String title() {
            return MONTHS[month.getMonthValue() - 1] + " " + month.getYear();
        }
    }

    static final String[] MONTHS = {
        "Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio",
        "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"
    };

    /**
     * Every call makes a new centred anti-aliased Paint; fills pass size 0 because only the colour
     * matters.
     */
    static Paint pen(int color, float size, boolean bold) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setTextSize(size);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(Typeface.create(Typeface.SANS_SERIF,
                bold ? Typeface.BOLD : Typeface.NORMAL));
        return p;
    }

    /** Month grid drawn into any rectangle; small areas get a strip of recent days. */
    static void paint(Canvas g, JSONArray source, String date, boolean available,
                      float w, float h, int tint, float font, WidgetTheme theme) {
        Month cal = new Month(source, date);
        // Indexed by clamped level 0 to 3: empty track, 22% tint, 60% tint, full tint.
        int[] colors = {theme.track, blend(theme.panel, tint, 0.22f),
                blend(theme.panel, tint, 0.60f), tint};

        // Short or narrow areas get a single row of recent days instead of the month grid.
        if (h < 75f || w < 110f) {
            // One cell per 9 units of width, clamped to 1..14; w = 100 gives 11 cells.
            int cols = Math.max(1, Math.min(14, (int) (w / 9f)));
            // Clamped at day 1, so early in the month fewer cells are drawn: today = 5 with 11
            // columns starts at day 1 and draws 5 cells from the left of the centred span.
            int first = Math.max(1, cal.today.getDayOfMonth() - cols + 1);
            // Cells are at most 18 units and never taller than the area.
            float cell = Math.min(18f, Math.min(w / cols, h));
            float left = (w - cols * cell) / 2f;
            for (int day = first; day <= cal.today.getDayOfMonth(); day++) {
                JSONObject d = cal.days.get(cal.month.atDay(day).toString());
                // Days without a record, or with no history, use the plain track colour; this
                // strip does not check the "future" flag.
                Paint p = pen(d != null && available
                        ? colors[Math.max(0, Math.min(3, d.optInt("level")))] : theme.track, 0, false);
                g.drawRoundRect(new RectF(left, (h - cell) / 2f, left + cell - 2f,
                        (h + cell) / 2f), 3, 3, p);
                left += cell;
            }
            return;
        }

        Paint title = pen(theme.ink, Math.min(font * 12f, 16f), true);
        g.drawText(cal.title(), w / 2f, title.getTextSize(), title);
        // The 18-unit gap leaves room for the weekday initials drawn 6 units above the grid.
        float top = title.getTextSize() + 18f;
        // The summary line is only reserved on tall areas.
        float footer = h >= 180f ? 24f : 0f;
        float cellW = Math.min(48f, w / 7f);
        // Rows share whatever height remains after the title and footer, capped at 44 per cell.
        float cellH = Math.min(44f, (h - top - footer) / cal.rows);
        float left = (w - cellW * 7f) / 2f;
        Paint head = pen(theme.dim, Math.min(font * 10f, 12f), false);
        String[] names = {"L", "M", "X", "J", "V", "S", "D"};
        for (int i = 0; i < 7; i++) {
            g.drawText(names[i], left + cellW * (i + 0.5f), top - 6f, head);
        }
        for (int day = 1; day <= cal.month.lengthOfMonth(); day++) {
            LocalDate dayDate = cal.month.atDay(day);
            JSONObject rec = cal.days.get(dayDate.toString());
            // A day is coloured only with history available, a record, no "future" flag and a date
            // not after today.
            boolean known = available && rec != null && !rec.optBoolean("future")
                    && !dayDate.isAfter(cal.today);
            int level = known ? Math.max(0, Math.min(3, rec.optInt("level"))) : 0;
            int slot = cal.slot(day);
            RectF box = new RectF(left + (slot % 7) * cellW + 2f, top + (slot / 7) * cellH + 2f,
                    left + (slot % 7 + 1) * cellW - 2f, top + (slot / 7 + 1) * cellH - 2f);
            // Very small cells can collapse once the 2-unit inset is removed; those are skipped.
            if (box.width() <= 0f || box.height() <= 0f) continue;
            int color = known ? colors[level] : blend(theme.panel, theme.track, 0.35f);
            g.drawRoundRect(box, Math.min(8f, cellH / 4f), Math.min(8f, cellH / 4f),
                    pen(color, 0, false));
            // Today gets an extra tinted outline on top of its fill.
            if (dayDate.equals(cal.today)) {
                Paint frame = pen(tint, 0, false);
                frame.setStyle(Paint.Style.STROKE);
                frame.setStrokeWidth(1.4f);
                g.drawRoundRect(box, Math.min(8f, cellH / 4f), Math.min(8f, cellH / 4f), frame);
            }
            if (cellH >= 16f) {
                // Levels 2 and 3 get a contrast colour in bold; future days use a faded dim
                // colour.
                int number = known && level >= 2 ? contrast(color)
                        : (dayDate.isAfter(cal.today) ? blend(theme.panel, theme.dim, 0.55f) : theme.dim);
                Paint text = pen(number, Math.min(font * 12f, cellH * 0.48f),
                        known && level >= 2);
                // Ascent is negative, so shifting the baseline by half of ascent plus descent
                // centres the digits vertically in the box.
                g.drawText(Integer.toString(day), box.centerX(),
                        box.centerY() - (text.ascent() + text.descent()) / 2f, text);
            }
        }
        if (footer > 0f) {
            Paint note = pen(theme.dim, font * 10f, false);
            // Singular wording only when exactly one day counts.
            String summary = available ? cal.active + (cal.active == 1 ? " día entrenado este mes"
                    : " días entrenados este mes") : "Sin historial disponible";
            g.drawText(summary, w / 2f, h - 3f, note);
        }
    }

    static RemoteViews render(Context context, JSONObject data, int width, int height) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.fitness_widget);
        WidgetTheme theme = WidgetTheme.get(context);
        views.setInt(R.id.widget_root, "setBackgroundResource", theme.background);
        views.setViewPadding(R.id.widget_root, 0, 0, 0, 0);
        for (int id : new int[]{R.id.widget_header, R.id.widget_titlerow, R.id.widget_subtitle,
                R.id.widget_stamp, R.id.widget_meter, R.id.widget_footer, R.id.widget_rows,
                R.id.widget_detail, R.id.widget_history, R.id.widget_float, R.id.widget_page}) {
            views.setViewVisibility(id, View.GONE);
        }
        // Missing data gives a null source and an empty date, which Month replaces with the device
        // clock.
        JSONObject consistency = data == null ? null : data.optJSONObject("consistency");
        JSONArray source = consistency == null ? null : consistency.optJSONArray("days");
        String date = data == null ? "" : data.optString("date");
        // Keep the bitmap near 117,600 pixels, at most twice the widget size.
        float supersample = Math.min(2f, (float) Math.sqrt(117_600d / Math.max(1, width * height)));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(width * supersample)),
                Math.max(1, Math.round(height * supersample)), Bitmap.Config.ARGB_8888);
        Canvas g = new Canvas(bitmap);
        // Scaling lets all drawing below use widget units instead of bitmap pixels.
        g.scale(supersample, supersample);
        g.save();
        // A 14-unit margin on each side is why paintFull receives width and height minus 28.
        g.translate(14f, 14f);
        paintFull(g, source, date, source != null, width - 28,
                height - 28, theme.tint(9), theme);
        g.restore();
        views.setViewVisibility(R.id.widget_chart, View.VISIBLE);
        views.setImageViewBitmap(R.id.widget_chart, bitmap);
        // A fresh Month supplies the title and count for the accessibility description.
        Month cal = new Month(source, date);
        views.setContentDescription(R.id.widget_chart, "Consistencia de " + cal.title()
                + ". " + (source == null ? "Abre la app para cargar el historial."
                : cal.active + " días entrenados este mes."));
        views.setOnClickPendingIntent(R.id.widget_root, PhoneSurfaces.open(context, 9));
        return views;
    }

    /** Roomy calendar, with a monthly summary beside it when there is room. */
    static void paintFull(Canvas g, JSONArray source, String date, boolean available,
                          float w, float h, int tint, WidgetTheme theme) {
        Month cal = new Month(source, date);
        // Same level ramp as paint with slightly stronger mid tints (24% and 62%).
        int[] colors = {theme.track, blend(theme.panel, tint, 0.24f),
                blend(theme.panel, tint, 0.62f), tint};
        // The side summary panel only appears when there is room for it beside a usable grid.
        boolean wide = w >= 212f && h >= 72f;
        float gridLeft = 0f;
        float gridWidth = w;

        if (wide) {
            float panelWidth = Math.min(w * 0.40f, 140f);
            Paint ink = pen(theme.ink, 15f, true);
            ink.setTextAlign(Paint.Align.LEFT);
            String title = cal.title();
            float size = 15f;
            // Shrinks the title in half-unit steps down to 10 until it fits the panel; if still
            // too wide, the year is dropped below.
            while (size > 10f && ink.measureText(title) > panelWidth - 4f) {
                size -= 0.5f;
                ink.setTextSize(size);
            }
            if (ink.measureText(title) > panelWidth - 4f)
                title = MONTHS[cal.month.getMonthValue() - 1];
            g.drawText(title, 0f, 15f, ink);

            Paint count = pen(available ? tint : theme.dim,
                    Math.min(46f, h * 0.30f), true);
            count.setTextAlign(Paint.Align.LEFT);
            // Keeps the count below the title: h = 100 gives max(52, 15 + 30 + 10) = 55.
            float countY = Math.max(h * 0.52f, 15f + Math.min(46f, h * 0.30f) + 10f);
            g.drawText(available ? String.valueOf(cal.active) : "—",
                    0f, countY, count);
            Paint caption = pen(theme.dim, 11f, false);
            caption.setTextAlign(Paint.Align.LEFT);
            g.drawText(available ? (cal.active == 1 ? "día entrenado" : "días entrenados")
                    : "Sin historial", 0f, countY + 15f, caption);
            // The five-part legend, from lightest to full tint, is drawn only in a wide and tall
            // panel.
            if (panelWidth >= 104f && h >= 120f) {
                float legendX = 0f, legendY = h - 8f, swatch = 11f;
                Paint legend = pen(theme.dim, 9.5f, false);
                legend.setTextAlign(Paint.Align.LEFT);
                g.drawText("Menos", legendX, legendY, legend);
                legendX += legend.measureText("Menos") + 5f;
                for (int i = 0; i < 4; i++) {
                    g.drawRoundRect(new RectF(legendX, legendY - swatch + 1f,
                            legendX + swatch, legendY + 1f), 3, 3,
                            pen(colors[i], 0f, false));
                    legendX += swatch + 3f;
                }
                g.drawText("Más", legendX + 2f, legendY, legend);
            }
            // The grid starts after the panel plus a 14-unit gap and takes the rest of the width.
            gridLeft = panelWidth + 14f;
            gridWidth = w - gridLeft;
        }

        // Weekday initials appear in wide mode or when the area is at least 150 tall.
        float header = wide || h >= 150f ? 14f : 0f;
        float gridTop = header;
        float gridHeight = h - gridTop;
        // Unlike paint, cells stretch to fill the whole grid area with no size cap.
        float cellW = gridWidth / 7f;
        float cellH = gridHeight / cal.rows;
        if (header > 0f) {
            Paint head = pen(theme.dim, 10f, false);
            String[] names = {"L", "M", "X", "J", "V", "S", "D"};
            for (int i = 0; i < 7; i++)
                g.drawText(names[i], gridLeft + cellW * (i + 0.5f), gridTop - 3.5f, head);
        }
        // Gap is 9% of the smaller cell side clamped to 1.5..3.5; a 30-unit cell gets 2.7.
        float gap = Math.max(1.5f, Math.min(3.5f, Math.min(cellW, cellH) * 0.09f));
        float radius = Math.min(9f, Math.min(cellW, cellH) / 3.2f);
        for (int day = 1; day <= cal.month.lengthOfMonth(); day++) {
            LocalDate dayDate = cal.month.atDay(day);
            JSONObject rec = cal.days.get(dayDate.toString());
            boolean known = available && rec != null && !rec.optBoolean("future")
                    && !dayDate.isAfter(cal.today);
            int level = known ? Math.max(0, Math.min(3, rec.optInt("level"))) : 0;
            int slot = cal.slot(day);
            RectF box = new RectF(gridLeft + (slot % 7) * cellW + gap / 2f,
                    gridTop + (slot / 7) * cellH + gap / 2f,
                    gridLeft + (slot % 7 + 1) * cellW - gap / 2f,
                    gridTop + (slot / 7 + 1) * cellH - gap / 2f);
            // Unknown future days are lighter (0.22) than unknown past days (0.45).
            int color = known ? colors[level] : blend(theme.panel, theme.track,
                    dayDate.isAfter(cal.today) ? 0.22f : 0.45f);
            g.drawRoundRect(box, radius, radius, pen(color, 0f, false));
            if (dayDate.equals(cal.today)) {
                Paint frame = pen(tint, 0f, false);
                frame.setStyle(Paint.Style.STROKE);
                frame.setStrokeWidth(1.8f);
                g.drawRoundRect(box, radius, radius, frame);
            }
            // Day numbers are drawn only in wide mode and only when cells are at least 17 units
            // each way.
            if (wide && cellH >= 17f && cellW >= 17f) {
                int number = known && level >= 2 ? contrast(color)
                        : (dayDate.isAfter(cal.today) ? blend(theme.panel, theme.dim, 0.5f) : theme.dim);
                Paint text = pen(number, Math.min(12f, Math.min(cellH, cellW) * 0.42f),
                        known && level >= 2);
                g.drawText(Integer.toString(day), box.centerX(),
                        box.centerY() - (text.ascent() + text.descent()) / 2f, text);
            }
        }
    }

    private static int contrast(int color) {
        // Weighted brightness of the colour on a 0..255 scale, with green counting most.
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color);
        // Bright fills (above 150) get a dark number, darker fills get white.
        return luminance > 150 ? 0xFF101A21 : 0xFFFFFFFF;
    }

    /**
     * Linear mix per channel: amount 0 returns base, 1 returns over; Color.rgb makes the result
     * fully opaque.
     */
    private static int blend(int base, int over, float amount) {
        return Color.rgb(
            Math.round(Color.red(base) * (1f - amount) + Color.red(over) * amount),
            Math.round(Color.green(base) * (1f - amount) + Color.green(over) * amount),
            Math.round(Color.blue(base) * (1f - amount) + Color.blue(over) * amount));
    }
}
