/*
 * Builds a LinearLayout strip of ColorCircleView swatches from the colorChooserColors array
 * resource and keeps one swatch marked selected. populateColors must run before getSelectedColor
 * or setSelectedColor, because it creates the colorViews list they iterate. It also selects the
 * first swatch without notifying the listener. Taps go through one shared click listener that
 * clears every swatch, selects the tapped one and reports its color.
 */
package com.obledor.fishingplan.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.obledor.fishingplan.R;

import java.util.ArrayList;

public class ColorChooserLayout extends LinearLayout {

    private OnColorSelectedListener colorSelectedListener;
    private ArrayList<ColorCircleView> colorViews;
    /**
     * Each constructor overwrites the 32 default with a dimension in pixels.
     */
    private int circleSize = 32;

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private OnClickListener colorClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            if (view instanceof ColorCircleView) {
                for (ColorCircleView item : colorViews) {
                    item.setSelected(false);
                }
                view.setSelected(true);
                if (colorSelectedListener != null)
                    colorSelectedListener.onColorSelected(((ColorCircleView) view).getColor());
            }
        }
    };

    public ColorChooserLayout(Context context) {
        super(context);
        circleSize = (int) getResources().getDimension(R.dimen.chooser_color_circle_size);
    }

    public ColorChooserLayout(Context context, AttributeSet aSet) {
        super(context, aSet);
        TypedArray preferences = context.obtainStyledAttributes(aSet, R.styleable.ChooseColorCircleView);
        // Reads index 0 of the ChooseColorCircleView styleable and falls back to the
        // chooser_color_circle_size dimension; the float is truncated to int.
        circleSize = (int) preferences.getDimension(0, getResources().getDimension(R.dimen.chooser_color_circle_size));
        preferences.recycle();
    }

    public ColorChooserLayout(Context context, AttributeSet aSet, int defStyle) {
        super(context, aSet, defStyle);
        TypedArray preferences = context.obtainStyledAttributes(aSet, R.styleable.ChooseColorCircleView, defStyle, 0);
        circleSize = (int) preferences.getDimension(0, getResources().getDimension(R.dimen.chooser_color_circle_size));
        preferences.recycle();
    }

    public void populateColors(OnColorSelectedListener listener) {
        setColorSelectedListener(listener);
        invalidate();
        colorViews = new ArrayList<ColorCircleView>();
        int[] colorsArray = getResources().getIntArray(R.array.colorChooserColors);
        // One LayoutParams object is shared by every swatch, so square params of circleSize make
        // each view square.
        LinearLayout.LayoutParams layoutParams = new LayoutParams(circleSize, circleSize);
        for (int color : colorsArray) {
            ColorCircleView view = new ColorCircleView(getContext());
            view.setLayoutParams(layoutParams);
            view.setColor(color);
            view.setOnClickListener(colorClickListener);
            addView(view);
            colorViews.add(view);
        }
        // Selecting the first swatch here does not call the listener.
        if (!colorViews.isEmpty())
            colorViews.get(0).setSelected(true);
    }

    public OnColorSelectedListener getColorSelectedListener() {
        return colorSelectedListener;
    }

    public void setColorSelectedListener(OnColorSelectedListener colorSelectedListener) {
        this.colorSelectedListener = colorSelectedListener;
    }

    /**
     * Returns the first selected swatch's color, or 0 when none is selected. 0 also equals a fully
     * transparent color value.
     */
    public int getSelectedColor() {
        for (ColorCircleView view : colorViews) {
            if (view.isSelected())
                return view.getColor();
        }
        return 0;
    }

    /**
     * The listener is called even when no swatch has this color; in that case every swatch ends up
     * unselected.
     */
    public void setSelectedColor(int color) {
        for (ColorCircleView view : colorViews) {
            view.setSelected(view.getColor() == color);
        }
        if (colorSelectedListener != null)
            colorSelectedListener.onColorSelected(color);
    }
}
