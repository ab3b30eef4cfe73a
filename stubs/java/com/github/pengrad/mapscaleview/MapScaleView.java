// Stand-in for the MapScaleView library view (not served by a registry): a plain line of fixed
// width with the ground distance it spans at the map's zoom and latitude, in metres or kilometres.
package com.github.pengrad.mapscaleview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class MapScaleView extends View {
    private static final float BAR_DP = 100f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private String text = "";

    public MapScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(2 * density);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    /**
     * The map's pixels are dp (256 dp tiles), so one dp spans 156543.03392 * cos(latitude) / 2^zoom
     * metres (Web Mercator) at any screen density.
     */
    public void update(float zoom, double latitude) {
        double metres = BAR_DP * 156543.03392 * Math.cos(Math.toRadians(latitude)) / Math.pow(2, zoom);
        text = metres < 1000 ? Math.round(metres) + " м" : String.format("%.1f км", metres / 1000);
        invalidate();
    }

    /** This view shows metric units only. */
    public void metersOnly() { }

    public String getText() {
        return text;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(
                resolveSize((int) (BAR_DP * density + paint.getStrokeWidth()), widthMeasureSpec),
                resolveSize((int) (paint.getTextSize() * 1.5f + paint.getStrokeWidth()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float lineY = paint.getTextSize() * 1.5f;
        canvas.drawText(text, 0, paint.getTextSize(), paint);
        canvas.drawLine(0, lineY, BAR_DP * density, lineY, paint);
    }
}
