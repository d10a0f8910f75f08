package com.norvevan.beaconmanager.activities.infoActivities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import com.norvevan.beaconmanager.App;
import com.norvevan.beaconmanager.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Includes a set of static methods to aid in
 * the process of sharing text or links across
 * social medias.
 */

public class ShareIntentHelper {

  /**
   * Creates an intent to share the given shareText in 
   * Google Plus. The package name then is added to the
   * newly created intent.
   *
   * @return Returns an intent to share on Google Plus, or if 
   * Google Plus is not installed then an intent to show the download
   * page for Google Plus on Play Store.
   */
  public static Intent createGooglePlusIntent(Context context, String shareText) {
    Intent shareIntent;
    /*check to see if Google Plus is installed*/
    if (isGooglePlusInstalled()) {
      shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.putExtra(Intent.EXTRA_SUBJECT,
          context.getString(R.string.share_text));
      shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
      shareIntent.setType("text/plain"); // post text
      String googlePkg = "com.google.android.apps.plus";
      shareIntent.setPackage(googlePkg); // go to google
    } else { // go download google plus
      String googlePlusPkg = "com.google.android.apps.plus";
      shareIntent = new Intent(Intent.ACTION_VIEW,
          Uri.parse("market://details?id=" + googlePlusPkg));
    }
    return shareIntent;
  }

  /**
   * A Twitter package line helper. If the given package name contains an indication
   * that it is a Twitter package name, then it returns true, else false.
   *
   * @param packageName The package name to check against.
   * @return Returns true if the given package line contains a twitter indicator, 
   * otherwise false
   */
  static private boolean isTwitterPackage(String packageName) {
    // Any name containing "twit" matches, so "com.twitter.android" already passes by substring.
    // The exact names matter only for those without it, e.g. "jp.r246.twicca". The match is
    // case-sensitive.
    return
        packageName.contains("twit") || packageName.equals("com.twitter.android")
            || packageName.equals("com.thedeck.android.app")
            || packageName.equals("com.handmark.tweetcaster")
            || packageName.equals("com.seesmic")
            || packageName.equals("com.levelup.touiteur")
            || packageName.equals("jp.r246.twicca")
            || packageName.equals("com.handlerexploit.tweedle")
            || packageName.equals("com.teamboid.twitter");
  }

  /**
   * Creates and returns a twitter share intent. It searches
   * for installed Twitter apps, adds them all to a single
   * intent, then opens a chooser to choose or accept from.
   *
   * @param activity  The parent activity.
   * @param shareText The text to share on Twitter
   * @return Returns a twitter share intent
   */
  public static Intent createTwitterIntent(Activity activity, String shareText) {
    Intent finalIntent;

    /*
      * Look through all apps on the device that can handle a text
      * "ACTION_SEND" intent. For every Twitter package found, a share
      * intent is added to a list of intents. Later, this list will be
      * used to show any possible apps available for sharing.
      */
    List<Intent> shareIntents = new ArrayList<>();
    // Used only to query handlers. It is returned unchanged only when queryIntentActivities
    // returns null.
    Intent baseIntent = new Intent(Intent.ACTION_SEND);
    baseIntent.setType("text/plain");
    finalIntent = baseIntent;
    // query the list of apps that can resolve the intent
    PackageManager packageManager = activity.getPackageManager();
    List<ResolveInfo> resInfos = packageManager.queryIntentActivities(baseIntent, 0);
    if (resInfos != null) {
      for (ResolveInfo resInfo : resInfos) {
        // Builds one ACTION_SEND per matching package, each pinned to that package with
        // setPackage.
        String packageName = resInfo.activityInfo.packageName;  // get the package name of the app
        if (isTwitterPackage(packageName)) {
          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          // The subject is the app name, not the share text.
          shareIntent.putExtra(Intent.EXTRA_SUBJECT, App.context.getString(R.string.app_name));
          shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
          shareIntent.setPackage(packageName);
          shareIntents.add(shareIntent);
        }
      }

      // we didn't find a proper twitter app.
      // simply open up a web browser that will show the user the
      // options for posting onto twitter
      if (shareIntents.isEmpty()) {
        // With no Twitter app, the web tweet page is opened instead. The text is URL-encoded, e.g.
        // a space becomes %20.
        String encodedText = Uri.encode(shareText);
        finalIntent = new Intent(Intent.ACTION_VIEW,
            Uri.parse("http://twitter.com/intent/tweet?source=webclient&text=" + encodedText));
      } else {
        // show the list of twitter apps if found
        // The first match becomes the chooser target and the rest go in EXTRA_INITIAL_INTENTS, so
        // 3 matches give 1 target plus 2 extra entries, each listed once. With one match the array
        // is empty.
        Intent openInChooser = shareIntents.remove(0); // remove and open the first intent
        String selectApp = activity.getResources().getString(R.string.select_app);
        finalIntent = Intent.createChooser(openInChooser, selectApp);
        Parcelable[] array = shareIntents.toArray(new Parcelable[]{});
        finalIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, array);
      }
    }
    return finalIntent;
  }

  public static boolean isGooglePlusInstalled() {
    String googlePlusPkg = "com.google.android.apps.plus";
    return isPackageInstalled(googlePlusPkg);
  }

  /**
   * getPackageInfo throws NameNotFoundException for an absent package, and that exception is the
   * only "not installed" signal.
   */
  static private boolean isPackageInstalled(String packageName) {
    boolean installed = false;
    try {
      PackageManager pm = App.context.getPackageManager();
      pm.getPackageInfo(packageName, 0);
      installed = true;
    } catch (PackageManager.NameNotFoundException e) {
      installed = false;
    }
    return installed;
  }

}
