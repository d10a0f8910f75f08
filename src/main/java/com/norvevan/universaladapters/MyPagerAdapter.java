/*
 * Pager adapter whose pages are Fragment classes, keyed by their class names. setFragment adds a
 * name to an ordered list that sets page positions, and stores an optional argument bundle and a
 * page title under that name. getItem later builds the fragment from the name and the stored
 * bundle, and caches the new instance. Because getItemPosition returns POSITION_NONE, each
 * notifyDataSetChanged makes the pager rebuild every page, so new bundles reach new fragment
 * instances.
 */
package com.norvevan.universaladapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.norvevan.universaladapters.annotations.Title;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import proguard.annotation.Keep;

@Keep
public class MyPagerAdapter extends FragmentStatePagerAdapter {
    private Context context;
    private ArrayList<String> titles;
    private Map<String, Bundle> bundles;
    private Map<String, String> pageTitles;
    private Map<String, Fragment> fragments;

    @Keep
    public MyPagerAdapter(FragmentManager fm, Context ctx) {
        super(fm);
        context = ctx;
        titles = new ArrayList<>();
        bundles = new HashMap<>();
        pageTitles = new HashMap<>();
        fragments = new HashMap<>();
    }

    /**
     * POSITION_NONE marks every current page as removed, so the pager calls getItem again after
     * notifyDataSetChanged instead of reusing the old fragments.
     */
    @Override
    public int getItemPosition(Object object) {
        // every item position is reported as changed
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        /**
         * Return a {@link Fragment} to be displayed by the {@link ViewPager} at the
         specified position.
         */
        Fragment result = null;
        // A position outside the list gives null rather than throwing. The fragments map keeps
        // only the instance created last for each class name.
        if (position >= 0 && position < titles.size()) {
            String tag = titles.get(position);
            Bundle args = bundles.get(tag);
            result = Fragment.instantiate(context, tag, args);
            fragments.put(tag, result);
        }
        return result;
    }

    @Override
    public int getCount() {
        /**
         * Return the number of views available.
         */
        return titles == null ? 0 : titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        /**
         * Return the title of the item at {@code position}.
         */
        String tag = titles.get(position);
        // The title is looked up by class name. A position outside the list throws from titles.get
        // before the lookup.
        return pageTitles.get(tag);
    }

    @Keep
    public boolean setFragment(Class<? extends Fragment> fragment, Bundle args, boolean notify) {
        /**
         * Add new {@code fragment} to viewPager
         * Returns {@code true} if {@code fragment} was added to pager, or returns false
         */
        String tag = fragment.getName();
        String pageTitle;
        boolean result = true;
        // A class that is already registered keeps its position and title and is not added again.
        // Only its bundle can be replaced, and false is returned so callers can tell.
        if (titles.contains(tag)) {
            result = false;
            if (args != null) {
                bundles.put(tag, args);
            }
            if (notify) {
                notifyDataSetChanged();
            }
        } else {
            if (args != null) {
                bundles.put(tag, args);
            }
            titles.add(tag);
            // The default title is the new page's index. For example, the third class added gets
            // "2".
            pageTitle = String.valueOf(titles.indexOf(tag));
            if (fragment.isAnnotationPresent(Title.class)) {
                Title title = fragment.getAnnotation(Title.class);
                // A positive string resource id takes priority over the text, and empty text falls
                // back to the index title.
                if (title.textResID() > 0) {
                    pageTitle = context.getString(title.textResID());
                } else {
                    pageTitle = title.text();
                    if (pageTitle.isEmpty()) {
                        pageTitle = String.valueOf(titles.indexOf(tag));
                    }
                }
            }
            // Titles are fixed when the class is registered, so a later setFragment for the same
            // class never changes its title.
            pageTitles.put(tag, pageTitle);
            if (notify) {
                notifyDataSetChanged();
            }
        }
        return result;
    }
}
