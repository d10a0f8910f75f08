// Stand-in for Google Maps' Projection: Web-Mercator pixels (256 px world at zoom 0) around the
// camera's target, which sits at the centre of the map view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public class Projection {

    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height) {
        worldSize = 256 * Math.pow(2, zoom);
        centerX = worldX(target.longitude);
        centerY = worldY(target.latitude);
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(worldX(location.longitude) - centerX + width / 2.0),
                (int) Math.round(worldY(location.latitude) - centerY + height / 2.0));
    }

    /**
     * Package-private and taking float coordinates in this stub, while the real Projection has a
     * public fromScreenLocation that takes a Point.
     */
    LatLng fromScreenLocation(float x, float y) {
        double wx = x - width / 2.0 + centerX;
        double wy = y - height / 2.0 + centerY;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize))));
        return new LatLng(lat, wx / worldSize * 360 - 180);
    }

    private double worldX(double longitude) {
        return (longitude + 180) / 360 * worldSize;
    }

    private double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }
}
