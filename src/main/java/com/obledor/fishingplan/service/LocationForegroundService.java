package com.obledor.fishingplan.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obledor.fishingplan.R;
import com.obledor.fishingplan.util.AppFileUtils;

/**
 * Foreground service that asks for GPS fixes and broadcasts each one locally as
 * "ACTION_LOCATION_BROADCAST" with the Location in "EXTRA_LOCATION".
 */
public class LocationForegroundService extends Service {
    private static final String CHANNEL_ID = "LOCATION_CHANNEL";
    private static final int NOTIFICATION_ID = 1;
    private static final long UPDATE_INTERVAL = 1000;

    private final IBinder binder = new LocalBinder();
    private LocationManager locationManager;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Intent intent = new Intent("ACTION_LOCATION_BROADCAST");
            intent.putExtra("EXTRA_LOCATION", location);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public class LocalBinder extends Binder {
        public LocationForegroundService getService() {
            return LocationForegroundService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A new service has asked for nothing yet, even if the flag survived a killed process.
        AppFileUtils.setLocationServiceEnabled(this, false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only a bound activity asks for fixes, so the system need not recreate the service.
        return START_NOT_STICKY;
    }

    /**
     * Without the location permission nothing happens, so the call after the permission is
     * granted starts the updates. A repeated call replaces the earlier request.
     */
    public void requestLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        AppFileUtils.setLocationServiceEnabled(this, true);
        // Started as well as bound, so the updates go on after the activity unbinds.
        startService(new Intent(getApplicationContext(), LocationForegroundService.class));
        startForeground(NOTIFICATION_ID, buildNotification());
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL, 0,
                locationListener, Looper.getMainLooper());
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.channel_description));
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setSmallIcon(R.drawable.ic_position)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(locationListener);
        AppFileUtils.setLocationServiceEnabled(this, false);
        super.onDestroy();
    }
}
