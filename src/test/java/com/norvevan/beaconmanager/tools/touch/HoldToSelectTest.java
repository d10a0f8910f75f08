/*
 * Checks touch handling on the beacon list. RepeatingTimer's tick and finish calls are tested
 * under Robolectric's paused main looper. A list row gives three responses to touch: a popup when
 * a long press is released early, selection with vibration and an action bar after a full hold,
 * and toggling by tap while selecting. idleFor moves the looper clock forward. The second test
 * saves two beacons before launch, so the list has two rows.
 */
package com.norvevan.beaconmanager.tools.touch;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.norvevan.beaconmanager.Fixtures;
import com.norvevan.beaconmanager.R;
import com.norvevan.beaconmanager.activities.MainActivity;
import com.norvevan.beaconmanager.beacons.BeaconType;
import com.norvevan.beaconmanager.beacons.newLogic.Beacon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HoldToSelectTest {
    @Before
    public void setUp() throws Exception {
        Fixtures.resetProcess();
        Fixtures.radioOn();
    }

    private static void idleFor(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void touch(View row, int action) {
        long now = SystemClock.uptimeMillis();
        // Down and up events share one timestamp at point 10,10; idling afterwards runs any
        // callbacks the touch posted.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
        shadowOf(getMainLooper()).idle();
    }

    private static void tap(View row) {
        // A quick tap, with 50 ms between down and up.
        touch(row, MotionEvent.ACTION_DOWN);
        idleFor(50);
        touch(row, MotionEvent.ACTION_UP);
    }

    private static List<String> selected(RecyclerView rv) {
        List<String> macs = new ArrayList<>();
        for (Object b : ((SelectableAdapter<?, ?>) rv.getAdapter()).getSelectedItems()) {
            macs.add(((Beacon) b).mac);
        }
        return macs;
    }

    @Test
    public void timerTicksUntilItFinishesOnceAndStopsOnRequest() {
        final List<Long> calls = new ArrayList<>();   // remaining time per tick, -1 for finish
        class Counting extends RepeatingTimer {
            Counting(long total) {
                // Ticks every 30 ms over the given total.
                super(total, 30);
            }

            @Override
            public void onTick(long remaining) {
                calls.add(remaining);
            }

            @Override
            public void onFinish() {
                calls.add(-1L);
            }
        }
        RepeatingTimer timer = new Counting(100).start();
        idleFor(200);
        // Over 100 ms at a 30 ms step, the ticks report 100, 70 and 40, then the timer finishes
        // once; the rest of the 200 ms adds nothing.
        assertEquals(asList(100L, 70L, 40L, -1L), calls);
        assertTrue(timer.isFinished());
        // Restarting clears the finished flag.
        timer.start();
        assertFalse(timer.isFinished());
        idleFor(40);
        // The ticks at 100 and 70 have run by 40 ms; stop then prevents any further tick and also
        // the finish.
        timer.stop();
        idleFor(200);
        // A zero total finishes at once with no tick, so only -1 is added.
        new Counting(0).start();
        assertEquals(asList(100L, 70L, 40L, -1L, 100L, 70L, -1L), calls);
        // The stopped timer never finished.
        assertFalse(timer.isFinished());
    }

    @Test
    public void holdingAKnownBeaconSelectsItAndTapsThenToggle() throws Exception {
        for (String mac : new String[]{Fixtures.MAC_IBEACON, Fixtures.MAC_EDDYSTONE}) {
            Beacon b = new Beacon(mac, "bt", BeaconType.IBEACON);
            b.setName("n" + mac.charAt(0));
            b.save();
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1, false);
        shadowOf(getMainLooper()).idle();
        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.beacons_rv);
        // Measured and laid out by hand at 1000 by 1000 px, so the two rows exist as children 0
        // and 1.
        rv.measure(1000 | View.MeasureSpec.EXACTLY, 1000 | View.MeasureSpec.EXACTLY);
        rv.layout(0, 0, 1000, 1000);
        View first = rv.getChildAt(0);
        View second = rv.getChildAt(1);

        // released after the long-press time (250 ms, wall clock), before the hold (850 ms): the
        // beacon's popup
        touch(first, MotionEvent.ACTION_DOWN);
        Thread.sleep(300);
        idleFor(300);
        touch(first, MotionEvent.ACTION_UP);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.dismiss();
        // The early release shows the popup but selects nothing.
        assertTrue(selected(rv).isEmpty());

        // held: vibrates, selects and highlights the row, opens the selection's action bar
        touch(first, MotionEvent.ACTION_DOWN);
        idleFor(900);
        touch(first, MotionEvent.ACTION_UP);
        assertEquals(asList(Fixtures.MAC_IBEACON), selected(rv));
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The hold vibrates for 35 ms.
        assertEquals(35, shadowOf(vibrator).getMilliseconds());
        assertEquals(activity.getResources().getColor(R.color.cyan), ((ColorDrawable) first.getBackground()).getColor());
        View actionBar = activity.findViewById(android.support.v7.appcompat.R.id.action_mode_bar);
        assertEquals(View.VISIBLE, actionBar.getVisibility());

        // while selecting, taps toggle; the last one ends the selection and its action bar
        tap(second);
        // Tapping the other row adds it after the held one.
        assertEquals(asList(Fixtures.MAC_IBEACON, Fixtures.MAC_EDDYSTONE), selected(rv));
        tap(first);
        tap(second);
        assertTrue(selected(rv).isEmpty());
        assertNotEquals(View.VISIBLE, actionBar.getVisibility());
    }
}
