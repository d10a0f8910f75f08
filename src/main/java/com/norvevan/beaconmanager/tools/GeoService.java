/*
 * A started service turns subscribe and unsubscribe intents into registering or removing one
 * process-wide location listener on the GPS, network and passive providers. Its state is kept in
 * statics: the subscribed flag, the single LocationTracker and the LocationManager, whose being
 * non-null marks that registration was attempted. The tracker keeps a recent best fix behind a
 * one-permit semaphore and, while active, broadcasts it on each update. getLastLocation reads that
 * fix directly. A SecurityException during registration comes back through the service as its own
 * action, so the subscribed flag is reset.
 */
package com.norvevan.beaconmanager.tools;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.Semaphore;

public class GeoService extends Service {
    /**
     * Static, so it outlives a recreated service instance in the same process and stops a second
     * subscribe from registering twice.
     */
    private static boolean subscribed = false;


    /**
     * A null intent, as on a sticky restart, is ignored, so a restart does not subscribe again by
     * itself.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            handleAction(intent);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected void handleAction(Intent intent) {
        String action = intent.getAction();

        if (action != null) {
            switch (action) {
                case "ACT_SUBSCRIBE_LOCATION_UPDATES":
                    if (!subscribed) {
                        subscribed = true;
                        // getInstance registers the listeners as a side effect, using this service
                        // as the context.
                        LocationTracker.getInstance(this);
                    }
                    break;
                case "ACT_GEO_SECURITY_ERROR":
                    // Nothing was registered without the location permission, so the next
                    // subscription tries again.
                    subscribed = false;
                    LocationTracker.stopUpdates();
                    break;
                case "ACT_UNSUBSCRIBE_LOCATION_UPDATES":
                    if (subscribed) {
                        subscribed = false;
                        LocationTracker.stopUpdates();
                    }
                    break;
            }
        }
    }

    /**
     * Going through startService makes subscribe and unsubscribe run in order on the service's
     * main thread.
     */
    public static void startLocationUpdates(Context context) {
        Intent i = new Intent(context, GeoService.class);
        i.setAction("ACT_SUBSCRIBE_LOCATION_UPDATES");
        context.startService(i);
    }

    public static void stopLocationUpdates(Context context) {
        Intent i = new Intent(context, GeoService.class);
        i.setAction("ACT_UNSUBSCRIBE_LOCATION_UPDATES");
        context.startService(i);
    }

    /**
     * Returns null before any fix. After unsubscribing it still returns the last fix, because the
     * tracker instance is kept.
     */
    public static Location getLastLocation() {
        return LocationTracker.getLastKnownLocation();
    }


    private static class LocationTracker implements LocationListener {

        private static LocationTracker instance;
        /**
         * One permit guards lastLocation and active against concurrent readers and the location
         * callback.
         */
        private static final Semaphore lock = new Semaphore(1);
        /**
         * Setting this to null in stopUpdates is what lets getInstance register again.
         */
        private static LocationManager locationManager;
        /**
         * Only the context given at first creation is kept. Broadcasts always go through it.
         */
        private Context context;

        private boolean active = false;
        private Location lastLocation = null;



        /**
         * Clears active before removing updates, so a callback already in progress does not
         * broadcast.
         */
        static void stopUpdates() {
            if (locationManager != null) {
                if (instance != null) {
                    instance.active = false;
                    try {
                        locationManager.removeUpdates(instance);
                    } catch (SecurityException e) {
                        Log.e("GeoService", e.toString());
                    }
                }
                locationManager = null; // a later subscription registers the listener again
            }
        }

        /**
         * Returns false when interrupted while waiting for the lock.
         */
        private boolean readActive() {
            boolean result = false;
            boolean acquired = false;
            try {
                lock.acquire();
                acquired = true;
                result = active;
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                if (acquired) {
                    lock.release();
                }
            }
            return result;
        }

        static Location getLastKnownLocation() {
            return instance != null ? instance.getLocation() : null;
        }

        /**
         * Asks all three providers for every fix, with zero minimum time and distance. Without
         * location permission it sends the security-error action, which resets subscribed and
         * clears the manager for a later retry.
         */
        static LocationTracker getInstance(Context context) {
            if (instance == null) {
                instance = new LocationTracker();
                instance.context = context;
            }
            if (locationManager == null) {
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null) {
                    try {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, instance);
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, instance);
                        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, instance);
                        instance.active = true;
                    } catch (SecurityException se) {
                        Intent i = new Intent(context, GeoService.class);
                        i.setAction("ACT_GEO_SECURITY_ERROR");
                        context.startService(i);
                    }
                }
            }
            return instance;
        }

        /**
         * Returns the stored object itself. Later fixes update it in place through set, so a
         * caller needing a fixed value should copy it.
         */
        Location getLocation() {
            Location result = null;
            boolean acquired = false;
            try {
                lock.acquire();
                acquired = true;
                result = this.lastLocation;
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                if (acquired) {
                    lock.release();
                }
            }
            return result;
        }


        /**
         * A new fix replaces the stored one when it is more accurate or more than 3000 ms away in
         * time. For example, stored 20 m at t=10000 and new 30 m at t=12000 is ignored, but at
         * t=13500 it replaces. Because of abs, an older fix can also replace.
         */
        @Override
        public void onLocationChanged(Location location) {
            boolean acquired = false;
            try {
                lock.acquire();
                acquired = true;
                if (location != null) {
                    if (lastLocation == null) {
                        lastLocation = location;
                    } else {
                        long timeDelta = Math.abs(location.getTime() - lastLocation.getTime());
                        float accuracyDelta = lastLocation.getAccuracy() - location.getAccuracy();
                        if (accuracyDelta > 0 || timeDelta > 3000) {
                            // Copies into the existing object, so references already handed out
                            // see the new values.
                            lastLocation.set(location);
                        }
                    }
                } else {
                    lastLocation = null;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                if (acquired) {
                    lock.release();
                }
            }
            // The broadcast carries the stored fix, which may be the earlier one kept in place of
            // this callback's location.
            if (readActive()) {
                Intent intent = new Intent("ACT_LOCATION_UPDATE");
                intent.putExtra("EXTRA_LOCATION", lastLocation);
                context.sendBroadcast(intent);
            }
        }

        /**
         * Status and provider on/off changes are ignored; only fixes matter.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }
}
