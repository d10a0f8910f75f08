/*
 * Checks the nearby-beacons list on the launcher's first page. Advertisements from Fixtures pass
 * through the scan started by the launch's first scan intent and appear as beacons_list rows
 * showing type, MAC and RSSI. One test reads the rows right after a broadcast; the other polls
 * with awaitRows while the lifetime preference drops beacons that have not been seen lately.
 */
package com.norvevan.beaconmanager.activities;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvevan.beaconmanager.Fixtures;
import com.norvevan.beaconmanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        Fixtures.resetProcess();
        Fixtures.radioOn();
    }

    @Test
    public void nearbyBeaconsAreListed() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launch queues the global monitoring scan; running it lets the advertisements below
        // reach the list.
        Fixtures.runNextScanIntent();
        Fixtures.advertise(Fixtures.MAC_IBEACON, Fixtures.iBeacon(), -60);
        Fixtures.advertise(Fixtures.MAC_EDDYSTONE, Fixtures.eddystoneUid(), -70);
        Fixtures.advertise(Fixtures.MAC_OTHER, Fixtures.otherDevice(), -50);
        Fixtures.awaitBroadcast();
        ListView list = (ListView) activity.findViewById(R.id.beacons_list);
        // The shadow fills the ListView from its adapter so the rows exist without a real layout
        // pass.
        shadowOf(list).populateItems();
        // Three devices advertise but only two are beacons, so the adapter holds 2 rows.
        assertEquals(2, list.getAdapter().getCount());
        // type, MAC and RSSI of each row; the unknown device is not among them
        Set<String> rows = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.type) + " " + text(row, R.id.mac) + " " + text(row, R.id.rssi));
        }
        assertEquals(new HashSet<>(asList("iBeacon " + Fixtures.MAC_IBEACON + " -60 dBm",
                "Eddystone " + Fixtures.MAC_EDDYSTONE + " -70 dBm")), rows);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Waits (up to 5 s) for the list to show n rows; returns the rows shown. */
    private static int awaitRows(ListView list, int n) throws InterruptedException {
        // Polls every 100 ms for at most 50 rounds, so the wait is capped at 5 s; it returns the
        // count actually reached, so a failing assert shows the real count.
        for (int i = 0; i < 50 && list.getAdapter().getCount() != n; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        return list.getAdapter().getCount();
    }

    /** With the lifetime on (2 s here), a beacon not seen for longer drops out of the nearby list, the last one too. */
    @Test
    public void beaconsNotSeenForTheLifetimeDropOut() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The lifetime switch and a 2 s lifetime are committed before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.key_lifetime_enabled), true)
                .putInt(app.getString(R.string.key_beacon_lifetime), 2).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fixtures.runNextScanIntent();
        Fixtures.advertise(Fixtures.MAC_IBEACON, Fixtures.iBeacon(), -60);
        Fixtures.advertise(Fixtures.MAC_EDDYSTONE, Fixtures.eddystoneUid(), -70);
        ListView list = (ListView) activity.findViewById(R.id.beacons_list);
        assertEquals(2, awaitRows(list, 2));

        // only the Eddystone keeps being seen; after 3 s the iBeacon is past its lifetime
        for (int i = 0; i < 10; i++) {
            Thread.sleep(300);
            Fixtures.advertise(Fixtures.MAC_EDDYSTONE, Fixtures.eddystoneUid(), -71);
        }
        assertEquals(1, awaitRows(list, 1));
        // The remaining row shows the latest reading, -71 rather than the first -70.
        assertEquals("-71 dBm", text(list.getAdapter().getView(0, null, list), R.id.rssi));

        // once the Eddystone stops too, the list empties
        assertEquals(0, awaitRows(list, 0));
    }
}
