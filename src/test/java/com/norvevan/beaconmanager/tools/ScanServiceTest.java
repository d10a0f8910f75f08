/*
 * Drives ScanService through MainActivity's menu and checks the sessions and events it stores.
 * launch leaves the nearby page's global monitor running. Each test then picks track_all,
 * snapshot_all or stop_scanning, and menu() runs the queued service intents before any frame is
 * advertised. Results come back as ScanSession rows grouped by RecordingType, from ScanService's
 * static mode, or from askMode, which asks the service through a PendingIntent. The tests cover
 * switching modes, losing radio or location, and how many readings single monitoring keeps.
 */
package com.norvevan.beaconmanager.tools;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;

import com.norvevan.beaconmanager.Fixtures;
import com.norvevan.beaconmanager.R;
import com.norvevan.beaconmanager.activities.MainActivity;
import com.norvevan.beaconmanager.beacons.newLogic.ScanEvent;
import com.norvevan.beaconmanager.beacons.newLogic.ScanSession;
import com.norvevan.orm.SQL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.norvevan.beaconmanager.Fixtures.MAC_EDDYSTONE;
import static com.norvevan.beaconmanager.Fixtures.MAC_IBEACON;
import static com.norvevan.beaconmanager.Fixtures.MAC_OTHER;
import static com.norvevan.beaconmanager.Fixtures.advertise;
import static com.norvevan.beaconmanager.Fixtures.eddystoneUid;
import static com.norvevan.beaconmanager.Fixtures.iBeacon;
import static com.norvevan.beaconmanager.Fixtures.otherDevice;
import static com.norvevan.beaconmanager.beacons.newLogic.RecordingType.GROUP_SNAPSHOT;
import static com.norvevan.beaconmanager.beacons.newLogic.RecordingType.GROUP_TRACKING;
import static com.norvevan.beaconmanager.tools.ScanTestSupport.lastBroadcast;
import static com.norvevan.beaconmanager.tools.ScanTestSupport.menu;
import static com.norvevan.beaconmanager.tools.ScanTestSupport.runServices;
import static com.norvevan.beaconmanager.tools.ScanTestSupport.sessions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanServiceTest {
    /**
     * The test application, used for broadcasts, preferences and receivers.
     */
    private Application app;
    /**
     * Set by launch; menu clicks and list lookups go through it.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Fixtures.resetProcess();
        Fixtures.radioOn();
        app = RuntimeEnvironment.getApplication();
    }

    /** The launcher, with the global monitoring its nearby page asked for running. */
    private MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the global monitoring that the nearby page queued on start, so each test begins in
        // MONITORING_GLOBAL.
        runServices();
        return activity;
    }

    /** Global tracking, and the stop from the menu. */
    @Test
    public void trackAllRecordsAnEventPerScanUntilStopped() {
        launch();
        menu(activity, R.id.track_all);
        assertEquals(ScanMode.TRACKING_GLOBAL, ScanService.getMode());
        advertise(MAC_IBEACON, iBeacon(), -60);
        advertise(MAC_IBEACON, iBeacon(), -62);
        advertise(MAC_EDDYSTONE, eddystoneUid(), -70);
        // Not a beacon, so it adds no event.
        advertise(MAC_OTHER, otherDevice(), -50);
        menu(activity, R.id.stop_scanning);
        // Sent after the stop, so it is not recorded; that is why the count is 3, not 4.
        advertise(MAC_IBEACON, iBeacon(), -61);

        List<ScanSession> tracking = sessions(GROUP_TRACKING);
        assertEquals(1, tracking.size());
        ScanSession session = tracking.get(0);
        // Three events: the iBeacon twice and the Eddystone once, from two distinct beacons.
        assertEquals(3, session.countEvents());
        assertEquals(2, session.countBeacons());
        // Events keep the order they arrived in, so the second one is the -62 reading.
        assertEquals(-62, session.getEvents().get(1).rssi);
        assertTrue(session.startTime > 0 && session.endTime >= session.startTime);
        assertEquals(ScanMode.DISABLED, ScanService.getMode());
        assertFalse(ScanService.isRunning());
    }

    @Test
    public void snapshotAllKeepsOneEventPerBeacon() {
        launch();
        menu(activity, R.id.snapshot_all);
        advertise(MAC_IBEACON, iBeacon(), -60);
        // In a snapshot a second reading of the same beacon is dropped, so the first -60 stays.
        advertise(MAC_IBEACON, iBeacon(), -65);
        advertise(MAC_EDDYSTONE, eddystoneUid(), -70);
        advertise(MAC_OTHER, otherDevice(), -50);
        menu(activity, R.id.stop_scanning);

        List<ScanSession> snapshots = sessions(GROUP_SNAPSHOT);
        assertEquals(1, snapshots.size());
        ScanSession session = snapshots.get(0);
        assertEquals(2, session.countEvents());
        assertEquals(2, session.countBeacons());
        assertEquals(-60, session.getEvents().get(0).rssi);
        assertTrue(session.endTime >= session.startTime);
        // The finished snapshot is broadcast with its session id, and that id must match the
        // stored row.
        Intent done = lastBroadcast(ScanService.Contract.MONITOR_GLOBAL_SNAPSHOT);
        assertEquals(session.getId(), done.getLongExtra(ScanService.ScanIntents.KEY_EXTRA_SESSION_ID, -1));
    }

    /** A repeated request keeps the monitor and its session; another mode ends it; the mode is told. */
    @Test
    public void repeatedRequestKeepsTheMonitorAnotherReplacesIt() {
        launch();
        assertEquals(ScanMode.MONITORING_GLOBAL, askMode());
        menu(activity, R.id.track_all);
        advertise(MAC_IBEACON, iBeacon(), -60);
        // Repeating the same request keeps the session open: still one session, both events in it,
        // and endTime still 0.
        menu(activity, R.id.track_all);
        advertise(MAC_IBEACON, iBeacon(), -61);

        List<ScanSession> tracking = sessions(GROUP_TRACKING);
        assertEquals(1, tracking.size());
        assertEquals(2, tracking.get(0).countEvents());
        assertEquals(0, tracking.get(0).endTime);
        assertEquals(ScanMode.TRACKING_GLOBAL, askMode());

        // Switching to a snapshot closes the tracking session, which keeps its 2 events. The -62
        // reading goes to the new snapshot session.
        menu(activity, R.id.snapshot_all);
        advertise(MAC_IBEACON, iBeacon(), -62);
        assertEquals(ScanMode.SNAPSHOT_GLOBAL, askMode());
        ScanSession ended = SQL.getByID(ScanSession.class, tracking.get(0).getId());
        assertTrue(ended.endTime > 0);
        assertEquals(2, ended.countEvents());
        assertEquals(1, sessions(GROUP_SNAPSHOT).get(0).countEvents());

        menu(activity, R.id.stop_scanning);
        assertEquals(ScanMode.DISABLED, askMode());
    }

    /** Bluetooth or location going off stops scanning; a start is refused while not ready. */
    @Test
    public void radioOrLocationOffStopsScanning() {
        launch();
        menu(activity, R.id.track_all);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.disable();
        // The service learns of the change through ACTION_STATE_CHANGED, which is delivered only
        // when the main looper idles.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(getMainLooper()).idle();
        assertEquals(ScanMode.DISABLED, ScanService.getMode());
        assertEquals(ScanMode.DISABLED, askMode());
        // The interrupted session is closed, not left open.
        assertTrue(sessions(GROUP_TRACKING).get(0).endTime > 0);

        // With Bluetooth off the request is refused: the mode stays DISABLED and no second session
        // is created.
        menu(activity, R.id.track_all);
        assertEquals(ScanMode.DISABLED, ScanService.getMode());
        assertEquals(1, sessions(GROUP_TRACKING).size());

        adapter.enable();
        // Once the adapter is on, the same request opens a second tracking session, index 1 below.
        menu(activity, R.id.track_all);
        assertEquals(ScanMode.TRACKING_GLOBAL, ScanService.getMode());
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);
        // The service learns that location is off through PROVIDERS_CHANGED_ACTION, sent after
        // LOCATION_MODE is set to off.
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(getMainLooper()).idle();
        assertEquals(ScanMode.DISABLED, ScanService.getMode());
        advertise(MAC_IBEACON, iBeacon(), -60);
        // The stopped session records nothing from the later reading.
        assertEquals(0, sessions(GROUP_TRACKING).get(1).countEvents());
    }

    /** Single monitoring (nearby page pick) keeps the newest N readings, N clamped to 10..100. */
    @Test
    public void singleMonitoringKeepsTheNewestReadings() throws Exception {
        launch();
        // One reading fills the nearby list, so its first row can be clicked.
        advertise(MAC_IBEACON, iBeacon(), -60);
        Fixtures.awaitBroadcast();
        ListView list = (ListView) activity.findViewById(R.id.beacons_list);
        shadowOf(list).populateItems();

        // With points set to "150" and 12 readings (-41 to -52), only 10 are kept, and they are
        // the newest: the first kept is -43 and the last is -52.
        List<ScanEvent> events = pickAndRead(list, "150", 12);
        assertEquals(10, events.size());
        assertEquals(-43, events.get(0).rssi);
        assertEquals(-52, events.get(9).rssi);

        // back from the edit screen the nearby page monitors all again; a second pick keeps 20
        Intent edit = shadowOf(activity).getNextStartedActivity();
        // The pick opened the edit screen; cancelling it returns to the nearby page, which queues
        // global monitoring again.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_CANCELED, null);
        runServices();
        assertEquals(ScanMode.MONITORING_GLOBAL, ScanService.getMode());
        // With "20", 20 of the 25 readings are kept.
        assertEquals(20, pickAndRead(list, "20", 25).size());
    }

    /** Picks the first nearby beacon with key_points_amount set, feeds readings, returns those kept. */
    private List<ScanEvent> pickAndRead(ListView list, String points, int readings) throws Exception {
        // Stored as text under the key_points_amount string.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.key_points_amount), points).commit();
        shadowOf(list).performItemClick(0);
        runServices();
        assertEquals(ScanMode.MONITORING_SINGLE, ScanService.getMode());
        for (int i = 1; i <= readings; i++) {
            advertise(MAC_IBEACON, iBeacon(), -40 - i);
        }
        // This frame comes from a beacon that was not picked, so it is not among the readings
        // counted.
        advertise(MAC_EDDYSTONE, eddystoneUid(), -70);
        Fixtures.awaitBroadcast();
        // The newest MONITOR_SNAPSHOT_SINGLE broadcast holds the kept events as a parcelable list.
        return lastBroadcast(ScanService.Contract.MONITOR_SNAPSHOT_SINGLE)
                .getParcelableArrayListExtra(ScanService.ScanIntents.KEY_EXTRA_SCAN_EVENTS);
    }

    /** Asks the service for its mode with a PendingIntent, as a caller does, and returns the reply. */
    private ScanMode askMode() {
        // A one-element array, so the anonymous receiver can set the reply from inside.
        final ScanMode[] reply = new ScanMode[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reply[0] = ScanService.ScanIntents.getCurrentMode(intent);
            }
        };
        app.registerReceiver(receiver, new IntentFilter(ScanService.Contract.REQ_CURRENT_MODE));
        // FLAG_MUTABLE lets the service fill extras into the reply; FLAG_UPDATE_CURRENT reuses any
        // earlier PendingIntent for this action.
        PendingIntent pi = PendingIntent.getBroadcast(app, 0, new Intent(ScanService.Contract.REQ_CURRENT_MODE),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Fixtures runs the request at once. The reply is a broadcast, so it reaches the receiver
        // only after the main looper idles.
        Fixtures.runScanIntent(new Intent(app, ScanService.class).setAction(ScanService.Contract.REQ_CURRENT_MODE)
                .putExtra(ScanService.ScanIntents.EXTRA_REQ_PI, pi));
        shadowOf(getMainLooper()).idle();
        // Unregistered so that later calls do not pile up receivers.
        app.unregisterReceiver(receiver);
        return reply[0];
    }
}
