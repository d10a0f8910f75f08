/*
 * Helpers shared by the scanning tests. They click a menu item and then run the services the app
 * started, in the order it started them, and they read back sessions and broadcasts. ScanService
 * intents run through Fixtures and GeoService intents run through Robolectric. Any other started
 * service is taken off the queue and dropped, so the loop ends.
 */
package com.norvevan.beaconmanager.tools;

import android.app.Activity;
import android.content.Intent;

import com.norvevan.beaconmanager.Fixtures;
import com.norvevan.beaconmanager.beacons.newLogic.RecordingType;
import com.norvevan.beaconmanager.beacons.newLogic.ScanSession;
import com.norvevan.orm.SQL;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the scanning tests: menu clicks and the services run with the intents the app sent. */
final class ScanTestSupport {
    private ScanTestSupport() {
    }

    /** Clicks an options menu item of the launcher, then runs the services it asked for. */
    static void menu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        runServices();
    }

    /** Runs every queued ScanService / GeoService intent in the order the app sent them. */
    static void runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // peek leaves the intent queued. The ScanService branch relies on runNextScanIntent taking
        // it, and the other branch takes it here; otherwise the loop would not end.
        while ((intent = app.peekNextStartedService()) != null) {
            String cls = intent.getComponent().getClassName();
            if (cls.equals(ScanService.class.getName())) {
                Fixtures.runNextScanIntent();
            } else {
                app.getNextStartedService();
                if (cls.equals(GeoService.class.getName())) {
                    // A new GeoService is built for each intent, created, and given that intent
                    // with start id 1.
                    Robolectric.buildService(GeoService.class, intent).create().startCommand(0, 1);
                }
            }
        }
        // Idles once at the end, so broadcasts and handlers posted by the services run.
        shadowOf(getMainLooper()).idle();
    }

    static List<ScanSession> sessions(RecordingType type) {
        List<ScanSession> result = new ArrayList<>();
        // Filters all stored sessions by type in memory, keeping the order SQL.getAll returns them
        // in.
        for (ScanSession session : SQL.getAll(ScanSession.class)) {
            if (session.recordingType == type) {
                result.add(session);
            }
        }
        return result;
    }

    /** The newest broadcast the app sent with this action, or null. */
    static Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Searches from the end, so the newest matching broadcast is returned.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }
}
