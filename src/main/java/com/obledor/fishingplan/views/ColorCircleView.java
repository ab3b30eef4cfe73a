/*
 * Draws a circular swatch filled with one color and, while selected, a ring of the same color
 * around it. setColor sets both colors and rebuilds the paints, and setSelected forces a redraw so
 * the ring appears or disappears.
 */
package com.obledor.fishingplan.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.obledor.fishingplan.R;

public class ColorCircleView extends View {

    private int borderColor = Color.TRANSPARENT;
    private int fillColor = Color.TRANSPARENT;
    private float borderWidth;
    private float innerInset;
    private Paint borderPaint;
    private Paint fillPaint;

    @Override
    public void setSelected(boolean c) {
        super.setSelected(c);
        invalidate();
    }

    public ColorCircleView(Context context) {
        super(context);
        setSelected(false);
        initPaints();
    }

    private void initPaints() {
        borderWidth = getResources().getDimensionPixelSize(R.dimen.chooser_circle_border_width);
        // The gap between ring and fill uses the same dimension as the ring width, so both are
        // equally wide.
        innerInset = getResources().getDimensionPixelSize(R.dimen.chooser_circle_border_width);
        borderPaint = new Paint();
        fillPaint = new Paint();

        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setAntiAlias(true);

        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
    }

    public int getColor() {
        return this.fillColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The circle is centred on half the larger measured side, so square layout params keep it
        // inside the view.
        float diam = Math.max(getMeasuredWidth(), getMeasuredHeight());
        float center = diam / 2;
        float radius = center;
        if (isSelected())
            canvas.drawCircle(center, center, radius - borderWidth / 2f, borderPaint);
        canvas.drawCircle(center, center, radius - borderWidth - innerInset, fillPaint);
    }

    public void setColor(int color) {
        this.fillColor = color;
        this.borderColor = color;
        // initPaints captures the colors at creation, so the paints must be rebuilt after the
        // colors change.
        initPaints();
        invalidate();
    }
}
