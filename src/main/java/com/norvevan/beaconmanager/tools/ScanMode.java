package com.norvevan.beaconmanager.tools;

/**
 * The modes of ScanService, one per kind of ScanMonitor, DISABLED when none runs.
 */
public enum ScanMode {
    DISABLED,
    TRACKING_GLOBAL,
    TRACKING_SINGLE,
    MONITORING_GLOBAL,
    MONITORING_SINGLE,
    SNAPSHOT_GLOBAL,
    SNAPSHOT_SINGLE
}
