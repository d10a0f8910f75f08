// Stand-in for Google Maps' SupportMapFragment: its view is a plain map view (no tiles, no network)
// that draws the GoogleMap's markers; getMapAsync hands the GoogleMap over on the main looper once
// the view exists.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private MapView mapView;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(inflater.getContext());
        for (OnMapReadyCallback callback : waiting) {
            deliver(callback);
        }
        waiting.clear();
        return mapView;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mapView == null) {
            waiting.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        final GoogleMap map = mapView.map;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    static class MapView extends View {

        final GoogleMap map = new GoogleMap(this);

        MapView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8));
            map.draw(canvas);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only a finger lift counts, as a tap, so a drag also ends as a tap; unlike the real
            // map, there is no panning or pinch-zoom.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                map.tap(event.getX(), event.getY());
            }
            return true;
        }
    }
}
