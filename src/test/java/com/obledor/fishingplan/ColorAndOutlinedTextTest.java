/*
 * Robolectric tests of ColorAndOutlinedTextTest's subjects: ColorChooserLayout inside the mark
 * details screen and on its own, and the bitmap that OutlinedTextView draws for a text. The first
 * test goes through the whole app from a map long click to the saved GPX file. The second builds
 * choosers from attribute sets, and the third renders a label with native graphics and checks its
 * size and pixels.
 */
package com.obledor.fishingplan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.obledor.fishingplan.map.MapFragment;
import com.obledor.fishingplan.map.MarkDetailsFragment;
import com.obledor.fishingplan.util.AppFileUtils;
import com.obledor.fishingplan.views.ColorChooserLayout;
import com.obledor.fishingplan.views.OutlinedTextView;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ColorAndOutlinedTextTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The chooser is expected to hold one child per entry of this array.
     */
    private final int[] colors = context.getResources().getIntArray(R.array.colorChooserColors);

    @Test
    public void markDetailsKeepOneColourSelectedAndSaveIt() throws Exception {
        AppHost host = AppHost.start();
        try {
            // The first-run marker reads true by default, so waiting for false means the first-run
            // work is done before the map is touched.
            AppHost.waitFor(() -> !context.getSharedPreferences("sp_first_run_marker", 0)
                    .getBoolean("sp_first_run_marker_key", true));
            MapFragment mapFragment = (MapFragment) host.activity.getSupportFragmentManager()
                    .findFragmentByTag(MapFragment.TAG);
            ((GoogleMap) ReflectionHelpers.getField(mapFragment, "map")).performLongClick(new LatLng(56.1, 39.2));
            AppHost.idle();
            Fragment details = host.activity.getSupportFragmentManager()
                    .findFragmentByTag(MarkDetailsFragment.class.getCanonicalName());
            ColorChooserLayout chooser = details.getView().findViewById(R.id.color_chooser);
            assertEquals(colors.length, chooser.getChildCount());
            // The first colour is selected before any click.
            assertTrue(chooser.getChildAt(0).isSelected());

            // Clicking the fourth circle must move the selection, leaving exactly one circle
            // selected.
            chooser.getChildAt(3).performClick();
            for (int i = 0; i < colors.length; i++) {
                assertEquals(i == 3, chooser.getChildAt(i).isSelected());
            }
            // Saving writes usermark.gpx, where the chosen colour appears as its int value.
            details.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
            String gpx = FileUtils.readFileToString(new File(AppFileUtils.getAppFilesPath(host.activity),
                    "usermark.gpx"), "UTF-8");
            // The GPX text is passed as the failure message.
            assertTrue(gpx, gpx.contains("<color>" + colors[3] + "</color>"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void circleSizeFromAttributeOrDefaultAndClickedColourReported() {
        List<Integer> reported = new ArrayList<>();
        ColorChooserLayout sized = new ColorChooserLayout(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.circleSize, "24dp").build());
        ColorChooserLayout plain = new ColorChooserLayout(context, Robolectric.buildAttributeSet().build());
        sized.populateColors(reported::add);
        // A null listener is accepted.
        plain.populateColors(null);
        assertEquals(24, sized.getChildAt(0).getLayoutParams().width);
        assertEquals(context.getResources().getDimensionPixelSize(R.dimen.chooser_color_circle_size),
                plain.getChildAt(0).getLayoutParams().width);

        // One click reports its colour exactly once and makes it the selected colour.
        sized.getChildAt(2).performClick();
        assertEquals(Arrays.asList(colors[2]), reported);
        assertEquals(colors[2], sized.getSelectedColor());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void distanceLabelBitmapHoldsOutlinedText() {
        String text = "1234.57 м";
        Bitmap bitmap = OutlinedTextView.createOutlinedBitmap(context, text);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Paint paint = new Paint();
        // Measures the same text at 12 * density px; the bitmap must match these bounds within 3
        // px each way.
        paint.setTextSize(12 * context.getResources().getDisplayMetrics().density);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        assertEquals(bounds.width(), w, 3);
        assertEquals(bounds.height(), h, 3);
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int dark = 0;
        int white = 0;
        for (int pixel : pixels) {
            // Counts opaque pixels with little red as dark and exact opaque white pixels as white.
            if (Color.alpha(pixel) == 255 && Color.red(pixel) < 0x60) dark++;
            if (pixel == Color.WHITE) white++;
        }
        // More than 10 of each shows that both colours were drawn.
        assertTrue(dark > 10 && white > 10);
    }
}
