/*
 * Renders the macros, steps, water and sleep daily widgets from a JSON payload into an offscreen
 * bitmap, and also builds the matching text description for each widget. The static draw entry
 * chooses a supersampling factor, creates the bitmap and a scaled, clipped canvas, and builds a
 * short-lived instance that holds that canvas, the theme, a capped font scale and the typeface. It
 * then dispatches on the numeric type to one layout method. Each layout method sizes itself from w
 * and h in layout units and draws through the shared helpers for text, bars, the ring gauge and
 * the sleep phases. Missing JSON nodes are replaced with empty objects, so optDouble yields NaN
 * and the positive-value checks skip those parts. Steps and sleep can embed a history chart from
 * WidgetCharts, which is drawn as a separate bitmap and stretched into the space left below.
 */
package com.renrivio.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Draws the macros, steps, water and sleep daily widgets. */
final class WidgetDailyCharts {
    /**
     * Shared by every drawing helper; draw has already scaled it, so all coordinates here are
     * layout units of the requested w by h, not bitmap pixels.
     */
    private final Canvas canvas;
    private final WidgetTheme theme;
    /**
     * Font scale that multiplies most text sizes; draw caps it at 1.3 so large system fonts cannot
     * overflow the fixed layouts.
     */
    private final float fs;
    private final Typeface font;

    /**
     * Only draw creates instances, one per render, so the canvas and font are never reused across
     * bitmaps.
     */
    private WidgetDailyCharts(Context context, Canvas canvas, WidgetTheme theme, float fs) {
        this.canvas = canvas;
        this.theme = theme;
        this.fs = fs;
        this.font = context.getResources().getFont(R.font.inter);
    }

    static Bitmap draw(Context context, JSONObject data, int type, int w, int h, WidgetTheme theme,
                       float fs, boolean resizeSafe, boolean healthWidget) {
        // Starts from the chart density, then lowers it so the longer side, once scaled, stays
        // within WidgetCharts.MAX_SIDE pixels.
        float requested = Math.min(WidgetCharts.DENSITY, (float) WidgetCharts.MAX_SIDE / Math.max(w, h));
        // Caps the factor further so the pixel area stays near a 320×595 budget, but never below
        // 1. For example, a 170×280 layout has a quarter of that area, so the square-root term is
        // 2 and quality becomes min(requested, 2).
        float quality = Math.max(1f, Math.min(requested, (float) Math.sqrt(320.0 * 595.0 / (w * h))));
        // Math.max(1, …) keeps both sides positive, because Bitmap.createBitmap rejects a zero
        // width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(w * quality)),
            Math.max(1, Math.round(h * quality)), Bitmap.Config.ARGB_8888);
        // A density of 160 times the factor makes the bitmap's natural size, in dp, equal w by h,
        // so hosts that honour density show it at layout size.
        bitmap.setDensity(Math.round(160f * quality));
        Canvas canvas = new Canvas(bitmap);
        // Scaling before clipping lets every later call use layout units, and the clip cuts off
        // anything a layout draws past w by h.
        canvas.scale(quality, quality);
        canvas.clipRect(0, 0, w, h);
        WidgetDailyCharts chart = new WidgetDailyCharts(context, canvas, theme, Math.min(1.3f, fs));
        // Type codes 1, 3, 4 and 5 are drawn here; any other code returns a blank, transparent
        // bitmap of the right size.
        if (type == 1) chart.macros(data, w, h, resizeSafe);
        else if (type == 3) chart.steps(data, w, h, resizeSafe);
        else if (type == 4) chart.water(data, w, h, healthWidget);
        else if (type == 5) chart.sleep(data, w, h, resizeSafe);
        return bitmap;
    }

    private Paint paint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        return paint;
    }

    /**
     * Draws one line of left-aligned text. When it is wider than max, it is cut to the characters
     * that fit beside an ellipsis, using breakText measured against max minus the ellipsis width.
     */
    private void text(String value, float x, float baseline, float max, float size,
                      int color, boolean bold) {
        // A zero or negative width means there is no room, so the text is skipped rather than
        // reduced to a bare ellipsis.
        if (max <= 0f) return;
        Paint paint = paint(color);
        paint.setTypeface(Typeface.create(font, bold ? Typeface.BOLD : Typeface.NORMAL));
        paint.setTextSize(fs * size);
        if (paint.measureText(value) > max) {
            value = value.substring(0, paint.breakText(value, true,
                Math.max(0, max - paint.measureText("…")), null)) + "…";
        }
        canvas.drawText(value, x, baseline, paint);
    }

    /**
     * Draws a pill-shaped progress bar: a full-width track, then a fill whose width is ratio
     * clamped to 1. A ratio of zero, a negative ratio or NaN fails the check and leaves only the
     * track.
     */
    private void bar(float x, float y, float w, float h, double ratio, int color) {
        canvas.drawRoundRect(new RectF(x, y, x + w, y + h), h / 2, h / 2, paint(theme.track));
        if (ratio > 0) {
            canvas.drawRoundRect(new RectF(x, y, x + w * (float) Math.min(1.0, ratio), y + h),
                h / 2, h / 2, paint(color));
        }
    }

    /**
     * Formats as a whole number with es-MX grouping. NumberFormat's default half-even rounding
     * applies, so 12345.6 becomes "12,346".
     */
    static String number(double value) {
        return NumberFormat.getIntegerInstance(new Locale("es", "MX")).format(value);
    }

    /**
     * Zero or less shows a dash. From 1000 up, it shows thousands through plain, so 12500 becomes
     * "12.5 k" and 3000 becomes "3 k".
     */
    static String shortNumber(double value) {
        if (value <= 0) return "—";
        if (value >= 1000) return String.format(Locale.ROOT, "%s k", plain(value / 1000));
        return number(value);
    }

    /**
     * Values within 0.05 of an integer print as a grouped whole number, so 2.96 gives "3". Other
     * values keep one decimal with a dot, independent of locale, so 2.5 gives "2.5".
     */
    static String plain(double value) {
        return Math.abs(value - Math.round(value)) < .05 ? number(value)
            : String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Returns the child object or an empty one and never null, so callers can chain opt calls
     * without null checks.
     */
    private static JSONObject node(JSONObject data, String key) {
        JSONObject result = data == null ? null : data.optJSONObject(key);
        return result == null ? new JSONObject() : result;
    }

    /**
     * Looks the macro up by its "key" field first. If no entry matches, it falls back to the array
     * position, so an unkeyed array still maps calories, protein, carbs and fat to indexes 0 to 3.
     * An empty object is the last resort.
     */
    private static JSONObject macro(JSONObject data, String key, int fallback) {
        JSONArray macros = data == null ? null : data.optJSONArray("macros");
        for (int i = 0; macros != null && i < macros.length(); i++) {
            JSONObject item = macros.optJSONObject(i);
            if (item != null && key.equals(item.optString("key"))) return item;
        }
        JSONObject result = macros == null ? null : macros.optJSONObject(fallback);
        return result == null ? new JSONObject() : result;
    }

    /**
     * Linear blend where amount is the weight of first, clamped to 0..1. Alpha is dropped, so the
     * result is always opaque; with .26, for example, each channel is 26% of first and 74% of
     * second.
     */
    private static int mix(int first, float amount, int second) {
        float value = Math.max(0, Math.min(1, amount));
        int red = Math.round(Color.red(first) * value + Color.red(second) * (1 - value));
        int green = Math.round(Color.green(first) * value + Color.green(second) * (1 - value));
        int blue = Math.round(Color.blue(first) * value + Color.blue(second) * (1 - value));
        return Color.rgb(red, green, blue);
    }

    /**
     * Draws a 270° ring from 135° to 45° (Android angles run clockwise from three o'clock), split
     * into three macro segments with a calorie percentage disc in the middle.
     */
    private void gauge(float cx, float cy, float size, JSONObject[] macros,
                       int[] colors, JSONObject calories) {
        if (size < 16) return;
        float stroke = Math.max(3f, size * .105f);
        float radius = (size - stroke) / 2f;
        RectF bounds = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        // The angle taken up by half the stroke width. Inset by this amount, the round caps stay
        // inside their segment. For size 100: stroke is 10.5, radius 44.75, capSweep about 6.7°,
        // gap about 20.4°, segmentSweep about 76.4° and the drawn sweep about 62.9°.
        float capSweep = (float) Math.toDegrees((stroke * .5f) / radius);
        float gap = capSweep * 2f + 7f;
        float segmentSweep = (270f - gap * 2f) / 3f;
        for (int i = 0; i < 3; i++) {
            float start = 135f + capSweep + i * (segmentSweep + gap);
            float sweep = Math.max(1f, segmentSweep - capSweep * 2f);
            // The faint track for each segment is the macro colour blended 26% into the theme
            // track colour.
            Paint paint = paint(mix(colors[i], .26f, theme.track));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawArc(bounds, start, sweep, false, paint);
            double target = macros[i].optDouble("max");
            double value = macros[i].optDouble("cur");
            // The fill needs a positive target and value, so NaN or missing data leaves only the
            // track. Above 102% of the target it switches to the OVER colour. Its sweep is clamped
            // to the segment, with at least 0.5° so tiny values still show.
            if (target > 0 && value > 0) {
                paint.setColor(value / target > 1.02 ? WidgetCharts.OVER : colors[i]);
                canvas.drawArc(bounds, start, (float) Math.max(.5, Math.min(1, value / target) * sweep), false, paint);
            }
        }
        // The centre disc sits inside the ring with a gap of at least 3. Gauges too small to give
        // an 8-unit radius stop after the segments.
        float innerRadius = radius - stroke / 2f - Math.max(3f, size * .05f);
        if (innerRadius < 8f) return;
        double target = calories.optDouble("max");
        double value = calories.optDouble("cur");
        boolean over = target > 0 && value > target;
        int ink = over ? WidgetCharts.OVER : theme.calories;
        canvas.drawCircle(cx, cy, innerRadius, paint(mix(theme.calories, .22f, theme.panel)));
        // With no positive target the label is a dash. A NaN value still yields "0%", because
        // Math.round of NaN returns 0.
        String label = target > 0 ? Math.round(100 * value / target) + "%" : "—";
        // This size is in layout units and not multiplied by fs. It shrinks in 0.5 steps until the
        // label fits within 1.7 radii, with 6.5 as the floor.
        float textSize = Math.min(innerRadius * .72f, 28f);
        Paint numberPaint = paint(ink);
        numberPaint.setTypeface(Typeface.create(font, Typeface.BOLD));
        numberPaint.setTextAlign(Paint.Align.CENTER);
        numberPaint.setTextSize(textSize);
        while (textSize > 6.5f && numberPaint.measureText(label) > innerRadius * 1.7f) {
            textSize -= .5f;
            numberPaint.setTextSize(textSize);
        }
        // Moving the baseline down by about a third of the text size centres the digits vertically
        // on cy.
        canvas.drawText(label, cx, cy + textSize * .36f, numberPaint);
    }

    private void macros(JSONObject data, int w, int h, boolean resizeSafe) {
        // The order protein, carbs, fat must match the colors array and the labels below, because
        // all three are indexed together.
        JSONObject[] macros = new JSONObject[]{
            macro(data, "protein", 1), macro(data, "carbs", 2), macro(data, "fat", 3)};
        int[] colors = new int[]{theme.protein, theme.carbs, theme.fat};
        JSONObject calories = macro(data, "calories", 0);
        String calorieText = number(calories.optDouble("cur")) + " / "
            + number(calories.optDouble("max")) + " kcal";

        // Strips under 45 tall get a gauge on the right with the calorie text beside it and return
        // early, skipping the bottom calorie line.
        if (h < 45) {
            float diameter = Math.max(16, Math.min(h - 2, 64));
            gauge(w - diameter / 2f - 1, h / 2f, diameter, macros, colors, calories);
            text(number(calories.optDouble("cur")) + " kcal", 0, Math.min(16, h - 2),
                w - diameter - 6, 12, theme.ink, true);
            if (h >= 28) text("de " + number(calories.optDouble("max")), 0, 28,
                w - diameter - 6, 9, theme.dim, false);
            return;
        }
        // Height kept at the bottom for the calorie line, which is drawn last at h - 3.
        float footerH = resizeSafe ? 20f : 16f;
        float availableH = h - footerH - 4f;
        // Wide, relatively short areas put the gauge on the left with three macro rows on the
        // right. For example, 300×180 without resizeSafe gives availableH 160, which is below 240,
        // so the layout is horizontal.
        boolean horizontal = w >= 200 && availableH < w * .80f;

        if (horizontal) {
            // The gauge is bounded by the height, 46% of the width and a fixed cap. In the 300×180
            // example that is min(160, 138, 170) = 138.
            float diameter = Math.min(Math.min(availableH, w * .46f), resizeSafe ? 230f : 170f);
            gauge(diameter / 2f + 1f, availableH / 2f, diameter, macros, colors, calories);
            float x = diameter + 16f;
            float rightW = w - x;
            // Up to three equal rows, centred vertically within availableH.
            float rowH = Math.min(availableH / 3f, resizeSafe ? 58f : 44f);
            float top = (availableH - rowH * 3f) / 2f;
            String[] labels = new String[]{"Proteína", "Carbohidratos", "Grasas"};
            for (int i = 0; i < 3; i++) {
                float baseline = top + i * rowH;
                double cur = macros[i].optDouble("cur");
                double max = macros[i].optDouble("max");
                // Tall rows put the label near the top of the row, leaving room below for a bar
                // and the gram line. Short rows centre the single line.
                float firstBaseline = rowH >= 30 ? baseline + Math.min(15f, rowH * .42f)
                    : baseline + rowH / 2f + 4f;
                canvas.drawCircle(x + 4, firstBaseline - 4, 4, paint(colors[i]));
                text(labels[i], x + 14, firstBaseline, rightW * .58f, 11, theme.ink, true);
                Paint pct = paint(colors[i]);
                pct.setTypeface(Typeface.create(font, Typeface.BOLD));
                pct.setTextAlign(Paint.Align.RIGHT);
                pct.setTextSize(fs * 11);
                // The right-aligned percentage uses the macro colour and shows a dash when there
                // is no positive target.
                canvas.drawText(max > 0 ? Math.round(100 * cur / max) + "%" : "—",
                    w - 1, firstBaseline, pct);
                // The progress bar and the "cur de max g" line appear only when a row has at least
                // 30 units of height.
                if (rowH >= 30) {
                    bar(x + 14, firstBaseline + 4, rightW - 14, Math.max(3, Math.min(5, rowH * .10f)),
                        max > 0 ? cur / max : 0, colors[i]);
                    text(number(cur) + " de " + number(max) + " g", x + 14,
                        firstBaseline + 4 + Math.min(5, rowH * .10f) + 12, rightW - 14, 9.5f,
                        theme.dim, false);
                }
            }
        } else {
            // A 34-unit footer with per-macro grams is reserved only when there is at least 150 of
            // height; otherwise the gauge gets all the vertical room.
            float footerSpace = availableH >= 150 ? 34f : 0f;
            float diameter = Math.min(Math.min(w - 2, resizeSafe ? 200 : 160),
                availableH - footerSpace - (footerSpace > 0 ? 4 : 0));
            gauge(w / 2f, diameter / 2f + 1f, diameter, macros, colors, calories);
            if (footerSpace > 0) {
                float columnW = w / 3f;
                float top = diameter + 10f;
                // Narrow widgets fall back to one-letter labels so three columns still fit.
                String[] labels = w >= 170 ? new String[]{"Prot.", "Carbs", "Grasas"}
                    : new String[]{"P", "C", "G"};
                for (int i = 0; i < 3; i++) {
                    Paint label = paint(colors[i]);
                    label.setTypeface(Typeface.create(font, Typeface.BOLD));
                    label.setTextAlign(Paint.Align.CENTER);
                    label.setTextSize(fs * 11);
                    canvas.drawText(labels[i], (i + .5f) * columnW, top + 10, label);
                    Paint value = paint(theme.dim);
                    value.setTextAlign(Paint.Align.CENTER);
                    value.setTextSize(fs * 10);
                    value.setTypeface(Typeface.create(font, Typeface.BOLD));
                    canvas.drawText(number(macros[i].optDouble("cur")) + "g",
                        (i + .5f) * columnW, top + 10 + fs * 13, value);
                }
            }
        }
        // Every layout except the compact strip ends with the calorie total on the bottom line, in
        // a larger size when the widget is at least 200 wide.
        text(calorieText, 0, h - 3, w, w >= 200 ? 13 : 10, theme.ink, true);
    }

    /**
     * Steps widget: an optional distance and calorie header, then either a 24-hour bar chart or,
     * with no hourly data, a weekly history or a progress bar.
     */
    private void steps(JSONObject data, int w, int h, boolean resizeSafe) {
        JSONObject node = node(data, "steps");
        JSONArray hourly = node.optJSONArray("hourly");
        float reserved = 0;
        // A "≈ " prefix marks estimated distance and calories; a null field shows a dash in place
        // of the number.
        String estimate = node.optBoolean("estimated") ? "≈ " : "";
        String distance = node.isNull("distance_km") ? "— km"
            : plain(node.optDouble("distance_km")) + " km";
        String calories = node.isNull("active_kcal") ? "— kcal"
            : number(node.optDouble("active_kcal")) + " kcal";
        // The header line appears only from 48 tall, and everything after it is pushed down by the
        // reserved 22.
        if (h >= 48) {
            text(estimate + distance + " · " + calories, 0, 13, w, 10, theme.dim, false);
            reserved = 22;
        }
        // With no hourly breakdown, a week series is shown when there is room (82 tall); otherwise
        // a single progress bar shows cur over max.
        if (hourly == null || hourly.length() == 0) {
            JSONArray week = node.optJSONArray("series");
            if (h >= 82 && week != null && week.length() > 0) {
                text("Últimos 7 días", 0, reserved + 13, w, 10, theme.dim, false);
                history(data, 3, w, h, (int) reserved + 20);
            } else {
                float barH = Math.min(24f, Math.max(7f, (h - reserved) * .24f));
                bar(0, reserved + 6, w, barH,
                    node.optDouble("max") > 0 ? node.optDouble("cur") / node.optDouble("max") : 0, theme.carbs);
                if (h >= 58) text("Sin desglose por hora", 0, reserved + barH + 24, w, 9, theme.dim, false);
            }
            return;
        }
        // In resize-safe mode the hour chart takes only the top 54%, and the rest goes to a note
        // and the weekly history.
        float plotBottom = resizeSafe ? h * .54f : h - 18;
        float plotTop = reserved;
        float plotH = Math.max(4, plotBottom - plotTop - 8);
        float hourW = w / 24f;
        // Starting at 1 keeps the scale positive, so the division below never divides by zero even
        // when every value is 0. Entries without data still count toward the maximum.
        double max = 1;
        for (int i = 0; i < hourly.length(); i++) {
            JSONObject item = hourly.optJSONObject(i);
            max = Math.max(max, item == null ? 0 : item.optDouble("value"));
        }
        for (int i = 0; i < hourly.length(); i++) {
            JSONObject item = hourly.optJSONObject(i);
            // Bars are placed by each entry's own hour field, not its index, so missing hours
            // leave gaps. Entries without data or with an hour outside 0..23 are skipped.
            if (item == null || !item.optBoolean("has_data")) continue;
            int hour = item.optInt("hour", -1);
            if (hour < 0 || hour > 23) continue;
            // Height is proportional to the busiest hour, and the bar is shifted down 5 so it
            // rests on the plot baseline.
            float barH = (float) (plotH * item.optDouble("value") / max);
            canvas.drawRoundRect(new RectF(hour * hourW,
                plotTop + plotH - barH + 5,
                hour * hourW + Math.max(1, hourW - 2),
                plotTop + plotH + 5), 2, 2, paint(theme.carbs));
        }
        int[] labels = new int[]{0, 6, 12, 18};
        for (int hour : labels) {
            Paint label = paint(theme.dim);
            label.setTextSize(fs * 8);
            label.setTypeface(Typeface.create(font, Typeface.NORMAL));
            String value = hour + "h";
            // Each label is centred on its hour's left edge, except 0h, which is left-aligned. The
            // result is clamped so no label runs off either side.
            float x = Math.min(w - label.measureText(value),
                Math.max(0, hour * hourW - (hour == 0 ? 0 : label.measureText(value) / 2)));
            canvas.drawText(value, x, plotBottom + 13, label);
        }
        // The note says whether the hours shown were only those observed, then the history fills
        // the space from 44 below the plot.
        if (resizeSafe) {
            String note = node.optBoolean("hourly_partial")
                ? "Horas observadas · últimos 7 días" : "Últimos 7 días";
            text(note, 0, plotBottom + 37, w, 10, theme.ink, true);
            history(data, 3, w, h, (int) plotBottom + 44);
        }
    }

    /**
     * Skips the chart when fewer than 30 units remain. The WidgetCharts bitmap is stretched to
     * fill the rect from top to the bottom edge, whatever its pixel size.
     */
    private void history(JSONObject data, int type, int w, int h, int top) {
        if (h - top < 30) return;
        Bitmap chart = WidgetCharts.draw(data, type, w, h - top, theme.tint(type), fs, false, theme);
        canvas.drawBitmap(chart, null, new RectF(0, top, w, h), null);
    }

    /**
     * Water widget: a glasses counter and goal status, a grid of timed glass slots or a fallback
     * bar, and in health mode a sleep summary below.
     */
    private void water(JSONObject data, int w, int h, boolean health) {
        JSONObject node = node(data, "water");
        double ml = node.optDouble("cur");
        double goalMl = node.optDouble("max");
        // In the health layout only the top 45% (at least 32) holds water art; the rest is left for
        // the sleep summary.
        float art = health ? Math.max(32, h * .45f) : h;
        // One glass is 250 ml. A positive goal is at least 1 glass, so 2000 ml gives 8 and 100 ml
        // gives 1. A missing goal stays 0, which disables the grid and the bar.
        int goal = goalMl > 0 ? (int) Math.max(1, Math.round(goalMl / 250)) : 0;
        // The 0.02 tolerance counts a nearly full glass, so 1996 ml becomes 7.984 + 0.02, which
        // floors to 8.
        int glasses = (int) Math.floor((ml / 250) + .02);
        int teal = theme.tint(4);
        float titleSize = art >= 96 ? 26 : art >= 64 ? 20 : 15;
        // The headline shows fractional glasses through plain, so 1375 ml against a 2000 ml goal
        // reads "5.5 / 8".
        text(plain(ml / 250) + " / " + (goal > 0 ? goal : "—"), 0, titleSize + 1, w * .58f,
            titleSize, theme.ink, true);
        String goalState = goal == 0 ? "Sin meta" : glasses >= goal ? "Meta cumplida"
            : "Faltan " + (goal - glasses);
        // The goal line turns to the carbs colour only when a real goal is met; with no goal it
        // stays dim.
        Paint goalPaint = paint(glasses >= goal && goal > 0 ? theme.carbs : theme.dim);
        goalPaint.setTypeface(Typeface.create(font, Typeface.BOLD));
        goalPaint.setTextAlign(Paint.Align.RIGHT);
        goalPaint.setTextSize(fs * 10);
        canvas.drawText(goalState, w - 1, titleSize * .9f, goalPaint);

        float gridTop = titleSize + (art >= 64 ? 10 : 6);
        float availableH = art - gridTop;
        // The grid needs a goal and at least 22 units of height; otherwise a thin bar at the
        // bottom of the art area shows the ml fraction.
        if (goal > 0 && availableH >= 22) {
            // The grid has at most 24 slots, even when the goal needs more glasses.
            int slots = Math.min(goal, 24);
            // The waking window defaults to minutes 420 and 1380 of the day (7:00 to 23:00), and
            // -1 means the current time is unknown.
            int wake = node.optInt("wake_min", 420);
            int bed = node.optInt("bed_min", 1380);
            int nowMinute = node.optInt("now_min", -1);
            // A bedtime at or before wake time is taken as the next day, so wake 420 with bed 60
            // becomes bed 1500.
            if (bed <= wake) bed += 1440;
            float spacing = 4;
            int columns = 1;
            float bestScore = -1;
            // Tries every column count and keeps the one whose cells have the largest limiting
            // side (55% of width, or height); ties keep fewer columns. For 8 slots in 300×60, four
            // columns by two rows scores 28 and wins.
            for (int candidate = 1; candidate <= slots; candidate++) {
                int rows = (slots + candidate - 1) / candidate;
                float previewW = (w - spacing * (candidate - 1)) / candidate;
                float previewH = (availableH - spacing * (rows - 1)) / rows;
                float score = Math.min(previewW * .55f, previewH);
                if (score > bestScore) {
                    bestScore = score;
                    columns = candidate;
                }
            }
            int rows = (slots + columns - 1) / columns;
            float cellW = (w - spacing * (columns - 1)) / columns;
            float cellH = Math.min((availableH - spacing * (rows - 1)) / rows, cellW * .9f);
            float gridTopActual = gridTop + Math.max(0, (availableH - (rows * cellH + spacing * (rows - 1))) / 2);
            for (int i = 0; i < slots; i++) {
                float x = (i % columns) * (cellW + spacing);
                float y = gridTopActual + (i / columns) * (cellH + spacing);
                // Each slot gets the midpoint of its share of the waking window, wrapped past
                // midnight. With 7:00 to 23:00 and 8 slots, the shares are 120 minutes and the
                // first time is 8:00.
                int minute = Math.round(wake + ((i + .5f) * (bed - wake) / slots)) % 1440;
                boolean done = i < glasses;
                // A slot counts as missed when it is not yet drunk and its unwrapped midpoint is
                // earlier than the current minute.
                boolean missed = !done && nowMinute >= 0
                    && wake + ((i + .5f) * (bed - wake) / slots) < nowMinute;
                RectF cell = new RectF(x, y, x + cellW, y + cellH);
                float radius = Math.min(cellH / 2, 8);
                if (done) {
                    canvas.drawRoundRect(cell, radius, radius, paint(teal));
                } else {
                    canvas.drawRoundRect(cell, radius, radius, paint(theme.track));
                    if (missed) {
                        Paint outline = paint(0xFFF59E0B);
                        outline.setStyle(Paint.Style.STROKE);
                        outline.setStrokeWidth(1.6f);
                        canvas.drawRoundRect(new RectF(x + .8f, y + .8f, x + cellW - .8f, y + cellH - .8f),
                            radius, radius, outline);
                    }
                }
                // Times appear only in cells at least 24 wide and 13 tall. The font scale applied
                // to them is capped at 1.15 so the clock text fits.
                if (cellW >= 24 && cellH >= 13) {
                    String time = String.format(Locale.ROOT, "%d:%02d", minute / 60, minute % 60);
                    Paint timePaint = paint(done ? theme.onAccent : missed ? 0xFFF59E0B : theme.dim);
                    timePaint.setTypeface(Typeface.create(font, Typeface.BOLD));
                    timePaint.setTextAlign(Paint.Align.CENTER);
                    float timeSize = Math.max(7.5f, Math.min(11, Math.min(cellH * .5f, cellW * .30f)));
                    timePaint.setTextSize(timeSize * Math.min(fs, 1.15f));
                    canvas.drawText(time, x + cellW / 2, y + cellH / 2 + timePaint.getTextSize() * .36f, timePaint);
                }
            }
        } else if (goal > 0 && art >= 30) {
            bar(0, art - 12, w, 8, goalMl > 0 ? ml / goalMl : 0, teal);
        }
        // The sleep summary is drawn only when at least 30 units remain. The translation lets it
        // draw from y = 0, and save and restore undo the translation afterwards.
        if (health && h - art >= 30) {
            canvas.save();
            canvas.translate(0, art + 4);
            sleepSummary(node(data, "sleep"), w, (int) (h - art - 4));
            canvas.restore();
        }
    }

    /**
     * Shows a duration headline, a date subtitle from 35 tall and phase details from 45 tall, with
     * the phases placed 35 down and given the remaining height.
     */
    private void sleepSummary(JSONObject node, int w, int h) {
        String value = node.optBoolean("has_data")
            ? duration(node.optDouble("hours")) : "Sin registro";
        text("Sueño · " + value, 0, 14, w, 11, theme.ink, true);
        if (h >= 35) text(node.optBoolean("has_data")
            ? "Última noche · " + node.optString("date") : "Registra tu descanso",
            0, 29, w, 8, theme.dim, false);
        if (h >= 45) phases(node, w, h - 35, 35);
    }

    /**
     * Rounds to whole minutes before splitting, so 7.5 gives "7h 30m" and 7.999 gives "8h 0m". A
     * NaN input gives "0h 0m", because Math.round of NaN is 0.
     */
    static String duration(double hours) {
        int minutes = (int) Math.round(hours * 60);
        return (minutes / 60) + "h " + (minutes % 60) + "m";
    }

    /**
     * The large flag is the resizeSafe value from draw. It gives the phases a taller area and adds
     * the weekly history underneath.
     */
    private void sleep(JSONObject data, int w, int h, boolean large) {
        JSONObject node = node(data, "sleep");
        JSONArray phases = node.optJSONArray("phases");
        // Without phases: a history chart when there is a series and room, otherwise a
        // duration-over-goal bar, with the goal text once the widget is 62 tall.
        if (phases == null || phases.length() == 0) {
            text("Sin fases medidas", 0, 13, w, 10, theme.dim, false);
            JSONArray week = node.optJSONArray("series");
            if (h >= 64 && week != null && week.length() > 0) {
                history(data, 5, w, h, 22);
            } else if (h >= 36) {
                bar(0, Math.max(22, h * .35f), w, Math.max(7, Math.min(24, h * .20f)),
                    node.optDouble("max") > 0 ? node.optDouble("hours") / node.optDouble("max") : 0, theme.tint(5));
                if (h >= 62) text("Meta · " + duration(node.optDouble("max")),
                    0, h - 5, w, 11, theme.dim, false);
            }
            return;
        }
        String quality = node.optString("quality", "");
        text(quality.isEmpty() ? "Duración registrada" : "Duración · " + quality,
            0, 13, w, 10, theme.dim, false);
        // Large widgets give the phases at least 52, or 52% of the height, and start the history
        // 36 below that value. Small ones give the phases everything below the 21-unit header.
        int barY = large ? Math.max(52, (int) (h * .52f)) : h - 21;
        phases(node, w, barY, 21);
        if (large) history(data, 5, w, h, barY + 36);
    }

    /**
     * Draws the phases inside the band that starts at top and is h tall, sized by each phase's
     * share of the total hours. Only the zero-or-negative total is rejected below.
     */
    private void phases(JSONObject node, int w, int h, int top) {
        JSONArray phases = node.optJSONArray("phases");
        if (phases == null || phases.length() == 0) {
            if (h >= 16) text("Sin fases medidas", 0, top + 13, w, 9, theme.dim, false);
            return;
        }
        double total = 0;
        for (int i = 0; i < phases.length(); i++) total += phases.optJSONObject(i).optDouble("hours");
        if (total <= 0) return;
        float x = 0;
        // Colours by key: deep, light and rem get the first three, and any other key uses the
        // fourth.
        int[] colors = new int[]{0xFF5578FF, 0xFF7CCEFF, 0xFFBC87FF, 0xFFFF9B70};
        // Bands of 60 or more get one row per phase, each with a label and a bar whose length is
        // that phase's share of the total.
        if (h >= 60) {
            float rowH = (float) h / phases.length();
            for (int i = 0; i < phases.length(); i++) {
                JSONObject phase = phases.optJSONObject(i);
                String key = phase.optString("key");
                int color = colors[key.equals("deep") ? 0 : key.equals("light") ? 1
                    : key.equals("rem") ? 2 : 3];
                float rowTop = top + i * rowH;
                text(phase.optString("label") + " · " + duration(phase.optDouble("hours")),
                    0, rowTop + Math.min(17, rowH * .45f), w,
                    Math.min(13, Math.max(9, rowH * .28f)), color, false);
                bar(0, rowTop + rowH * .58f, w, Math.max(4, Math.min(22, rowH * .28f)),
                    phase.optDouble("hours") / total, color);
            }
            return;
        }
        // Shorter bands get one stacked bar, with each segment's width proportional to hours and 2
        // trimmed off as a gap. For w 200 and hours 1, 3, 1, the segments are 40, 120 and 40.
        float inset = 4;
        float actualBarH = Math.max(8, Math.min(16, h * .14f));
        for (int i = 0; i < phases.length(); i++) {
            JSONObject phase = phases.optJSONObject(i);
            float segment = (float) (w * phase.optDouble("hours") / total);
            String key = phase.optString("key");
            int color = colors[key.equals("deep") ? 0 : key.equals("light") ? 1
                : key.equals("rem") ? 2 : 3];
            canvas.drawRoundRect(new RectF(x, top, x + Math.max(0, segment - 2),
                top + actualBarH), actualBarH / 2, actualBarH / 2, paint(color));
            x += segment;
        }
        int shownCount = phases.length();
        // The legend uses two columns from 130 wide, and is skipped when its rows would be under
        // 14 tall.
        int columns = w >= 130 ? 2 : 1;
        int rows = (shownCount + columns - 1) / columns;
        float availableH = h - actualBarH - 8;
        if (availableH < rows * 14) return;
        float rowH = availableH / rows;
        float colW = (float) w / columns;
        for (int i = 0; i < shownCount; i++) {
            JSONObject phase = phases.optJSONObject(i);
            String key = phase.optString("key");
            int color = colors[key.equals("deep") ? 0 : key.equals("light") ? 1
                : key.equals("rem") ? 2 : 3];
            float left = (i % columns) * colW;
            float cellTop = top + actualBarH + 8 + (i / columns) * rowH;
            float textSize = Math.max(8, Math.min(12, rowH * .34f));
            canvas.drawCircle(left + inset, cellTop + rowH * .5f - textSize * .35f, 3.5f, paint(color));
            // Rows of 30 or more show the label and a second line with duration and percent (1 of
            // 5 hours gives "20%"); shorter rows fit the label and duration on one line.
            if (rowH >= 30) {
                text(phases.optJSONObject(i).optString("label"), left + 13, cellTop + rowH * .5f - 2,
                    colW - 16, textSize, color, true);
                text(duration(phase.optDouble("hours")) + " · "
                        + Math.round(phase.optDouble("hours") * 100 / total) + "%",
                    left + 13, cellTop + rowH * .5f + textSize + 1, colW - 16, textSize,
                    theme.dim, false);
            } else {
                text(phases.optJSONObject(i).optString("label") + " "
                    + duration(phases.optJSONObject(i).optDouble("hours")),
                    left + 13, cellTop + rowH * .5f + textSize * .3f, colW - 16, textSize, color, true);
            }
        }
    }

    /**
     * Extends the WidgetCharts description with step details for type 3 and sleep details for type
     * 5 or when health art is shown. Phrases are appended in display order.
     */
    static String description(JSONObject data, int type, boolean healthArt) {
        String result = WidgetCharts.description(data, type);
        if (type == 3) {
            JSONObject node = node(data, "steps");
            if (node.optBoolean("estimated")) result += " Distancia y calorías estimadas según tu perfil.";
            if (node.optBoolean("hourly_partial")) {
                result += " Desglose parcial: solo horas observadas por el sensor.";
            }
            result += " Distancia: " + (node.isNull("distance_km") ? "sin dato"
                : plain(node.optDouble("distance_km")) + " kilómetros") + ". Calorías activas: "
                + (node.isNull("active_kcal") ? "sin dato"
                : number(node.optDouble("active_kcal"))) + ".";
            JSONArray hourly = node.optJSONArray("hourly");
            for (int i = 0; hourly != null && i < hourly.length(); i++) {
                JSONObject item = hourly.optJSONObject(i);
                if (item == null || !item.optBoolean("has_data")) continue;
                // Hourly values go through optInt, so fractional step counts are truncated in the
                // spoken text.
                result += " " + item.optInt("hour") + " horas: " + item.optInt("value") + " pasos.";
            }
        }
        if (type == 5 || healthArt) {
            JSONObject sleep = node(data, "sleep");
            result += " Sueño: " + (sleep.optBoolean("has_data")
                ? duration(sleep.optDouble("hours")) : "sin registro") + ".";
            JSONArray phases = sleep.optJSONArray("phases");
            for (int i = 0; phases != null && i < phases.length(); i++) {
                JSONObject phase = phases.optJSONObject(i);
                result += " " + phase.optString("label") + ": "
                    + duration(phase.optDouble("hours")) + ".";
            }
            // An absent or empty phase list adds an explicit "no phases" sentence, so the
            // description never just stops after the duration.
            if (phases == null || phases.length() == 0) result += " Sin fases medidas.";
        }
        return result;
    }
}
