/*
 * Builds a mailto send intent with a fixed subject and recipient plus the user's text, and starts
 * it from the given context.
 */
package com.norvevan.beaconmanager.activities.infoActivities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ProblemMailSender {

  public static void sendProblemMail(Context context, String problemMessage) {
    sendMail(context, "Проблемы в приложении NFCTracker",
        "feedback@mail.example", problemMessage);
  }

  private static void sendMail(Context context,
                               String subject,
                               String emailAddress,
                               String emailText) {
    // init intent
    Intent intent = new Intent(Intent.ACTION_SENDTO,
        Uri.fromParts("mailto", "", null));
    // A null or empty address leaves the recipient unset, so the user picks one in the mail app.
    // Subject and text are added in every case.
    if (emailAddress != null && !emailAddress.isEmpty())
      intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(Intent.EXTRA_TEXT, emailText);
    context.startActivity(intent);
  }
}
