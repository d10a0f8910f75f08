// Stand-in for the store billing service's Inventory: the purchases the stand-in store reports.
package com.norvevan.beaconmanager.billing;

import com.norvevan.beaconmanager.billing.util.Purchase;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<>();

    Inventory(Iterable<String> ownedSkus) {
        for (String sku : ownedSkus) {
            purchases.put(sku, new Purchase(sku));
        }
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
