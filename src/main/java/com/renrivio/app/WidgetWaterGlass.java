package com.renrivio.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/** The water widget's glass: an outline narrowing to the base, filled up to the day's fraction. */
final class WidgetWaterGlass {
    private WidgetWaterGlass() {}

    static void draw(Canvas canvas, RectF bounds, double fraction) {
        float level = (float) Math.max(0, Math.min(1, fraction));
        float inset = bounds.width() * 0.14f;
        Path glass = new Path();
        glass.moveTo(bounds.left, bounds.top);
        glass.lineTo(bounds.right, bounds.top);
        glass.lineTo(bounds.right - inset, bounds.bottom);
        glass.lineTo(bounds.left + inset, bounds.bottom);
        glass.close();
        Paint water = new Paint(Paint.ANTI_ALIAS_FLAG);
        water.setColor(PhoneSurfaces.TINTS[4]);
        canvas.save();
        canvas.clipPath(glass);
        canvas.drawRect(bounds.left, bounds.bottom - bounds.height() * level, bounds.right,
                bounds.bottom, water);
        canvas.restore();
        Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(Math.max(1f, bounds.width() * 0.04f));
        outline.setColor(0xFF9CA3AF);
        canvas.drawPath(glass, outline);
    }
}
