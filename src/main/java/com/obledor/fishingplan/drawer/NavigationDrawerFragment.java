/*
 * Drawer fragment that lists three fixed navigation entries and wires them to a DrawerLayout.
 * onCreateView casts the host activity to NavigationListener. onViewCreated then builds the
 * adapter with that listener and checks the first row. The host must call setUp with the drawer
 * view id and the layout before using the open, close, toggle or enable methods, because those
 * methods use the fields setUp assigns. Row clicks go from the adapter straight to the activity's
 * listener.
 */
package com.obledor.fishingplan.drawer;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.obledor.fishingplan.BaseFragment;
import com.obledor.fishingplan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Navigation drawer contains a {@link android.widget.ListView} of navigation items
 */
public class NavigationDrawerFragment extends BaseFragment {

    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private View drawerView;
    private NavigationAdapter navigationAdapter;
    private ListView navigationList;
    private NavigationListener navigationListener;
    private boolean drawerEnabled;

    /**
     * The order of this list fixes the positions the listener receives: 0 for the map entry, 1 for
     * marks and 2 for schemes.
     */
    private List<NavigationItem> createNavigationItems() {
        Resources res = activity.getResources();
        List<NavigationItem> list = new ArrayList<>();
        list.add(new NavigationItem(res.getString(R.string.navigation_item_map), R.drawable.ic_map));
        list.add(new NavigationItem(res.getString(R.string.navigation_item_marks), R.drawable.ic_marks));
        list.add(new NavigationItem(res.getString(R.string.navigation_item_schemes), R.drawable.ic_terrain));
        return list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Throws ClassCastException if the host does not implement NavigationListener. The cast
        // must happen here, before onViewCreated passes the listener to the adapter.
        navigationListener = (NavigationListener) activity;
        return LayoutInflater.from(activity).inflate(R.layout.navigation_drawer, container, false);
    }

    /**
     * Sets up the navigation drawer
     */
    public void setUp(int drawerId, DrawerLayout drawerLayout) {
        this.drawerView = activity.findViewById(drawerId);
        this.drawerLayout = drawerLayout;
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // Posted to the message queue, so drawerToggle.syncState() runs after setUp returns, not during
        // it.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        // As a drawer listener the toggle follows open and close events and keeps the action bar
        // indicator in step with the drawer.
        drawerLayout.addDrawerListener(drawerToggle);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        navigationList = view.findViewById(R.id.navigation_list);
        navigationAdapter = new NavigationAdapter(createNavigationItems(), activity, navigationListener);
        navigationList.setAdapter(navigationAdapter);
        // Checks the first entry, the map, each time the view is created, including after
        // recreation.
        selectItem(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // toggle navigation drawer on selecting action bar app icon/title
        if (item.getItemId() == android.R.id.home) {
            toggleDrawer();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void selectItem(int position) {
        // navigationList is only set in onViewCreated(View, Bundle). Calling this earlier throws a
        // NullPointerException.
        navigationList.setItemChecked(position, true);
    }

    public void setDrawerEnabled(boolean enabled) {
        // Disabling the drawer locks it closed and hides the indicator, and syncState then redraws
        // the indicator for the new state. The flag only records the last value for
        // isDrawerEnabled and stays false until this method is first called.
        this.drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        this.drawerToggle.setDrawerIndicatorEnabled(enabled);
        this.drawerToggle.syncState();
        this.drawerEnabled = enabled;
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(drawerView);
    }

    public boolean isDrawerEnabled() {
        return drawerEnabled;
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(drawerView);
    }

    public void toggleDrawer() {
        if (drawerLayout.isDrawerOpen(drawerView)) {
            drawerLayout.closeDrawer(drawerView);
        } else {
            drawerLayout.openDrawer(drawerView);
        }
    }
}
