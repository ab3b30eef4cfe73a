/*
 * Checks a first launch in one test: the map fragment fills the container, the drawer lists three
 * entries, the default scheme is written to storage in encrypted form, and the update dialog is
 * shown and dismissed. The test then destroys the activity to check that it drops its
 * UpdateNotifier observer, and starts again to check that the update dialog is not shown a second
 * time.
 */
package com.obledor.fishingplan;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obledor.fishingplan.map.MapFragment;
import com.obledor.fishingplan.util.AppFileUtils;
import com.obledor.fishingplan.util.UpdateNotifier;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsMapWritesDefaultSchemeAndAsksOnceForUpdate() throws Exception {
        AppHost host = AppHost.start();
        MainActivity activity = host.activity;
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MapFragment);
        ListView drawer = activity.findViewById(R.id.navigation_drawer);
        List<String> items = new ArrayList<>();
        // Each drawer row holds its title in nav_title, and these titles are collected in order.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            items.add(((TextView) drawer.getChildAt(i).findViewById(R.id.nav_title)).getText().toString());
        }
        assertEquals(Arrays.asList("Карта", "Метки", "Схемы"), items);

        File viacha = new File(AppFileUtils.resolveStoragePath(activity, "viacha"));
        assertEquals("Вяча вдх.", FileUtils.readFileToString(new File(viacha, "info"), "UTF-8"));
        // ISO-8859-1 maps every byte to a character, so any content can be read; a body longer
        // than 100 characters without "<kml" or "Placemark" shows that doc.kml is stored
        // encrypted.
        String kml = FileUtils.readFileToString(new File(viacha, "doc.kml"), "ISO-8859-1");
        assertTrue(kml.length() > 100);
        assertFalse(kml.contains("<kml") || kml.contains("Placemark"));
        // spot.png is written later than info and doc.kml, so the test waits for it.
        AppHost.waitFor(() -> new File(viacha, "spot.png").exists());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.after_app_update_schemes_need_updated),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button dismisses the question without starting a scheme update.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertFalse(dialog.isShowing());

        AppHost.waitFor(() -> "У вас нет купленых схем".equals(ShadowToast.getTextOfLatestToast()));
        // Destroying the activity must remove exactly one UpdateNotifier observer.
        int observers = UpdateNotifier.getInstance().countObservers();
        host.controller.pause().stop().destroy();
        assertEquals(observers - 1, UpdateNotifier.getInstance().countObservers());
        host = AppHost.start();
        // The latest dialog after the second start is still the first one, so the update question
        // was not asked again.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        host.stop();
    }
}
