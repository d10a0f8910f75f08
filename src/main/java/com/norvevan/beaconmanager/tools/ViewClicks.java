package com.norvevan.beaconmanager.tools;

import android.app.Activity;
import android.view.View;

/**
 * Makes the activity the click listener of the views with the given ids.
 */
public class ViewClicks {

    public static <T extends Activity & View.OnClickListener> void setClickListeners(T activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).setOnClickListener(activity);
        }
    }
}
