package com.norvevan.beaconmanager;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.norvevan.beaconmanager.billing.ActivityResultListener;
import com.norvevan.orm.DBManager;

/**
 * The application: opens the database and makes the billing helper once. The extended version is
 * on only when BuyPreference has recorded the extended SKU as owned.
 */
public class App extends Application {
    public static Context context;
    private static ActivityResultListener helper;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        DBManager.init(this);
        helper = new ActivityResultListener(this);
    }

    public static ActivityResultListener getHelper() {
        return helper;
    }

    public static boolean isExtended() {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.sku_extended), false);
    }
}
