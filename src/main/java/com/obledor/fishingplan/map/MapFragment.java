/*
 * Shows a satellite Google map with the user's position marker, user marks and scheme markers, and
 * drives the tool buttons for distance measuring, two-point paths, navigation and marking.
 * Location fixes arrive as local broadcasts in LocationReceiver, which restarts a 60-second
 * timeout and feeds updateLocation; that moves and rotates the position marker, computes speed,
 * follows the user in navigation mode and redraws the distance line while a pending mark exists.
 * Camera callbacks go through updateCameraState, which toggles mark visibility when the zoom
 * crosses 13.2 or 11.0 and keeps the marker rotation relative to the camera bearing. Camera and
 * last position are written to SharedPreferences on stop and on save, and read back in
 * onViewCreated and onActivityCreated. Mark additions and removals are passed to the MarkManager
 * given to newInstance.
 */
package com.obledor.fishingplan.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.pengrad.mapscaleview.MapScaleView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.data.kml.KmlLayer;
import com.obledor.fishingplan.BaseFragment;
import com.obledor.fishingplan.MainActivity;
import com.obledor.fishingplan.MarkManager;
import com.obledor.fishingplan.R;
import com.obledor.fishingplan.network.SchemeInfo;
import com.obledor.fishingplan.service.LocationForegroundService;
import com.obledor.fishingplan.util.AppFileUtils;
import com.obledor.fishingplan.util.KmlLoader;
import com.obledor.fishingplan.views.OutlinedTextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A fragment containing a map.
 */
public class MapFragment extends BaseFragment implements OnMapReadyCallback,
        GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnMapClickListener,
        LoaderManager.LoaderCallbacks<KmlLayer>, GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener {
    public static final String TAG = MapFragment.class.getCanonicalName();

    private GoogleMap map = null;
    /**
     * Heading in degrees from the previous fix to the latest one, computed in updateLocation and
     * reused by navigation mode and by updateCameraState when it offsets the marker rotation.
     */
    private float bearing = 0f;
    private GoogleApiClient apiClient;
    private boolean locationEnabled = false;
    private Polyline distanceLine = null;
    private Marker positionMarker;
    private Marker distanceLabel = null;
    /**
     * Previous fix; updateLocation needs it to derive bearing and speed, so the first fix after a
     * null only places the marker.
     */
    private Location lastLocation;
    private LocationReceiver locationReceiver;
    /**
     * Camera target read from preferences in onViewCreated; moveToDefaultPosition uses it whenever
     * the camera is not following the user.
     */
    private LatLng defaultPosition = null;
    /**
     * Camera target that onMapReady moves to while followLocation is true; set in
     * onActivityCreated, and on a recreated view from the one-shot mark keys.
     */
    private LatLng markPosition = null;
    /**
     * Last known camera zoom; updateCameraState compares it with the new zoom to detect threshold
     * crossings, and new markers use it to pick their initial visibility.
     */
    private float zoom;
    private Timer gpsTimer;
    /**
     * Holds the camera bearing, not its tilt; updateCameraState subtracts it from the heading when
     * rotating the position marker.
     */
    private float tilt = 0f;

    /**
     * Wall-clock time at which the previous fix was received, used to derive speed when a fix
     * carries none.
     */
    private long lastLocationTime = 0;

    // UI
    private FloatingActionButton drawerButton;
    private FloatingActionButton distanceButton;
    private FloatingActionButton distanceBetweenPointsButton;
    private FloatingActionButton directionButton;
    private FloatingActionButton markButton;
    private FloatingActionButton floatingMenuButton;
    private FloatingActionButton locationButton;
    private TextView speedView;
    private MapScaleView scaleView;

    /**
     * Survives view recreation because the instance is retained, so onViewCreated builds the
     * marker collections, requests the map and connects the API client only once.
     */
    private boolean initialized = false;
    /**
     * Starts true; moveCameraTo clears it, and only the location button sets it again.
     */
    private boolean followLocation = true;
    private boolean navigationMode = false;
    private boolean distanceMode = false;
    private boolean toolsOpen = false;

    /**
     * Point the distance line is measured to; it stays set after distance mode is turned off, so
     * turning the mode back on through setPendingMark replaces it.
     */
    private LatLng pendingMark = null;
    /**
     * At most one of path mode and distance mode is turned on by the buttons, since each button
     * switches the other mode off first.
     */
    private boolean pathMode = false;

    private MarkManager callbacks;
    private List<Marker> userMarkers;
    /**
     * Scheme markers keyed by scheme id, rebuilt wholesale by updateDlcMarkers.
     */
    private Map<String, Marker> dlcMarkers;

    /**
     * Two slots, start and end, filled by map taps while path mode is on; allocated by
     * togglePathMode, and set to null only together with pathMode becoming false.
     */
    private LatLng[] pathPoints;

    /**
     * Multiplies the drawable's pixels by the colour, so white parts take the colour and black
     * stays black; the drawable is modified and returned.
     */
    public static Drawable tintDrawable(Drawable drawable, int color) {
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        return drawable;
    }

    /**
     * The listener must be supplied here; without it the null checks on callbacks skip clearing,
     * marking and mark refreshes.
     */
    public static MapFragment newInstance(MarkManager listener) {
        MapFragment fragment = new MapFragment();
        fragment.setListener(listener);
        return fragment;
    }

    /**
     * Asks the manager to clear the map; nothing happens when no manager has been set.
     */
    private OnClickListener drawerClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (callbacks != null) {
                callbacks.clearMap();
            }
        }
    };

    /**
     * Leaves path mode first so its line and points are cleared before distance mode flips.
     */
    private OnClickListener distanceClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            cancelPathMode();
            setDistanceMode(!distanceMode);
        }
    };

    /**
     * Leaves distance mode first so its overlays are removed before path mode flips.
     */
    private OnClickListener distanceBetweenClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            disableDistanceMode();
            togglePathMode();
        }
    };

    /**
     * Toggles navigation with an animated camera rotation.
     */
    private OnClickListener directionClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            setNavigationMode(!navigationMode, true);
        }
    };

    /**
     * Centres on the user first, then adds a point at the last fix; with no fix yet it only shows
     * the no-location toast.
     */
    private OnClickListener markClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            followCurrentLocation();

            if (lastLocation != null) {
                LatLng markLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                if (callbacks != null)
                    callbacks.addPoint(markLatLng);
            } else
                Toast.makeText(activity, R.string.no_location, Toast.LENGTH_LONG).show();
        }
    };

    private OnClickListener toolsClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            setToolsVisible(!toolsOpen);
        }
    };

    /**
     * Resumes following, which moveCameraTo had switched off, and centres the camera on the last
     * fix.
     */
    private OnClickListener locationClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            followLocation = true;
            followCurrentLocation();
        }
    };

    private void cancelGpsTimer() {
        if (gpsTimer != null) {
            gpsTimer.cancel();
            gpsTimer = null;
        }
    }

    /**
     * Asks Play services whether the device settings can deliver high-accuracy updates every 1.5
     * seconds; the check runs asynchronously through apiClient, so it needs the client built in
     * onViewCreated.
     */
    private void checkLocationSettings() {
        LocationRequest locationRequest = LocationRequest.create();
        // high accuracy priority
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(1500L);
        locationRequest.setFastestInterval(1500L);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        // Marks location as required by this request for the settings dialog.
        builder.setAlwaysShow(true);

        LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build())
                .setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                Status status = locationSettingsResult.getStatus();
                locationSettingsResult.getLocationSettingsStates();
                // Any status code other than the two handled here is ignored, so the app carries
                // on without a prompt.
                switch (status.getStatusCode()) {
                    case 0:
                        // All location settings are satisfied.
                        break;
                    case 6:
                        // Location settings are not satisfied, but this can be fixed
                        // by showing the user a dialog.
                        try {
                            // Shows the system dialog that can switch location on; the result
                            // comes back to the activity with request code 0.
                            status.startResolutionForResult(activity, 0);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Below API 23 the permission is granted at install time, so only the settings are checked
     * there.
     */
    private void checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= 23 &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        } else {
            checkLocationSettings();
        }
    }

    /**
     * Removes both overlays from the map but leaves the fields set, so callers that need a fresh
     * state assign new overlays afterwards.
     */
    private void clearDistanceOverlays() {
        if (distanceLine != null)
            distanceLine.remove();

        if (distanceLabel != null)
            distanceLabel.remove();
    }

    private void disableDistanceMode() {
        if (distanceMode)
            setDistanceMode(false);
    }

    /**
     * Toggles only when active, so calling it while path mode is off does nothing.
     */
    private void cancelPathMode() {
        if (pathMode)
            togglePathMode();
    }

    /**
     * Both entering and leaving path mode start from a fresh empty pair of points and no overlays,
     * so half-chosen points never carry over.
     */
    private void togglePathMode() {
        pathMode = !pathMode;

        clearDistanceOverlays();

        pathPoints = null;

        // start and end points
        pathPoints = new LatLng[2];

        setPathButtonActive(pathMode);

        // Shows the prompt for the first point only when the mode is switched on; onMapClick shows
        // the second prompt.
        if (pathMode)
            showToast("Укажите начальную точку");
    }

    /**
     * Works only after permission was granted in onPermissionsResult and a fix has arrived;
     * otherwise the call has no effect.
     */
    @SuppressLint("MissingPermission")
    private void followCurrentLocation() {
        if (locationEnabled && lastLocation != null) {
            updateLocation(lastLocation);

            // updateLocation does not move the camera by itself outside navigation mode, so
            // centring happens here and only while following is on.
            if (lastLocation != null && followLocation) {
                map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())));
            }
        }
    }

    /**
     * Request code 0 is used for the permission dialog; the result reaches this fragment through
     * onPermissionsResult.
     */
    private void requestLocationPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    0);
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    0);
        }
    }

    /**
     * One-shot task that fires once after 60000 ms, that is 60 seconds; LocationReceiver cancels
     * and reschedules it on every fix, so it only fires after a full minute without updates.
     */
    private void scheduleGpsTimeout() {
        gpsTimer = new Timer();
        gpsTimer.schedule(new GpsTimeoutTask(), 60000);
    }

    /**
     * Broadcasts are received only while the fragment is resumed; fixes sent while paused are not
     * seen here.
     */
    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(locationReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This must stay paired with the unregister in onPause, which uses the same receiver
        // instance.
        LocalBroadcastManager.getInstance(activity).registerReceiver(
                locationReceiver, new IntentFilter("ACTION_LOCATION_BROADCAST"));

        // A retained instance without a marker replays the last fix and redraws user marks;
        // updateLocation ignores a null fix, so nothing is drawn before the first broadcast.
        if (initialized && positionMarker == null) {
            updateLocation(lastLocation);
            if (map != null)
                refreshUserMarks();
        }
    }

    @Override
    public Loader<KmlLayer> onCreateLoader(int id, Bundle args) {
        // The loader needs the file name under this key; showKml always puts it there, and the
        // loader also gets the map so it can build the layer for it.
        String name = args.getString("KML_ROOT");
        return new KmlLoader(activity, map, name);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_map, container, false);
        return root;
    }

    /**
     * Sets the flag directly instead of through setDistanceMode, so the button tint is not
     * changed, then draws the line from this point to the current position.
     */
    public void setPendingMark(double latitude, double longitude) {
        distanceMode = true;
        pendingMark = new LatLng(latitude, longitude);

        measureDistanceTo(pendingMark.latitude, pendingMark.longitude);
    }

    /**
     * Clears following so later moveToDefaultPosition calls can move the camera again; the current
     * zoom is kept unless autoZoom raises it.
     */
    public void moveCameraTo(double latitude, double longitude, boolean autoZoom) {
        followLocation = false;

        // With autoZoom and a current zoom of 12.5, max(12.5, 13.3) gives 13.3, which is above the
        // 13.2 user-mark threshold, so updateCameraState shows the user marks; a zoom of 15 stays
        // 15.
        if (!autoZoom) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
        } else {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude),
                    Math.max(zoom, 13.3f)));
        }

        // The move comes from code, so the camera state and mark visibility are updated here
        // straight away.
        updateCameraState();
    }

    @Override
    public void onLoaderReset(Loader<KmlLayer> loader) { }

    /**
     * Adds the loaded layer to the map and always destroys the loader afterwards, so the next
     * showKml with id 0 starts a new load instead of reusing this finished one.
     */
    @Override
    public void onLoadFinished(Loader<KmlLayer> loader, KmlLayer kmlLayer) {
        try {
            // A null layer means nothing was loaded; the finally block still destroys the loader.
            if (kmlLayer == null) return;
            kmlLayer.addLayerToMap();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            LoaderManager.getInstance(this).destroyLoader(loader.getId());
        }
    }

    /**
     * Binds the buttons and reads the saved camera on every view creation, while one-time map and
     * client setup is guarded by initialized.
     */
    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // Keeps this instance across configuration changes, which is why initialized, the marker
        // collections and the map reference outlive the view.
        setRetainInstance(true);
        drawerButton = (FloatingActionButton) rootView.findViewById(R.id.drawer_button);
        distanceButton = (FloatingActionButton) rootView.findViewById(R.id.distance_button);
        distanceBetweenPointsButton = (FloatingActionButton) rootView.findViewById(R.id.distance_between_points_button);
        directionButton = (FloatingActionButton) rootView.findViewById(R.id.direction_button);
        markButton = (FloatingActionButton) rootView.findViewById(R.id.mark_button);
        floatingMenuButton = (FloatingActionButton) rootView.findViewById(R.id.floating_menu);
        locationButton = (FloatingActionButton) rootView.findViewById(R.id.location_button);

        speedView = (TextView) rootView.findViewById(R.id.speed_view);
        scaleView = (MapScaleView) rootView.findViewById(R.id.scale_view);

        drawerButton.setOnClickListener(drawerClickListener);
        distanceButton.setOnClickListener(distanceClickListener);
        distanceBetweenPointsButton.setOnClickListener(distanceBetweenClickListener);
        directionButton.setOnClickListener(directionClickListener);
        markButton.setOnClickListener(markClickListener);
        floatingMenuButton.setOnClickListener(toolsClickListener);
        locationButton.setOnClickListener(locationClickListener);

        scaleView.metersOnly();

        SharedPreferences prefs = activity.getSharedPreferences(
                "PREFERENCES_KEY", MainActivity.MODE_PRIVATE);
        // These fallbacks apply only when no camera position has been saved yet. onStop and
        // onSaveInstanceState both write these same keys.
        defaultPosition = new LatLng(prefs.getFloat("CAMERA_LATITUDE_PREFERENCE",
                54.069885f), prefs.getFloat("CAMERA_LONGITUDE_PREFERENCE",
                27.603085f));
        // Zoom falls back to 12.5 when no camera position has been saved.
        zoom = prefs.getFloat("CAMERA_ZOOM_PREFERENCE", 12.5f);
        locationReceiver = new LocationReceiver();

        // First creation: the map is requested asynchronously and onMapReady finishes setup; the
        // location API client is connected once and kept.
        if (!initialized) {
            dlcMarkers = new HashMap<>();
            userMarkers = new ArrayList<>();

            ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity);
            builder.addApi(LocationServices.API);
            apiClient = builder.build();
            apiClient.connect();

            zoom = prefs.getFloat("CAMERA_ZOOM_PREFERENCE", 12.5f);
            initialized = true;
        } else {
            // Restore mark
            markPosition = new LatLng(
                    prefs.getFloat("MARK_LATITUDE_PREFERENCE", (float) defaultPosition.latitude),
                    prefs.getFloat("MARK_LONGITUDE_PREFERENCE", (float) defaultPosition.longitude));

            // The mark keys are one-shot values: they are read here and removed right after, so a
            // later recreation falls back to the camera keys.
            zoom = prefs.getFloat("MARK_ZOOM_PREFERENCE", zoom);

            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("MARK_LATITUDE_PREFERENCE");
            editor.remove("MARK_LONGITUDE_PREFERENCE");
            editor.remove("MARK_ZOOM_PREFERENCE");
            editor.apply();
        }

        // Only has an effect once the map exists and following is off; on first creation the map
        // is not ready yet and onMapReady repeats the call.
        moveToDefaultPosition();
    }

    /**
     * Uses the saved camera target and current zoom; when following, the camera is instead placed
     * by onMapReady or followCurrentLocation.
     */
    private void moveToDefaultPosition() {
        if (map != null && !followLocation)
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultPosition, zoom));
    }

    /**
     * Stores the map, registers this fragment for camera, click, long-click and marker events, and
     * draws the user marks from the manager.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // While following, the camera starts at the position read in onActivityCreated from the
        // saved camera keys.
        if (followLocation)
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(markPosition, zoom));
        map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        map.setOnCameraIdleListener(this);
        map.setOnCameraMoveListener(this);
        map.setOnMapClickListener(this);
        map.setOnMarkerDragListener(markerDragListener);
        map.setOnMarkerClickListener(this);
        map.setOnMapLongClickListener(this);
        map.getUiSettings().b(false);
        map.getUiSettings().c(false);
        map.getUiSettings().a(false);

        // Clears the manager's marks before refreshUserMarks redraws the markers from the list it
        // returns.
        if (callbacks != null)
            callbacks.clearMarks();

        refreshUserMarks();

        moveToDefaultPosition();
    }

    /**
     * Only user marks are draggable (see refreshUserMarks), so only they produce drag-end events
     * that change data.
     */
    private GoogleMap.OnMarkerDragListener markerDragListener = new GoogleMap.OnMarkerDragListener() {
        @Override
        public void onMarkerDragStart(Marker marker) { }

        @Override
        public void onMarkerDragEnd(Marker marker) {
            MarkTag markTag = (MarkTag) marker.getTag();

            // The tag is read without a null check; the position marker and the distance label are
            // never made draggable.
            if (markTag.getKind().equals("userMark")) {
                // store the new position of the dragged mark
                Mark mark = (Mark) markTag.getData();
                mark.setLatLng(marker.getPosition());

                // The mark object inside the tag has already been moved, so the manager receives
                // the updated position.
                callbacks.addMark2(mark);
            }
        }

        @Override
        public void onMarkerDrag(Marker marker) { }
    };

    /**
     * A long press adds a point there without any mode check.
     */
    @Override
    public void onMapLongClick(LatLng point) {
        callbacks.addPoint(point);
    }

    /**
     * Keeps a single position marker: any earlier one is removed before the new one is added, and
     * nothing happens before the map is ready.
     */
    public void addPositionMarker(LatLng point, float rotation) {
        if (map == null) return;

        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(
                AppFileUtils.drawableToBitmap(activity, R.drawable.ic_position));
        MarkerOptions options = new MarkerOptions();
        options.position(point);
        options.rotation(rotation);
        options.icon(icon);
        options.anchor(0.5f, 0.5f);

        if (positionMarker != null)
            positionMarker.remove();

        positionMarker = map.addMarker(options);
        // The tag lets onMarkerClick treat this marker as neither a scheme nor a user mark, so
        // tapping it does nothing but consume the event.
        positionMarker.setTag(new MarkTag("positionMark", null, null));
    }

    // Draws a line between two points with a distance label
    public void drawDistanceLine(LatLng start, LatLng end) {
        // Old overlays are removed before the mode check, so calling this with both modes off just
        // clears the current line and label.
        clearDistanceOverlays();

        if (!(distanceMode || pathMode)) return;

        PolylineOptions lineOptions = new PolylineOptions();
        lineOptions.add(start);
        lineOptions.add(end);
        lineOptions.color(getContext().getResources().getColor(R.color.colorDirectionLine));
        lineOptions.width(8.00f);
        lineOptions.geodesic(true);

        distanceLine = map.addPolyline(lineOptions);
        distanceLine.setZIndex(1000.0f);

        // Geodesic distance in metres with two decimals, for example 1234.567 m becomes 1234.57.
        String distance = String.format("%.2f м", SphericalUtil.computeDistanceBetween(start, end));

        MarkerOptions options = new MarkerOptions();
        options.position(end);
        options.icon(BitmapDescriptorFactory.fromBitmap(
                OutlinedTextView.createOutlinedBitmap(getContext(), distance)));
        // The vertical anchor of 3.5 places the text bitmap above the end point, so the label sits
        // clear of the line's end.
        options.anchor(0.5f, 3.5f);

        distanceLabel = map.addMarker(options);
    }

    protected void setListener(MarkManager listener) {
        callbacks = listener;
    }

    /**
     * Rebuilds every scheme marker from the given collection after removing the previous ones from
     * the map and from the lookup.
     */
    public void updateDlcMarkers(Collection<SchemeInfo> markMap) {
        for (Map.Entry<String, Marker> mark : dlcMarkers.entrySet())
            mark.getValue().remove();

        dlcMarkers.clear();

        for (SchemeInfo schemeInfo : markMap) {
            File file = new File(AppFileUtils.resolveStoragePath(activity, schemeInfo.getName()));
            // Schemes whose file already exists in app storage get no marker.
            if (file.exists()) continue;

            // Names containing B-TYPE get the type-B icon; all others get the default scheme icon.
            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(
                    AppFileUtils.drawableToBitmap(
                            activity,
                            schemeInfo.getName().contains("B-TYPE") ? R.drawable.ic_dlc_type_b : R.drawable.ic_dlc)
            );

            MarkerOptions options = new MarkerOptions();
            options.position(new LatLng(schemeInfo.getLatitude(), schemeInfo.getLongitude()));
            options.icon(icon);
            options.anchor(0.5f, 0.5f);

            Marker marker = map.addMarker(options);
            marker.setTag(new MarkTag("dlcMark", schemeInfo.getSchemeId(), null));
            // Scheme markers share the 11.0 zoom threshold used by updateCameraState, so a marker
            // added at zoom 10.5 starts hidden and appears once the zoom reaches 11.
            marker.setVisible(zoom >= 11.0f);
            dlcMarkers.put(schemeInfo.getSchemeId(), marker);
        }
    }

    /**
     * Location counts as enabled only when the result array is non-empty and every entry is
     * granted; an empty array means the request was cancelled.
     */
    @SuppressLint("MissingPermission")
    public void onPermissionsResult(int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        boolean locationEnabled = grantResults.length > 0;
        for (int result: grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                locationEnabled = false;
                break;
            }
        }

        // If the permission is now held this goes on to the settings check, otherwise it asks
        // again.
        checkLocationPermission();

        // The field is assigned inside the condition; location updates are started through the
        // activity's service only when permission was granted and the service exists.
        if ((this.locationEnabled = locationEnabled)) {
            final LocationForegroundService service =
                    ((MainActivity) activity).getLocationService();
            if (service != null)
                service.requestLocationUpdates();
        }
    }

    /**
     * Returning true consumes the tap, so the map's default marker handling runs only in path
     * mode.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // In path mode a marker tap counts as a map tap at the marker's position, letting the user
        // pick existing marks as path ends.
        if (pathMode) {
            onMapClick(marker.getPosition());
            return false;
        }

        // Markers without a tag, such as the distance label, fall through to the final return and
        // are ignored.
        MarkTag tag = (MarkTag) marker.getTag();

        if (tag != null) {
            String kind = tag.getKind();

            if (kind.equals("dlcMark")) {
                String schemeId = tag.getName();
                callbacks.removeMarkByName(schemeId);
            } else if (kind.equals("userMark")) {
                if (!distanceMode) {
                    Mark mark = (Mark) tag.getData();
                    callbacks.removeMark(mark);
                } else {
                    setPendingMark(marker.getPosition().latitude, marker.getPosition().longitude);
                }
            }
        }

        // Position markers and untagged markers also reach this line, so tapping them has no
        // effect.
        return true;
    }

    /**
     * Saves the camera and the last marker position, then closes the tools and leaves navigation
     * before the fragment stops.
     */
    @Override
    public void onStop() {
        if (map != null) {
            CameraPosition cameraPosition = map.getCameraPosition();

            SharedPreferences prefs = activity.getSharedPreferences(
                    "PREFERENCES_KEY", MainActivity.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat("CAMERA_LATITUDE_PREFERENCE", (float)cameraPosition.target.latitude);
            editor.putFloat("CAMERA_LONGITUDE_PREFERENCE", (float)cameraPosition.target.longitude);
            editor.putFloat("CAMERA_ZOOM_PREFERENCE", cameraPosition.zoom);

            // The last position and rotation are stored so that onActivityCreated can place the
            // position marker before any new fix arrives.
            if (positionMarker != null) {
                editor.putFloat("LATEST_LATITUDE_PREFERENCE", (float)positionMarker.getPosition().latitude);
                editor.putFloat("LATEST_LONGITUDE_PREFERENCE", (float)positionMarker.getPosition().longitude);
                editor.putFloat("LATEST_ROTATION_PREFERENCE", positionMarker.getRotation());
            }

            editor.apply();

            // Closing the tools also drops path mode; leaving navigation rotates the camera back
            // to north without animation.
            setToolsVisible(false);
            setNavigationEnabled(false);
        }

        // Stops the 60-second timeout so no GPS failure message is scheduled while stopped.
        cancelGpsTimer();

        super.onStop();
    }

    // Draws the distance from the given point to the user position
    public void measureDistanceTo(double latitude, double longitude) {
        LatLng destinationPoint = new LatLng(latitude, longitude);

        // Without a position marker there is no start point, so the no-location toast is shown
        // instead.
        if (positionMarker != null) {
            drawDistanceLine(destinationPoint, positionMarker.getPosition());
        } else {
            Toast.makeText(activity, R.string.no_location, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * In distance mode a tap sets the target; in path mode taps fill the start, then the end,
     * after which the line is drawn and the pair is emptied.
     */
    @Override
    public void onMapClick(LatLng point) {
        if (distanceMode)
            setPendingMark(point.latitude, point.longitude);

        if (pathMode) {
            // Third tap example: after start A and end B are drawn, both slots are null again, so
            // the next tap becomes a new start.
            if (pathPoints[0] == null) {
                pathPoints[0] = point;
                showToast("Укажите конечную точку");
            } else if (pathPoints[1] == null) {
                pathPoints[1] = point;

                drawDistanceLine(pathPoints[0], pathPoints[1]);

                // reset points

                pathPoints[0] = null;
                pathPoints[1] = null;
            }
        }
    }

    /**
     * Removes the marker from the map only; the entry stays in dlcMarkers until the next
     * updateDlcMarkers call.
     */
    public void removeDlcMarker(String schemeMarkerName) {
        Marker mark = dlcMarkers.get(schemeMarkerName);
        if (mark != null)
            mark.remove();
    }

    /**
     * Writes the same preference keys as onStop so the camera and last position survive
     * recreation; nothing is stored in the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (map != null) {
            CameraPosition cameraPosition = map.getCameraPosition();

            SharedPreferences prefs = activity.getSharedPreferences(
                    "PREFERENCES_KEY", MainActivity.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat("CAMERA_LATITUDE_PREFERENCE", (float)cameraPosition.target.latitude);
            editor.putFloat("CAMERA_LONGITUDE_PREFERENCE", (float)cameraPosition.target.longitude);
            editor.putFloat("CAMERA_ZOOM_PREFERENCE", cameraPosition.zoom);

            if (positionMarker != null) {
                editor.putFloat("LATEST_LATITUDE_PREFERENCE", (float)positionMarker.getPosition().latitude);
                editor.putFloat("LATEST_LONGITUDE_PREFERENCE", (float)positionMarker.getPosition().longitude);
                editor.putFloat("LATEST_ROTATION_PREFERENCE", positionMarker.getRotation());
            }

            editor.apply();
        }
    }

    /**
     * Loads the named KML file in the background with loader id 0; onLoadFinished adds it to the
     * map.
     */
    public void showKml(String fileName) {
        Bundle args = new Bundle();
        args.putString("KML_ROOT", fileName);
        LoaderManager.getInstance(this).initLoader(0, args, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SharedPreferences prefs = activity.getSharedPreferences(
                "PREFERENCES_KEY", MainActivity.MODE_PRIVATE);
        // Restores the camera target and zoom saved by onStop or onSaveInstanceState, with fixed
        // fallback coordinates and a zoom of 12.5 when nothing was saved yet.
        markPosition = new LatLng(
                prefs.getFloat("CAMERA_LATITUDE_PREFERENCE", 54.069885f),
                prefs.getFloat("CAMERA_LONGITUDE_PREFERENCE", 27.603085f));
        zoom = prefs.getFloat("CAMERA_ZOOM_PREFERENCE", 12.5f);
        // Places the position marker at the last stored fix; addPositionMarker returns early while
        // the map is not ready.
        addPositionMarker(
                new LatLng(
                        prefs.getFloat("LATEST_LATITUDE_PREFERENCE", 54.069885f),
                        prefs.getFloat("LATEST_LONGITUDE_PREFERENCE", 27.603085f)
                ),
                prefs.getFloat("LATEST_ROTATION_PREFERENCE", 0)
        );
    }

    /**
     * Runs after each camera movement ends, so mark visibility and the scale match the final zoom.
     */
    @Override
    public void onCameraIdle() {
        updateCameraState();
    }

    /**
     * Runs on every frame of a camera move, so markers and the scale follow gestures continuously.
     */
    @Override
    public void onCameraMove() {
        updateCameraState();
    }

    private void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Tag attached to markers: kind is one of positionMark, dlcMark or userMark; dlcMark stores
     * the scheme id as its name, and userMark stores the Mark object as its data.
     */
    private class MarkTag {
        private String kind;
        private String name;
        private Object data;

        MarkTag(String kind, String name, Object data) {
            this.kind = kind;
            this.name = name;
            this.data = data;
        }

        public Object getData() {
            return data;
        }

        String getName() {
            return name;
        }

        String getKind() {
            return kind;
        }
    }

    // active/inactive map tools

    private void setDistanceMode(boolean state) {
        // The field is set before the context check, so the mode changes even while detached; only
        // the icon and overlays are then left alone.
        distanceMode = state;

        if (getContext() == null)
            return;

        Drawable button = ContextCompat.getDrawable(getContext(),
                R.drawable.ic_distance);
        if (button != null) {
            FloatingActionButton fab = distanceButton;
            tintDrawable(button, state ? Color.parseColor("#1F1F1F") : Color.GRAY);
            fab.setImageDrawable(button);
        }

        // Turning distance mode off removes the overlays and clears their fields; the pending mark
        // stays set.
        if (!distanceMode) {
            if (distanceLine != null) {
                distanceLine.remove();
                distanceLine = null;
            }

            if (distanceLabel != null) {
                distanceLabel.remove();
                distanceLabel = null;
            }
        }
    }

    /**
     * Slides the four tool buttons up by their dimension offsets when opened and back to 0 when
     * closed, and swaps the menu icon.
     */
    private void setToolsVisible(boolean visible)
    {
        toolsOpen = visible;

        markButton.animate().translationY(visible ? -getResources().getDimension(
                R.dimen.mark_fab_offset) : 0);

        directionButton.animate().translationY(visible ? -getResources().getDimension(
                R.dimen.direction_fab_offset) : 0);

        distanceButton.animate()
                .translationY(visible ? -getResources().getDimension(R.dimen.path_fab_offset) : 0);

        distanceBetweenPointsButton.animate().translationY(visible ? -getResources().getDimension(
                R.dimen.y_position_calculate_button) : 0);

        floatingMenuButton.setImageResource(visible ? R.drawable.ic_close : R.drawable.ic_tools);

        // Any toggle of the tools ends path mode and removes overlays; distance mode is kept, so
        // the next fix redraws the line if a pending mark exists.
        clearDistanceOverlays();

        pathMode = false;
        pathPoints = null;

        setPathButtonActive(pathMode);
    }

    /**
     * Turns navigation on or off without centring and with an instant camera rotation.
     */
    private void setNavigationEnabled(boolean enabled)
    {
        setNavigationMode(enabled, false);
    }

    private void setDlcMarksVisible(boolean visible)
    {
        for (Marker marker : dlcMarkers.values())
            marker.setVisible(visible);
    }

    private void setUserMarksVisible(boolean visible)
    {
        for (Marker marker : userMarkers)
            marker.setVisible(visible);
    }

    /**
     * Dark tint (#1F1F1F) marks the path tool as active, grey as inactive, matching the other tool
     * buttons.
     */
    private void setPathButtonActive(boolean state) {
        if (getContext() == null)
            return;

        Drawable button = ContextCompat.getDrawable(getContext(),
                R.drawable.ic_distance_between_points);
        if (button != null) {
            FloatingActionButton fab = distanceBetweenPointsButton;
            tintDrawable(button, state ? Color.parseColor("#1F1F1F") : Color.GRAY);
            fab.setImageDrawable(button);
        }
    }

    /**
     * Keeps the current target, zoom and tilt and changes only the bearing, either animated or
     * instantly.
     */
    private void rotateCamera(float bearing, boolean animate) {
        CameraPosition.Builder builder = CameraPosition.builder(map.getCameraPosition());
        builder.bearing(bearing);
        CameraPosition cameraPosition = builder.build();

        if (animate)
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        else
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Does nothing if the fragment is detached, the fix is null or the map is not ready. Bearing
     * and speed need a previous fix, so on the first fix only the marker is placed.
     */
    private void updateLocation(Location location) {
        // Each stage below relies on these three being present.
        if (activity == null || location == null || map == null) return;

        LatLng currentLocation = new LatLng(location.getLatitude(), location.getLongitude());

        // The first fix creates the marker; later fixes only move it.
        if (positionMarker == null) {
            addPositionMarker(currentLocation, 0);
        } else {
            positionMarker.setPosition(currentLocation);
        }

        if (lastLocation != null) {
            // Heading from the previous fix to this one in degrees east of true north.
            bearing = lastLocation.bearingTo(location);
            positionMarker.setRotation(bearing);

            // Navigation mode re-centres on the user at the current zoom and turns the map to the
            // heading; moveCameraTo also turns following off.
            if (navigationMode) {
                moveCameraTo(positionMarker.getPosition().latitude, positionMarker.getPosition().longitude, false);
                rotateCamera(bearing, true);
            }

            // Uses the fix's own speed when present, otherwise distance over the time since the
            // previous fix was received, for example 50 m over 10 s gives 5 m/s.
            double speed = location.hasSpeed() ? location.getSpeed() :

                    // calculate speed between two points

                    SphericalUtil.computeDistanceBetween(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), new LatLng(location.getLatitude(), location.getLongitude())) /
                            ((System.currentTimeMillis() - lastLocationTime) / 1000.0);

            // meters/second to km/h
            speedView.setText(activity.getString(R.string.speed_view_text, speed * 3.6));
        }

        // Redraws the measured line so it stays anchored to the moving position.
        if (distanceMode && pendingMark != null)
            measureDistanceTo(pendingMark.latitude, pendingMark.longitude);

        // Stored last, after bearing and speed used the old values.
        lastLocation = location;
        lastLocationTime = System.currentTimeMillis();
    }

    /**
     * Receives fixes from the location service as local broadcasts with the Location under
     * EXTRA_LOCATION; intents without one are ignored.
     */
    private class LocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = (Location) intent.getParcelableExtra(
                    "EXTRA_LOCATION");

            if (location != null) {
                // Restarting the timer on each fix means the failure message appears only after 60
                // seconds with no fix at all.
                cancelGpsTimer();
                scheduleGpsTimeout();
                updateLocation(location);

                Log.w(TAG, "location updated");
            }
        }
    }

    // Shows a GPS failure message when no location arrives in time
    private class GpsTimeoutTask extends TimerTask {
        /**
         * Runs on the Timer's background thread, so the UI work is posted to the main thread.
         */
        @Override
        public void run() {
            // Skips everything if the fragment has no activity when the timer fires.
            if (activity == null) return;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the activity can go away between posting and running.
                    if (activity == null) return;

                    // The snackbar stays until dismissed; its OK action hides the tapped view.
                    Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.scale_view),
                            R.string.gps_fail, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(R.string.ok, new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            view.setVisibility(View.GONE);
                        }
                    });
                    snackbar.show();
                }
            });
        }
    }

    /**
     * Needs the map to be ready; called from camera callbacks and moveCameraTo.
     */
    private void updateCameraState() {
        CameraPosition position = map.getCameraPosition();

        // marks are shown or hidden only when the zoom crosses their threshold
        if ((zoom < 13.2f && position.zoom >= 13.2f) ||
                (zoom >= 13.2f && position.zoom < 13.2f)) {
            // Zoom going from 12.9 to 13.4 crosses 13.2, so user marks are shown; zoom going from
            // 13.4 to 14 crosses nothing and is skipped.
            setUserMarksVisible(position.zoom >= 13.2f);
        }

        // Same crossing rule for scheme markers at 11.0; markers added between calls already took
        // their visibility from the stored zoom.
        if ((zoom < 11.0f && position.zoom >= 11.0f) ||
                (zoom >= 11.0f && position.zoom < 11.0f)) {
            setDlcMarksVisible(position.zoom >= 11.0f);
        }

        // The new zoom becomes the base for the next crossing check.
        zoom = position.zoom;
        tilt = position.bearing;
        // The marker's rotation is not tied to the map, so the camera bearing is subtracted: a
        // heading of 90 with the camera at 30 gives 60.
        if (positionMarker != null)
            positionMarker.setRotation(bearing - tilt);
        // The scale bar depends on latitude as well as zoom, so both are passed.
        scaleView.update(zoom, position.target.latitude);
    }

    /**
     * Updates the icon and tint, re-centres on the user when switching on, and rotates the camera
     * to the heading or back to 0; centerToUser only chooses whether that rotation animates.
     */
    private void setNavigationMode(boolean state, boolean centerToUser) {
        navigationMode = state;

        // Returning here skips the camera rotation and the keep-screen-on change while detached;
        // only the field is updated.
        if (getContext() == null)
            return;

        Drawable button = ContextCompat.getDrawable(getContext(),
                navigationMode ? R.drawable.ic_navigation : R.drawable.ic_near_me);
        if (button != null) {
            FloatingActionButton fab = directionButton;

            tintDrawable(button, state ?
                    Color.parseColor("#1F1F1F") : Color.GRAY);

            fab.setImageDrawable(button);
        }

        if (state && positionMarker != null) {
            moveCameraTo(positionMarker.getPosition().latitude, positionMarker.getPosition().longitude, false);
        }

        // Switching off always rotates back to a north-up bearing of 0.
        rotateCamera(state ? bearing : 0, centerToUser);

        // The screen stays on while navigating, through the scale view's window.
        scaleView.setKeepScreenOn(navigationMode);
    }

    /**
     * Asks the runtime to collect garbage when the system reports low memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }

    /**
     * Removes every marker, line and overlay from the map; the marker fields and lists here still
     * hold their old references.
     */
    public void clearMap() {
        map.clear();
    }

    /**
     * Rebuilds user markers from the manager's mark list after removing the previous ones; does
     * nothing when no manager is set.
     */
    public void refreshUserMarks() {
        if (callbacks == null) return;

        List<Mark> marks = callbacks.getMarks2();

        if (userMarkers.size() > 0) {
            for (Marker mark : userMarkers)
                mark.remove();
        }

        userMarkers.clear();

        // Each mark gets a round icon in its own colour and a tag holding the mark, which drag and
        // click handlers read back.
        for (Mark mark : marks) {
            MarkerOptions options = new MarkerOptions();
            options.position(mark.getLatLng());
            options.icon(createMarkerIcon(mark.getColor()));
            options.anchor(0.5f, 0.5f);

            Marker marker = map.addMarker(options);
            marker.setTag(new MarkTag("userMark", null, mark));
            // Uses the same 13.2 threshold as updateCameraState so new markers match the current
            // zoom.
            marker.setVisible(zoom >= 13.2f);
            // Draggable so markerDragListener can store a mark's new position after a drag.
            marker.setDraggable(true);

            userMarkers.add(marker);
        }
    }

    /**
     * Draws a filled oval with a white outline, sized by the marker radius dimension on both axes,
     * into a bitmap usable as a marker icon.
     */
    private BitmapDescriptor createMarkerIcon(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        shape.setSize((int) getResources().getDimension(
                R.dimen.drawable_marker_radius),
                (int) getResources().getDimension(
                        R.dimen.drawable_marker_radius));
        shape.setStroke((int) getResources()
                .getDimension(R.dimen.drawable_marker_stroke), getResources()
                .getColor(android.R.color.white));

        // The intrinsic size comes from setSize above, so the bitmap exactly fits the shape.
        Bitmap bitmap = Bitmap.createBitmap(
                shape.getIntrinsicWidth(), shape.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        // A drawable only paints inside its bounds, so they must be set to the bitmap size before
        // drawing.
        shape.setBounds(0, 0, shape.getIntrinsicWidth(),
                shape.getIntrinsicHeight());
        shape.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
}
