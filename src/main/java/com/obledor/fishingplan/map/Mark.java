/*
 * A map mark that adds a color and movable coordinates to the fixed data of its parent; the color
 * stays 0 until setColor is called.
 */
package com.obledor.fishingplan.map;

import com.google.android.gms.maps.model.LatLng;

public class Mark extends MarkData {
    protected int color;
    /**
     * Separate copy of the position: setLatLng changes only this copy and getLatLng reads it, so
     * the parent's coordinates keep their construction values.
     */
    protected double latitude2;
    protected double longitude2;

    public Mark(long id, LatLng latLng) {
        super(id, latLng);
        latitude2 = latLng.latitude;
        longitude2 = latLng.longitude;
    }

    public Mark(long id, String name, String description, LatLng latLng) {
        super(id, name, description, latLng);
        latitude2 = latLng.latitude;
        longitude2 = latLng.longitude;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setLatLng(LatLng aLatLng) {
        latitude2 = aLatLng.latitude;
        longitude2 = aLatLng.longitude;
    }

    @Override
    public LatLng getLatLng() {
        return new LatLng(latitude2, longitude2);
    }

    public int getColor() {
        return color;
    }

}
