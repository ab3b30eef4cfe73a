/*
 * Marks list screen that takes its data from MainActivity's placemarks and sends menu actions to a
 * TrackingController. Tapping a row stores that mark's position and a fixed zoom in shared
 * preferences, then asks the activity to show it on the map. Tapping a row's icon opens the mark's
 * details. Creating the view switches the controller into marker mode.
 */
package com.obledor.fishingplan.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.obledor.fishingplan.BaseFragment;
import com.obledor.fishingplan.MainActivity;
import com.obledor.fishingplan.MarkListener;
import com.obledor.fishingplan.R;
import com.obledor.fishingplan.TrackingController;

import java.util.List;

public class MarksFragment extends BaseFragment implements MarkListener {
    public static final String TAG = MarksFragment.class.getCanonicalName();
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private MarksAdapter adapter;
    private TrackingController navigator;

    /**
     * The navigator is kept only in a field; onViewCreated falls back to the activity when it is
     * missing.
     */
    public static MarksFragment newInstance(TrackingController aNavigator) {
        MarksFragment fragment = new MarksFragment();
        fragment.setNavigator(aNavigator);
        return fragment;
    }

    private void setNavigator(TrackingController aNavigator) {
        this.navigator = aNavigator;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the list from the activity and redraws every row, since setMarks does not notify
        // the RecyclerView.
        if (adapter != null) {
            adapter.setMarks(((MainActivity)activity).getPlacemarks());
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(activity).inflate(R.layout.fragment_marks, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_marks, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        toolbar = view.findViewById(R.id.marks_toolbar);
        recyclerView = view.findViewById(R.id.marks_list);
        recyclerView.setLayoutManager(layoutManager);

        List<Mark> marks = ((MainActivity)activity).getPlacemarks();
        // The adapter gets the activity's list object itself, and each row shows the info icon.
        adapter = new MarksAdapter(activity, marks, R.drawable.ic_info_outline);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);

        setHasOptionsMenu(true);
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getTitleResId());
        }
        // A fragment the system recreated has no navigator; the activity is its navigator.
        if (navigator == null) setNavigator((TrackingController) activity);
        // Marker mode is turned on here; the details screen turns it off.
        navigator.setMarkerMode(true);
    }

    protected int getTitleResId() {
        return R.string.navigation_item_marks;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Only the add item is tinted here.
        tintMenuIcon(menu.findItem(R.id.action_add), R.color.colorIconsTint);

    }

    @Override
    public void onMarkAdded(Mark mark) {
        ((MainActivity)activity).showPlacemarkDetails(mark);
    }

    @Override
    public void onMarkRemoved(Mark mark) {
        SharedPreferences pref = activity.getSharedPreferences("PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // The position is stored as floats, which keep about seven significant digits: a latitude
        // of 55.7512443 is saved as roughly 55.75124. The zoom is always 18.95.
        editor.putFloat("MARK_LATITUDE_PREFERENCE", (float)mark.getLatLng().latitude);
        editor.putFloat("MARK_LONGITUDE_PREFERENCE", (float)mark.getLatLng().longitude);
        editor.putFloat("MARK_ZOOM_PREFERENCE", 18.95f);
        editor.apply();
        ((MainActivity)activity).showPlacemarkOnMap((MarkData)mark);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                // A new point is added at latitude 0, longitude 0 each time.
                navigator.addPoint(new LatLng(0, 0));
                break;
            case R.id.action_import:
                navigator.stopTracking();
                break;
            case R.id.action_share:
                navigator.startTracking();
                break;
            // Home falls through to the default case, which only breaks.
            case android.R.id.home:
                navigator.handleBackPress();
            default:
                break;
        }

        // False is returned for every item, handled or not.
        return false;
    }

}
