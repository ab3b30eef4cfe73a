/*
 * Serializable record of a mark's id, name, description and position.
 */
package com.obledor.fishingplan.map;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class MarkData implements Serializable {
    private long id;
    private String name;
    private String description;
    /**
     * The position is kept as two doubles, and getLatLng builds a new LatLng from them on each
     * call.
     */
    private double latitude;
    private double longitude;

    /**
     * Name and description default to empty strings, not null, so the list and the details screen
     * get text to show.
     */
    public MarkData(long id, LatLng latLng) {
        this(id
                , ""
                , ""
                , latLng
        );
    }

    public MarkData(long id, String name, String description, LatLng latLng) {
        this.id = id;
        this.name = name;
        this.description = description;
        latitude = latLng.latitude;
        longitude = latLng.longitude;
    }

    public String getDescription() {
        return description;
    }

    public void setId(long aId) {
        this.id = aId;
    }

    public long getId() {
        return id;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    public String getName() {
        return name;
    }

}
