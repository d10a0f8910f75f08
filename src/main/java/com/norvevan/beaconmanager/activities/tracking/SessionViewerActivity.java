/*
 * Shows one scan session, named by EXTRA_SCAN_SESSION_ID in the launching intent, as tabs in a
 * ViewPager. The session is loaded here only to check that it exists and to read its recording
 * type; each tab fragment gets the id and loads its own data. The beacon list and RSSI chart tabs
 * always appear, and a map tab is added for snapshot recordings. An ad banner is loaded unless
 * App.isExtended() is true, and it is paused, resumed and destroyed with the activity.
 */
package com.norvevan.beaconmanager.activities.tracking;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.norvevan.beaconmanager.App;
import com.norvevan.beaconmanager.R;
import com.norvevan.beaconmanager.beacons.newLogic.RecordingType;
import com.norvevan.beaconmanager.beacons.newLogic.ScanSession;
import com.norvevan.orm.SQL;
import com.norvevan.universaladapters.MyPagerAdapter;

public class SessionViewerActivity extends AppCompatActivity {
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_viewer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.session_viewer_activivty_title);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing extra gives -1. The lookup result is checked right after, and a null session
        // stops the screen with an exception.
        long id = getIntent().getLongExtra("EXTRA_SCAN_SESSION_ID", -1);
        ScanSession session = SQL.getByID(ScanSession.class, id);

        if (session == null) {
            throw new RuntimeException("Session with id = " + id + " not found");
        }

        //create fragments
        //pass info about session
        //init views in fragment

        //get ViewPager and TabLayout declared in xml
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        //add the tabs
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        //create adapter for tabs
        MyPagerAdapter adapter = new MyPagerAdapter(getSupportFragmentManager(), this);

        // Each fragment gets its own Bundle holding the same session id, so no two fragments share
        // one arguments object.
        Bundle bundle = new Bundle();
        bundle.putLong("EXTRA_SCAN_SESSION_ID", id);
        adapter.setFragment(BeaconsInSessionFragment.class, bundle, false);

        bundle = new Bundle();
        bundle.putLong("EXTRA_SCAN_SESSION_ID", id);
        adapter.setFragment(RssiChartFragment.class, bundle, false);

        // Only SINGLE_SNAPSHOT and GROUP_SNAPSHOT sessions get the map tab; any other recording
        // type shows two tabs.
        if (session.recordingType == RecordingType.SINGLE_SNAPSHOT || session.recordingType == RecordingType.GROUP_SNAPSHOT) {
            bundle = new Bundle();
            bundle.putLong("EXTRA_SCAN_SESSION_ID", id);
            adapter.setFragment(BeaconsOnMapFragment.class, bundle, true);
        }

        // The adapter is attached before setupWithViewPager, which builds the tabs from the
        // pager's adapter.
        pager.setAdapter(adapter);

        //Initiate tabs
        tabLayout.setupWithViewPager(pager);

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
        // The banner is paused, resumed and destroyed even when it was hidden for extended users,
        // since adView is always assigned in onCreate.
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
}
