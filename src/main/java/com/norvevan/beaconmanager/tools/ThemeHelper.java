package com.norvevan.beaconmanager.tools;

import android.app.Activity;
import android.content.Context;
import android.view.ContextThemeWrapper;

import com.norvevan.beaconmanager.R;

/**
 * Gives screens and dialogs the app's theme.
 */
public class ThemeHelper {

    public static void applyTheme(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }

    public static Context getDialogTheme(Context context) {
        return new ContextThemeWrapper(context, R.style.AppTheme);
    }
}
