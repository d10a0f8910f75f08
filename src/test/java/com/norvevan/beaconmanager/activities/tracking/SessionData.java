/*
 * Builds test data through the app's own model classes and saves each object as it is made, so
 * sessions, beacons and events are in storage before a screen loads them. event() takes a session
 * and a beacon that were already built, so those are made first. The view helpers lay out a view
 * tree at a fixed pixel size and search it for a view class or read a TextView's text.
 */
package com.norvevan.beaconmanager.activities.tracking;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvevan.beaconmanager.beacons.newLogic.Beacon;
import com.norvevan.beaconmanager.beacons.newLogic.RecordingType;
import com.norvevan.beaconmanager.beacons.newLogic.ScanEvent;
import com.norvevan.beaconmanager.beacons.newLogic.ScanSession;

import org.robolectric.RuntimeEnvironment;

import java.util.GregorianCalendar;

import static android.os.Looper.getMainLooper;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.robolectric.Shadows.shadowOf;

/** Recorded sessions built with the app's own model classes, and view helpers. */
final class SessionData {
    /**
     * NaN marks a reading without a position; event() tests for it with isNaN, because NaN never
     * equals itself.
     */
    static final double NO_FIX = Double.NaN;

    static long at(int year, int month, int day, int hour, int minute, int second) {
        // Months are passed 1-based and shifted for GregorianCalendar, so at(2020, 1, 2, 10, 0, 0)
        // is 2 January 2020 10:00:00 in the default time zone.
        return new GregorianCalendar(year, month - 1, day, hour, minute, second).getTimeInMillis();
    }

    static ScanSession session(RecordingType type, long start, long end, String comment) {
        ScanSession session = new ScanSession();
        session.recordingType = type;
        session.startTime = start;
        session.endTime = end;
        session.comment = comment;
        session.save();
        return session;
    }

    /** A beacon decoded from a real advertisement, saved with an optional name. */
    static Beacon beacon(String mac, byte[] frame, String name) {
        Beacon beacon = Beacon.createFromScan(scan(mac, frame), null);
        if (name != null) {
            beacon.setName(name);
        }
        beacon.save();
        return beacon;
    }

    static ScanResult scan(String mac, byte[] frame) {
        // The device comes from the adapter by MAC and the record is parsed from the raw frame.
        // The RSSI is fixed at -60 and the timestamp at 0, whatever rssi a later event is given.
        return new ScanResult(((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(mac),
                ScanRecord.parseFromBytes(frame), -60, 0);
    }

    static ScanEvent event(ScanSession session, Beacon beacon, int rssi, long time, double lat, double lon) {
        Location fix = null;
        // Only the latitude is checked, so a fix is made whenever lat is a number, whatever lon
        // holds.
        if (!Double.isNaN(lat)) {
            fix = new Location("gps");
            fix.setLatitude(lat);
            fix.setLongitude(lon);
        }
        ScanEvent event = new ScanEvent(session, beacon, rssi, fix);
        // Set after construction and before save, so the stored time is the one given here.
        event.scanTime = time;
        event.save();
        return event;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Lays a list out (after the posted work), so its rows exist. */
    static View layout(View view) {
        // Posted work runs first so adapters have their data; then an exact 720 by 2400 pixel
        // measure and layout pass makes lists create their rows.
        shadowOf(getMainLooper()).idle();
        view.measure(makeMeasureSpec(720, EXACTLY), makeMeasureSpec(2400, EXACTLY));
        view.layout(0, 0, 720, 2400);
        return view;
    }

    static <T> T find(View root, Class<T> type) {
        // Searches depth-first in child order and checks the root itself first; the first match
        // wins, and null means there was none.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
