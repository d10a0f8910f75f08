/*
 * Shows the activity_concrete_beacon layout as a plain screen; it reads no extras and sets up no
 * toolbar, listeners or ads.
 */
package com.norvevan.beaconmanager.activities.tracking;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.norvevan.beaconmanager.R;

public class ConcreteBeaconActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_concrete_beacon);
    }
}
