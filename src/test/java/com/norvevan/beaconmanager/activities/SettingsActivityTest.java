/*
 * Exercises screens opened from the launcher's options menu: the settings list, its purchase row
 * and the ad banners of the about and history screens. openFromMenu clicks a menu item, asserts
 * that the started intent targets the expected class and builds that activity from it. row() lays
 * the settings list out so rows are bound before they are read or clicked, then idles so the
 * store's answer arrives. The purchase state comes from ActivityResultListener.setOwnedForTest,
 * called before settings opens, and App.isExtended then reflects it. The points value chosen in
 * settings also caps how many events single monitoring broadcasts.
 */
package com.norvevan.beaconmanager.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvevan.beaconmanager.App;
import com.norvevan.beaconmanager.Fixtures;
import com.norvevan.beaconmanager.R;
import com.norvevan.beaconmanager.activities.infoActivities.AboutProgramActivity;
import com.norvevan.beaconmanager.activities.tracking.TrackingActivity;
import com.norvevan.beaconmanager.billing.ActivityResultListener;
import com.norvevan.beaconmanager.tools.ScanService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, the buy row and the ad banners, started from the launcher's options menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The buy preference is the third row, after the points and lifetime rows.
     */
    private static final int BUY_ROW = 2;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Fixtures.resetProcess();
        Fixtures.radioOn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The assert on the component class makes a menu item that starts a different screen fail
     * here.
     */
    private <T extends android.app.Activity> T openFromMenu(int itemId, Class<T> type) {
        shadowOf(main).clickMenuItem(itemId);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** Lays the settings list out anew (binding every row) and lets the store answer. */
    private View row(SettingsActivity settings, int position) {
        ListView list = settings.getListView();
        // requestLayout forces the list to rebind its rows, so they show preference changes made
        // since the last layout.
        list.requestLayout();
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        shadowOf(getMainLooper()).idle();
        return list.getChildAt(position);
    }

    private void clickRow(SettingsActivity settings, int position) {
        View view = row(settings, position);
        // performItemClick runs the preference's own click handling, as a tap on that row would.
        settings.getListView().performItemClick(view, position, position);
        shadowOf(getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void pointsAndLifetimeAreKeptForScanning() throws Exception {
        SettingsActivity settings = openFromMenu(R.id.settings, SettingsActivity.class);

        // the points row offers only values the service can use
        clickRow(settings, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListPreference points = (ListPreference) settings.findPreference(settings.getString(R.string.key_points_amount));
        // The points value starts at "10"; the dialog's second item sets "25".
        assertEquals("10", points.getValue());
        shadowOf(dialog).clickOnItem(1);
        shadowOf(getMainLooper()).idle();
        assertEquals("25", points.getValue());

        String lifetimeKey = settings.getString(R.string.key_lifetime_enabled);
        CheckBoxPreference lifetime = (CheckBoxPreference) settings.findPreference(lifetimeKey);
        // Each click toggles the checkbox and writes straight to shared preferences; after the
        // second click, reading with default true still gives false, so false was stored.
        clickRow(settings, 1);
        assertTrue(lifetime.isChecked());
        assertTrue(prefs().getBoolean(lifetimeKey, false));
        clickRow(settings, 1);
        assertFalse(prefs().getBoolean(lifetimeKey, true));

        // single monitoring keeps the last 25 readings, as picked
        final Intent[] last = new Intent[1];
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                last[0] = intent;
            }
        }, new IntentFilter(ScanService.Contract.MONITOR_SNAPSHOT_SINGLE));
        ScanService.ScanIntents.startSingleMonitoring(main, Fixtures.MAC_IBEACON);
        Intent scan;
        // The launcher's own scan intents are queued ahead, so started services are skipped until
        // the single-monitoring action turns up.
        do {
            scan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!ScanService.Contract.ACT_MONITORING_SINGLE.equals(scan.getAction()));
        Fixtures.runScanIntent(scan);
        // 30 readings exceed the 25 points picked above, so the broadcast list holds exactly 25
        // events.
        for (int i = 0; i < 30; i++) {
            Fixtures.advertise(Fixtures.MAC_IBEACON, Fixtures.iBeacon(), -60 - i);
        }
        Fixtures.awaitBroadcast();
        List<?> events = last[0].getParcelableArrayListExtra(ScanService.ScanIntents.KEY_EXTRA_SCAN_EVENTS);
        assertEquals(25, events.size());
    }

    @Test
    public void buyButtonShownWhileUnpaidAndAfterRefusedPurchase() throws Exception {
        SettingsActivity settings = openFromMenu(R.id.settings, SettingsActivity.class);
        View buyRow = row(settings, BUY_ROW);
        TextView button = (TextView) buyRow.findViewById(R.id.buy_action);
        View progress = buyRow.findViewById(R.id.checkingProgress);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals("Buy", button.getText().toString());
        assertEquals(settings.getString(R.string.pref_buy_hint),
                ((TextView) buyRow.findViewById(android.R.id.summary)).getText().toString());

        // The click swaps the button for the progress view until the store's answer is handled on
        // the looper.
        button.performClick();
        assertEquals(View.GONE, button.getVisibility());
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(getMainLooper()).idle(); // the store refuses
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.GONE, progress.getVisibility());
        // A refused purchase leaves the app in the standard version.
        assertFalse(App.isExtended());
    }

    private SettingsActivity buyExtended() {
        // The extended SKU is marked owned before settings opens; row() then binds the buy row and
        // idles, letting the store report the purchase.
        ActivityResultListener.setOwnedForTest(main.getString(R.string.sku_extended));
        SettingsActivity settings = openFromMenu(R.id.settings, SettingsActivity.class);
        row(settings, BUY_ROW);
        return settings;
    }

    @Test
    public void ownedPurchaseIsRecorded() throws Exception {
        SettingsActivity settings = buyExtended();
        assertTrue(App.isExtended());
        View buyRow = row(settings, BUY_ROW);
        // Once owned, both the button and the progress view are hidden and the summary reads as
        // purchased.
        assertEquals(View.GONE, buyRow.findViewById(R.id.buy_action).getVisibility());
        assertEquals(View.GONE, buyRow.findViewById(R.id.checkingProgress).getVisibility());
        assertEquals(settings.getString(R.string.pref_buy_purchased),
                ((TextView) buyRow.findViewById(android.R.id.summary)).getText().toString());
    }

    private View banner(AppCompatActivity activity) {
        View ad = activity.findViewById(R.id.ad_view);
        // Height is measured unspecified, so a visible banner gets a measured height from its
        // content and a gone one gets none.
        ad.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return ad;
    }

    @Test
    public void bannersOnlyInStandardVersion() throws Exception {
        // The history item opens TrackingActivity and the about item opens AboutProgramActivity;
        // both show a banner before the purchase.
        for (Class<? extends AppCompatActivity> screen : new Class[]{AboutProgramActivity.class, TrackingActivity.class}) {
            View ad = banner(openFromMenu(screen == TrackingActivity.class ? R.id.history : R.id.about, screen));
            assertEquals(View.VISIBLE, ad.getVisibility());
            assertTrue(ad.getMeasuredHeight() > 0);
        }
        // After the purchase both screens hide the banner, and the About tab, index 2, shows the
        // extended version text.
        buyExtended();
        assertEquals(View.GONE, banner(openFromMenu(R.id.history, TrackingActivity.class)).getVisibility());
        AboutProgramActivity about = openFromMenu(R.id.about, AboutProgramActivity.class);
        assertEquals(View.GONE, banner(about).getVisibility());
        ((android.support.design.widget.TabLayout) about.findViewById(R.id.tabs)).getTabAt(2).select();
        shadowOf(getMainLooper()).idle();
        assertEquals(about.getString(R.string.extended),
                ((TextView) about.findViewById(R.id.currentVersion)).getText().toString());
    }
}
