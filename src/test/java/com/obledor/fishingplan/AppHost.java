/*
 * Builds the surroundings that Robolectric tests need. It starts S3StubServer over the sample
 * bucket folder and points S3ClientFactory at it through the system property, grants permissions
 * when asked, and registers prepared binders for DownloadService and LocationForegroundService. It
 * then creates TransferService, sets up MainActivity and drains the main looper. Tests drive the
 * app with idle, waitFor and grantLocation, and finish with stop.
 */
package com.obledor.fishingplan;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.obledor.fishingplan.network.DownloadService;
import com.obledor.fishingplan.service.LocationForegroundService;
import com.obledor.fishingplan.stubs.S3StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in tests: serves the sample bucket, creates the services that MainActivity
 * starts and binds as Android would, and starts MainActivity.
 */
public class AppHost {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final DownloadService downloadService;
    public final LocationForegroundService locationService;

    private AppHost(boolean grant) throws Exception {
        // Passes port 0 and uses whatever port the stub reports back.
        int port = S3StubServer.start(new File("stubs/bucket/fishingplanscheme"), 0);
        // Set before the activity exists so its first S3 client uses the stub; S3ClientFactory
        // builds a new client when the value changes, so each host's port takes effect.
        System.setProperty("fishingplan.s3.endpoint", "http://127.0.0.1:" + port);
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        // startWithoutPermissions skips this, leaving both permissions denied.
        if (grant) {
            shadowApp.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // DownloadService also gets onStartCommand as if started, while the location service is
        // only bound, since it starts itself in requestLocationUpdates.
        downloadService = bind(app, DownloadService.class, true);
        locationService = bind(app, LocationForegroundService.class, false);
        Robolectric.buildService(TransferService.class).create();
        // Runs after the binders are registered, so the activity's bindService calls connect to
        // these two instances.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /** MainActivity started with storage and location permissions granted. */
    public static AppHost start() throws Exception {
        return new AppHost(true);
    }

    public static AppHost startWithoutPermissions() throws Exception {
        return new AppHost(false);
    }

    private static <T extends Service> T bind(Application app, Class<T> type, boolean started) {
        T service = Robolectric.buildService(type).create().get();
        if (started) {
            service.onStartCommand(new Intent(app, type), 0, 1);
        }
        Intent intent = new Intent(app, type);
        // Makes any bindService call with an equal intent connect to this service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service.onBind(intent));
        return service;
    }

    /** Delivers the answer to the location request that the scheme check asks for (code 2). */
    public void grantLocation() {
        // A result of 0 is PackageManager.PERMISSION_GRANTED. This only delivers the answer and
        // leaves the permissions held by the shadow application unchanged.
        activity.onRequestPermissionsResult(2,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that background threads post. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before the first sleep, so one that already holds returns at
        // once without idling.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            idle();
        }
    }

    /** Texts of the shown TextViews under the view, in order. */
    public static void collectTexts(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public void stop() {
        // The endpoint system property stays set after the server stops.
        S3StubServer.stop();
    }
}
