package com.obledor.fishingplan.util;

import android.app.Application;
import android.content.Context;

/**
 * The application. Keeps the application context for code that has no context of its own.
 */
public class FishingPlanApp extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
