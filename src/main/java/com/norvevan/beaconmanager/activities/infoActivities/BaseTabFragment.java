package com.norvevan.beaconmanager.activities.infoActivities;

import android.support.v4.app.Fragment;

import com.norvevan.beaconmanager.App;
import com.norvevan.beaconmanager.R;

/**
 * This fragment class is a parent class for the tab fragments
 * of {@link AboutProgramActivity}.
 * Each tab fragment must be annotated with {@link TabInfo},
 * which gives the title and the icon of its tab.
 */

@TabInfo(titleRes = 0, iconRes = R.mipmap.ic_launcher)
public abstract class BaseTabFragment extends Fragment {

  /**
   * The title is resolved once per instance; later calls skip reflection and the resource lookup.
   */
  private String cachedTitle = null;

  /**
   * Gets tab title, defined in its
   * annotations
   *
   * @return Return a tab name from string resources by calling an id from its annotations
   */

  public String getTitle() {
    String title = null;
    if (cachedTitle == null) {
      // Because of @Inherited on the base class, every subclass finds an annotation here. One
      // without its own gets titleRes 0 and the launcher icon.
      if (getClass().isAnnotationPresent(TabInfo.class)) {
        TabInfo tabInfo = getClass().getAnnotation(TabInfo.class);
        cachedTitle = App.context.getString(tabInfo.titleRes());
        title = cachedTitle;
      } else {
        Exception e = new Exception("Current class must be annotated with @TabInfo");
        e.printStackTrace();
      }
    } else {
      title = cachedTitle;
    }
    return title;
  }

  /**
   * Obtaining an icon for the tab.
   *
   * @return Returns drawable id from annotation
   */
  public int getIconRes() {
    if (getClass().isAnnotationPresent(TabInfo.class)) {
      TabInfo tabInfo = getClass().getAnnotation(TabInfo.class);
      return tabInfo.iconRes();
    } else {
      Exception e = new Exception("Current class must be annotated with @TabInfo");
      e.printStackTrace();
    }
    // The launcher icon is the fallback.
    return R.mipmap.ic_launcher;
  }

}
