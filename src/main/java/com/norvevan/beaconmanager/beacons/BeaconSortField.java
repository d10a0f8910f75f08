/*
 * Names the three keys a beacon list can be sorted by.
 */
package com.norvevan.beaconmanager.beacons;

public enum BeaconSortField {
    RSSI, MAC, UPDATE_TIME
}
