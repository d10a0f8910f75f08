/*
 * Opens SessionViewerActivity on sessions built with SessionData and checks its tabs, beacon list,
 * RSSI chart and map. open() must run first, because it fills the viewer, controller and tabs
 * fields that the other helpers read. The chart and map are checked by drawing a view into a
 * bitmap and scanning it for exact ARGB colours. These colours come from the app's colour array or
 * from the marker icons, so the native graphics mode and the fixed screen qualifiers decide every
 * pixel result.
 */
package com.norvevan.beaconmanager.activities.tracking;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.norvevan.beaconmanager.Fixtures;
import com.norvevan.beaconmanager.R;
import com.norvevan.beaconmanager.beacons.newLogic.Beacon;
import com.norvevan.beaconmanager.beacons.newLogic.ScanSession;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static com.norvevan.beaconmanager.Fixtures.MAC_EDDYSTONE;
import static com.norvevan.beaconmanager.Fixtures.MAC_IBEACON;
import static com.norvevan.beaconmanager.activities.tracking.SessionData.*;
import static com.norvevan.beaconmanager.beacons.newLogic.RecordingType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * At xhdpi one dp is two pixels, so the 360 by 640 dp screen is 720 by 1280 pixels on every run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SessionViewerTest {
    private SessionViewerActivity viewer;
    private ActivityController<SessionViewerActivity> controller;
    private TabLayout tabs;

    @Before
    public void setUp() throws Exception {
        Fixtures.resetProcess();
    }

    @Test
    public void aTrackingSessionShowsItsBeaconsAndAChartWhoseSeriesTheSlidingPanelSwitches() {
        open(tracked());
        assertEquals(2, tabs.getTabCount());
        assertEquals("Beacons RSSI chart", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText());
        RecyclerView beacons = (RecyclerView) page(BeaconsInSessionFragment.class).findViewById(R.id.beacons_rv);
        assertEquals(2, beacons.getChildCount());
        View first = beacons.getChildAt(0);
        View second = beacons.getChildAt(1);
        // The named iBeacon row shows its custom name between type and MAC; the Eddystone row is
        // read without a name.
        assertEquals("iBeacon door " + MAC_IBEACON, text(first, R.id.type) + " " + text(first, R.id.customName) + " " + text(first, R.id.mac));
        assertEquals("Eddystone " + MAC_EDDYSTONE, text(second, R.id.type) + " " + text(second, R.id.mac));

        tabs.getTabAt(1).select();
        View page = page(RssiChartFragment.class);
        View chart = page.findViewById(R.id.chart);
        int[] colors = viewer.getResources().getIntArray(R.array.chart_colors);
        // Only two beacons are recorded, so the first two chart colours appear and the third does
        // not.
        assertTrue(seen(draw(chart), colors[0]) && seen(draw(chart), colors[1]));
        assertFalse(seen(draw(chart), colors[2]));
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) page.findViewById(R.id.root_view);
        // Clicking the panel's second child slides it open, and settle() runs the animation until
        // it rests.
        panel.getChildAt(1).performClick();
        settle(panel, PanelState.EXPANDED);
        RecyclerView series = (RecyclerView) panel.findViewById(R.id.beacons_rv);
        assertEquals(2, series.getChildCount());
        // Unticking the first series leaves it drawn while the panel stays open. It disappears
        // only after the panel has collapsed, and the second series stays.
        series.getChildAt(0).findViewById(R.id.enabled).performClick();
        assertTrue(seen(draw(chart), colors[0]));
        panel.getChildAt(1).performClick();
        settle(panel, PanelState.COLLAPSED);
        assertFalse(seen(draw(chart), colors[0]));
        assertTrue(seen(draw(chart), colors[1]));
    }

    @Test
    public void aSeriesKeepsItsLastReading() {
        ScanSession session = session(GROUP_TRACKING, at(2020, 1, 2, 10, 0, 0), at(2020, 1, 2, 10, 0, 9), null);
        Beacon door = beacon(MAC_IBEACON, Fixtures.iBeacon(), null);
        event(session, door, -60, at(2020, 1, 2, 10, 0, 1), NO_FIX, NO_FIX);
        event(session, door, -70, at(2020, 1, 2, 10, 0, 2), NO_FIX, NO_FIX);
        open(session);
        tabs.getTabAt(1).select();
        Bitmap chart = draw(page(RssiChartFragment.class).findViewById(R.id.chart));
        // two readings draw a line across the chart, not a dot at its left edge
        int colour = viewer.getResources().getIntArray(R.array.chart_colors)[0];
        // The crop starts at the middle column and is half the width wide, so for a 701-pixel
        // chart it covers columns 350 to 699.
        assertTrue(seen(Bitmap.createBitmap(chart, chart.getWidth() / 2, 0, chart.getWidth() / 2, chart.getHeight()), colour));
    }

    @Test
    public void theMapMarksEachLocatedSpotColouredByItsBeaconTypes() {
        ScanSession session = session(GROUP_SNAPSHOT, at(2020, 1, 2, 10, 0, 0), at(2020, 1, 2, 10, 0, 9), null);
        long t = at(2020, 1, 2, 10, 0, 1);
        // Two beacons share one spot, then an Eddystone alone and an iBeacon alone sit further
        // east. The last reading has no fix and so gets no marker.
        event(session, beacon(MAC_IBEACON, Fixtures.iBeacon(), null), -60, t, 50, 30);
        event(session, beacon(MAC_EDDYSTONE, Fixtures.eddystoneUid(), null), -70, t, 50, 30);
        event(session, beacon("66:77:88:99:AA:BC", Fixtures.eddystoneUid(), null), -71, t, 50, 30.006);
        event(session, beacon("00:11:22:33:44:56", Fixtures.iBeacon(), null), -61, t, 50, 30.012);
        event(session, beacon("00:11:22:33:44:57", Fixtures.iBeacon(), null), -62, t, NO_FIX, NO_FIX);
        open(session);
        assertEquals("Map", tabs.getTabAt(2).getText().toString());
        tabs.getTabAt(2).select();
        shadowOf(getMainLooper()).idle();

        View map = viewer.findViewById(R.id.map);
        Bitmap shot = draw(map);
        // Blue marks a spot with both types, green a spot with Eddystone only and red a spot with
        // iBeacon only; find gives the topmost pixel of each colour.
        int[] both = find(shot, markerColour(R.drawable.ic_marker_blue));
        int[] eddystone = find(shot, markerColour(R.drawable.ic_marker_green));
        int[] ibeacon = find(shot, markerColour(R.drawable.ic_marker_red));
        // Longitude grows eastward, so the spots at 30, 30.006 and 30.012 must appear from left to
        // right.
        assertTrue(both[0] < eddystone[0] && eddystone[0] < ibeacon[0]);
        // No spot falls back to the plain marker icon.
        assertFalse(seen(shot, markerColour(R.drawable.ic_marker)));

        // Tapping the topmost pixel of the blue fill hits the shared spot, whose box lists both of
        // its readings.
        tap(map, both[0], both[1]);
        View info = viewer.findViewById(R.id.info_container);
        assertEquals(View.VISIBLE, info.getVisibility());
        ListView list = (ListView) info.findViewById(R.id.beacons_list);
        assertEquals(2, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("iBeacon " + MAC_IBEACON + " -60 dBm", text(row, R.id.type) + " " + text(row, R.id.mac) + " " + text(row, R.id.rssi));
        assertEquals("Eddystone", text(list.getAdapter().getView(1, null, list), R.id.type));

        // A tap near the top-left corner, away from the markers, hides the box again.
        tap(map, 5, 5);
        assertEquals(View.GONE, info.getVisibility());
        // leaving the screen stops the info box's position updates
        controller.destroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A zero next-task time means nothing is left queued on the main looper once two seconds
        // have passed.
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
    }

    /** A tracking session: the iBeacon "door" and an Eddystone, three readings a second apart each. */
    private static ScanSession tracked() {
        Beacon door = beacon(MAC_IBEACON, Fixtures.iBeacon(), "door");
        Beacon hall = beacon(MAC_EDDYSTONE, Fixtures.eddystoneUid(), null);
        ScanSession session = session(GROUP_TRACKING, at(2020, 1, 2, 10, 0, 0), at(2020, 1, 2, 10, 0, 9), null);
        for (int i = 1; i <= 3; i++) {
            // The door reads -55, -60 and -65, and the hall -75, -70 and -65, at seconds 1, 2 and
            // 3.
            event(session, door, -50 - 5 * i, at(2020, 1, 2, 10, 0, i), NO_FIX, NO_FIX);
            event(session, hall, -80 + 5 * i, at(2020, 1, 2, 10, 0, i), NO_FIX, NO_FIX);
        }
        return session;
    }

    private void open(ScanSession session) {
        // The session id goes in under the extra name the viewer reads; the controller is kept so
        // a test can destroy the screen later.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SessionViewerActivity.class)
                .putExtra("EXTRA_SCAN_SESSION_ID", session.getId());
        controller = Robolectric.buildActivity(SessionViewerActivity.class, intent).setup();
        viewer = controller.get();
        shadowOf(getMainLooper()).idle();
        tabs = (TabLayout) viewer.findViewById(R.id.tabs);
    }

    private View page(Class<? extends Fragment> type) {
        // The looper is drained first, so fragments added after a tab change are already in the
        // manager.
        shadowOf(getMainLooper()).idle();
        for (Fragment fragment : viewer.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        // A missing page fails the test here rather than through a null view later.
        throw new AssertionError("no page " + type);
    }

    /** Runs the panel's slide frame by frame until it rests. */
    private static void settle(SlidingUpPanelLayout panel, PanelState state) {
        // Runs at most 200 frames of 16 ms, about 3.2 simulated seconds; each frame advances the
        // clock and lets computeScroll move the slide. The assert then fails a panel that never
        // settled.
        for (int i = 0; i < 200 && panel.getPanelState() != state; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            panel.computeScroll();
        }
        assertEquals(state, panel.getPanelState());
    }

    private static void tap(View view, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down and up share the same time and point with no move between, so the view sees a tap;
        // the idle runs whatever the tap posted.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(getMainLooper()).idle();
    }

    private static Bitmap draw(View view) {
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The fill of a marker icon: the middle of its round head. */
    private int markerColour(int drawable) {
        Bitmap icon = BitmapFactory.decodeResource(viewer.getResources(), drawable);
        // The point one third down the icon is taken as its head. find compares pixels with ==, so
        // the map must draw at least one pixel of exactly this value.
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 3);
    }

    /** The topmost pixel of that colour, or null. */
    private static int[] find(Bitmap bitmap, int colour) {
        // Scans rows top to bottom and each row left to right, so the first hit is the topmost,
        // then leftmost, pixel.
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == colour) {
                    return new int[]{x, y};
                }
            }
        }
        return null;
    }

    private static boolean seen(Bitmap bitmap, int colour) {
        return find(bitmap, colour) != null;
    }
}
