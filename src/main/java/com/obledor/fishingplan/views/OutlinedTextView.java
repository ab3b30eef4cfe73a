/*
 * Text view whose onDraw replaces normal text drawing with an OutlinedTextPainter: dark grey 12 dp
 * text over a white halo, drawn as one line from the top-left corner. The text size, color and
 * gravity set on the view are not used by this drawing. createOutlinedBitmap renders the same
 * style into a bitmap sized to the text.
 */
package com.obledor.fishingplan.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class OutlinedTextView extends AppCompatTextView {

    private OutlinedTextPainter painter;

    public OutlinedTextView(Context context) {
        this(context, null);
    }

    public OutlinedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OutlinedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final float density = getResources().getDisplayMetrics().density;
        // Sizes are in dp scaled to pixels; at density 2 this gives 24 px text, a 3 px outline and
        // a 4 px halo.
        painter = new OutlinedTextPainter(Color.parseColor("#333333"),
              12 * density, 1.5f * density, density, true);
    }

    public static Bitmap createOutlinedBitmap(Context context, String text) {
        final float density = context.getResources().getDisplayMetrics().density;
        OutlinedTextPainter painter = new OutlinedTextPainter(Color.parseColor("#333333"),
              12 * density, 1.5f * density, density, true);
        // Measuring with the halo paint includes the halo stroke in the bounds.
        Paint paint = painter.getHaloPaint();
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Each side gets the rounded outline offset plus one pixel. A halfStroke of 1.5 rounds to
        // 2, adding 3 px.
        Bitmap output = Bitmap.createBitmap(
              bounds.width() + Math.round(painter.getOutlineOffset()) + 1,
              bounds.height() + Math.round(painter.getOutlineOffset()) + 1,
              Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(output);
        painter.drawOutlinedText(canvas, text);
        return output;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so only this painter's output appears, and newlines in the
        // text are not wrapped.
        painter.drawOutlinedText(canvas, getText().toString());
    }
}
