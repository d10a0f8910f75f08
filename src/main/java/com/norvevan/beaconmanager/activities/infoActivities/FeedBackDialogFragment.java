/*
 * A dialog with three buttons that reports which one was pressed, as a FeedbackAction, to a
 * listener. The listener is either passed to newInstance or, when none is set, taken from the
 * hosting activity in onCreateView. That fallback throws if the activity does not implement the
 * callback. The dialog does not dismiss itself; it only reports the choice.
 */
package com.norvevan.beaconmanager.activities.infoActivities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.norvevan.beaconmanager.R;

public class FeedBackDialogFragment extends DialogFragment implements View.OnClickListener {

  private FeedbackActionListener listener;

  private Button giveFeedbackButton;
  private Button doItLaterButton;
  private Button neverShowButton;

  /**
   * The listener lives only in a field, not in the arguments bundle. A fragment re-created by the
   * framework through its no-argument constructor therefore starts with none and falls back to the
   * activity.
   */
  public static FeedBackDialogFragment newInstance(FeedbackActionListener listener) {
    FeedBackDialogFragment frag = new FeedBackDialogFragment();
    frag.listener = listener;
    return frag;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_give_feedback, container, false);

    giveFeedbackButton = (Button) view.findViewById(R.id.giveFeedbackButton);
    doItLaterButton = (Button) view.findViewById(R.id.doItLaterButton);
    neverShowButton = (Button) view.findViewById(R.id.neverShowButton);

    giveFeedbackButton.setOnClickListener(this);
    doItLaterButton.setOnClickListener(this);
    neverShowButton.setOnClickListener(this);

    FragmentActivity activity = getActivity();
    // Runs after the click listeners are set. With no listener and an activity that lacks the
    // callback, the exception is thrown and no view is returned.
    if (listener == null) {
      if (activity != null && activity instanceof FeedbackActionListener) {
        listener = (FeedbackActionListener) activity;
      } else {
        throw new RuntimeException("Calling activity must implement FeedbackActionListener callback");
      }
    }

    return view;
  }

  @Override
  public void onClick(View v) {
    FeedbackAction action = null;
    switch (v.getId()) {
      case R.id.giveFeedbackButton:
        action = FeedbackAction.GIVE_FEEDBACK;
        break;
      case R.id.doItLaterButton:
        action = FeedbackAction.DO_IT_LATER;
        break;
      case R.id.neverShowButton:
        action = FeedbackAction.NEVER_SHOW;
        break;
    }
    // A click from any other view leaves action null and reports nothing.
    if (action != null) {
      listener.onActionSelected(this, action);
    }
  }

  public enum FeedbackAction {
    GIVE_FEEDBACK, DO_IT_LATER, NEVER_SHOW
  }

  public interface FeedbackActionListener {
    void onActionSelected(FeedBackDialogFragment dialog, FeedbackAction action);
  }

}
