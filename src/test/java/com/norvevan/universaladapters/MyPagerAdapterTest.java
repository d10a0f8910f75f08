/*
 * Tests MyPagerAdapter's tab titles, which are taken from a fragment class's @Title, and checks
 * that each fragment class is added only once. One test goes through MainActivity's tabs; the
 * other drives the adapter on a bare FragmentActivity.
 */
package com.norvevan.universaladapters;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.norvevan.beaconmanager.Fixtures;
import com.norvevan.beaconmanager.R;
import com.norvevan.beaconmanager.activities.MainActivity;
import com.norvevan.universaladapters.annotations.Title;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MyPagerAdapterTest {
    /**
     * An empty text with no resource falls back to the page position as the title.
     */
    @Title(text = "")
    public static class EmptyText extends Fragment {
    }

    /**
     * With both set, the resource string is expected to win over the text.
     */
    @Title(text = "ignored", textResID = R.string.beacons)
    public static class Both extends Fragment {
    }

    @Before
    public void setUp() throws Exception {
        Fixtures.resetProcess();
        Fixtures.radioOn();
    }

    @Test
    public void launcherTabsAreTitledFromTheirFragments() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals(activity.getString(R.string.nearby_beacons), tabs.getTabAt(0).getText().toString());
        assertEquals("Known beacons", tabs.getTabAt(1).getText().toString());
    }

    @Test
    public void titleFallsBackToThePositionAndPagesAreAddedOnce() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MyPagerAdapter adapter = new MyPagerAdapter(activity.getSupportFragmentManager(), activity);
        // A fragment with no @Title also falls back to its position, "0".
        assertTrue(adapter.setFragment(Fragment.class, null, false));
        assertTrue(adapter.setFragment(EmptyText.class, null, false));
        assertTrue(adapter.setFragment(Both.class, null, false));
        assertEquals("0", adapter.getPageTitle(0));
        assertEquals("1", adapter.getPageTitle(1));
        assertEquals(activity.getString(R.string.beacons), adapter.getPageTitle(2));

        Bundle args = new Bundle();
        args.putString("k", "v");
        // Adding a class already present returns false and adds no page, yet the test expects the
        // new arguments to reach the existing page 0.
        assertFalse(adapter.setFragment(Fragment.class, args, false));
        assertEquals(3, adapter.getCount());
        assertEquals("0", adapter.getPageTitle(0));
        assertEquals("v", adapter.getItem(0).getArguments().getString("k"));
        assertTrue(adapter.getItem(2) instanceof Both); // a nested page class loads too
        // A position past the last page gives null rather than throwing.
        assertNull(adapter.getItem(3));
    }
}
