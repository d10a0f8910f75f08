/*
 * Four recording kinds; every saved scan session must name one.
 */
package com.norvevan.beaconmanager.beacons.newLogic;

public enum RecordingType {

    SINGLE_SNAPSHOT,
    GROUP_SNAPSHOT,
    SINGLE_TRACKING,
    GROUP_TRACKING
}
