package com.obledor.fishingplan.drawer;

/**
 * One row of the navigation drawer: a title and its icon.
 */
public class NavigationItem {
    private final String title;
    private final int iconRes;

    public NavigationItem(String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }

    /** The icon's drawable resource. */
    public int getIconRes() {
        return iconRes;
    }

    /** The title. */
    public String getTitle() {
        return title;
    }
}
