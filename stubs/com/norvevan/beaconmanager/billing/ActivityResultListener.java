// Stand-in for the store's in-app billing service. It answers unpaid: an inventory query succeeds
// with no purchase in it and a purchase flow finishes with a failure. Only setOwnedForTest, which
// is for tests alone, marks a SKU owned. Answers are posted to the main looper, as a store's are.
package com.norvevan.beaconmanager.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.norvevan.beaconmanager.billing.util.Purchase;

import java.util.HashSet;
import java.util.Set;

public class ActivityResultListener {

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inv);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase info);
    }

    private static final Set<String> ownedForTest = new HashSet<>();

    private final Handler handler;

    public ActivityResultListener(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    /**
     * For tests alone: the stand-in store reports the SKU as owned from now on.
     */
    public static void setOwnedForTest(String sku) {
        ownedForTest.add(sku);
    }

    public void queryInventory(final QueryInventoryListener listener) {
        final Inventory inventory = new Inventory(new HashSet<>(ownedForTest));
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new BillingResult(0, "OK"), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final PurchaseFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(new BillingResult(3, "Billing unavailable"), null);
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
