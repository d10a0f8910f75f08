/*
 * Runs Bluetooth LE scanning in an Android service and hands each scan result to one active
 * monitor, chosen by the action of the last start intent. Callers send start, stop and mode-query
 * intents through the ScanIntents helpers. handleIntent maps each action to a ScanMode and a
 * ScanMonitor subclass, and startMonitor installs it under a read-write lock only when the LE
 * scanner, Bluetooth and location are all available. Each monitor either persists sessions and
 * events or keeps in-memory state, and its BroadcastThread rebroadcasts that state about once a
 * second when new results have arrived. A registered receiver watches Bluetooth and location
 * changes and stops all monitoring when either is lost; the static mode, running and
 * monitorStartTime fields expose state without binding.
 */
package com.norvevan.beaconmanager.tools;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.norvevan.beaconmanager.R;
import com.norvevan.beaconmanager.beacons.BeaconType;
import com.norvevan.beaconmanager.beacons.newLogic.Beacon;
import com.norvevan.beaconmanager.beacons.newLogic.RecordingType;
import com.norvevan.beaconmanager.beacons.newLogic.ScanEvent;
import com.norvevan.beaconmanager.beacons.newLogic.ScanSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Serves as both the BleScanner callback and the BeaconReceiver listener, since onCreate passes
 * this to both, so scan results and adapter or location broadcasts all arrive here.
 */
public class ScanService extends Service implements BleScanner.ScanCallback,
        BeaconReceiver.BeaconReceiverListener {

    /**
     * Set true by startMonitor once a monitor is installed and false by stopMonitoring; it is
     * static so isRunning can be called without a service instance.
     */
    private static boolean running;

    public static boolean isRunning() {
        return running;
    }

    /**
     * Set in handleIntent before startMonitor runs; if startMonitor finds the service not ready,
     * stopMonitoring resets it to DISABLED.
     */
    private static ScanMode mode = ScanMode.DISABLED;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Cached by initBluetoothScanner and handed to bleScanner.startScan each time a monitor
     * starts.
     */
    private BluetoothLeScanner leScanner;
    private BleScanner bleScanner;

    private NotificationManager notificationManager;

    /**
     * Written only under the write lock of monitorLock in startMonitor and stopMonitoring, and
     * read under its read lock, including from the scan callback through getCurrentMonitor.
     */
    private ScanMonitor currentMonitor;
    private ReadWriteLock monitorLock = new ReentrantReadWriteLock();
    /**
     * Copied from the installed monitor's construction time on each startMonitor and set to -1 on
     * stop; ScanIntents.getLastUpdateTime reads it statically.
     */
    private static long monitorStartTime;

    private BeaconReceiver stateReceiver;
    /**
     * Last known states: isBluetoothEnabled and isLocationEnabled overwrite these on every call,
     * and onReceive compares against them so it reacts only to transitions.
     */
    private boolean bluetoothEnabled;
    private boolean locationEnabled;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here with this service as the callback; initBluetoothScanner recreates it only
        // if it is null.
        bleScanner = new BleScanner(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // One receiver takes both adapter state and location provider changes; onReceive switches
        // on the action, and onDestroy must unregister this same instance.
        stateReceiver = new BeaconReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(stateReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(stateReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients reach the service only through the start intents
        // that ScanIntents builds.
        return null;
    }

    public static ScanMode getMode() {
        // Falls back to DISABLED so callers never get null.
        return mode == null ? ScanMode.DISABLED : mode;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can restart a sticky service with a null intent; in that case no mode change
        // happens.
        if (intent != null) {
            handleIntent(intent);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            String extraMac;
            // Actions not listed here fall through with no effect, and the three single-target
            // actions require the KEY_EXTRA_CONCRETE_MAC extra.
            switch (action) {
                case Contract.ACT_TRACKING_GLOBAL:
                    mode = ScanMode.TRACKING_GLOBAL;
                    startMonitor(new GlobalTracker(this));
                    break;
                case Contract.ACT_TRACKING_SINGLE:
                    mode = ScanMode.TRACKING_SINGLE;
                    extraMac = intent.getStringExtra(ScanIntents.KEY_EXTRA_CONCRETE_MAC);
                    // A missing address throws a RuntimeException out of onStartCommand instead of
                    // starting a monitor.
                    if (extraMac == null) {
                        throw new RuntimeException("Null mac");
                    }
                    startMonitor(new SingleTracker(this, extraMac));
                    break;
                case Contract.ACT_MONITORING_GLOBAL:
                    mode = ScanMode.MONITORING_GLOBAL;
                    startMonitor(new GlobalMonitor(this));
                    break;
                case Contract.ACT_MONITORING_SINGLE:
                    mode = ScanMode.MONITORING_SINGLE;
                    extraMac = intent.getStringExtra(ScanIntents.KEY_EXTRA_CONCRETE_MAC);
                    if (extraMac == null) {
                        throw new RuntimeException("Null mac");
                    }
                    String key = getString(R.string.key_points_amount);
                    // The points amount is stored as a string preference with default "10", so
                    // non-numeric text makes parseInt throw NumberFormatException; SingleMonitor
                    // then clamps the count, so "5" becomes 10 and "50" stays 50.
                    int points = Integer.parseInt(PreferenceManager
                            .getDefaultSharedPreferences(this).getString(key, "10"));
                    startMonitor(new SingleMonitor(this, points, extraMac));
                    break;
                case Contract.ACT_SNAPSHOT_GLOBAL:
                    mode = ScanMode.SNAPSHOT_GLOBAL;
                    startMonitor(new GlobalSnapshotMonitor(this));
                    break;
                case Contract.ACT_SNAPSHOT_SINGLE:
                    mode = ScanMode.SNAPSHOT_SINGLE;
                    extraMac = intent.getStringExtra(ScanIntents.KEY_EXTRA_CONCRETE_MAC);
                    if (extraMac == null) {
                        throw new RuntimeException("Null mac");
                    }
                    startMonitor(new SingleSnapshotMonitor(this, extraMac));
                    break;
                case Contract.ACT_STOP:
                    // Tears down any monitor, halts the scanner and broadcasts MODE_CHANGED even
                    // when nothing was running.
                    stopMonitoring();
                    break;
                case Contract.REQ_CURRENT_MODE:
                    // The reply goes through the PendingIntent the caller put under EXTRA_REQ_PI.
                    replyCurrentMode(intent);
                    break;
            }
        }
    }

    /**
     * in millis
     */
    public long getBeaconLifetime() {
        // The preference holds seconds, default 60; the product is computed in int and then
        // widened, so 60 becomes 60000 ms.
        int life = getIntPreference(R.string.key_beacon_lifetime, 60);
        return life * 1000;
    }

    /**
     * The value must have been stored as an int, because SharedPreferences.getInt throws
     * ClassCastException for other stored types.
     */
    private int getIntPreference(int keyResource, int defVal) {
        String key = getString(keyResource);
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getInt(key, defVal);
    }

    private boolean getBooleanPreference(int keyResId, boolean defVal) {
        String key = getString(keyResId);
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(key, defVal);
    }

    private void replyCurrentMode(Intent intent) {
        // The caller supplies this PendingIntent; if it has been canceled the failure is only
        // printed and the caller gets no answer.
        PendingIntent replyIntent = intent.getParcelableExtra(ScanIntents.EXTRA_REQ_PI);

        // Taken from the live monitor rather than the static mode field.
        ScanMode currentMode = getCurrentMode();

        Intent modeHolder = new Intent();
        modeHolder.putExtra(ScanIntents.EXTRA_CURR_MODE, currentMode);
        try {
            replyIntent.send(this, 0, modeHolder);
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns DISABLED whenever no monitor is installed; the read lock lets this run alongside
     * other readers while excluding startMonitor and stopMonitoring.
     */
    private ScanMode getCurrentMode() {
        ScanMode mode = ScanMode.DISABLED;
        monitorLock.readLock().lock();
        if (currentMonitor != null) {
            mode = currentMonitor.getMode();
        }
        monitorLock.readLock().unlock();
        return mode;
    }

    /**
     * Gets references to the bluetooth objects.
     *
     * @return True if the LE scanner could be obtained
     */
    private boolean initBluetoothScanner() {
        // Each lookup runs only while its field is null, so later calls reuse the cached objects.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        }
        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (leScanner == null) {
            // getBluetoothLeScanner returns null while Bluetooth is off; since null is not cached
            // for good, a later call tries again.
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
        if (bleScanner == null) {
            bleScanner = new BleScanner(this);
        }
        return leScanner != null;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        // Results go to whichever monitor is current at that moment; a result that arrives with no
        // monitor installed is dropped.
        ScanMonitor monitor = getCurrentMonitor();
        if (monitor != null) {
            monitor.handleScanResult(result);
        }
    }

    /**
     * Only per-result callbacks feed the monitors; batches and scan failures are ignored here.
     */
    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        // do nothing
    }

    @Override
    public void onScanFailed(int errorCode) {
        // do nothing
    }

    public ScanMonitor getCurrentMonitor() {
        // Only the reference is read under the lock, so the caller uses the monitor after the lock
        // is released.
        monitorLock.readLock().lock();
        ScanMonitor monitor = currentMonitor;
        monitorLock.readLock().unlock();
        return monitor;
    }

    private void startMonitor(ScanMonitor monitor) {
        // If the service is not ready, any running monitor is stopped and the requested one is
        // never started.
        if (isReady()) {
            boolean modeChanged = false;
            monitorLock.writeLock().lock();
            if (currentMonitor != null) {
                // equals compares mode and, for single monitors, address, so a repeated request
                // for the same mode and target keeps the old monitor and its session; two
                // ACT_TRACKING_GLOBAL intents leave the first tracker running and discard the
                // second.
                if (!currentMonitor.equals(monitor)) {
                    // The old monitor stops before the new one starts, so its onStop closes its
                    // session and location updates before the new onStart opens its own; the
                    // scanner itself is not stopped, and start calls startScan again.
                    currentMonitor.stop();
                    currentMonitor = monitor;
                    Log.d("OLOLO", "monitor replaced");
                    // меняем, и стартуем
                    currentMonitor.start();
                    modeChanged = true;
                } else if (!currentMonitor.running) {
                    currentMonitor.start();
                    modeChanged = true;
                }
                // если мониторы разные, то завершаем старый, присваиваем текущему новый
                // и запускаем текущий монитор
                // а если старый монитор не выполняется, то запускаем текущий
            } else {
                currentMonitor = monitor;
                currentMonitor.start();
                modeChanged = true;
            }
            // When an equal monitor is kept, this stays at that monitor's original construction
            // time.
            monitorStartTime = currentMonitor.startTime;
            Log.d("MTIME", "monitor time was updated");
            monitorLock.writeLock().unlock();
            running = true;
            // MODE_CHANGED goes out only when a monitor was actually started, so a repeated
            // identical request sends nothing.
            if (modeChanged) {
                notifyModeChanged();
            }
        } else {
            // stopMonitoring broadcasts MODE_CHANGED, so a refused start is reported like a stop.
            stopMonitoring();
        }
    }

    private void notifyModeChanged() {
        // The broadcast carries no extras; receivers read the mode with getMode or by sending
        // REQ_CURRENT_MODE.
        sendBroadcast(new Intent(Contract.MODE_CHANGED));
    }

    private void stopMonitoring() {
        monitorLock.writeLock().lock();
        // The reference is cleared under the write lock, so getCurrentMonitor returns null from
        // then on.
        if (currentMonitor != null) {
            currentMonitor.stop();
            currentMonitor = null;
        }
        monitorStartTime = -1;
        monitorLock.writeLock().unlock();

        // The scanner is stopped only here; switching from one monitor to another keeps it
        // scanning.
        if (bleScanner != null) {
            bleScanner.stopScan();
        }
        mode = ScanMode.DISABLED;
        running = false;
        notifyModeChanged();
    }

    /**
     * Also refreshes bluetoothEnabled, and fetches the BluetoothManager afresh instead of using
     * the cached field.
     */
    private boolean isBluetoothEnabled() {
        bluetoothEnabled = false;
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return false;
        }

        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }

        bluetoothEnabled = true;
        return bluetoothEnabled;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean isLocationEnabled() {
        locationEnabled = false;
        String state;
        // From KitKat on, any LOCATION_MODE other than OFF counts as enabled; older versions count
        // a non-empty LOCATION_PROVIDERS_ALLOWED list as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode;
            try {
                locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException exception) {
                exception.printStackTrace();
                return false;
            }
            locationEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
            return locationEnabled;
        }

        state = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        locationEnabled = !TextUtils.isEmpty(state);
        return locationEnabled;
    }

    /**
     * Only the not-ready case acts; regaining readiness does not restart monitoring, so a new
     * start intent is needed.
     */
    private void onReadyStateChanged(boolean ready) {
        Log.d("STATE", "on ready state changed: " + ready);
        if (!ready) {
            stopMonitoring();
        }
    }

    private boolean isReady() {
        // The && short-circuits in this order, so when the LE scanner cannot be obtained the
        // Bluetooth and location flags are not refreshed.
        return initBluetoothScanner() && isBluetoothEnabled() && isLocationEnabled();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The filter registered in onCreate admits only these two actions.
        switch (intent.getAction()) {
            case LocationManager.PROVIDERS_CHANGED_ACTION:
                // isLocationEnabled() overwrites the stored state, so remember the previous one
                boolean wasEnabled = locationEnabled;
                if (isLocationEnabled()) {
                    // Acts only on the off-to-on transition; isReady also rechecks Bluetooth, but
                    // a ready result changes nothing.
                    if (!wasEnabled) {
                        locationEnabled = true;
                        onReadyStateChanged(isReady());
                    }
                } else {
                    if (wasEnabled) {
                        locationEnabled = false;
                        onReadyStateChanged(false);
                    }
                }
                break;
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // The ERROR default matches no case and leaves state unchanged; TURNING_ON counts
                // as not enabled because the adapter is not usable until STATE_ON.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_TURNING_OFF:
                    case BluetoothAdapter.STATE_TURNING_ON:
                        if (bluetoothEnabled) {
                            bluetoothEnabled = false;
                            onReadyStateChanged(false);
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // Only an off-to-on transition acts, and since onReadyStateChanged ignores
                        // true, monitoring does not resume on its own.
                        if (!bluetoothEnabled) {
                            bluetoothEnabled = true;
                            onReadyStateChanged(isReady());
                        }
                }
        }
    }

    /**
     * Static helpers that build explicit intents to this service; each start call is handled later
     * in onStartCommand, not synchronously.
     */
    public static final class ScanIntents {
        public static void stopScanning(Context context) {
            Log.d("OLOLO", "we stop a service from " + context.getClass().getSimpleName());
            Intent stopAll = new Intent(context, ScanService.class);
            stopAll.setAction(ScanService.Contract.ACT_STOP);
            context.startService(stopAll);
        }

        public static long getLastUpdateTime() {
            // Returns the current monitor's construction time, -1 after a stop, and 0 before any
            // start in this process because a static long defaults to 0.
            return monitorStartTime;
        }

        public static void startGlobalMonitoring(Context context) {
            Intent startGlobalMonitoring = new Intent(context, ScanService.class);
            startGlobalMonitoring.setAction(ScanService.Contract.ACT_MONITORING_GLOBAL);
            context.startService(startGlobalMonitoring);
        }

        public static void startSingleMonitoring(Context context, String concreteMac) {
            Intent startSingleMonitoring = new Intent(context, ScanService.class);
            startSingleMonitoring.setAction(ScanService.Contract.ACT_MONITORING_SINGLE);
            startSingleMonitoring.putExtra(KEY_EXTRA_CONCRETE_MAC, concreteMac);
            context.startService(startSingleMonitoring);
        }

        public static void startGlobalTracking(Context context) {
            Intent globalTrackingIntent = new Intent(context, ScanService.class);
            globalTrackingIntent.setAction(ScanService.Contract.ACT_TRACKING_GLOBAL);
            context.startService(globalTrackingIntent);
        }

        public static void startSingleTracking(Context context, String concreteMac) {
            Intent singleTrackingIntent = new Intent(context, ScanService.class);
            singleTrackingIntent.setAction(ScanService.Contract.ACT_TRACKING_SINGLE);
            singleTrackingIntent.putExtra(KEY_EXTRA_CONCRETE_MAC, concreteMac);
            context.startService(singleTrackingIntent);
        }

        public static void startGlobalSnapshot(Context context) {
            Intent globalSnapshotIntent = new Intent(context, ScanService.class);
            globalSnapshotIntent.setAction(ScanService.Contract.ACT_SNAPSHOT_GLOBAL);
            context.startService(globalSnapshotIntent);
        }

        public static void startSingleSnapshot(Context context, String concreteMac) {
            Intent singleSnapshotIntent = new Intent(context, ScanService.class);
            singleSnapshotIntent.setAction(ScanService.Contract.ACT_SNAPSHOT_SINGLE);
            singleSnapshotIntent.putExtra(KEY_EXTRA_CONCRETE_MAC, concreteMac);
            context.startService(singleSnapshotIntent);
        }

        public static ScanMode getCurrentMode(Intent modeIntent) {
            // Throws RuntimeException for any intent whose action is not REQ_CURRENT_MODE.
            if (!modeIntent.getAction().equals(ScanService.Contract.REQ_CURRENT_MODE)) {
                throw new RuntimeException("Wrong intent");
            }
            return (ScanMode) modeIntent.getSerializableExtra(EXTRA_CURR_MODE);
        }

        public static ArrayList<ScanEvent> getGlobalMonitorEvents(Intent intent) {
            // Returns null for a null intent or for any broadcast other than GlobalMonitor's
            // MONITOR_SNAPSHOT_GLOBAL.
            if (intent == null || !intent.getAction().equals(Contract.MONITOR_SNAPSHOT_GLOBAL)) {
                return null;
            }

            return intent.getParcelableArrayListExtra(KEY_EXTRA_MONITOR_EVENTS_LIST);
        }

        public static final String EXTRA_CURR_MODE = "EXTRA_CURR_MODE";
        public static final String EXTRA_REQ_PI = "EXTRA_REQ_PI";
        public static final String KEY_EXTRA_MONITOR_EVENTS_LIST = "EXTRA_MONITOR_EVENTS_LIST";
        public static final String KEY_EXTRA_CONCRETE_MAC = "EXTRA_CONCRETE_MAC";
        public static final String KEY_EXTRA_SESSION_ID = "EXTRA_SESSION_ID";
        public static final String KEY_EXTRA_LAST_RSSI = "EXTRA_LAST_RSSI";
        public static final String KEY_EXTRA_LAST_UPDATE_TIME = "EXTRA_LAST_UPDATE_TIME";
        public static final String KEY_EXTRA_BEACON = "EXTRA_BEACON";
        public static final String KEY_EXTRA_START_TIME = "EXTRA_START_TIME";
        public static final String KEY_EXTRA_SCAN_EVENTS = "EXTRA_SCAN_EVENTS";
    }

    /**
     * The ACT_ and REQ_ strings are commands sent to this service; MODE_CHANGED and the MONITOR_
     * strings are broadcasts it sends. MONITOR_SNAPSHOT_GLOBAL belongs to GlobalMonitor, while
     * MONITOR_GLOBAL_SNAPSHOT belongs to GlobalSnapshotMonitor.
     */
    public class Contract {
        public static final String MODE_CHANGED = "BROADCAST_MODE_CHANGED";
        public static final String REQ_CURRENT_MODE = "REQ_CURRENT_MODE";
        public static final String ACT_TRACKING_GLOBAL = "ACT_TRACKING_GLOBAL";
        public static final String ACT_TRACKING_SINGLE = "ACT_TRACKING_SINGLE";
        public static final String ACT_MONITORING_SINGLE = "ACT_MONITORING_SINGLE";
        public static final String ACT_MONITORING_GLOBAL = "ACT_MONITORING_GLOBAL";
        public static final String ACT_SNAPSHOT_GLOBAL = "ACT_SNAPSHOT_GLOBAL";
        public static final String ACT_SNAPSHOT_SINGLE = "ACT_SNAPSHOT_SINGLE";

        public static final String MONITOR_TRACK_GLOBAL = "BROADCAST_GLOBAL_TRACKER";
        public static final String MONITOR_TRACK_SINGLE = "BROADCAST_SINGLE_TRACKER";
        public static final String MONITOR_SNAPSHOT_GLOBAL = "BROADCAST_GLOBAL_MONITOR";
        public static final String MONITOR_SNAPSHOT_SINGLE = "BROADCAST_SINGLE_MONITOR";
        public static final String MONITOR_GLOBAL_SNAPSHOT = "BROADCAST_GLOBAL_SNAPSHOT";
        public static final String MONITOR_SINGLE_SNAPSHOT = "BROADCAST_SINGLE_SNAPSHOT";

        public static final String ACT_STOP = "ACT_STOP";
    }

    private long getPollInterval() {
        // Time each BroadcastThread round sleeps, fixed at one second.
        return 1000L;
    }

    /**
     * handleScanResult filters and locks before calling processScanResult, start and stop wrap the
     * onStart and onStop hooks, and the BroadcastThread calls onPeriodic and sendBroadcastIntent
     * every round.
     */
    private static abstract class ScanMonitor {
        ScanService service;
        private final long startTime;
        BroadcastThread broadcastThread;
        /**
         * Guards subclass state between the scan callback, which writes under it in
         * handleScanResult, and the broadcast thread, which reads under it in sendBroadcastIntent.
         */
        ReentrantReadWriteLock lock;
        private boolean running;
        /**
         * Volatile because the scan callback writes it and the BroadcastThread reads it without
         * taking the lock.
         */
        private volatile long lastScanTime;

        ScanMonitor(ScanService service) {
            this.service = service;
            startTime = System.currentTimeMillis();
            lock = new ReentrantReadWriteLock();
            // This runs inside the base constructor, before subclass fields are initialized, so
            // overrides must return a constant; the thread is only created here and is started by
            // start().
            if (shouldRunBroadcastThread()) {
                broadcastThread = new BroadcastThread(this, this.service.getPollInterval());
            }
        }

        protected boolean shouldRunBroadcastThread() {
            return true;
        }

        @Override
        public boolean equals(Object o) {
            // Monitors are equal when their modes match and, for single monitors, their addresses
            // match; SingleTracker for "A" and SingleTracker for "B" differ, and so do
            // SingleTracker for "A" and SingleMonitor for "A", because their modes differ.
            if (o == null) return false;

            if (o instanceof ScanMonitor) {
                if (((ScanMonitor) o).getMode() == this.getMode()) {
                    if (o instanceof SingleScanMonitor) {
                        return ((SingleScanMonitor) o).address.equals(((SingleScanMonitor) this).address);
                    }
                    return true;
                }
                return false;
            }
            return false;
        }

        public void handleScanResult(ScanResult result) {
            Log.d("OLOLO", "on scan result");
            BeaconType type = Beacon.detectType(result);

            // Unrecognized devices are dropped before locking, so they neither move lastScanTime
            // nor trigger a broadcast.
            if (type == BeaconType.UNKNOWN) {
                Log.d("AbsService", "unknown device: " + result.getDevice().getAddress()
                        + " addr: " + result.getDevice().getName());
                return;
            }

            lock.writeLock().lock();
            // Stamped under the same write lock as the update, so a broadcast built under the read
            // lock never sees a half-applied result.
            lastScanTime = System.currentTimeMillis();
            processScanResult(result);
            lock.writeLock().unlock();
        }

        protected abstract void processScanResult(ScanResult result);


        public abstract ScanMode getMode();

        /**
         * onStart runs first so sessions and maps exist before scanning delivers results;
         * broadcasting resumes last.
         */
        final void start() {
            onStart();
            running = true;
            service.bleScanner.startScan(service.leScanner);
            if (broadcastThread != null) {
                broadcastThread.resumeBroadcasting();
            }
            Log.d("OLOLO", "started monitor: " + getClass().getSimpleName());
        }

        protected void onStart() {
        }

        final void stop() {
            // running is cleared and broadcasting paused before onStop, so no further periodic
            // rounds begin after the current one while the subclass closes its state.
            running = false;
            if (broadcastThread != null) {
                broadcastThread.pause();
            }
            Log.d("OLOLO", "stopped monitor: " + getClass().getSimpleName());
            onStop();
        }

        protected void onStop() {
        }

        protected void onPeriodic() {

        }

        /**
         * Loops one round per interval until pause makes active false; the thread then returns
         * from run.
         */
        private static class BroadcastThread extends Thread {
            private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
            private ScanMonitor monitor;
            private boolean active = true;
            private final long interval;
            private long lastBroadcastTime;

            public BroadcastThread(ScanMonitor monitor, long interval) {
                this.monitor = monitor;
                this.interval = interval;
            }

            public void pause() {
                lock.writeLock().lock();
                active = false;
                lock.writeLock().unlock();
            }

            public void resumeBroadcasting() {
                lock.writeLock().lock();
                active = true;
                lock.writeLock().unlock();
                // A NEW thread is started here on first use, after active has been set, so its
                // first round sees active as true.
                if (getState() == State.TERMINATED || getState() == State.NEW) {
                    start();
                }
            }

            @Override
            public void run() {
                // Example with a 1000 ms interval: results at t=100 and t=400 give one broadcast
                // in the next round, with lastBroadcastTime set to 400; with no more results, the
                // next rounds only log.
                while (true) {
                    boolean _active;

                    lock.readLock().lock();
                    _active = active;
                    lock.readLock().unlock();

                    if (!_active) {
                        break;
                    }

                    monitor.onPeriodic();

                    long scanTime = monitor.lastScanTime;
                    // Timestamps are compared instead of results being counted, so any number of
                    // results between two rounds yields one broadcast.
                    if (lastBroadcastTime < scanTime) {
                        monitor.sendBroadcastIntent();
                        lastBroadcastTime = scanTime;
                        Log.d("OLOLO", "Broadcasted");
                    } else {
                        Log.d("OLOLO", "has not new events");
                    }

                    try {
                        sleep(interval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        void sendBroadcastIntent() {
            // The intent is built under the read lock for a consistent view and sent after the
            // lock is released; a null intent sends nothing.
            lock.readLock().lock();
            Intent intent = buildBroadcastIntent();
            lock.readLock().unlock();
            if (intent != null) {
                service.sendBroadcast(intent);
            }
        }

        abstract Intent buildBroadcastIntent();
    }

    /**
     * Adds no behaviour; it groups the monitors that accept every recognized device.
     */
    private static abstract class GlobalScanMonitor extends ScanMonitor {


        GlobalScanMonitor(ScanService service) {
            super(service);
        }
    }

    /**
     * Opens a GROUP_TRACKING session on start, saves each accepted result as a ScanEvent with the
     * last known location, and closes the session on stop.
     */
    private static class GlobalTracker extends GlobalScanMonitor {
        private ScanSession session;

        GlobalTracker(ScanService service) {
            super(service);
        }

        @Override
        protected void onStart() {
            GeoService.startLocationUpdates(service);
            session = new ScanSession();
            session.startTime = System.currentTimeMillis();
            session.recordingType = RecordingType.GROUP_TRACKING;
            session.save();
        }

        @Override
        Intent buildBroadcastIntent() {
            Intent intent = new Intent(Contract.MONITOR_TRACK_GLOBAL);
            // The broadcast carries only the session id, not the recorded events.
            intent.putExtra(ScanIntents.KEY_EXTRA_SESSION_ID, session.getId());
            return intent;
        }

        @Override
        public void processScanResult(ScanResult result) {
            Location lastLocation = GeoService.getLastLocation();

            Beacon beacon = Beacon.upsertFromScan(result);

            // Every accepted result adds a new saved event; repeated sightings are not merged.
            ScanEvent scanEvent = new ScanEvent(session, beacon, result.getRssi(), lastLocation);
            scanEvent.save();
        }

        @Override
        protected void onStop() {
            GeoService.stopLocationUpdates(service);
            session.endTime = System.currentTimeMillis();
            session.save();
            // One final broadcast after the end time is saved, because the paused broadcast thread
            // sends no more.
            service.sendBroadcast(buildBroadcastIntent());
        }

        @Override
        public ScanMode getMode() {
            return ScanMode.TRACKING_GLOBAL;
        }
    }

    /**
     * Saves one event per address per session, at first sighting; later sightings only update the
     * cached Beacon in memory.
     */
    private static class GlobalSnapshotMonitor extends GlobalScanMonitor {
        private ScanSession session;
        private Map<String, Beacon> beaconsByAddress;

        GlobalSnapshotMonitor(ScanService service) {
            super(service);
        }

        @Override
        protected void onStart() {
            super.onStart();
            GeoService.startLocationUpdates(service);
            session = new ScanSession();
            session.startTime = System.currentTimeMillis();
            session.recordingType = RecordingType.GROUP_SNAPSHOT;
            session.save();
            beaconsByAddress = new HashMap<>();
        }

        @Override
        protected boolean shouldRunBroadcastThread() {
            return true;
        }

        @Override
        Intent buildBroadcastIntent() {
            Intent intent = new Intent(Contract.MONITOR_GLOBAL_SNAPSHOT);
            intent.putExtra(ScanIntents.KEY_EXTRA_SESSION_ID, session.getId());
            return intent;
        }

        @Override
        public void processScanResult(ScanResult result) {
            String address = result.getDevice().getAddress();
            Beacon beacon = beaconsByAddress.get(address);
            Location location = GeoService.getLastLocation();

            // A device seen five times in one session yields one saved ScanEvent and four
            // in-memory updates.
            if (beacon == null) {
                Beacon bc = Beacon.upsertFromScan(result);
                ScanEvent event = new ScanEvent(session, bc, result.getRssi(), location);
                event.save();
                beaconsByAddress.put(address, bc);
            } else {
                beacon.updateFromScan(result);
            }
        }

        @Override
        protected void onStop() {
            super.onStop();
            GeoService.stopLocationUpdates(service);
            session.endTime = System.currentTimeMillis();
            session.save();
            // Only the map is released; session is kept, so the closing broadcast still carries
            // its id.
            beaconsByAddress.clear();
            beaconsByAddress = null;
            Intent intent = new Intent(Contract.MONITOR_GLOBAL_SNAPSHOT);
            intent.putExtra(ScanIntents.KEY_EXTRA_SESSION_ID, session.getId());
            service.sendBroadcast(intent);
        }

        @Override
        public ScanMode getMode() {
            return ScanMode.SNAPSHOT_GLOBAL;
        }
    }

    /**
     * Keeps the latest in-memory ScanEvent per address, expires old ones when the lifetime
     * preference is on, and broadcasts the whole list; nothing is saved.
     */
    private static class GlobalMonitor extends GlobalScanMonitor {
        private Map<String, ScanEvent> eventsByAddress = new HashMap<>();

        GlobalMonitor(ScanService service) {
            super(service);
        }


        @Override
        public void processScanResult(ScanResult result) {
            String address = result.getDevice().getAddress();
            // The stored beacon is looked up on every result, so changes saved elsewhere are
            // merged in at the next sighting.
            Beacon known = Beacon.findByMac(address);

            Beacon updated;

            ScanEvent event = eventsByAddress.get(address);
            if (event != null) {
                // already contains this mac

                // update current beacon with recent data
                updated = event.getBeacon();
                updated.updateFromScan(result);
                if (known != null) {
                    // also update existing db beacon and use it after
                    known.merge(updated);
                    event.setBeacon(known);
                    updated = known;
                }
                // otherwise the db beacon doesn't exist, so the updated one stays primary

                // update scan event time
                event.scanTime = System.currentTimeMillis();

                // update scan event rssi
                event.rssi = result.getRssi();

            } else {
                // new address discovered

                if (known != null) {
                    // got known beacon from db
                    updated = known;
                } else {
                    updated = Beacon.createFromScan(result, null);
                }

                // These events have no session and no location and are not saved; they exist only
                // for the broadcast list.
                ScanEvent scanEvent = new ScanEvent(null, updated, result.getRssi(), null);
                eventsByAddress.put(address, scanEvent);
            }

            Log.d("GlobalMonitor", updated.getType() + " found: " + address);
        }

        @Override
        protected void onPeriodic() {
            // Read every round, so toggling the preference takes effect without restarting the
            // monitor.
            boolean lifetimeEnabled = service.getBooleanPreference(R.string.key_lifetime_enabled, false);

            if (lifetimeEnabled) {
                long lifetime = service.getBeaconLifetime();
                long now = System.currentTimeMillis();

                // removes all old beacons from map
                lock.writeLock().lock();
                // Keys are collected first and removed afterwards, because removing from a HashMap
                // while iterating its entry set throws ConcurrentModificationException.
                List<String> toRemove = new LinkedList<>();
                for (Map.Entry<String, ScanEvent> entry : eventsByAddress.entrySet()) {
                    // With a 60000 ms lifetime, an event scanned at 10000 is removed at now=75000
                    // because 65000 > 60000; an age of exactly 60000 is kept.
                    if (now - entry.getValue().scanTime > lifetime) {
                        toRemove.add(entry.getKey());
                    }
                }
                for (String key : toRemove) {
                    eventsByAddress.remove(key);
                }
                lock.writeLock().unlock();
                // a round that removed entries sends the list as it now is, an empty one included
                if (!toRemove.isEmpty()) {
                    sendBroadcastIntent();
                }
            }
        }

        @Override
        Intent buildBroadcastIntent() {
            // An empty map gives an empty list, so once every entry expires receivers show none.
            Intent globalMonitorIntent = new Intent(Contract.MONITOR_SNAPSHOT_GLOBAL);
            // The values are copied into a new list, so later map changes do not alter the list
            // already placed in the intent.
            ArrayList<ScanEvent> scanEvents = new ArrayList<ScanEvent>(eventsByAddress.values());
            globalMonitorIntent.putParcelableArrayListExtra(ScanIntents.KEY_EXTRA_MONITOR_EVENTS_LIST, scanEvents);
            return globalMonitorIntent;
        }


        @Override
        public ScanMode getMode() {
            return ScanMode.MONITORING_GLOBAL;
        }
    }

    /**
     * Passes on only results from one address and keeps location updates running while the monitor
     * is active.
     */
    private static abstract class SingleScanMonitor extends ScanMonitor {
        protected String address;
        long createdTime;
        /**
         * Set in handleScanResult before type detection, so it also takes RSSI from matching
         * results that the base class then drops as UNKNOWN.
         */
        int lastRssi;

        public String getAddress() {
            return address;
        }

        SingleScanMonitor(ScanService service, String address) {
            super(service);
            this.address = address;
            createdTime = System.currentTimeMillis();
        }

        @Override
        public final void handleScanResult(ScanResult result) {
            // Exact, case-sensitive String comparison: "aa:bb" does not match "AA:BB".
            if (result.getDevice().getAddress().equals(getAddress())) {
                lastRssi = result.getRssi();
                super.handleScanResult(result);
            }
        }

        @Override
        protected void onStart() {
            super.onStart();
            GeoService.startLocationUpdates(service);
        }

        @Override
        protected void onStop() {
            GeoService.stopLocationUpdates(service);
            super.onStop();
        }
    }

    /**
     * Saves every matching result as an event in a SINGLE_TRACKING session that is closed on stop.
     */
    private static class SingleTracker extends SingleScanMonitor {
        private ScanSession session;

        SingleTracker(ScanService service, String address) {
            super(service, address);
        }

        @Override
        protected void onStart() {
            super.onStart();
            session = new ScanSession();
            session.startTime = System.currentTimeMillis();
            session.recordingType = RecordingType.SINGLE_TRACKING;
            session.save();
        }

        @Override
        Intent buildBroadcastIntent() {
            Intent intent = new Intent(Contract.MONITOR_TRACK_SINGLE);
            intent.putExtra(ScanIntents.KEY_EXTRA_LAST_RSSI, lastRssi);
            // The time of the broadcast, not of the last scan.
            intent.putExtra(ScanIntents.KEY_EXTRA_LAST_UPDATE_TIME, System.currentTimeMillis());
            intent.putExtra(ScanIntents.KEY_EXTRA_SESSION_ID, session.getId());
            return intent;
        }

        @Override
        public void processScanResult(ScanResult result) {
            Beacon beacon = Beacon.upsertFromScan(result);
            Location location = GeoService.getLastLocation();
            ScanEvent event = new ScanEvent(session, beacon, result.getRssi(), location);
            event.save();
        }

        @Override
        public void onStop() {
            super.onStop();
            session.endTime = System.currentTimeMillis();
            session.save();
        }

        @Override
        public ScanMode getMode() {
            return ScanMode.TRACKING_SINGLE;
        }
    }

    /**
     * Keeps the target beacon and the last maxEvents readings in memory only.
     */
    private static class SingleMonitor extends SingleScanMonitor {
        private long monitoringStartTime;
        private long lastUpdateTime;
        private int maxEvents;
        private Beacon beacon;
        private LinkedList<ScanEvent> recentEvents;
        private int lastBeaconRssi;

        SingleMonitor(ScanService service, int eventsCount, String address) {
            super(service, address);
            // Counts outside 10 to 100 fall back to 10: 5 gives 10, 100 stays 100, 101 gives 10.
            if (eventsCount < 10 || eventsCount > 100) {
                maxEvents = 10;
            } else {
                maxEvents = eventsCount;
            }
        }

        @Override
        Intent buildBroadcastIntent() {
            Intent intent = new Intent(Contract.MONITOR_SNAPSHOT_SINGLE);
            intent.putExtra(ScanIntents.KEY_EXTRA_BEACON, beacon);
            // monitoringStartTime is set in onStart, separately from ScanMonitor's startTime, which
            // is taken at construction.
            intent.putExtra(ScanIntents.KEY_EXTRA_START_TIME, monitoringStartTime);
            // Unlike the inherited lastRssi, this is set only for results that pass type
            // detection.
            intent.putExtra(ScanIntents.KEY_EXTRA_LAST_RSSI, lastBeaconRssi);
            intent.putExtra(ScanIntents.KEY_EXTRA_LAST_UPDATE_TIME, lastUpdateTime);

            // Null until the first result, so a broadcast made before any reading omits the list.
            if (recentEvents != null) {
                intent.putParcelableArrayListExtra(ScanIntents.KEY_EXTRA_SCAN_EVENTS, new ArrayList<>(recentEvents));
            }
            return intent;
        }

        @Override
        protected void onStart() {
            super.onStart();
            monitoringStartTime = System.currentTimeMillis();
            lastUpdateTime = monitoringStartTime;
        }

        @Override
        public void processScanResult(ScanResult result) {
            String address = result.getDevice().getAddress();
            Location lastLocation = GeoService.getLastLocation();
            // Stamped on every processed result and sent as KEY_EXTRA_LAST_UPDATE_TIME.
            lastUpdateTime = System.currentTimeMillis();

            Beacon newBeacon = Beacon.findByMac(address);

            // 1. try to read beacon from db
            if (newBeacon != null) {
                // update with current info
                newBeacon.updateFromScan(result);
                // update with info from monitor beacon
                newBeacon.merge(beacon);
                // replace monitor's beacon with db's instance
                beacon = newBeacon;

            } else if (beacon == null) {
                // create new instance
                beacon = Beacon.createFromScan(result, GeoService.getLastLocation());
            } else {
                // found only in monitor. just update with current data
                beacon.updateFromScan(result);
            }

            lastBeaconRssi = result.getRssi();
            beacon.updateFromScan(result);

            if (recentEvents == null) {
                recentEvents = new LinkedList<>();
            }

            // Readings carry only RSSI and location, with no session or beacon.
            ScanEvent scanEvent = new ScanEvent(null, null, result.getRssi(), lastLocation);
            // A bounded FIFO queue: with maxEvents 10, the eleventh reading removes the first and
            // the size stays 10.
            if (recentEvents.size() < maxEvents) {
                recentEvents.addLast(scanEvent);
            } else {
                recentEvents.removeFirst();
                recentEvents.addLast(scanEvent);
            }
        }

        @Override
        public ScanMode getMode() {
            return ScanMode.MONITORING_SINGLE;
        }
    }

    /**
     * Takes one reading of the target, saves it as a one-event SINGLE_SNAPSHOT session and then
     * asks the service to stop.
     */
    private static class SingleSnapshotMonitor extends SingleScanMonitor {
        private ScanSession session;

        SingleSnapshotMonitor(ScanService service, String address) {
            super(service, address);
        }

        @Override
        protected boolean shouldRunBroadcastThread() {
            // No periodic thread is created; the only broadcast comes from onStop.
            return false;
        }

        @Override
        Intent buildBroadcastIntent() {
            // single snapshot monitor does not need repeated broadcasts
            // broadcast when scan session finished instead
            return null;
        }

        @Override
        public void processScanResult(ScanResult result) {
            // The session check makes only the first matching result count; the address check
            // repeats the filter in handleScanResult.
            if (result.getDevice().getAddress().equals(getAddress()) && session == null) {
                session = new ScanSession();
                // Start and end share one timestamp because the session holds a single instant.
                session.startTime = session.endTime = System.currentTimeMillis();
                session.recordingType = RecordingType.SINGLE_SNAPSHOT;
                session.save();

                Beacon bc = Beacon.upsertFromScan(result);
                Location location = GeoService.getLastLocation();
                ScanEvent event = new ScanEvent(session, bc, result.getRssi(), location);
                event.scanTime = System.currentTimeMillis();
                event.save();
                // stopScanning delivers ACT_STOP through startService, so the stop runs later in
                // onStartCommand, and results arriving before then are skipped by the session
                // check.
                ScanIntents.stopScanning(service);
            }
        }

        @Override
        protected void onStop() {
            super.onStop();
            Intent intent = new Intent(Contract.MONITOR_SINGLE_SNAPSHOT);
            // When stopped before any sighting, the broadcast has no session id, and receivers
            // must treat the missing extra as no reading.
            if (session != null) {
                intent.putExtra(ScanIntents.KEY_EXTRA_SESSION_ID, session.getId());
            }
            service.sendBroadcast(intent);
        }

        @Override
        public ScanMode getMode() {
            return ScanMode.SNAPSHOT_SINGLE;
        }
    }

}
