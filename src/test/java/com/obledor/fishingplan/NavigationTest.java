/*
 * Runs `MainActivity` through `AppHost` and checks drawer navigation, the double-back exit rule
 * and screens restored after recreation. Back timing is driven only by `later`, which advances
 * Robolectric's main-looper clock. The class-level instrumentation makes the activity's
 * `System.currentTimeMillis` follow that clock. `setUp` waits for the start-up toast, then moves
 * the clock forward 3 s before any test step.
 */
package com.obledor.fishingplan;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.obledor.fishingplan.map.MapFragment;
import com.obledor.fishingplan.map.MarksFragment;
import com.obledor.fishingplan.map.SchemesFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity is instrumented so that its System.currentTimeMillis reads Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.obledor.fishingplan.MainActivity")
public class NavigationTest {

    private AppHost host;
    private MainActivity activity;
    private String pressAgain;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        activity = host.activity;
        pressAgain = activity.getString(R.string.click_back_again_to_exit);
        AppHost.waitFor(() -> "У вас нет купленых схем".equals(ShadowToast.getTextOfLatestToast()));
        later(3000);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Advances the looper clock and runs the tasks that fall due, moving the activity's notion of
     * time by the same amount.
     */
    private void later(long millis) {
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Opens the drawer through its button, then clicks an entry by position: 1 gives the marks
     * screen and 2 the schemes screen.
     */
    private void choose(int position) {
        activity.findViewById(R.id.drawer_button).performClick();
        AppHost.idle();
        ((ViewGroup) activity.findViewById(R.id.navigation_drawer)).getChildAt(position).performClick();
        AppHost.idle();
    }

    /**
     * Resetting first means the latest toast afterwards can only come from this press.
     */
    private void back() {
        ShadowToast.reset();
        activity.onBackPressed();
        AppHost.idle();
    }

    @Test
    public void drawerSwitchesScreensAndBackReturnsToMapThenExits() {
        assertTrue(shown() instanceof MapFragment);
        choose(1);
        assertTrue(shown() instanceof MarksFragment);
        back();
        assertTrue(shown() instanceof MapFragment);
        choose(2);
        assertTrue(shown() instanceof SchemesFragment);
        back();
        assertTrue(shown() instanceof MapFragment);
        // On the map, a first back press only shows the "press again" toast.
        back();
        assertEquals(pressAgain, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        later(1000);
        // One second after the first press, the second press finishes the activity.
        back();
        assertTrue(activity.isFinishing());
    }

    /** A press more than 2 s after the last one becomes the new first press. */
    @Test
    public void secondBackAfterTwoSecondsOnlyShowsToastAgain() {
        back();
        // 2100 ms exceeds the 2 s window, so the next press counts as a first press and shows the
        // toast again.
        later(2100);
        back();
        assertEquals(pressAgain, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // 1900 ms is inside the window measured from the last press, so the following press
        // finishes.
        later(1900);
        back();
        assertTrue(activity.isFinishing());
    }

    /** Marks and schemes screens that the system recreated open again and act on the activity. */
    @Test
    public void screensKeptAcrossRecreationOpenAgain() {
        choose(1);
        // Called directly after the drawer choice, so the schemes screen is showing when the
        // activity is recreated.
        activity.onNavigationItemSelected(2);
        // The controller returns a new activity instance, so the checks after this use `recreated`
        // rather than `activity`.
        host.controller.recreate();
        MainActivity recreated = host.controller.get();
        recreated.onNavigationItemSelected(1);
        AppHost.idle();
        assertTrue(recreated.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MarksFragment);
        recreated.onNavigationItemSelected(2);
        AppHost.idle();
        recreated.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        AppHost.idle();
        assertFalse(recreated.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SchemesFragment);
    }
}
