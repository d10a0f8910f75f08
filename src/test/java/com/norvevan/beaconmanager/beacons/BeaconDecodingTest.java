/*
 * Checks what the beacon code reads out of advertisement bytes. The first test sends frames
 * through the real scan path, started from MainActivity's menu, and then reads the stored Beacon
 * back by MAC. The other tests build a ScanResult by hand and pass it straight to
 * Beacon.createFromScan. describe turns a Beacon into one line: its type, its tx power and each
 * BeaconData as name=value, so one assertion covers everything decoded. setUp resets the process
 * before each test, so no stored beacon carries over.
 */
package com.norvevan.beaconmanager.beacons;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Parcel;

import com.norvevan.beaconmanager.Fixtures;
import com.norvevan.beaconmanager.R;
import com.norvevan.beaconmanager.activities.MainActivity;
import com.norvevan.beaconmanager.beacons.newLogic.Beacon;
import com.norvevan.beaconmanager.beacons.newLogic.BeaconData;
import com.norvevan.orm.SQL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** What the app reads out of iBeacon and Eddystone advertisements. */
@RunWith(RobolectricTestRunner.class)
public class BeaconDecodingTest {

    @Before
    public void setUp() throws Exception {
        Fixtures.resetProcess();
        Fixtures.radioOn();
    }

    @Test
    public void trackedBeaconsAreDecodedStoredAndPassedOn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.track_all));
        // The two queued scan intents run in the order the app sent them, and both run before any
        // frame is advertised.
        Fixtures.runNextScanIntent(); // global monitoring of the nearby page
        Fixtures.runNextScanIntent(); // track all
        Fixtures.advertise(Fixtures.MAC_IBEACON, Fixtures.iBeacon(), -60);
        Fixtures.advertise(Fixtures.MAC_EDDYSTONE, Fixtures.eddystoneUid(), -70);
        // All three Eddystone frames share one MAC, so they build a single Beacon whose
        // description below holds UID, URL and TLM values together.
        Fixtures.advertise(Fixtures.MAC_EDDYSTONE, Fixtures.eddystoneUrl(), -70);
        Fixtures.advertise(Fixtures.MAC_EDDYSTONE, Fixtures.eddystoneTlm(), -70);
        // a later TLM frame (23 °C, 2900 mV, 1001 advertisements, 501 s) refreshes the telemetry
        Fixtures.advertise(Fixtures.MAC_EDDYSTONE, Fixtures.eddystone(0x20, 0, 0x0B, 0x54, 0x17, 0,
                0, 0, 0x03, 0xE9, 0, 0, 0x01, 0xF5), -70);

        Beacon ib = Beacon.findByMac(Fixtures.MAC_IBEACON);
        assertEquals("IBEACON -59 uuid=0102030405060708090a0b0c0d0e0f10 major=258 minor=772", describe(ib));
        // For a -70 reading the distance must be 70/59, the reading over the -59 tx power that
        // describe prints; a much stronger -18 reading gives exactly 0.
        assertEquals(70 / 59d, ib.computeDistance(-70), 1e-9);
        assertEquals(0, ib.computeDistance(-18), 0);
        Beacon ed = Beacon.findByMac(Fixtures.MAC_EDDYSTONE);
        // advCnt=1001 and secCnt=501 come from the later TLM frame, so the newest telemetry
        // replaces the first frame's values.
        String eddystone = "EDDYSTONE -61 namespace=00010203040506070809 instance=0a0b0c0d0e0f url=https://abc.io"
                + " advCnt=1001 secCnt=501 temp=5888 vbatt=2900"; // UID frame: -20 dBm at 0 m, less 41 dB to 1 m
        assertEquals(eddystone, describe(ed));
        // The raw temp=5888 is 23 × 256; the getters give 23.00 °C and 23 × 9/5 + 32 = 73.40 °F,
        // always with two decimals.
        assertEquals("23.00 °C 73.40 °F", ed.getTemperatureCelsius() + " " + ed.getTemperatureFahrenheit());

        // between screens a beacon travels as a Parcelable
        ed.setName("Door");
        // The name is set only on the in-memory beacon, and the copy must still show it, so the
        // name travels in the parcel along with the values, id and MAC.
        Beacon copy = roundTrip(ed);
        assertEquals(eddystone + " name=Door", describe(copy));
        assertEquals(ed.getId() + Fixtures.MAC_EDDYSTONE, copy.getId() + copy.mac);
    }

    @Test
    public void framesAreCheckedBeforeDecoding() {
        byte[] frame = Fixtures.iBeacon();
        // Each changed byte tests one rule by itself. frame[25] = 0xFF turns major 258 (0x0102)
        // into 0xFF02 = 65282, which shows it is read unsigned. frame[29] = 0xB5 gives a tx power
        // of -75.
        frame[2] = 0x04; // other flags are accepted
        frame[25] = (byte) 0xFF; // major is unsigned
        frame[29] = (byte) 0xB5;
        assertEquals("IBEACON -75 uuid=0102030405060708090a0b0c0d0e0f10 major=65282 minor=772", describe(scan(frame)));
        // Cut to 29 bytes, the frame loses index 29, and the result is null instead of a partial
        // beacon.
        assertNull(scan(Arrays.copyOf(Fixtures.iBeacon(), 29)));
        frame[5] = 0x4D; // not Apple's
        assertNull(scan(frame));
        assertNull(scan(Fixtures.otherDevice()));

        // Eddystone frames one byte short carry nothing
        assertEquals("---", eddystone(0x20, 0, 0x0B, 0xB8, 0x16, 0x80, 0, 0, 3, 0xE8, 0, 0, 1).getTemperatureCelsius());
        // A UID frame one byte short still gives tx power: 0xEC is -20, less 41, is -61. It gives
        // no namespace or instance.
        assertEquals("EDDYSTONE -61", describe(eddystone(0x00, 0xEC, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14)));
        assertEquals("EDDYSTONE -61", describe(eddystone(0x10, 0xEC)));
        // With no tx byte at all, the power reads Integer.MIN_VALUE and no values are listed.
        assertEquals("EDDYSTONE " + Integer.MIN_VALUE, describe(eddystone(0x10)));
        // below zero, -0.5 °C; other URL schemes
        Beacon cold = eddystone(0x20, 0, 0x0B, 0xB8, 0xFF, 0x80, 0, 0, 0, 1, 0, 0, 0, 1);
        assertEquals("-0.50 °C 31.10 °F", cold.getTemperatureCelsius() + " " + cold.getTemperatureFahrenheit());
        assertEquals("EDDYSTONE -61 url=http://www.a.b", describe(eddystone(0x10, 0xEC, 0, 'a', '.', 'b')));
        assertEquals("EDDYSTONE -61 url=a.b", describe(eddystone(0x10, 0xEC, 9, 'a', '.', 'b')));
    }

    @Test
    public void oddInputsFallBackOrKeepTheirValues() {
        // An ordinal one past the last constant falls back to IBEACON instead of throwing.
        assertEquals(BeaconType.IBEACON, BeaconType.fromOrdinal(BeaconType.values().length));
        // a new device that is no beacon, or sends no record, is not stored
        assertNull(Beacon.upsertFromScan(result(Fixtures.otherDevice())));
        // A result with no scan record also returns null, and the count then shows that neither
        // call stored a row.
        assertNull(Beacon.upsertFromScan(result(null)));
        assertEquals(0, SQL.count(Beacon.class));
        // A UUID entry parses back to the same bytes it was built from.
        assertArrayEquals("abc".getBytes(), new BeaconData(BeaconData.KEY_UUID, "abc".getBytes()).<byte[]>parseValue());
        // a beacon without values takes a copy of another's
        Beacon named = new Beacon(Fixtures.MAC_EDDYSTONE, null, BeaconType.EDDYSTONE);
        named.setName("Door");
        Beacon blank = new Beacon(Fixtures.MAC_EDDYSTONE, null, BeaconType.EDDYSTONE);
        // blank holds no values, so merge gives it named's name. Renaming blank afterwards leaves
        // named unchanged, so the values were copied, not shared.
        blank.merge(named);
        assertEquals("Door", blank.getName());
        blank.setName("Hall");
        assertEquals("Door", named.getName());
    }

    private static Beacon eddystone(int... frame) {
        return scan(Fixtures.eddystone(frame));
    }

    private static String describe(Beacon b) {
        // Type and tx power come first. Then Beacon is iterated over its BeaconData, and every
        // expected string depends on that order.
        StringBuilder s = new StringBuilder(b.getType() + " " + b.getTxPower());
        for (BeaconData d : b) {
            // The cast to Object fixes the generic return type, so append(Object) is chosen and
            // the value prints through its toString.
            s.append(' ').append(d.getValueTypeName()).append('=').append((Object) d.parseValue());
        }
        return s.toString();
    }

    /** The beacon the app builds from one advertisement, null for other devices. */
    private static Beacon scan(byte[] frame) {
        return Beacon.createFromScan(result(frame), null);
    }

    private static ScanResult result(byte[] frame) {
        // The device is always MAC_IBEACON and the RSSI is always -60, so only the record bytes
        // change; a null frame gives a result with no record.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Fixtures.MAC_IBEACON),
                frame == null ? null : ScanRecord.parseFromBytes(frame), -60, 0);
    }

    private static Beacon roundTrip(Beacon beacon) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(beacon, 0);
        // The position must go back to 0 before reading, or readParcelable would start past the
        // bytes just written.
        parcel.setDataPosition(0);
        // Beacon's class loader is passed so the reader can find Beacon's creator.
        Beacon copy = parcel.readParcelable(Beacon.class.getClassLoader());
        parcel.recycle();
        return copy;
    }

}
