/*
 * Lets the user promote the app through a store page, email, Google Plus or Twitter. Each button
 * found in the layout is bound to the activity's onClick. onClick builds the matching intent,
 * starts it, then turns off the feedback prompt flag in default shared preferences. The share text
 * for the email and social options comes from buildShareText.
 */
package com.norvevan.beaconmanager.activities.infoActivities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.norvevan.beaconmanager.R;
import com.norvevan.beaconmanager.tools.StringTable;
import com.norvevan.beaconmanager.tools.ThemeHelper;

public class ShareActivity extends AppCompatActivity implements View.OnClickListener {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme must be applied before super.onCreate so it affects the views inflated afterwards.
    ThemeHelper.applyTheme(this);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.share_activity);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);

    bindClickListener(R.id.btnShareInGooglePlay);
    bindClickListener(R.id.btnShareInEmail);
    bindClickListener(R.id.btnShareInGooglePlus);
    bindClickListener(R.id.btnShareInTwitter);
  }

  private void bindClickListener(int componentResourceId) {
    View button = findViewById(componentResourceId);
    // Buttons missing from the current layout are skipped instead of failing, so a layout may show
    // only some of the share options.
    if (button != null)
      button.setOnClickListener(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Builds a default share text.
   *
   * @return Returns a generic share text that contains the app name and
   * a link to the app.
   */
  private String buildShareText() {
    String appName = getString(R.string.app_name);
    String link = StringTable.get(1);

    // this is how the share text looks
    return getResources().getString(R.string.share_text) + '\n' + appName + '\n' + link + ' ' + '\n';
  }

  private void disableFeedbackPrompt() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // Stores false under the key_feedback string key. apply updates the in-memory preferences at
    // once and writes to disk asynchronously.
    prefs.edit().putBoolean(getString(R.string.key_feedback), false).apply();
  }

  @Override
  public void onClick(View v) {
    Intent intent;

    switch (v.getId()) {
      case R.id.btnShareInGooglePlay:
        try {
          intent = new Intent(Intent.ACTION_VIEW);
          String link = StringTable.get(3);
          intent.setData(Uri.parse(link));
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
          intent = new Intent(Intent.ACTION_VIEW,
              Uri.parse(StringTable.get(1)));
          startActivity(intent);
        }
        // The prompt is turned off after any share button, whether or not the user finishes the
        // share.
        disableFeedbackPrompt();
        break;

      case R.id.btnShareInGooglePlus:
        intent = ShareIntentHelper.createGooglePlusIntent(this, buildShareText());
        startActivity(intent);
        disableFeedbackPrompt();
        break;

      case R.id.btnShareInEmail:
        intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject_text));
        intent.putExtra(Intent.EXTRA_TEXT, buildShareText());
        startActivity(intent);
        disableFeedbackPrompt();
        break;

      case R.id.btnShareInTwitter:
        intent = ShareIntentHelper.createTwitterIntent(this, buildShareText());
        startActivity(intent);
        disableFeedbackPrompt();
        break;
    }
  }

}
