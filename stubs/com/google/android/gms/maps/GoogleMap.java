// Stand-in for Google Maps' GoogleMap: no tiles, no network. Keeps markers and the camera, draws
// each marker's bitmap (anchored at its bottom centre) at its projected point, and turns taps into
// marker clicks or map clicks.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Bitmap> icons = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 0;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition());
        markers.add(marker);
        // A MarkerOptions with no icon throws NullPointerException here, whereas the real map
        // draws its default marker.
        icons.add(options.getIcon().getBitmap());
        view.invalidate();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
        view.invalidate();
    }

    public Projection getProjection() {
        return new Projection(target, zoom, view.getWidth(), view.getHeight());
    }

    void draw(Canvas canvas) {
        Projection projection = getProjection();
        for (int i = 0; i < markers.size(); i++) {
            Point p = projection.toScreenLocation(markers.get(i).getPosition());
            Bitmap icon = icons.get(i);
            canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight(), null);
        }
    }

    void tap(float x, float y) {
        Projection projection = getProjection();
        // The last marker added is drawn on top, so it is hit first.
        for (int i = markers.size() - 1; i >= 0; i--) {
            Point p = projection.toScreenLocation(markers.get(i).getPosition());
            Bitmap icon = icons.get(i);
            if (x >= p.x - icon.getWidth() / 2f && x <= p.x + icon.getWidth() / 2f
                    && y >= p.y - icon.getHeight() && y <= p.y) {
                if (markerClickListener != null) {
                    // The listener's return value is ignored in this stub; with the real map,
                    // returning false also centres the camera on the marker and opens its info
                    // window.
                    markerClickListener.onMarkerClick(markers.get(i));
                }
                return;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(x, y));
        }
    }
}
