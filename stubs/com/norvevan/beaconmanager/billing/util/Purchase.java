// Stand-in for the store billing service's Purchase: an owned SKU.
package com.norvevan.beaconmanager.billing.util;

public class Purchase {

    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
