/*
 * Shows a scan session's geotagged scan events on a Google map and, for a tapped marker, a
 * floating list of the beacons heard at that spot. Once the map is ready, one marker is added per
 * distinct latitude and longitude. Each marker is tagged with a MarkerGroup that holds the events
 * at that point and is coloured by which beacon types it saw. Tapping a marker records its
 * position and hands its group to BeaconListAdapter, and tapping the map hides the list. A
 * self-reposting PositionUpdater keeps the list container above the selected marker as the camera
 * moves, using sizes that LayoutListener caches after each layout.
 */
package com.norvevan.beaconmanager.activities.tracking;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsoluteLayout;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norvevan.beaconmanager.R;
import com.norvevan.beaconmanager.beacons.newLogic.Beacon;
import com.norvevan.beaconmanager.beacons.newLogic.ScanEvent;
import com.norvevan.beaconmanager.beacons.newLogic.ScanSession;
import com.norvevan.orm.SQL;
import com.norvevan.universaladapters.annotations.Title;

import java.util.ArrayList;
import java.util.List;

/**
 * Arguments must carry EXTRA_SCAN_SESSION_ID, and the fragment registers itself as the map-ready,
 * map-click and marker-click listener, so all three callbacks run on this instance.
 */
@Title(textResID = R.string.on_map)
public class BeaconsOnMapFragment extends Fragment implements GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    private GoogleMap map;
    private ScanSession scanSession;

    View infoContainer;
    ListView beaconsList;
    private Handler handler;
    private Runnable positionUpdater;
    BeaconListAdapter adapter;
    /**
     * Position of the tapped marker, or null when nothing is selected; PositionUpdater only moves
     * the info container while this is set.
     */
    private LatLng selectedLatLng;
    /**
     * The same LayoutParams object the info container already holds; the updater changes its x and
     * y and reassigns it so the AbsoluteLayout parent places the container there.
     */
    private AbsoluteLayout.LayoutParams layoutParams;
    /**
     * Half the container width and its full height, refreshed by LayoutListener; both stay 0 until
     * the first layout pass.
     */
    private int containerHalfWidth;
    private int containerHeight;
    /**
     * Size in pixels of the last marker icon created; the updater uses the height to lift the
     * container above the marker.
     */
    private int bitmapWidth;
    private int bitmapHeight;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_beacons_on_map, container, false);

        infoContainer = root.findViewById(R.id.info_container);
        beaconsList = (ListView) infoContainer.findViewById(R.id.beacons_list);
        adapter = new BeaconListAdapter();
        beaconsList.setAdapter(adapter);
        layoutListener = new LayoutListener();
        // Keeps containerHalfWidth and containerHeight current whenever the view tree lays out
        // again, so the container is centred with its real size.
        infoContainer.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        layoutParams = (AbsoluteLayout.LayoutParams) infoContainer.getLayoutParams();
        handler = new Handler(Looper.getMainLooper());

        Bundle bundle = getArguments();
        if (bundle == null) {
            throw new RuntimeException("Null bundle");
        }
        // A missing argument reads as -1; when no session comes back for the ID, the fragment
        // throws rather than showing an empty map.
        scanSession = SQL.getByID(ScanSession.class, bundle.getLong("EXTRA_SCAN_SESSION_ID", -1L));
        if (scanSession == null) {
            throw new RuntimeException("Scan session not found");
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // Markers are added only in onMapReady, so nothing is drawn before the map arrives.
        mapFragment.getMapAsync(this);

        return root;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        if (map != null) {
            this.map = map;
            this.map.setOnMapClickListener(this);
            this.map.setOnMarkerClickListener(this);
            // Grouping by lat and lon yields one row per distinct location, ordered by latitude
            // then longitude, so each location gets a single marker.
            List<ScanEvent> geotaggedEvents = SQL.selectWhere(ScanEvent.class,
                    " scanSessionID = " + scanSession.getId()
                            + " AND hasGeo = 1 GROUP BY lat, lon"
                            + " ORDER BY lat, lon ");

            if (geotaggedEvents != null && geotaggedEvents.size() > 0) {
                List<MarkerGroup> markers = new ArrayList<>();

                for (int i = 0; i < geotaggedEvents.size(); i++) {
                    ScanEvent event = geotaggedEvents.get(i);
                    // Each MarkerGroup runs its own query for every event at that exact location,
                    // so a marker's list holds all beacons heard there, not only the grouped row.
                    markers.add(new MarkerGroup(event.longitude, event.latitude, scanSession.getId()));
                }

                // The camera centres on the first location in lat/lon order, at zoom 15.
                LatLng toCenterLatLng = null;
                if (markers.size() > 0) {
                    for (MarkerGroup group : markers) {
                        LatLng latLng = group.getLatLng();

                        if (toCenterLatLng == null) {
                            toCenterLatLng = latLng;
                        }

                        // Icons are drawn 1.6 times their resource size, and bitmapWidth and
                        // bitmapHeight end up holding the last icon's size.
                        Bitmap markerIcon = loadScaledBitmap(group.getMarkerIcon(), 1.6);
                        bitmapWidth = markerIcon.getWidth();
                        bitmapHeight = markerIcon.getHeight();

                        Marker marker = map.addMarker(new MarkerOptions()
                                .position(latLng)
                                .icon(BitmapDescriptorFactory.fromBitmap(markerIcon)));
                        // The tag carries the group to onMarkerClick, which casts it back.
                        marker.setTag(group);
                    }
                }

                if (toCenterLatLng != null) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(toCenterLatLng, 15));
                }
            }

            // The updater starts only once a map exists, since each tick asks the map for a screen
            // projection.
            handler = new Handler(Looper.getMainLooper());
            positionUpdater = new PositionUpdater();
            handler.post(positionUpdater);
        }
    }

    @Override
    public void onDestroyView() {
        // The updater stops with the view; a new view posts it again once its map is ready.
        handler.removeCallbacks(positionUpdater);
        super.onDestroyView();
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Hiding the container and clearing the selection stops the updater from repositioning it.
        infoContainer.setVisibility(View.GONE);
        selectedLatLng = null;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        selectedLatLng = marker.getPosition();
        infoContainer.setVisibility(View.VISIBLE);
        // The list content switches to this marker's events, and the updater places the container
        // on its next tick.
        MarkerGroup markerGroup = (MarkerGroup) marker.getTag();
        adapter.setGroup(markerGroup);
        // Returning true consumes the tap, so the map skips its default marker handling, such as
        // opening an info window or moving the camera.
        return true;
    }

    /**
     * Decodes the resource at full size and resamples it without filtering; for example a 40 by 50
     * icon at scale 1.6 becomes 64 by 80, with fractions truncated by the int casts.
     */
    public Bitmap loadScaledBitmap(int bitmapResId, double scale) {
        Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(), bitmapResId);
        int width = (int) (originalBitmap.getWidth() * scale);
        int height = (int) (originalBitmap.getHeight() * scale);
        return Bitmap.createScaledBitmap(originalBitmap, width, height, false);
    }

    /**
     * Holds the events at one location and a bit set of the beacon types seen there: 0x1 for
     * Eddystone and 0x10 for iBeacon.
     */
    private class MarkerGroup {
        int flags = 0;

        double lat;
        double lng;

        List<ScanEvent> events;

        public MarkerGroup(double lng, double lat, long scanSessionID) {
            this.lng = lng;
            this.lat = lat;

            events = SQL.selectWhere(ScanEvent.class,
                    "scanSessionID = " + scanSessionID + " AND lat = " + lat + " AND lon = " + lng);

            if (events != null) {
                for (ScanEvent event : events) {
                    switch (event.getBeacon().getType()) {
                        case EDDYSTONE:
                            flags |= 0x1;
                            break;
                        case IBEACON:
                            flags |= 0x10;
                            break;
                    }
                    // Once both bits are set (0x11), no later event can change the icon, so the
                    // loop stops early; the event list itself is already fully loaded.
                    if (flags == 0x11) {
                        break;
                    }
                }
            }
        }

        public LatLng getLatLng() {
            return new LatLng(lat, lng);
        }

        /**
         * Only Eddystone gives green, only iBeacon gives red and both give blue; a group whose
         * events matched neither type keeps flags 0 and gets the plain marker.
         */
        public int getMarkerIcon() {
            if (flags == 0x1) {
                return R.drawable.ic_marker_green;
            } else if (flags == 0x10) {
                return R.drawable.ic_marker_red;
            } else if (flags == 0x11) {
                return R.drawable.ic_marker_blue;
            }
            return R.drawable.ic_marker;
        }
    }

    private class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            containerHalfWidth = infoContainer.getWidth() / 2;
            containerHeight = infoContainer.getHeight();
        }
    }

    private class PositionUpdater implements Runnable {
        /**
         * Last applied screen point; starting at Integer.MIN_VALUE forces the first tick with a
         * selection to place the container.
         */
        private int lastX = Integer.MIN_VALUE;
        private int lastY = Integer.MIN_VALUE;

        @Override
        public void run() {
            // The runnable reposts itself before doing any work, so it keeps running about every
            // 16 ms whether or not anything moves, until onDestroyView removes it.
            handler.postDelayed(this, 16);

            if (selectedLatLng != null && infoContainer.getVisibility() == View.VISIBLE) {
                // The projection is recomputed each tick, so panning or zooming moves the
                // container with the marker.
                Point point = map.getProjection().toScreenLocation(selectedLatLng);
                // The layout is reassigned only when the screen point changed, which avoids a
                // relayout every 16 ms while the camera is still.
                if (lastX != point.x || lastY != point.y) {
                    // Centres the container horizontally on the marker and puts its bottom 0.9
                    // icon heights above the anchor; for example point (500, 800), half width 150,
                    // height 200 and icon height 60 give x 350 and y 800 - 200 - 54 = 546.
                    layoutParams.x = point.x - containerHalfWidth;
                    layoutParams.y = (int) (point.y - containerHeight - bitmapHeight * 0.9);
                    infoContainer.setLayoutParams(layoutParams);
                    lastX = point.x;
                    lastY = point.y;
                }
            }
        }
    }

    /**
     * Feeds the floating ListView with the selected MarkerGroup's events, holding the group's own
     * list rather than a copy.
     */
    static class BeaconListAdapter extends BaseAdapter {

        List<ScanEvent> events;

        @Override
        public Object getItem(int position) {
            return getEvent(position);
        }

        void setGroup(MarkerGroup markerGroup) {
            // A null group clears the list, and getCount then reports 0, so no rows are requested.
            if (markerGroup == null) {
                this.events = null;
            } else {
                this.events = markerGroup.events;
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return events == null ? 0 : events.size();
        }

        public ScanEvent getEvent(int position) {
            return events.get(position);
        }

        @Override
        public long getItemId(int position) {
            return events.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BeaconRowHolder holder;
            // Rows are inflated once and reused, with their views cached in a BeaconRowHolder tag
            // to avoid repeated findViewById calls.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.map_beacon_list_item, parent, false);
                holder = new BeaconRowHolder();
                holder.mac = (TextView) convertView.findViewById(R.id.mac);
                holder.type = (TextView) convertView.findViewById(R.id.type);
                holder.rssi = (TextView) convertView.findViewById(R.id.rssi);
                convertView.setTag(holder);
            } else {
                holder = (BeaconRowHolder) convertView.getTag();
            }

            ScanEvent event = getEvent(position);
            Beacon beacon = event.getBeacon();
            holder.mac.setText(beacon.mac);
            // RSSI is shown as its string value followed by a dBm suffix.
            holder.rssi.setText(String.valueOf(event.rssi) + " dBm");

            switch (beacon.getType()) {
                case EDDYSTONE:
                    holder.type.setText(R.string.eddystone);
                    break;

                case IBEACON:
                    holder.type.setText(R.string.ibeacon);
                    break;
            }

            return convertView;
        }

        class BeaconRowHolder {
            TextView mac;
            TextView type;
            TextView rssi;
        }
    }

}
