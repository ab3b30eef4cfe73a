// Stand-in for Google Play services' Marker (host: Play services on a device): it keeps its
// position, rotation, visibility, draggability, tag and title; remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> map;
    /**
     * Fixed once the marker is made: this stub has no setTitle, which the library's Marker offers.
     */
    private final String title;
    private LatLng position;
    private float rotation;
    private boolean visible = true;
    private boolean draggable;
    private Object tag;

    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        position = options.position;
        rotation = options.rotation;
        title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getRotation() {
        return rotation;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void remove() {
        map.remove(this);
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public String getTitle() {
        return title;
    }
}
