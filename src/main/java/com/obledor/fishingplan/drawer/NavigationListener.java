/*
 * Receives the position of the drawer row the user clicked.
 */
package com.obledor.fishingplan.drawer;

public interface NavigationListener {
    void onNavigationItemSelected(int position);
}
