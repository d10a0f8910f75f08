package com.norvevan.beaconmanager.activities.infoActivities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvevan.beaconmanager.App;
import com.norvevan.beaconmanager.R;

/**
 * A {@link BaseTabFragment} subclass, which have some specific buttons.
 * It displays some information about current app version and some button,
 * that opens links to different web-sites.
 */
@TabInfo(titleRes = R.string.fragment_title_about,
    iconRes = R.mipmap.ic_info_outline_white_48dp)
public class AboutTabFragment extends BaseTabFragment implements View.OnClickListener {

  /**
   * Both links are handled by this fragment's onClick. The version label shows extended or
   * standard depending on App.isExtended.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View root = inflater.inflate(R.layout.fragment_about, container, false);
    // clicks are handled by this fragment
    root.findViewById(R.id.tvConfidentiality).setOnClickListener(this);
    root.findViewById(R.id.tvTermOfUse).setOnClickListener(this);
    ((TextView) root.findViewById(R.id.currentVersion))
        .setText(App.isExtended() ? R.string.extended : R.string.standart);
    return root;
  }

  @Override
  public void onClick(View v) {
    // URLs come from string resources. startActivity throws ActivityNotFoundException if no app
    // can open them.
    switch (v.getId()) {
      case R.id.tvConfidentiality:
        startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse(getString(R.string.link_confidentiality))));
        break;
      case R.id.tvTermOfUse:
        startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse(getString(R.string.link_term_of_use))));
        break;
    }
  }
}
