package com.norvevan.beaconmanager.activities;

import android.widget.ListView;
import android.widget.TextView;

import com.norvevan.beaconmanager.Fixtures;
import com.norvevan.beaconmanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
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
        Fixtures.runNextScanIntent();
        Fixtures.advertise(Fixtures.MAC_IBEACON, Fixtures.iBeacon(), -60);
        Fixtures.advertise(Fixtures.MAC_EDDYSTONE, Fixtures.eddystoneUid(), -70);
        Fixtures.advertise(Fixtures.MAC_OTHER, Fixtures.otherDevice(), -50);
        Fixtures.awaitBroadcast();
        ListView list = (ListView) activity.findViewById(R.id.beacons_list);
        shadowOf(list).populateItems();
        assertEquals(2, list.getAdapter().getCount());
    }
}
