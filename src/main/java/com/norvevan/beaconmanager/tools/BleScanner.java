package com.norvevan.beaconmanager.tools;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;

import java.util.List;

/**
 * Runs one LE scan at a time and passes its results, batches and failures to the callback.
 * Starting again while a scan runs stops the running scan first.
 */
public class BleScanner {

    private ScanCallback callback;
    private BluetoothLeScanner scanner;

    private android.bluetooth.le.ScanCallback leCallback = new android.bluetooth.le.ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            callback.onScanResult(callbackType, result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            callback.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            callback.onScanFailed(errorCode);
        }
    };

    public BleScanner(ScanCallback callback) {
        this.callback = callback;
    }

    public void startScan(BluetoothLeScanner leScanner) {
        stopScan();
        scanner = leScanner;
        scanner.startScan(leCallback);
    }

    public void stopScan() {
        if (scanner != null) {
            scanner.stopScan(leCallback);
            scanner = null;
        }
    }

    public interface ScanCallback {
        void onScanResult(int callbackType, ScanResult result);

        void onBatchScanResults(List<ScanResult> results);

        void onScanFailed(int errorCode);
    }
}
