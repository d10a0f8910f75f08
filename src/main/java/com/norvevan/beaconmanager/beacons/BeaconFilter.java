/*
 * Filter choices for a beacon list; only IBEACON and EDDYSTONE carry a BeaconType, the others hold
 * null.
 */
package com.norvevan.beaconmanager.beacons;

public enum BeaconFilter {
    All(null),
    IBEACON(BeaconType.IBEACON),
    EDDYSTONE(BeaconType.EDDYSTONE),
    KNOWN(null),
    NEW(null);

    public final BeaconType beaconType;

    BeaconFilter(BeaconType beaconType) {
        this.beaconType = beaconType;
    }
}
