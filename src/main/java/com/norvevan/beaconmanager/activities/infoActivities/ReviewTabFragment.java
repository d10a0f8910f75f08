package com.norvevan.beaconmanager.activities.infoActivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.norvevan.beaconmanager.App;
import com.norvevan.beaconmanager.R;

/**
 * A {@link BaseTabFragment} subclass.
 * Displays two buttons that perform different actions:
 * "I like this" button opens {@link ShareActivity}
 * "Houston we have a problem" button opens {@link ProblemActivity}
 */
@TabInfo(titleRes = R.string.fragment_title_review,
    iconRes = R.mipmap.ic_review)
public class ReviewTabFragment extends BaseTabFragment {

  /**
   * Each button opens its own screen: iLike opens ShareActivity, houston opens ProblemActivity.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_review, container, false);
    // I like this button
    Button iLike = (Button) view.findViewById(R.id.iLike);
    // Houston we have a problem button
    Button houston = (Button) view.findViewById(R.id.houstonWeHaveAProblem);

    iLike.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Either context only supplies the package for this explicit intent. The launch itself
        // goes through the fragment's host activity.
        Intent intent = new Intent(App.context, ShareActivity.class);
        startActivity(intent);
      }
    });

    houston.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getContext(), ProblemActivity.class);
        startActivity(intent);
      }
    });

    return view;
  }
}
