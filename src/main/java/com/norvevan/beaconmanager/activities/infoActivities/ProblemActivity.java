/*
 * Screen where the user types a problem description and either sends it by email through
 * ProblemMailSender or leaves with a back button.
 */
package com.norvevan.beaconmanager.activities.infoActivities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.norvevan.beaconmanager.R;

public class ProblemActivity extends AppCompatActivity {

  private EditText problemText;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_problem);
    problemText = (EditText) findViewById(R.id.etProblemText);
  }

  public void onBackButtonClick(View v) {
    onBackPressed();
  }

  /**
   * Sends the text exactly as entered; an empty field still starts the mail intent.
   */
  public void onWriteMailSendClick(View v) {
    ProblemMailSender.sendProblemMail(this, 
        problemText.getText().toString());
  }

}
