package com.norvevan.beaconmanager.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.norvevan.beaconmanager.R;
import com.norvevan.beaconmanager.billing.ActivityResultListener;
import com.norvevan.beaconmanager.tools.ThemeHelper;

/**
 * The settings screen. Activity results go to the billing helper set by BuyPreference.
 */
public class SettingsActivity extends PreferenceActivity {

    private ActivityResultListener resultHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    public void setResultHandler(ActivityResultListener resultHandler) {
        this.resultHandler = resultHandler;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultHandler == null || !resultHandler.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
