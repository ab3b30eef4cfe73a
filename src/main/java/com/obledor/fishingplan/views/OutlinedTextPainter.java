/*
 * Draws one line of text at the canvas origin, optionally over a white stroked halo. The
 * constructor configures the paints, then updateTextMetrics measures a capital A with the drawing
 * paint to set the baseline. This puts the top of the capitals just below y 0, offset by the
 * outline. getHaloPaint and getOutlineOffset expose that paint and offset so callers can size a
 * bitmap to fit.
 */
package com.obledor.fishingplan.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class OutlinedTextPainter {

    private final Paint fillPaint = new Paint();
    private final Paint strokePaint = new Paint();
    private final Paint haloPaint = new Paint();
    private float textBaseline;
    private float outlineSpacing = 2;
    private float halfStroke = (outlineSpacing / 2f) / 2f;
    private float haloWidth = 3;
    private boolean drawHalo = true;

    public OutlinedTextPainter(int textColor, float textSize, float outlineSize, float density, boolean drawHalo) {
        final Paint pf = fillPaint;
        pf.setAntiAlias(true);
        pf.setColor(textColor);
        pf.setStyle(Paint.Style.FILL);
        pf.setTextSize(textSize);

        final Paint ps = strokePaint;
        ps.setAntiAlias(true);
        ps.setColor(textColor);
        ps.setStyle(Paint.Style.STROKE);
        ps.setStrokeWidth(outlineSize);

        final Paint pt = haloPaint;
        // set copies the stroke paint's style, width and anti-alias; only the color is then
        // replaced with opaque white.
        pt.set(ps);
        pt.setARGB(255, 255, 255, 255);

        outlineSpacing = 2f * outlineSize;
        // halfStroke works out to half of outlineSize. With density 2, outlineSize 3 gives spacing
        // 6 and halfStroke 1.5, and haloWidth becomes 4.
        halfStroke = (outlineSpacing / 2f) / 2f;
        haloWidth = density * 2f;
        this.drawHalo = drawHalo;
        // Must run last, because the halo paint gets its text size and width here and the baseline
        // depends on both.
        updateTextMetrics();
    }

    Paint getHaloPaint() {
        return haloPaint;
    }

    void drawOutlinedText(Canvas canvas, String text) {
        if (drawHalo) {
            haloPaint.setStrokeWidth(haloWidth);
            // The baseline sits halfStroke below the measured cap height, leaving room above the
            // glyphs for the outline.
            canvas.drawText(text, 0, textBaseline + halfStroke, haloPaint);
        }

        canvas.drawText(text, 0, textBaseline + halfStroke, fillPaint);
    }

    float getOutlineOffset() {
        return halfStroke;
    }

    /**
     * Call again after changing the fill paint's text size, otherwise the halo size and baseline
     * stay stale.
     */
    void updateTextMetrics() {
        haloPaint.setTextSize(fillPaint.getTextSize());
        haloPaint.setStrokeWidth(haloWidth);

        final Rect textBounds = new Rect();
        // When the halo is drawn, its stroke width is included in the measured height.
        final Paint pt = drawHalo ? haloPaint : fillPaint;

        pt.getTextBounds("A", 0, 1, textBounds);
        textBaseline = textBounds.height();
    }
}
