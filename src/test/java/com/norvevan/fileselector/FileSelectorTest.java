/*
 * Checks the file selector in both its forms, FileSelectorActivity and FileSelectorDialog. setUp
 * builds a small tree in external storage: two folders, two text files and one PNG. names() reads
 * a list back by laying it out at a fixed size so its rows exist. The path list is a breadcrumb
 * that grows when a folder is clicked and shrinks when a crumb is clicked. Clicking a file ends
 * the selection: the activity finishes with the absolute path, and the dialog calls its listener
 * with the File and then goes away.
 */
package com.norvevan.fileselector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvevan.beaconmanager.Fixtures;
import com.norvevan.beaconmanager.activities.FileSelectorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileSelectorTest {
    /**
     * External storage root, where setUp builds the tree.
     */
    private File root;

    @Before
    public void setUp() throws Exception {
        Fixtures.resetProcess();
        root = Environment.getExternalStorageDirectory();
        // mkdirs creates docs as well, so docs ends up holding inner and report.txt.
        assertTrue(new File(root, "docs/inner").mkdirs());
        assertTrue(new File(root, "zeta").mkdirs());
        assertTrue(new File(root, "docs/report.txt").createNewFile());
        assertTrue(new File(root, "a.txt").createNewFile());
        // An 80 by 40 PNG, so photo.png decodes as an image and gets a thumbnail.
        try (FileOutputStream out = new FileOutputStream(new File(root, "photo.png"))) {
            Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // thumbnails are decoded at once; their results still come through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static Bitmap icon(RecyclerView rv, String name) {
        // Reads the bitmap of the row's file_icon; the cast throws if that drawable is not a
        // BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) row(rv, name).findViewById(R.id.file_icon)).getDrawable()).getBitmap();
    }

    private static List<String> names(RecyclerView rv) {
        // Idles before layout so pending list updates land, and again after it to run whatever
        // layout posted.
        shadowOf(getMainLooper()).idle();
        // Lays the list out at a fixed 1000 × 2000 px, so the rows become children in list order.
        rv.measure(1000 | View.MeasureSpec.EXACTLY, 2000 | View.MeasureSpec.EXACTLY);
        rv.layout(0, 0, 1000, 2000);
        shadowOf(getMainLooper()).idle();
        List<String> result = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            result.add(((TextView) rv.getChildAt(i).findViewById(R.id.file_name)).getText().toString());
        }
        return result;
    }

    private static View row(RecyclerView rv, String name) {
        // Looks the name up in a fresh layout; an absent name gives index -1, so only rows that
        // are laid out can be found.
        return rv.getChildAt(names(rv).indexOf(name));
    }

    private static void click(RecyclerView rv, String name) {
        row(rv, name).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Native graphics, as the app's start draws: thumbnails are decoded for real. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFileIsPickedInTheAppsSelector() {
        Activity activity = Robolectric.buildActivity(FileSelectorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FileSelectorActivity.class)).setup().get();
        RecyclerView files = (RecyclerView) activity.findViewById(R.id.files_rv);
        RecyclerView path = (RecyclerView) activity.findViewById(R.id.path_rv);
        // Folders come first and then files, each group in name order.
        assertEquals(asList("docs", "zeta", "a.txt", "photo.png"), names(files));
        // The breadcrumb starts with the root folder's own name.
        assertEquals(asList(root.getName()), names(path));
        // an image gets a 30dp thumbnail, other files keep the 36dp file icon
        assertEquals(asList(30, 30, 36), asList(icon(files, "photo.png").getWidth(), icon(files, "photo.png").getHeight(),
                icon(files, "a.txt").getWidth()));
        // A 200 × 100 red bitmap fitted into 100 × 50 has the same 2:1 shape, so the pixel at
        // 95,45 near the corner must still be red.
        Bitmap wide = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.RED);
        assertEquals(Color.RED, ImageUtils.fitBitmap(wide, 100, 50).getPixel(95, 45)); // it fills a wide space

        click(files, "docs");
        assertEquals(asList("inner", "report.txt"), names(files));
        assertEquals(asList(root.getName(), "docs"), names(path));
        click(files, "report.txt");
        // Picking a file finishes the activity with RESULT_OK and puts the absolute path under
        // EXTRA_SELECTED_PATH.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(new File(root, "docs/report.txt").getAbsolutePath(),
                shadowOf(activity).getResultIntent().getStringExtra(FileSelectorActivity.EXTRA_SELECTED_PATH));
    }

    @Test
    public void theDialogBrowsesByBreadcrumbAndReportsThePick() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final List<File> picked = new ArrayList<>();
        FileSelectorDialog dialog = new FileSelectorDialog().setOnFileSelectedListener(picked::add);
        dialog.show(host.getSupportFragmentManager(), "files");
        // show commits the fragment asynchronously; idling runs the commit so getDialog returns
        // the dialog.
        shadowOf(getMainLooper()).idle();
        RecyclerView files = (RecyclerView) dialog.getDialog().findViewById(R.id.files_rv);
        RecyclerView path = (RecyclerView) dialog.getDialog().findViewById(R.id.path_rv);
        click(files, "docs");
        click(files, "inner");
        assertEquals(asList(root.getName(), "docs", "inner"), names(path));
        // inner is empty, so the list shows no rows.
        assertEquals(0, names(files).size());
        // Clicking a crumb goes back to that folder and drops every crumb after it.
        click(path, "docs");
        assertEquals(asList(root.getName(), "docs"), names(path));
        click(path, root.getName());
        assertEquals(asList("docs", "zeta", "a.txt", "photo.png"), names(files));
        click(files, "a.txt");
        assertEquals(asList(new File(root, "a.txt")), picked);
        // After the pick the dialog dismisses itself, so its tag is no longer found in the
        // manager.
        assertNull(host.getSupportFragmentManager().findFragmentByTag("files"));
    }
}
