/*
 * Hosts a SessionsFragment for the tracking history screen. On first creation it adds the fragment
 * to the container under the SESSION_LIST tag. Every activity result that reaches this activity is
 * handed on to that fragment. A banner ad is loaded unless App.isExtended() is true, and it
 * follows the activity's pause, resume and destroy.
 */
package com.norvevan.beaconmanager.activities.tracking;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.norvevan.beaconmanager.App;
import com.norvevan.beaconmanager.R;
import com.norvevan.beaconmanager.tools.ThemeHelper;

public class TrackingActivity extends AppCompatActivity {
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        setContentView(R.layout.activity_tracking);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.track_history);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This tag is how onActivityResult finds the fragment again; both places must use the same
        // string. A recreated screen keeps the list restored with its state.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new SessionsFragment(), "SESSION_LIST").commit();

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
    protected void onPause() {
        adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();
    }

    @Override
    protected void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment is looked up by tag on each result because after recreation it is a
        // restored instance the activity holds no field for. If nothing with the tag is attached,
        // the result is dropped.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("SESSION_LIST");
        // Only a SessionsFragment found under that tag receives the forwarded result.
        if (fragment != null && fragment instanceof SessionsFragment)
            fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts true, so the up button is reported as consumed after finish(); other
        // items go to the default handling.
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

}
