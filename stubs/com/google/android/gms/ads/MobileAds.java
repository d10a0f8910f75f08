// Stand-in for Google Mobile Ads' MobileAds: initialize does nothing; no network.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
