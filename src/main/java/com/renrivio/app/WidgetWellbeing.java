/*
 * Renders a home-screen widget that shows a wellbeing score and four factor scores. render reads
 * the day's data from the snapshot and resets the shared daily layout. It then sets padding,
 * theme, header, footer stamp and accessibility text, and calls draw to paint everything else into
 * the chart image. draw sizes a canvas and draws a heart whose outline carries one colored arc per
 * factor, with the overall score in its middle. Depending on space, it then adds either a
 * two-by-two grid of factor cards or a one-line coverage caption. Position i links NAMES[i] and
 * COLORS[i] to factors[i].
 */
package com.renrivio.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

final class WidgetWellbeing {
    /**
     * Grid card labels, matched to the factors array by index, not by the factor's own label.
     */
    private static final String[] NAMES = {
            "Dieta", "Sueño", "Entrenamiento", "Hidratación",
    };
    /**
     * Opaque accent colors in the same order as NAMES, passed through darken on light themes.
     */
    private static final int[] COLORS = {
            0xFF22C55E, 0xFFA07AF8, 0xFFF59E0B, 0xFF22D3EE,
    };

    static RemoteViews render(Context ctx, JSONObject snap, int id, int width, int height) {
        JSONObject data = WidgetDay.display(snap, 11, System.currentTimeMillis());
        JSONObject wellbeing = data == null ? null : data.optJSONObject("wellbeing");
        WidgetTheme theme = WidgetTheme.get(ctx);
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_daily);
        views.removeAllViews(R.id.widget_rows);
        // The layout is shared, so every optional child is hidden first; only the stamp and the
        // chart are shown again below.
        for (int view : new int[] {R.id.widget_rows, R.id.widget_headline, R.id.widget_subtitle,
                R.id.widget_footer, R.id.widget_stamp, R.id.widget_detail, R.id.widget_page}) {
            views.setViewVisibility(view, View.GONE);
        }
        // Widgets narrower than 160 get 8 units of padding, others 12. The same pad is taken twice
        // from each chart dimension.
        int pad = width < 160 ? 8 : 12;
        views.setViewPadding(R.id.widget_root, dp(ctx, pad), dp(ctx, pad),
                dp(ctx, pad), dp(ctx, pad));
        views.setInt(R.id.widget_root, "setBackgroundResource", theme.background);
        views.setImageViewResource(R.id.widget_icon, R.drawable.ic_widget_wellbeing);
        views.setInt(R.id.widget_icon, "setColorFilter", theme.tint(11));
        views.setTextViewText(R.id.widget_title, "Bienestar");
        views.setTextColor(R.id.widget_title, theme.ink);
        views.setTextColor(R.id.widget_brand, theme.dim);
        // Font scale is capped at 1.5. The title's sp size is limited to 16 / fontScale, so with
        // fontScale 1.3 and width 200 it becomes min(13, 12.3) = 12.3.
        float fontScale = Math.min(1.5f,
                ctx.getResources().getConfiguration().fontScale);
        views.setTextViewTextSize(R.id.widget_title, android.util.TypedValue.COMPLEX_UNIT_SP,
                Math.min(width >= 180 ? 13.0f : 11.0f, 16.0f / fontScale));
        views.setViewVisibility(R.id.widget_header, height >= 90 ? View.VISIBLE : View.GONE);
        views.setOnClickPendingIntent(R.id.widget_root, PhoneSurfaces.open(ctx, 11));
        // Signed-out users see a prompt, and draw gets null, so the heart shows only its outline
        // and a dash.
        boolean signedIn = !HealthAccount.owner(ctx).isEmpty();
        String description = signedIn ? description(wellbeing) : "Inicia sesión para ver tu bienestar";
        views.setContentDescription(R.id.widget_root, description);
        // Space for the footer is reserved only at height 220 or more; for example, fontScale 1.2
        // reserves round(18.0) = 18.
        int footerPx = height >= 220 ? Math.round(15.0f * fontScale) : 0;
        if (footerPx > 0) {
            views.setViewVisibility(R.id.widget_stamp, View.VISIBLE);
            views.setTextViewTextSize(R.id.widget_stamp, android.util.TypedValue.COMPLEX_UNIT_SP, 10.0f);
            views.setTextColor(R.id.widget_stamp, theme.dim);
            views.setTextViewText(R.id.widget_stamp, !signedIn ? "Inicia sesión"
                    : wellbeing == null ? "Actualiza tus registros de hoy"
                    : wellbeing.optInt("coverage") + "/4 con registros · metas de hoy");
        }
        // Must use the same height >= 90 test as the header visibility above, or the chart
        // overlaps the header or leaves a gap.
        int headerPx = height >= 90 ? 20 : 0;
        views.setViewVisibility(R.id.widget_chart, View.VISIBLE);
        // Floors of 48 by 24 keep the bitmap usable when very small. With width 250, height 240,
        // pad 12 and fontScale 1, the chart is 226 by 181.
        Bitmap chart = draw(ctx, signedIn ? wellbeing : null,
                Math.max(48, width - 2 * pad),
                Math.max(24, height - 2 * pad - headerPx - footerPx), theme);
        views.setImageViewBitmap(R.id.widget_chart, chart);
        views.setContentDescription(R.id.widget_chart, description);
        return views;
    }

    private static int dp(Context ctx, int value) {
        return Math.round(value * ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * Builds spoken text from the overall score and at most the first four factors, skipping
     * entries that are not objects. A null score reads "sin evaluar", giving for example
     * "Bienestar: 72 de 100. Sueño: sin registro. ".
     */
    static String description(JSONObject wellbeing) {
        if (wellbeing == null) return "Bienestar sin registros de hoy. Abre la app para actualizar.";
        StringBuilder out = new StringBuilder("Bienestar: ")
                .append(wellbeing.isNull("score") ? "sin evaluar"
                        : wellbeing.optInt("score") + " de 100")
                .append(". ");
        JSONArray factors = wellbeing.optJSONArray("factors");
        for (int i = 0; factors != null && i < Math.min(4, factors.length()); i++) {
            JSONObject factor = factors.optJSONObject(i);
            if (factor == null) continue;
            out.append(factor.optString("label"))
                    .append(": ")
                    .append(factor.isNull("score") ? "sin registro"
                            : factor.optInt("score") + " por ciento")
                    .append(". ");
        }
        return out.toString();
    }

    /**
     * Shape fills pass size 0 because text size has no effect there.
     */
    private static Paint ink(int color, float size, boolean bold) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTypeface(bold
                ? Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
                : Typeface.SANS_SERIF);
        return paint;
    }

    static Bitmap draw(Context ctx, JSONObject wellbeing, int width, int height, WidgetTheme theme) {
        // Picks a pixel scale so the bitmap holds about 180000 pixels, capped at 2x. For 200 by
        // 100, sqrt(9) = 3 is capped to 2, giving 400 by 200. For 600 by 400 the scale is 0.866,
        // giving 520 by 346.
        float scale = Math.min(2.0f, (float) Math.sqrt(180000d / ((double) width * height)));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scale, scale);
        float fontScale = Math.min(1.5f, ctx.getResources().getConfiguration().fontScale);
        // Wide, tall areas put the grid beside the heart, narrower tall ones put it below, and
        // anything else shows only the heart.
        boolean sideBySide = width >= 300 && height >= 150 * fontScale;
        boolean stacked = !sideBySide && width >= 160 && height >= 175 * fontScale;
        float heartBase = 120.0f;
        // The heart side is clamped to 22..230. Side by side at 400 by 200, it is min(160, 200) -
        // 6 = 154.
        float heart = Math.min(230.0f, Math.max(22.0f,
                Math.min(sideBySide ? width * 0.40f : width,
                        stacked ? height * 0.46f : height) - 6.0f));
        // The heart is centered on any axis it does not share with the grid.
        float dx = sideBySide ? 0 : (width - heart) / 2.0f;
        float dy = stacked ? 0 : (height - heart) / 2.0f;
        canvas.save();
        canvas.translate(dx, dy);
        // The outline is defined in a 120-unit box and scaled to the heart size.
        canvas.scale(heart / heartBase, heart / heartBase);
        Path outline = new Path();
        // The tip is at (60, 104) and the top notch at (60, 30), so the text at x = 60 sits on the
        // center line.
        outline.moveTo(60, 104);
        outline.cubicTo(48, 94, 10, 68, 10, 40);
        outline.cubicTo(10, 12, 44, 7, 60, 30);
        outline.cubicTo(76, 7, 110, 12, 110, 40);
        outline.cubicTo(110, 68, 72, 94, 60, 104);
        outline.close();
        // The fill mixes 5.5% of a pink accent into the panel color.
        Paint pathPaint = ink(blend(theme.panel, 0xFFFF5C80, 0.055f), 0.0f, false);
        canvas.drawPath(outline, pathPaint);
        pathPaint.setColor(theme.track);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeWidth(7.0f);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawPath(outline, pathPaint);
        // Forcing the measure closed makes the length include the closing segment, so the four
        // quarters cover the whole outline.
        PathMeasure measure = new PathMeasure(outline, true);
        float length = measure.getLength();
        JSONArray factors = wellbeing == null ? null : wellbeing.optJSONArray("factors");
        for (int i = 0; i < 4; i++) {
            JSONObject factor = factors == null ? null : factors.optJSONObject(i);
            if (factor == null || factor.isNull("score")) continue;
            // Scores are clamped to 0..100, and zero is skipped because it would draw an empty
            // segment.
            float score = Math.max(0, Math.min(100, factor.optInt("score")));
            if (score <= 0) continue;
            Path segment = new Path();
            // Each factor owns a quarter of the outline, starting 1% into it and spanning up to
            // 22.5% at score 100, so neighboring arcs stay at least 1.5% apart. For example,
            // factor 2 at 60 spans 0.51 to 0.645 of the length.
            measure.getSegment((i / 4.0f + 0.01f) * length,
                    (i / 4.0f + 0.01f + 0.225f * score / 100.0f) * length, segment, true);
            pathPaint.setColor(theme.light ? darken(COLORS[i]) : COLORS[i]);
            canvas.drawPath(segment, pathPaint);
        }
        Paint valuePaint = ink(theme.ink, 30.0f, true);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        // The score is drawn in heart units, so it scales with the heart.
        canvas.drawText(wellbeing == null || wellbeing.isNull("score") ? "—"
                : Integer.toString(wellbeing.optInt("score")), 60.0f, 64.0f, valuePaint);
        // The small caption under the score appears only when the heart is at least 70 units.
        if (heart >= 70.0f) {
            valuePaint = ink(theme.dim, 8.0f, false);
            valuePaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(wellbeing == null || wellbeing.isNull("score") ? "Sin datos" : "de 100",
                    60.0f, 77.0f, valuePaint);
        }
        // Restores the untranslated canvas so the grid below uses plain widget coordinates.
        canvas.restore();

        if (sideBySide || stacked) {
            float contentX = sideBySide ? heart + 14.0f : 0.0f;
            // Beside the heart, the grid is centered vertically on a nominal 150 * fontScale
            // height; below the heart, it starts 8 units under it.
            float contentY = sideBySide ? Math.max(0.0f,
                    (height - 150.0f * fontScale) / 2.0f) : heart + 8.0f;
            float usableW = width - contentX - 8.0f;
            float cellW = usableW / 2.0f;
            // Two rows share the remaining height, each capped at 90 * fontScale.
            float cellH = Math.min(90.0f * fontScale, (height - contentY - 8.0f) / 2.0f);
            for (int i = 0; i < 4; i++) {
                JSONObject factor = factors == null ? null : factors.optJSONObject(i);
                // Index i maps to column i % 2 and row i / 2, with an 8-unit gap between cells.
                float x = contentX + (i % 2) * (cellW + 8.0f);
                float y = contentY + (i / 2) * (cellH + 8.0f);
                int accent = theme.light ? darken(COLORS[i]) : COLORS[i];
                canvas.drawRoundRect(new RectF(x, y, x + cellW, y + cellH), 12, 12,
                        ink(blend(theme.panel, accent, 0.065f), 0.0f, false));
                canvas.drawCircle(x + 10.0f, y + 12.0f * fontScale, 2.7f,
                        ink(accent, 0.0f, false));
                Paint paint = ink(theme.ink,
                        Math.min(11.0f * fontScale, cellW / 8.0f), true);
                canvas.drawText(fit(NAMES[i], paint, cellW - 26.0f), x + 18.0f,
                        y + 16.0f * fontScale, paint);
                paint = ink(theme.ink, Math.min(24.0f * fontScale, cellH * 0.34f), true);
                canvas.drawText(factor == null || factor.isNull("score") ? "—"
                        : factor.optInt("score") + "%", x + 9.0f, y + cellH * 0.61f, paint);
                // The value line is drawn only when the cell has room between the percentage and
                // the bar.
                if (cellH >= 75.0f * fontScale) {
                    paint = ink(theme.dim, 9.0f * fontScale, false);
                    canvas.drawText(fit(factor == null ? "Sin registro"
                            : factor.optString("value"), paint, cellW - 18.0f),
                            x + 9.0f, y + cellH - 15.0f, paint);
                }
                // A 4-unit progress bar at the foot of each cell. Its full-width track is always
                // drawn, even without data.
                RectF track = new RectF(x + 9.0f, y + cellH - 8.0f,
                        x + cellW - 9.0f, y + cellH - 4.0f);
                canvas.drawRoundRect(track, 2, 2, ink(theme.track, 0.0f, false));
                if (factor != null && !factor.isNull("score")) {
                    // The fill is scaled by the clamped score; a 100-unit track at score 45 fills
                    // 45 units.
                    track.right = track.left + track.width()
                            * Math.max(0, Math.min(100, factor.optInt("score"))) / 100.0f;
                    canvas.drawRoundRect(track, 2, 2, ink(accent, 0.0f, false));
                }
            }
        } else {
            // The compact layout adds a coverage caption only when both the area and the heart are
            // large enough; it is drawn at the bottom edge, which may overlap the heart's lower
            // margin.
            if (height >= 105 && heart >= 95.0f) {
                Paint paint = ink(theme.dim, 9.0f, false);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(wellbeing == null ? "Registra tus cuatro pilares"
                                : wellbeing.optInt("coverage") + "/4 pilares registrados",
                        width / 2.0f, height - 1.0f, paint);
            }
        }
        return bitmap;
    }

    /**
     * Returns the text unchanged when it fits. Otherwise it drops trailing characters until text
     * plus an ellipsis fits, and ends with only the ellipsis if nothing does.
     */
    private static String fit(String text, Paint paint, float width) {
        if (paint.measureText(text) <= width) return text;
        String ellipsis = "…";
        while (!text.isEmpty() && paint.measureText(text + ellipsis) > width) {
            text = text.substring(0, text.length() - 1);
        }
        return text + ellipsis;
    }

    /**
     * Mixes each channel linearly and drops alpha, so the result is opaque. Blending 0xFF000000
     * with 0xFFFFFFFF at 0.5 gives rgb(128, 128, 128).
     */
    private static int blend(int base, int accent, float amount) {
        return Color.rgb(Math.round(Color.red(base) * (1 - amount) + Color.red(accent) * amount),
                Math.round(Color.green(base) * (1 - amount) + Color.green(accent) * amount),
                Math.round(Color.blue(base) * (1 - amount) + Color.blue(accent) * amount));
    }

    /** Caps the brightness so accent colors stay readable on light themes. */
    private static int darken(int color) {
        // Hue and saturation are kept; HSVToColor returns an opaque color with brightness at most
        // 0.56.
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = Math.min(0.56f, hsv[2]);
        return Color.HSVToColor(hsv);
    }

}
