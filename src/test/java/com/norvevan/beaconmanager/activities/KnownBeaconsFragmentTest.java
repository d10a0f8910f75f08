/*
 * Drives the launcher's known-beacons tab under Robolectric. Each test saves beacons to the
 * database, launches MainActivity and switches the pager to page 1. It then works the rows with
 * simulated touches and the popup menus and dialogs those touches open. rows() reads what the list
 * shows back as one string, and the tests check the database through Beacon and ScanSession
 * lookups. Scan intents the app queues only run when Fixtures.runNextScanIntent is called, and
 * advertisements only reach the screen after Fixtures.awaitBroadcast, so the order of these calls
 * in each test matters. launch() sets the main field, and every row helper reads it.
 */
package com.norvevan.beaconmanager.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.norvevan.beaconmanager.Fixtures;
import com.norvevan.beaconmanager.R;
import com.norvevan.beaconmanager.beacons.BeaconType;
import com.norvevan.beaconmanager.beacons.newLogic.*;
import com.norvevan.orm.SQL;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.concurrent.TimeUnit;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The known beacons tab of the launcher and its row popup menu. */
@RunWith(RobolectricTestRunner.class)
public class KnownBeaconsFragmentTest {
    /**
     * save() stores only IB as an iBeacon; every other MAC, Fixtures.MAC_OTHER included, is stored
     * as Eddystone.
     */
    private static final String IB = Fixtures.MAC_IBEACON, ED = Fixtures.MAC_EDDYSTONE;
    /**
     * Press length taken as a full hold that selects a row; press() sleeps on the wall clock only
     * for presses shorter than this.
     */
    private static final long HOLD = 900;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Every test starts from the Fixtures reset state with the radio on, because the track and
        // snapshot items are disabled while Bluetooth is off.
        Fixtures.resetProcess();
        Fixtures.radioOn();
    }

    @Test
    public void singleTrackingCountsEventsAndKeepsSession() throws Exception {
        save(IB, "Desk", "");
        launch();
        menu(0, R.id.start_track);
        Fixtures.runNextScanIntent();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView events = (TextView) dialog.findViewById(R.id.events);
        // The Eddystone advertisement comes from another MAC, so single tracking of IB counts only
        // the two iBeacon readings and shows "2".
        Fixtures.advertise(IB, Fixtures.iBeacon(), -60);
        Fixtures.advertise(ED, Fixtures.eddystoneUid(), -60);
        Fixtures.advertise(IB, Fixtures.iBeacon(), -61);
        Fixtures.awaitBroadcast();
        assertEquals("2", events.getText().toString());
        Fixtures.advertise(IB, Fixtures.iBeacon(), -62);
        Fixtures.awaitBroadcast();
        assertEquals("3", events.getText().toString());

        answer(BUTTON_POSITIVE); // Stop
        Fixtures.runNextScanIntent();
        assertFalse(dialog.isShowing());
        // An advertisement after the stop must not join the finished session, which still holds 3
        // events.
        Fixtures.advertise(IB, Fixtures.iBeacon(), -60);
        ScanSession session = SQL.getAll(ScanSession.class).get(0);
        assertEquals(RecordingType.SINGLE_TRACKING, session.recordingType);
        assertEquals(3, session.countEvents());
        assertTrue(session.endTime >= session.startTime);
    }

    @Test
    public void singleSnapshotSaysWhenMadeAndNeedsBluetooth() throws Exception {
        save(IB, "Desk", "");
        launch();
        menu(0, R.id.make_snapshot);
        Fixtures.runNextScanIntent();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The Eddystone comes first but is not the tracked MAC, so the snapshot's one recorded
        // event is the iBeacon reading.
        Fixtures.advertise(ED, Fixtures.eddystoneUid(), -60);
        Fixtures.advertise(IB, Fixtures.iBeacon(), -60);
        Fixtures.runNextScanIntent(); // the monitor stops itself after its one event
        assertEquals("Snapshot successfully created",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.progressBar).getVisibility());
        ScanSession session = SQL.getAll(ScanSession.class).get(0);
        assertEquals(RecordingType.SINGLE_SNAPSHOT, session.recordingType);
        assertEquals(1, session.countEvents());
        Button ok = dialog.getButton(BUTTON_POSITIVE);
        assertEquals("OK", ok.getText().toString());
        ok.performClick();
        assertFalse(dialog.isShowing());

        // With Bluetooth off, a 400 ms press still opens the popup, but only the scanning items
        // are disabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        press(0, 400);
        assertFalse(menuItem(R.id.start_track, false).isEnabled());
        assertFalse(menuItem(R.id.make_snapshot, false).isEnabled());
        assertTrue(menuItem(R.id.edit_name, false).isEnabled());
    }

    @Test
    public void knownBeaconsShowNameMacTypeComment() throws Exception {
        save(IB, "Desk", "by the window");
        save(ED, "Door", "");
        launch();
        // Door's empty comment leaves its comment field hidden, so nothing follows "Eddystone"
        // before the separator.
        assertEquals("Desk " + IB + " iBeacon by the window|Door " + ED + " Eddystone|", rows());
    }

    @Test
    public void renameRefusesEmptyAndTakenNames() throws Exception {
        save(IB, "Desk", "");
        save(ED, "Door", "");
        launch();
        // edit() returns what the dialog showed before typing, here the current name; the empty
        // name is refused with a toast.
        assertEquals("Desk", edit(R.id.edit_name, ""));
        assertEquals("The name is empty", ShadowToast.getTextOfLatestToast());
        edit(R.id.edit_name, "Door");
        assertEquals("This name is already taken", ShadowToast.getTextOfLatestToast());
        edit(R.id.edit_name, "Desk"); // its own name again is no clash
        edit(R.id.edit_name, "Desk 2");
        // Only the empty and the taken name raised toasts; the own-name and valid renames added
        // none, so the count is 2.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Desk 2 " + IB + " iBeacon|Door " + ED + " Eddystone|", rows());
    }

    @Test
    public void editTxRefusesEmptyOrMalformedAndCommentIsShown() throws Exception {
        save(IB, "Desk", "");
        launch();
        // The dialog shows -59 because save() sets that TX power on every beacon.
        assertEquals("-59", edit(R.id.edit_tx, ""));
        assertEquals("The TX power is empty", ShadowToast.getTextOfLatestToast());
        edit(R.id.edit_tx, "-62dB");
        assertEquals("Wrong number format", ShadowToast.getTextOfLatestToast());
        // A refused value such as "-62dB" leaves the stored TX power unchanged.
        assertEquals(-59, Beacon.findByMac(IB).getTxPower());
        edit(R.id.edit_tx, "-62");
        assertEquals(-62, Beacon.findByMac(IB).getTxPower());
        assertEquals(2, ShadowToast.shownToastCount());

        // The comment dialog shows the current comment, empty at first; clearing it again hides
        // the comment field in the row.
        assertEquals("", edit(R.id.edit_comment, "near the door"));
        assertEquals("Desk " + IB + " iBeacon near the door|", rows());
        assertEquals("near the door", edit(R.id.edit_comment, ""));
        assertEquals("Desk " + IB + " iBeacon|", rows());
    }

    @Test
    public void deleteAsksFirst() throws Exception {
        save(IB, "Desk", "");
        save(ED, "Door", "");
        launch();
        menu(0, R.id.remove);
        // The negative answer dismisses the confirmation and keeps both rows.
        answer(BUTTON_NEGATIVE);
        assertEquals(2, list().getChildCount());
        menu(0, R.id.remove);
        answer(BUTTON_POSITIVE);
        assertEquals("Door " + ED + " Eddystone|", rows());
        assertNull(Beacon.findByName("Desk"));
    }

    @Test
    public void holdingSelectsAndActionBarDeletes() throws Exception {
        save(IB, "Desk", "");
        save(ED, "Door", "");
        save(Fixtures.MAC_OTHER, "Gate", "");
        launch();
        // Three full holds select all rows; the short tap then unselects Door, so removing the
        // selection deletes Desk and Gate and only Door is left.
        press(0, HOLD);
        press(1, HOLD);
        press(2, HOLD);
        press(1, 50); // a tap while selecting unselects
        main.findViewById(R.id.remove_selected).performClick();
        idle();
        assertEquals("Door " + ED + " Eddystone|", rows());
        assertNull(main.findViewById(R.id.remove_selected)); // the action mode ended
    }

    private static void save(String mac, String name, String comment) {
        // The second constructor argument is passed as null for every saved beacon.
        Beacon beacon = new Beacon(mac, null, mac.equals(IB) ? BeaconType.IBEACON : BeaconType.EDDYSTONE);
        beacon.setTxPower(-59);
        beacon.setName(name);
        beacon.setComment(comment);
        beacon.save();
    }

    private void launch() {
        // setup() takes the activity through create, start and resume; the nearby page then queues
        // its global monitoring intent, which is run at once so a test's own runNextScanIntent
        // reaches the intent its action queued.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fixtures.runNextScanIntent(); // global monitoring of the nearby page
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
    }


    private static void idle() {
        // Runs every task queued on the main looper, so work posted by clicks and dialogs takes
        // effect before the asserts.
        shadowOf(getMainLooper()).idle();
    }

    private RecyclerView list() {
        RecyclerView rv = (RecyclerView) main.findViewById(R.id.beacons_rv);
        // Measuring and laying out at a fixed 480 by 800 makes the RecyclerView bind rows for its
        // current data, so getChildCount and getChildAt reflect the latest change.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv;
    }

    /** What the list shows: name, MAC, type and the comment when its field is shown, row by row. */
    private String rows() {
        StringBuilder s = new StringBuilder();
        RecyclerView rv = list();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            for (int id : new int[]{R.id.customName, R.id.mac, R.id.type, R.id.comment}) {
                View v = row.findViewById(id);
                // The comment is appended only while comment_field is visible, and the name gets
                // no leading space, so a row reads like "Desk <mac> iBeacon by the window|".
                if (id != R.id.comment || row.findViewById(R.id.comment_field).getVisibility() == View.VISIBLE) {
                    s.append(id == R.id.customName ? "" : " ").append(((TextView) v).getText());
                }
            }
            s.append('|');
        }
        return s.toString();
    }

    /** Presses a row: a short tap, a long click (the popup) or a full hold (selection). */
    private void press(int i, long millis) throws InterruptedException {
        View row = list().getChildAt(i);
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // A 400 ms press sleeps 400 ms and then advances the looper 400 ms, which makes a long
        // click. A HOLD press skips the sleep and only advances the looper 900 ms, so the posted
        // hold callback fires.
        Thread.sleep(millis < HOLD ? millis : 0); // click or long click is told by the wall clock
        shadowOf(getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        // The up event is stamped t + millis, so the gesture spans the whole press length.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    /** Finds an item of the popup menu a row opened, and clicks it if asked. */
    private static MenuItem menuItem(int itemId, boolean click) {
        // The popup is the application's latest PopupWindow; its content is a ListView whose
        // adapter items are the MenuItems.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) items.getAdapter().getItem(i);
            if (item.getItemId() == itemId) {
                if (click) {
                    // Clicking a disabled item fails the test at once instead of doing nothing.
                    assertTrue(item.isEnabled());
                    items.performItemClick(null, i, i);
                    idle();
                }
                return item;
            }
        }
        // Reached when the open popup has no item with this id.
        throw new AssertionError("no menu item " + itemId);
    }

    /** Opens the row's popup menu with a long click and chooses an item. */
    private void menu(int row, int itemId) throws InterruptedException {
        // 400 ms is below HOLD, so this press is a long click that opens the popup rather than a
        // selecting hold.
        press(row, 400);
        menuItem(itemId, true);
    }

    /** Edits the first row through its popup: returns the text the dialog showed, types and saves. */
    private String edit(int itemId, String typed) throws InterruptedException {
        menu(0, itemId);
        // The dialog's input is the first child of its R.id.custom container.
        EditText input = (EditText) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom)).getChildAt(0);
        String shown = input.getText().toString();
        input.setText(typed);
        answer(BUTTON_POSITIVE);
        return shown;
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }
}
