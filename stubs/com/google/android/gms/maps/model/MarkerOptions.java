// Stand-in for Google Maps' MarkerOptions: a marker's position and icon.
package com.google.android.gms.maps.model;

public class MarkerOptions {

    private LatLng position;
    private BitmapDescriptor icon;

    /**
     * Accepts null here, unlike Google Maps, which throws.
     */
    public MarkerOptions position(LatLng latLng) {
        this.position = latLng;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
