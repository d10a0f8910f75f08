package com.norvevan.beaconmanager.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvevan.beaconmanager.Fixtures;
import com.norvevan.beaconmanager.R;
import com.norvevan.beaconmanager.activities.monitoring.CalibrationActivity;
import com.norvevan.beaconmanager.activities.monitoring.EditBeaconActivity;
import com.norvevan.beaconmanager.beacons.BeaconType;
import com.norvevan.beaconmanager.beacons.newLogic.Beacon;
import com.norvevan.beaconmanager.tools.ScanMode;
import com.norvevan.beaconmanager.tools.ScanService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A nearby beacon is saved from the launcher's nearby page, then calibrated. */
@RunWith(RobolectricTestRunner.class)
public class EditBeaconFlowTest {
    @Before
    public void setUp() throws Exception {
        Fixtures.resetProcess();
        Fixtures.radioOn();
    }

    @Test
    public void nearbyBeaconIsSavedAndCalibratedAgainstLiveRssi() throws Exception {
        Beacon other = new Beacon(Fixtures.MAC_EDDYSTONE, null, BeaconType.EDDYSTONE);
        other.setName("Door");
        other.save();
        // the beacon shows up on the launcher's nearby page and the user taps it
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fixtures.runNextScanIntent();
        Fixtures.advertise(Fixtures.MAC_IBEACON, Fixtures.iBeacon(), -60);
        Fixtures.awaitBroadcast();
        ListView nearby = (ListView) main.findViewById(R.id.beacons_list);
        shadowOf(nearby).populateItems();
        shadowOf(nearby).performItemClick(0);
        Intent editIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(editIntent.getBooleanExtra("EXTRA_NEXT_STEP_CALIBRATE", false));
        Fixtures.runNextScanIntent(); // single monitoring of the tapped beacon
        EditBeaconActivity edit = Robolectric.buildActivity(EditBeaconActivity.class, editIntent).setup().get();

        type(edit, R.id.customName, "   ");
        edit.findViewById(R.id.save_button).performClick();
        assertEquals("The name is empty", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(edit, R.id.customName));
        type(edit, R.id.customName, "Door");
        edit.findViewById(R.id.save_button).performClick();
        assertEquals("This name is already taken", ShadowToast.getTextOfLatestToast());
        assertNull(Beacon.findByMac(Fixtures.MAC_IBEACON));
        type(edit, R.id.customName, "Desk");
        type(edit, R.id.comment, "by the window");
        edit.findViewById(R.id.save_button).performClick();
        idle();
        Intent calIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(CalibrationActivity.class.getName(), calIntent.getComponent().getClassName());

        ActivityController<CalibrationActivity> calibration = Robolectric.buildActivity(CalibrationActivity.class, calIntent).setup();
        CalibrationActivity cal = calibration.get();
        assertEquals("59", text(cal, R.id.txField)); // the frame's TX -59, edited as its magnitude
        for (String[] refused : new String[][]{{"", "The TX power is empty"}, {"6x", "Wrong number format"}}) {
            type(cal, R.id.txField, refused[0]);
            cal.findViewById(R.id.save_button).performClick();
            assertEquals(refused[1], ShadowToast.getTextOfLatestToast());
        }
        assertFalse(cal.isFinishing());
        Fixtures.advertise(Fixtures.MAC_IBEACON, Fixtures.iBeacon(), -62);
        Fixtures.awaitBroadcast();
        assertEquals("-62", text(cal, R.id.currRssi));
        cal = calibration.recreate().get(); // turning the screen keeps the reading
        assertEquals("-62", text(cal, R.id.currRssi));
        cal.findViewById(R.id.copyButton).performClick();
        assertEquals("62", text(cal, R.id.txField));
        cal.findViewById(R.id.save_button).performClick();
        assertTrue(cal.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cal).getResultCode());

        shadowOf(edit).receiveResult(calIntent, Activity.RESULT_OK, shadowOf(cal).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals(-62, ((Beacon) shadowOf(edit).getResultIntent().getParcelableExtra("UPDATED_RECORD")).getTxPower());
        Beacon stored = Beacon.findByName("Desk");
        assertEquals(Fixtures.MAC_IBEACON, stored.mac);
        assertEquals(BeaconType.IBEACON, stored.getType());
        assertEquals("by the window", stored.getComment());
        assertEquals(-62, stored.getTxPower());

        // back on the launcher global monitoring resumes, and the known list holds it beside the other one
        shadowOf(main).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        Fixtures.runNextScanIntent();
        assertEquals(ScanMode.MONITORING_GLOBAL, ScanService.getMode());
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.beacons_rv)).getAdapter().getItemCount());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }


    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }
}
