/*
 * Lets the user set the transmit power of a beacon already stored in the database while showing
 * the latest RSSI reported by the scanner. The beacon and a starting RSSI come from the launching
 * intent, or from saved state after recreation. The field shows transmit power negated, so a
 * stored -59 appears as 59. A BeaconReceiver is registered between onPostResume and onPause and
 * passes each single-snapshot broadcast to onReceive, which refreshes the shown RSSI. Save negates
 * the field back, stores the beacon and returns it under UPDATED_RECORD with RESULT_OK, while copy
 * moves the current RSSI into the field.
 */
package com.norvevan.beaconmanager.activities.monitoring;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.norvevan.beaconmanager.App;
import com.norvevan.beaconmanager.R;
import com.norvevan.beaconmanager.beacons.newLogic.Beacon;
import com.norvevan.beaconmanager.tools.BeaconReceiver;
import com.norvevan.beaconmanager.tools.ScanService;
import com.norvevan.beaconmanager.tools.ThemeHelper;
import com.norvevan.beaconmanager.tools.ViewClicks;

public class CalibrationActivity extends AppCompatActivity implements View.OnClickListener, BeaconReceiver.BeaconReceiverListener {
    private Beacon beacon;
    private EditText txField;
    private TextView currentRssiView;
    /**
     * Latest RSSI shown on screen. It is kept across recreation through onSaveInstanceState and is
     * -1 when the intent or broadcast lacks the extra.
     */
    private int lastRssi;
    private BeaconReceiver receiver;

    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.tx_editor_title);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewClicks.setClickListeners(this, R.id.save_button, R.id.cancel_button, R.id.copyButton);
        txField = (EditText) findViewById(R.id.txField);
        currentRssiView = (TextView) findViewById(R.id.currRssi);

        // Saved state wins over the intent, so after rotation the screen keeps the last live RSSI
        // instead of the value it was launched with.
        if (savedInstanceState != null) {
            beacon = savedInstanceState.getParcelable("EXTRA_BEACON");
            lastRssi = savedInstanceState.getInt("EXTRA_LAST_RSSI");
            currentRssiView.setText(String.valueOf(lastRssi));
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                beacon = intent.getParcelableExtra("EXTRA_BEACON");

                if (beacon == null)
                    throw new RuntimeException("beacon in intent not found");

                // Only beacons with an _id of 1 or more are accepted; a lower id is treated as a
                // beacon that has no database row yet.
                if (beacon._id < 1L)
                    throw new IllegalStateException("beacon not saved in DB");

                lastRssi = intent.getIntExtra("EXTRA_LAST_RSSI", -1);
                currentRssiView.setText(String.valueOf(lastRssi));
            } else throw new RuntimeException("Null intent");
        }

        txField.setText(String.valueOf(-beacon.getTxPower()));
        // The receiver gets this activity as its listener and is registered only while the screen
        // is resumed, between onPostResume and onPause.
        receiver = new BeaconReceiver(this);

        //ads
        adView = (AdView) findViewById(R.id.ad_view);
        if (App.isExtended()) {
            adView.setVisibility(View.GONE);
        } else {
            // setup AD
            MobileAds.initialize(this, "ca-app-pub-0000000000000000/0000000000");
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (adView != null) adView.resume();
        // Registering here and unregistering in onPause keeps each register matched by one
        // unregister, so RSSI updates arrive only while the screen is in the foreground.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ScanService.Contract.MONITOR_SNAPSHOT_SINGLE);
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onPause() {
        unregisterReceiver(receiver);
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("EXTRA_BEACON", beacon);
        outState.putInt("EXTRA_LAST_RSSI", lastRssi);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_button:
                // This is a validation pass. An empty field shows a toast, and text that is not an
                // int (letters, or a number beyond int range) makes parseInt throw and shows the
                // format toast.
                String txText = txField.getText().toString();
                if (txText.isEmpty()) {
                    Toast.makeText(this, R.string.toast_empty_tx, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    try {
                        int newTX = Integer.parseInt(txText);
                        // Integer.MIN_VALUE is rejected silently because negating it below would
                        // overflow back to MIN_VALUE instead of giving a positive power.
                        if (newTX == Integer.MIN_VALUE) return;
                    } catch (Exception e) {
                        Toast.makeText(this, R.string.toast_wrong_format, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // The field holds the positive form, so it is parsed again and negated: typing 59
                // stores a transmit power of -59.
                int tx = -Integer.parseInt(txField.getText().toString());
                beacon.setTxPower(tx);
                beacon.save();
                Intent result = new Intent();
                // EditBeaconActivity reads the result under this same UPDATED_RECORD key.
                result.putExtra("UPDATED_RECORD", beacon);
                setResult(RESULT_OK, result);
                finish();
                break;
            case R.id.cancel_button:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.copyButton:
                // Copies the displayed RSSI as the new calibration value, negated to match the
                // field: a reading of -65 puts 65 in the field.
                int newTxValue = Integer.parseInt(currentRssiView.getText().toString());
                txField.setText(String.valueOf(-newTxValue));
                break;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case ScanService.Contract.MONITOR_SNAPSHOT_SINGLE:
                // Only MONITOR_SNAPSHOT_SINGLE is handled, the one action the filter registers;
                // any other action falls through without effect.
                lastRssi = intent.getIntExtra(ScanService.ScanIntents.KEY_EXTRA_LAST_RSSI, -1);
                currentRssiView.setText(String.valueOf(lastRssi));
                break;
        }
    }

}
