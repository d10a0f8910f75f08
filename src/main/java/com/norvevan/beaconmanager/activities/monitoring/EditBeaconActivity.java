/*
 * Edits the name and comment of a beacon passed in the launching intent, saves it, and can go on
 * to calibration. Save rejects a blank name or a name already used by a beacon with another MAC.
 * It then stores the beacon, broadcasts ACT_BEACON_SAVED with its id, and either returns the
 * beacon under UPDATED_RECORD or starts CalibrationActivity with request code 1. onActivityResult
 * relays that calibration outcome to this activity's own caller, so the caller receives RESULT_OK
 * with a beacon in both the calibrated and the skipped case.
 */
package com.norvevan.beaconmanager.activities.monitoring;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.norvevan.beaconmanager.App;
import com.norvevan.beaconmanager.R;
import com.norvevan.beaconmanager.beacons.newLogic.Beacon;
import com.norvevan.beaconmanager.tools.ThemeHelper;

public class EditBeaconActivity extends AppCompatActivity implements View.OnClickListener {
    private Beacon beacon;
    private EditText nameEditText;
    private EditText commentEditText;

    /**
     * Read from EXTRA_NEXT_STEP_CALIBRATE, false when absent. It decides whether a successful save
     * ends here or chains to CalibrationActivity.
     */
    private boolean calibrateNextStep;

    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        setContentView(R.layout.activity_edit_beacon);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.edit_beacon_activity_title);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        nameEditText = (EditText) findViewById(R.id.customName);
        commentEditText = (EditText) findViewById(R.id.comment);
        Intent intent = getIntent();
        beacon = intent.getParcelableExtra("EXTRA_BEACON");

        if (beacon == null)
            throw new RuntimeException("beacon not found");

        calibrateNextStep = intent.getBooleanExtra("EXTRA_NEXT_STEP_CALIBRATE", false);

        String customName = beacon.getName();
        String comment = beacon.getComment();

        nameEditText.setText(customName);
        commentEditText.setText(comment);

        findViewById(R.id.save_button).setOnClickListener(this);
        findViewById(R.id.cancel_button).setOnClickListener(this);

        // setup AD
        adView = (AdView) findViewById(R.id.ad_view);
        if (App.isExtended()) {
            adView.setVisibility(View.GONE);
        } else {
            MobileAds.initialize(this, "ca-app-pub-0000000000000000/0000000000");
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button reports RESULT_CANCELED with no data, so the caller gets no
                // record.
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one used when CalibrationActivity is started from onClick.
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case RESULT_OK:
                        Beacon calibratedBeacon = data.getParcelableExtra("UPDATED_RECORD");
                        if (calibratedBeacon == null)
                            throw new NullPointerException("calibrated beacon == null");
                        //send back updated beacon
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("UPDATED_RECORD", calibratedBeacon);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                        break;
                    // Skipping calibration still returns RESULT_OK with the beacon, because its
                    // name and comment were already saved before calibration started.
                    case RESULT_CANCELED:
                        //send back beacon without calibration
                        Intent intent = new Intent();
                        intent.putExtra("UPDATED_RECORD", beacon);
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                }
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_button:
                String name = nameEditText.getText().toString();

                // A name made only of spaces counts as empty. The field is cleared and focused so
                // the user can type a new name.
                if (name.trim().isEmpty()) {
                    Toast.makeText(this, R.string.toast_empty_name, Toast.LENGTH_SHORT).show();
                    nameEditText.setText("");
                    nameEditText.requestFocus();
                    break;
                }

                Beacon found = Beacon.findByName(name);
                // A match with the same MAC is the beacon itself keeping its current name, so it
                // is allowed. A match on another MAC would duplicate the name and is refused.
                if (found != null && !beacon.mac.equals(found.mac)) {
                    Toast.makeText(this, R.string.toast_name_already_exist, Toast.LENGTH_SHORT).show();
                    break;
                }

                //reuse the _id of the beacon that already has this name, so that record is updated
                if (found != null) {
                    beacon._id = found._id;
                }

                beacon.setName(name);
                beacon.setComment(commentEditText.getText().toString());

                beacon.save();

                // The broadcast goes out after save(), so the id it carries is read from the
                // beacon once it has been stored.
                sendBroadcast(new Intent("ACT_BEACON_SAVED").putExtra("EXTRA_BEACON_ID", beacon.getId()));

                // CalibrationActivity throws for a beacon whose _id is below 1, so this path
                // depends on the beacon having a stored id after save().
                if (calibrateNextStep) {
                    Intent intent = new Intent(EditBeaconActivity.this, CalibrationActivity.class);
                    intent.putExtra("EXTRA_BEACON", beacon);
                    startActivityForResult(intent, 1);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("UPDATED_RECORD", beacon);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case R.id.cancel_button:
                // There is no setResult here, so the caller sees Android's default RESULT_CANCELED
                // with no data.
                finish();
                break;
        }
    }
}
