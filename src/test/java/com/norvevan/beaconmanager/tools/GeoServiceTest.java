/*
 * Checks that GPS location follows the tracking session. Starting track_all registers one GPS
 * listener, and each fix is rebroadcast as ACT_LOCATION_UPDATE. Scan events recorded after a fix
 * carry its coordinates, and stop_scanning removes the listener again. setUp grants both location
 * permissions and enables the GPS provider on Robolectric's shadow LocationManager. fix() feeds
 * one location and then idles the main looper.
 */
package com.norvevan.beaconmanager.tools;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.norvevan.beaconmanager.Fixtures;
import com.norvevan.beaconmanager.R;
import com.norvevan.beaconmanager.activities.MainActivity;
import com.norvevan.beaconmanager.beacons.newLogic.ScanEvent;
import com.norvevan.beaconmanager.beacons.newLogic.ScanSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.norvevan.beaconmanager.beacons.newLogic.RecordingType.GROUP_TRACKING;
import static com.norvevan.beaconmanager.tools.ScanTestSupport.menu;
import static com.norvevan.beaconmanager.tools.ScanTestSupport.runServices;
import static com.norvevan.beaconmanager.tools.ScanTestSupport.sessions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeoServiceTest {
    /**
     * Shadow of the app's LocationManager, used to feed fixes and to count GPS listeners.
     */
    private ShadowLocationManager locations;

    @Before
    public void setUp() throws Exception {
        Fixtures.resetProcess();
        Fixtures.radioOn();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void fix(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(time);
        locations.simulateLocation(location);
        // Idling the main looper lets the update reach the listener before fix returns.
        shadowOf(getMainLooper()).idle();
    }

    /** Tracking subscribes to location, its events carry the last fix, stop unsubscribes. */
    @Test
    public void trackingEventsCarryTheLastFix() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runServices();
        menu(activity, R.id.track_all);
        // Exactly one listener; a second subscription would make this 2.
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        // This reading comes before any fix, so its event, events[0] below, is recorded without
        // geo.
        Fixtures.advertise(Fixtures.MAC_IBEACON, Fixtures.iBeacon(), -60);
        fix(59.93, 30.31, 1000000);
        Location sent = ScanTestSupport.lastBroadcast("ACT_LOCATION_UPDATE").getParcelableExtra("EXTRA_LOCATION");
        assertEquals(59.93, sent.getLatitude(), 1e-9);
        // This reading comes after the fix, so its event carries 59.93, 30.31.
        Fixtures.advertise(Fixtures.MAC_IBEACON, Fixtures.iBeacon(), -61);
        menu(activity, R.id.stop_scanning);
        // Stopping must unsubscribe; otherwise the next session's check would find 2 listeners.
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        List<ScanEvent> events = sessions(GROUP_TRACKING).get(0).getEvents();
        assertFalse(events.get(0).hasGeo);
        assertTrue(events.get(1).hasGeo);
        assertEquals(59.93, events.get(1).latitude, 1e-9);
        assertEquals(30.31, events.get(1).longitude, 1e-9);

        // a later session subscribes again and follows a new fix
        menu(activity, R.id.track_all);
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        // Here the fix comes before the reading, so the second session's first event carries 60.5,
        // not the first session's position.
        fix(60.5, 31.0, 1010000);
        Fixtures.advertise(Fixtures.MAC_IBEACON, Fixtures.iBeacon(), -62);
        menu(activity, R.id.stop_scanning);
        ScanSession second = sessions(GROUP_TRACKING).get(1);
        assertEquals(60.5, second.getEvents().get(0).latitude, 1e-9);
    }
}
