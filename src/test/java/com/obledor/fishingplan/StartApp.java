/*
 * Launches the app under Robolectric with native graphics, grants location, and gives startup work
 * time to finish; it then prints the texts on screen and in any showing dialog along with the
 * latest toast, and draws the window's decor view into a PNG file.
 */
package com.obledor.fishingplan;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * README's start command: the app as its host starts it, its screen printed and drawn to
 * target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = AppHost.start();
        host.grantLocation();
        // The real sleep lets threads started at launch finish before idle runs the work they
        // posted to the main thread.
        Thread.sleep(2000);
        AppHost.idle();

        View root = host.activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        AppHost.collectTexts(root, texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is read only while it is still showing, because a dismissed one may remain the
        // latest dialog.
        if (dialog != null && dialog.isShowing()) {
            AppHost.collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println("Screen: " + texts);
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

        // The decor view gets a fixed 480 by 800 layout so it has a size before drawing, and the
        // bitmap matches those dimensions.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, since FileOutputStream does not create parent
        // folders.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
        host.stop();
    }
}
