package com.norvevan.beaconmanager.activities.infoActivities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvevan.beaconmanager.R;

/**
 * A {@link BaseTabFragment} subclass.
 * It used to display the manual.
 */
@TabInfo(titleRes = R.string.fragment_title_manual,
    iconRes = R.mipmap.ic_info_outline_white_48dp)
public class ManualTabFragment extends BaseTabFragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_manual, container, false);
  }
}
