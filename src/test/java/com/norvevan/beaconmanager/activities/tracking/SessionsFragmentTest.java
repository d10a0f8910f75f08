/*
 * Drives the session history of TrackingActivity. It covers how rows show each session, how long
 * presses and clicks select or open sessions, comment editing and deletion, and export through
 * FileSelectorActivity and by mail. It also checks the ScanEvent line format and the session
 * iterator. open() sets the activity and controller fields, and list() and row() lay the list out
 * on every call so holders exist. runPicker() stores the started request in a field that deliver()
 * uses to answer it, so they must run in that order. The extended features need unlockExtended()
 * before the screen opens.
 */
package com.norvevan.beaconmanager.activities.tracking;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.*;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.norvevan.beaconmanager.*;
import com.norvevan.beaconmanager.activities.*;
import com.norvevan.beaconmanager.beacons.newLogic.*;
import com.norvevan.beaconmanager.billing.ActivityResultListener;
import com.norvevan.orm.SQL;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;

import static android.os.Looper.getMainLooper;
import static com.norvevan.beaconmanager.Fixtures.*;
import static com.norvevan.beaconmanager.activities.tracking.SessionData.*;
import static com.norvevan.beaconmanager.beacons.newLogic.RecordingType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessionsFragmentTest {
    private TrackingActivity activity;
    private ActivityController<TrackingActivity> controller;
    private ShadowActivity.IntentForResult request;

    @Before
    public void setUp() throws Exception {
        Fixtures.resetProcess();
        Fixtures.radioOn();
    }

    @Test
    public void historyListsSessionsNewestFirstWithTheirDetails() throws Exception {
        Beacon door = beacon(MAC_IBEACON, iBeacon(), null);
        ScanSession tracking = session(GROUP_TRACKING, at(2020, 1, 2, 10, 0, 0), at(2020, 1, 2, 11, 2, 5), "");
        event(tracking, door, -60, at(2020, 1, 2, 10, 0, 1), 50, 30);
        event(tracking, door, -61, at(2020, 1, 2, 10, 0, 2), 50, 30);
        ScanSession single = session(SINGLE_SNAPSHOT, at(2019, 5, 6, 7, 8, 9), at(2019, 5, 6, 7, 8, 9), "at the gate");
        event(single, door, -70, at(2019, 5, 6, 7, 8, 9), 50, 30);

        // A third session is recorded live: a group snapshot that takes in four advertisements
        // before it stops.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runNextScanIntent();
        shadowOf(main).clickMenuItem(R.id.snapshot_all);
        runNextScanIntent();
        advertise(MAC_IBEACON, iBeacon(), -60);
        advertise(MAC_EDDYSTONE, eddystoneUid(), -70);
        advertise(MAC_IBEACON, iBeacon(), -58);
        advertise(MAC_OTHER, otherDevice(), -50);
        shadowOf(main).clickMenuItem(R.id.stop_scanning);
        runNextScanIntent();
        shadowOf(main).clickMenuItem(R.id.history);
        activity = Robolectric.buildActivity(TrackingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        assertEquals(3, list().getAdapter().getItemCount());
        // The live snapshot is the newest, so it comes first. Its date is the current time, so
        // only its 19-character form is checked, and it counts 2 events and 2 beacons from the
        // four advertisements.
        assertTrue(shown(row(0)).matches("Group snapshot\\|[0-9. :]{19}\\|00:00:0\\d\\|2\\|2\\|\\|"));
        // The duration is end minus start, 11:02:05 less 10:00:00; the empty comment and the
        // missing geo mark show as empty columns.
        assertEquals("Group tracking|2020.01.02 10:00:00|01:02:05|2|1||", shown(row(1)));
        // Only this single snapshot shows the geo mark, although the tracking session's events
        // also carry a fix.
        assertEquals("Single snapshot|2019.05.06 07:08:09|00:00:00|1|1|geo|at the gate", shown(row(2)));
    }

    @Test
    public void holdingSelectsClickingTogglesOrOpensAndStandardCannotExport() throws Exception {
        ScanSession[] sessions = threeSessions();
        open();
        // Outside selection, a click opens the viewer on that row's session.
        row(0).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(SessionViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(sessions[0].getId(), viewer.getLongExtra("EXTRA_SCAN_SESSION_ID", -1));

        row(1).performLongClick();
        // A long press starts selection with one row, and editing the comment is offered.
        assertMode("Selected: 1", true);
        // the selection bar covers the toolbar, not stacked above it
        View decor = layout(activity.getWindow().getDecorView());
        assertEquals(top(activity.findViewById(R.id.toolbar)), top(find(decor, ActionBarContextView.class)));
        assertEquals(activity.getResources().getColor(R.color.cyan), ((ColorDrawable) row(1).getBackground()).getColor());
        list().setAdapter(list().getAdapter()); // rows recycled and bound again, as after scrolling
        // The row is still cyan after the rebind, so the selected look does not live only in the
        // old row view.
        assertEquals(activity.getResources().getColor(R.color.cyan), ((ColorDrawable) row(1).getBackground()).getColor());
        // With two rows selected the comment action is hidden; clicking row 1 again drops it from
        // the selection and brings the action back.
        row(2).performClick();
        assertMode("Selected: 2", false);
        row(1).performClick();
        assertMode("Selected: 1", true);
        action(R.id.export_seelcted); // the standard version only tells these are extended
        action(R.id.send_by_email);
        // One toast per action, and neither action started a screen.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Only in the extended version", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        row(2).performLongClick();
        row(2).performClick();
        // After the long press on row 2, a click on it opens sessions[2] rather than changing the
        // selection.
        assertEquals(sessions[2].getId(), shadowOf(activity).getNextStartedActivity().getLongExtra("EXTRA_SCAN_SESSION_ID", -1));
    }

    @Test
    public void oneSelectedCommentIsEditedAndSelectedSessionsDeletedOnceConfirmed() throws Exception {
        ScanSession[] sessions = threeSessions();
        open();
        row(1).performLongClick();
        action(R.id.edit_comment);
        EditText edit = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        // The dialog starts with the selected session's stored comment.
        assertEquals("second", edit.getText().toString());
        edit.setText("by the lift");
        press(AlertDialog.BUTTON_POSITIVE);
        // The positive button writes the new comment to storage at once.
        assertEquals("by the lift", SQL.getByID(ScanSession.class, sessions[1].getId()).comment);
        activity.findViewById(R.id.action_mode_close_button).performClick();
        // Once the selection bar is closed, the row shows the edited comment.
        assertEquals("by the lift", text(row(1), R.id.comment));

        row(0).performLongClick();
        row(2).performClick();
        action(R.id.remove_selected);
        // Cancelling the confirmation deletes nothing.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, SQL.count(ScanSession.class));
        action(R.id.remove_selected);
        press(AlertDialog.BUTTON_POSITIVE);
        List<ScanSession> left = SQL.getAll(ScanSession.class);
        assertEquals(1, left.size());
        assertEquals(sessions[1].getId(), left.get(0).getId());
        // their events go with them; the kept session's stay
        assertEquals(1, SQL.count(ScanEvent.class));
        assertEquals(1, ScanEvent.findBySession(sessions[1].getId()).size());
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("by the lift", text(row(0), R.id.comment));
    }

    @Test
    public void oneSessionIsExportedToThePickedFileSeveralIntoItsFolder() throws Exception {
        unlockExtended();
        ScanSession[] sessions = threeSessions();
        event(sessions[0], beacon(MAC_EDDYSTONE, eddystoneUid(), null), -70, at(2020, 3, 1, 12, 0, 2), 50.5, 30.25);
        File folder = new File(Environment.getExternalStorageDirectory(), "out");
        folder.mkdirs();
        File picked = new File(folder, "old.csv");
        Files.write(picked.toPath(), "old".getBytes());
        // The expected export of sessions[0] has one line per event, separated by ';', with the
        // door reading first and the Eddystone reading carrying its fix.
        String rows = "00:11:22:33:44:55;door;2020.03.01 12:00:01;;;-60;-59;IBEACON;;;"
                + "0102030405060708090a0b0c0d0e0f10;258;772;;;;;\n"
                + "66:77:88:99:AA:BB;;2020.03.01 12:00:02;50.5;30.25;-70;-61;EDDYSTONE;"
                + "00010203040506070809;0a0b0c0d0e0f;;;;;;;;\n";
        open();
        row(0).performLongClick();
        action(R.id.export_seelcted);
        // Opening "out" and then "old.csv" picks that file, and exporting one session replaces its
        // old content completely.
        deliver(runPicker("out", "old.csv"));
        assertEquals("Export done", ShadowToast.getTextOfLatestToast());
        assertEquals(rows, read(picked));

        action(R.id.export_seelcted);
        // The picker is left without a choice, and no new toast appears.
        deliver(runPicker());
        assertEquals(1, ShadowToast.shownToastCount());

        row(2).performClick();
        action(R.id.export_seelcted);
        Intent result = runPicker("out", "old.csv");
        // With two sessions selected, the picker is asked for multi export. Each session is
        // written into the picked file's folder, named by its id and start time, next to old.csv.
        assertTrue(request.intent.getBooleanExtra(FileSelectorActivity.EXTRA_MULTI_EXPORT, false));
        deliver(result);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(3, folder.list().length);
        assertEquals(rows, read(new File(folder, sessions[0].getId() + "_2020.03.01_12.00.00.csv")));
        assertTrue(read(new File(folder, sessions[2].getId() + "_2020.01.01_12.00.00.csv"))
                .startsWith(MAC_IBEACON + ";door;2020.01.01 12:00:01;;;-62;"));

        // Clicking row 2 again leaves only sessions[0] selected; its folder is deleted before the
        // pick is delivered, so writing fails.
        row(2).performClick();
        action(R.id.export_seelcted);
        result = runPicker("out", "old.csv");
        for (File file : folder.listFiles()) {
            file.delete();
        }
        folder.delete();
        deliver(result);
        assertEquals("Export failed", ShadowToast.getTextOfLatestToast());

        // the screen is recreated while the picker is open; the pick still exports the selection
        folder.mkdirs();
        Files.write(picked.toPath(), "old".getBytes());
        action(R.id.export_seelcted);
        result = runPicker("out", "old.csv");
        activity = controller.recreate().get();
        // -1 is RESULT_OK, handed to the recreated screen under the code of the request made
        // before recreation.
        shadowOf(activity).callOnActivityResult(request.requestCode, -1, result);
        assertEquals(rows, read(picked));
    }

    @Test
    public void selectedSessionsAreMailedAsCsvAttachments() throws Exception {
        unlockExtended();
        ScanSession[] sessions = threeSessions();
        open();
        row(1).performLongClick();
        row(2).performClick();
        action(R.id.send_by_email);

        Intent mail = shadowOf(activity).getNextStartedActivity();
        // Action, MIME type and subject are joined into one string and checked together.
        assertEquals(Intent.ACTION_SEND_MULTIPLE + " text/csv Beacon Manager",
                mail.getAction() + " " + mail.getType() + " " + mail.getStringExtra(Intent.EXTRA_SUBJECT));
        List<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        // Attachments follow the selection order, sessions[1] first and then sessions[2], each
        // named by id and start time.
        assertEquals(sessions[2].getId() + "_2020.01.01_12.00.00.csv", files.get(1).getLastPathSegment());
        assertTrue(read(new File(files.get(0).getPath())).startsWith(MAC_IBEACON + ";door;2020.02.01 12:00:01;;;-61;"));
    }

    @Test
    public void exportRowsKeepEachColumnInPlaceWithTheGivenDelimiter() {
        Beacon url = beacon(MAC_EDDYSTONE, eddystoneUrl(), "hall");
        // A later frame from the same MAC updates the saved URL beacon, and the values of both
        // frames end up in one export row.
        url.updateFromScan(scan(MAC_EDDYSTONE, eddystoneTlm()));
        url.save();
        ScanSession session = session(GROUP_TRACKING, at(2021, 12, 31, 23, 59, 0), at(2021, 12, 31, 23, 59, 59), null);
        long id = event(session, url, -70, at(2021, 12, 31, 23, 59, 58), 1.25, -2.5).getId();

        // With ',' and a date-only format every column keeps its place, and the line still ends
        // with a delimiter before the newline.
        assertEquals("66:77:88:99:AA:BB,hall,31/12/2021,1.25,-2.5,-70,-61,EDDYSTONE,,,,,,https://abc.io,3000,1000,500,\n",
                ScanEvent.formatLine(new SimpleDateFormat("dd/MM/yyyy", Locale.US), SQL.getByID(ScanEvent.class, id), ","));
    }

    @Test
    public void loadedEventsGiveTheirDistanceAndTheIteratorRemovesTheEventItReturned() {
        ScanSession session = threeSessions()[0];
        event(session, beacon(MAC_EDDYSTONE, eddystoneUid(), null), -70, at(2020, 3, 1, 12, 0, 2), NO_FIX, NO_FIX);
        // The first event of sessions[0] is the door at -60, which gives a distance of 60/59,
        // about 1.0169.
        assertEquals(60 / 59d, ScanEvent.findBySession(session.getId()).get(0).getDistance(), 1e-9);
        Iterator<ScanEvent> events = SQL.getByID(ScanSession.class, session.getId()).iterator();
        long returned = events.next().getId();
        // remove() deletes from storage the event that next() returned, and the Eddystone event
        // stays.
        events.remove();
        assertNull(SQL.getByID(ScanEvent.class, returned));
        assertEquals(1, ScanEvent.findBySession(session.getId()).size());
    }

    /** Three sessions, one reading each of the iBeacon "door", listed newest first. */
    private static ScanSession[] threeSessions() {
        Beacon door = beacon(MAC_IBEACON, iBeacon(), "door");
        ScanSession[] sessions = new ScanSession[3];
        String[] comments = {"first", "second", "third"};
        for (int i = 0; i < 3; i++) {
            // Months 3 - i give March, February and January, so index i is row i in the
            // newest-first list; the RSSI values are -60, -61 and -62.
            sessions[i] = session(GROUP_TRACKING, at(2020, 3 - i, 1, 12, 0, 0), at(2020, 3 - i, 1, 12, 1, 0), comments[i]);
            event(sessions[i], door, -60 - i, at(2020, 3 - i, 1, 12, 0, 1), NO_FIX, NO_FIX);
        }
        return sessions;
    }

    private static void unlockExtended() {
        // Marks the extended SKU as owned. Building SettingsActivity and draining the looper must
        // then make App.isExtended() true, and the check fails the test early otherwise.
        ActivityResultListener.setOwnedForTest(RuntimeEnvironment.getApplication().getString(R.string.sku_extended));
        Robolectric.buildActivity(SettingsActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        assertTrue(App.isExtended());
    }

    private void open() {
        controller = Robolectric.buildActivity(TrackingActivity.class).setup();
        activity = controller.get();
    }

    private RecyclerView list() {
        return (RecyclerView) layout(activity.findViewById(R.id.tracking_rv));
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so only rows
        // that fit the 2400-pixel layout can be used.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /** What a history row shows: type, date, duration, events, beacons, geo mark, comment. */
    private static String shown(View row) {
        return text(row, R.id.type) + "|" + text(row, R.id.date) + "|" + text(row, R.id.duration) + "|"
                + text(row, R.id.events) + "|" + text(row, R.id.beacons_count) + "|"
                + (row.findViewById(R.id.has_geo_icon).getVisibility() == View.VISIBLE ? "geo" : "") + "|"
                + (row.findViewById(R.id.comment).getVisibility() == View.VISIBLE ? text(row, R.id.comment) : "");
    }

    private static int top(View view) {
        int[] location = new int[2];
        // Uses window coordinates, so the toolbar and the selection bar are compared in the same
        // frame.
        view.getLocationInWindow(location);
        return location[1];
    }

    private Menu actionMenu() {
        // Works only while selection is active; without the context bar, find gives null.
        return find(find(activity.getWindow().getDecorView(), ActionBarContextView.class), ActionMenuView.class).getMenu();
    }

    private void assertMode(String title, boolean commentOffered) {
        assertEquals(title, find(activity.getWindow().getDecorView(), ActionBarContextView.class).getTitle().toString());
        assertEquals(commentOffered, actionMenu().findItem(R.id.edit_comment).isVisible());
    }

    private void action(int id) {
        // Calls the menu item as if it had been picked, with no flags, then runs what it posted.
        actionMenu().performIdentifierAction(id, 0);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Takes the most recently shown dialog, cast to AlertDialog.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the file picker the screen asked for, opening the named entries in turn; its result. */
    private Intent runPicker(String... path) {
        // Stored so deliver() can answer this exact request later.
        request = shadowOf(activity).getNextStartedActivityForResult();
        FileSelectorActivity picker = Robolectric.buildActivity(FileSelectorActivity.class, request.intent).setup().get();
        for (String name : path) {
            // The list is laid out again for each name, because opening a folder changes it. Only
            // rows that exist after layout are searched, and a name that matches nothing clicks
            // nothing.
            RecyclerView files = (RecyclerView) layout(picker.findViewById(com.norvevan.fileselector.R.id.files_rv));
            for (int i = 0; i < files.getChildCount(); i++) {
                if (name.equals(text(files.getChildAt(i), com.norvevan.fileselector.R.id.file_name))) {
                    files.getChildAt(i).performClick();
                    break;
                }
            }
        }
        // Null when the picker set no result, which deliver() treats as cancelled.
        return shadowOf(picker).getResultIntent();
    }

    /** Hands the picker's answer back (null: the picker was left without a choice). */
    private void deliver(Intent result) {
        // 0 is RESULT_CANCELED and -1 is RESULT_OK; the result is matched to the activity's
        // request by its intent.
        shadowOf(activity).receiveResult(request.intent, result == null ? 0 : -1, result);
        shadowOf(getMainLooper()).idle();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
