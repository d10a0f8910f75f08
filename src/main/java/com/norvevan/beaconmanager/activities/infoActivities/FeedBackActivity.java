/*
 * Screen that applies the app theme and shows the feedback layout.
 */
package com.norvevan.beaconmanager.activities.infoActivities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.norvevan.beaconmanager.R;
import com.norvevan.beaconmanager.tools.ThemeHelper;

public class FeedBackActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Set before super.onCreate so the theme reaches the inflated views.
    ThemeHelper.applyTheme(this);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_feed_back);

  }
}
