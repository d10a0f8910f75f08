/*
 * Tests URVAdapter, which builds each row from the layout named by the item class's
 * @LayoutContainer. It fills the row's views through @Binder methods: an instance one taking the
 * view, and a static one taking the view and the item. Click and long-click listeners get the item
 * and its position. setNewItems swaps the list, and @Unbinder methods are expected to run for the
 * rows it replaces.
 */
package com.norvevan.universaladapters;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.norvevan.beaconmanager.R;
import com.norvevan.universaladapters.annotations.Binder;
import com.norvevan.universaladapters.annotations.LayoutContainer;
import com.norvevan.universaladapters.annotations.Unbinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class URVAdapterTest {
    static final List<String> unbound = new ArrayList<>();

    @LayoutContainer(R.layout.map_beacon_list_item)
    public static class Item {
        final String name;

        Item(String name) {
            this.name = name;
        }

        @Binder(R.id.mac)
        public void showName(View view) {
            ((TextView) view).setText(name);
        }

        /**
         * The static form gets the item as Object and casts it, so it works only for Item rows.
         */
        @Binder(R.id.rssi)
        public static void showLength(View view, Object item) {
            ((TextView) view).setText(String.valueOf(((Item) item).name.length()));
        }

        @Unbinder(R.id.mac)
        public void forget(View view) {
            unbound.add(name);
        }
    }

    private static List<String> rows(RecyclerView rv) {
        // Runs work posted to the main looper, then measures and lays out at a fixed 1000 by 2000
        // pixels; OR-ing the size with EXACTLY builds the same spec as makeMeasureSpec, since the
        // mode sits in the top bits.
        shadowOf(getMainLooper()).idle();
        rv.measure(1000 | View.MeasureSpec.EXACTLY, 2000 | View.MeasureSpec.EXACTLY);
        rv.layout(0, 0, 1000, 2000);
        List<String> result = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            result.add(((TextView) row.findViewById(R.id.mac)).getText() + " "
                    + ((TextView) row.findViewById(R.id.rssi)).getText());
        }
        return result;
    }

    @Test
    public void rowsAreBoundClickedAndRefreshed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView rv = new RecyclerView(activity);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(rv);
        URVAdapter<Item> adapter = new URVAdapter<>(asList(new Item("door"), new Item("hall")), Item.class);
        final List<String> clicks = new ArrayList<>();
        adapter.setItemCliclListener((item, pos, view) -> clicks.add("click " + item.name + " " + pos));
        adapter.setItemLongClickListener((item, pos, view) -> clicks.add("hold " + item.name + " " + pos));
        rv.setAdapter(adapter);
        // Each row shows the name and its length: "door" has 4 letters.
        assertEquals(asList("door 4", "hall 4"), rows(rv));

        rv.getChildAt(1).performClick();
        rv.getChildAt(0).performLongClick();
        // Child 1 is "hall" at position 1, and child 0 is "door" at position 0.
        assertEquals(asList("click hall 1", "hold door 0"), clicks);

        unbound.clear();
        adapter.setNewItems(asList(new Item("gate"), new Item("lift"), new Item("stairs")));
        assertEquals(asList("gate 4", "lift 4", "stairs 6"), rows(rv));
        // containsAll allows any order and extra entries in unbound.
        assertTrue(unbound.containsAll(asList("door", "hall")));
    }
}
