// Stand-in for Google Maps' Marker: a placed marker with its position and a tag.
package com.google.android.gms.maps.model;

public class Marker {

    private final LatLng position;
    private Object tag;

    public Marker(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
