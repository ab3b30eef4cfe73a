// Stand-in for Google Play services' Marker (host: Play services on a device): it keeps its
// position, rotation, visibility, draggability, tag and title; f() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class g {
    private final List<g> map;
    private final String title;
    private LatLng position;
    private float rotation;
    private boolean visible = true;
    private boolean draggable;
    private Object tag;

    public g(h options, List<g> map) {
        this.map = map;
        position = options.position;
        rotation = options.rotation;
        title = options.title;
    }

    public LatLng a() {
        return position;
    }

    public void a(LatLng position) {
        this.position = position;
    }

    public void a(float rotation) {
        this.rotation = rotation;
    }

    public float b() {
        return rotation;
    }

    public void b(boolean visible) {
        this.visible = visible;
    }

    public void a(boolean draggable) {
        this.draggable = draggable;
    }

    public void a(Object tag) {
        this.tag = tag;
    }

    public Object d() {
        return tag;
    }

    /** remove */
    public void f() {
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
