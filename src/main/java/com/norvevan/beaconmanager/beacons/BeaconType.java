package com.norvevan.beaconmanager.beacons;

/**
 * Parsed ordinals that are negative or not below the value count fall back to IBEACON.
 */
public enum BeaconType {
    IBEACON, EDDYSTONE, UNKNOWN;

    public static BeaconType fromOrdinal(int ordinal){
        BeaconType[] types = values();
        if (ordinal < 0 || ordinal >= types.length){
            return IBEACON;
        } else {
            return types[ordinal];
        }
    }
}
