/*
 * Tests the orphan cleanup of the beacon tables. A beacon is removed by an SQL condition, which
 * leaves its BeaconData row and ScanEvents behind. The static cleanup calls then run in dependency
 * order: values and events first, then sessions that have lost all their events, then deleteFirst.
 * Each step's expected counts follow from the four sessions built in the test.
 */
package com.norvevan.orm;

import com.norvevan.beaconmanager.Fixtures;
import com.norvevan.beaconmanager.beacons.BeaconType;
import com.norvevan.beaconmanager.beacons.newLogic.Beacon;
import com.norvevan.beaconmanager.beacons.newLogic.BeaconData;
import com.norvevan.beaconmanager.beacons.newLogic.RecordingType;
import com.norvevan.beaconmanager.beacons.newLogic.ScanEvent;
import com.norvevan.beaconmanager.beacons.newLogic.ScanSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class OrphanCleanupTest {
    @Before
    public void setUp() throws Exception {
        Fixtures.resetProcess();
    }

    /**
     * Each named beacon is expected to give one BeaconData row holding its name, which is why two
     * beacons count two values.
     */
    private static Beacon beacon(String mac, String name) {
        Beacon b = new Beacon(mac, "bt", BeaconType.IBEACON);
        b.setName(name);
        b.save();
        return b;
    }

    /**
     * The session is saved before its events are built from it; a session with no beacons gets no
     * events.
     */
    private static ScanSession session(long start, Beacon... seen) {
        ScanSession s = new ScanSession();
        s.recordingType = RecordingType.GROUP_TRACKING;
        s.startTime = start;
        s.save();
        for (Beacon b : seen) {
            new ScanEvent(s, b, -60, null).save();
        }
        return s;
    }

    @Test
    public void orphansOfDeletedRowsAreCleanedUp() {
        // on a database without the tables the calls do nothing
        BeaconData.deleteOrphans();
        ScanEvent.deleteOrphans();
        ScanSession.deleteOrphanSessions();
        ScanSession.deleteFirst();
        // The cleanup calls must not create the tables either.
        assertFalse(SQL.isTableExist(Beacon.class));

        Beacon kept = beacon("AA:AA:AA:AA:AA:AA", "kept");
        Beacon gone = beacon("BB:BB:BB:BB:BB:BB", "gone");
        // Events: gone in 300, kept in 200, none in 100, and kept and gone in 400.
        session(300, gone);
        session(200, kept);
        session(100);
        ScanSession last = session(400, kept, gone);
        // removed by condition, so its values and events stay behind
        SQL.delete(Beacon.class, "mac = '" + gone.mac + "'");
        assertEquals(2, SQL.count(BeaconData.class));

        BeaconData.deleteOrphans();
        assertEquals("kept", SQL.getAll(BeaconData.class).get(0).value);
        assertEquals(1, SQL.count(BeaconData.class));
        ScanEvent.deleteOrphans();
        assertEquals(2, SQL.countWhere(ScanEvent.class, "beaconID = " + kept.getId()));
        assertEquals(2, SQL.count(ScanEvent.class));
        // Session 300 lost its only event and session 100 had none, so 200 and 400 remain.
        ScanSession.deleteOrphanSessions();
        assertEquals(Arrays.asList(200L, 400L), starts());
        // The 200 session goes; it has both the earliest start and the lowest remaining id, so
        // this test does not tell which one deleteFirst uses.
        ScanSession.deleteFirst();
        assertEquals(Arrays.asList(400L), starts());
        assertEquals(last.getId(), SQL.getAll(ScanSession.class).get(0).getId());
    }

    private static List<Long> starts() {
        List<Long> result = new ArrayList<>();
        for (ScanSession s : SQL.selectOrder(ScanSession.class, "startTime")) {
            result.add(s.startTime);
        }
        return result;
    }
}
