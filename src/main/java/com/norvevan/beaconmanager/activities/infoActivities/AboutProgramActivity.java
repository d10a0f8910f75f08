/*
 * Shows the about screen as swipeable tabs with a banner ad. onCreate builds a pager adapter that
 * holds three tab fragments and links the TabLayout to the ViewPager. It then replaces each tab's
 * default view with an inflated title-and-icon view, taken from that fragment's TabInfo data. The
 * ad view is hidden in the extended edition and loaded otherwise. The activity's pause, resume and
 * destroy calls are passed on to the ad view in both cases.
 */
package com.norvevan.beaconmanager.activities.infoActivities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.norvevan.beaconmanager.App;
import com.norvevan.beaconmanager.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Данная {@link AppCompatActivity} представляет информацию о
 * приложении. Она содержит несколько вкладок. В первой находится инструкция
 * по пользованию приложением. Вторая вкладка позволяет пользователю поделиться
 * приложением или написать разработчику о проблеме. И третья представляет общую
 * информацию о приложении: версию и кнопки для просмотра
 * политики конфиденциальности и условий использования.
 */
public class AboutProgramActivity extends AppCompatActivity {

  private TabLayout tabLayout;
  private ViewPager viewPager;
  /**
   * Kept as a field so setupTabs can read the page count and build each custom tab view after the
   * pager is wired.
   */
  private TabsPagerAdapter pagerAdapter;
  private AdView adView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // set content
    setContentView(R.layout.activity_about_program);

    // set view pager and setup adapter
    viewPager = (ViewPager) findViewById(R.id.container);
    tabLayout = (TabLayout) findViewById(R.id.tabs);
    pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager());
    viewPager.setAdapter(pagerAdapter);
    // setupWithViewPager creates one tab per adapter page, so it must run before setupTabs, which
    // looks those tabs up by index.
    tabLayout.setupWithViewPager(viewPager);
    setupTabs();

    // set toolbar properties
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle(R.string.aboutProgramTitle);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);

    // banner stuff
    adView = (AdView) findViewById(R.id.ad_view);
    // In the extended edition the banner is hidden but never loaded. The lifecycle callbacks below
    // still call it, so it is looked up in both branches.
    if (App.isExtended())
      adView.setVisibility(View.GONE);
    else {
      MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
      AdRequest adRequest = new AdRequest.Builder().build();
      adView.loadAd(adRequest);
    }
  }

  @Override
  protected void onPause() {
    // The ad is paused before the activity pauses and resumed only after it resumes, so it runs
    // only while the activity is in the foreground.
    adView.pause();
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    adView.resume();
  }

  @Override
  protected void onDestroy() {
    adView.destroy();
    super.onDestroy();
  }

  /**
   * getTabAt(i) returns the tab made for page i. With 3 pages, tabs 0, 1 and 2 each get the view
   * built from the fragment at the same index, so titles and icons line up with the pages.
   */
  private void setupTabs() {
    for (int i = 0; i < pagerAdapter.getCount(); i++) {
      TabLayout.Tab tab = tabLayout.getTabAt(i);
      View view = pagerAdapter.createTabView(i);
      tab.setCustomView(view);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  private class TabsPagerAdapter extends FragmentPagerAdapter {

    private List<BaseTabFragment> tabFragments = new ArrayList<>();

    public TabsPagerAdapter(FragmentManager fm) {
      super(fm);
      // The order of these adds is the tab order: manual, review, about. Fragment.instantiate
      // creates each fragment by class name through its no-argument constructor. The cast requires
      // every tab class to extend BaseTabFragment.
      tabFragments.add((BaseTabFragment) Fragment.instantiate(AboutProgramActivity.this.getApplicationContext(), ManualTabFragment.class.getName()));
      tabFragments.add((BaseTabFragment) Fragment.instantiate(AboutProgramActivity.this.getApplicationContext(), ReviewTabFragment.class.getName()));
      tabFragments.add((BaseTabFragment) Fragment.instantiate(AboutProgramActivity.this.getApplicationContext(), AboutTabFragment.class.getName()));
    }

    @Override
    public Fragment getItem(int position) {
      return tabFragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return tabFragments.get(position).getTitle();
    }

    public int getTabIconRes(int position) {
      return tabFragments.get(position).getIconRes();
    }

    public View createTabView(int position) {
      View view = LayoutInflater.from(App.context).inflate(R.layout.about_tab_custom_view, null, false);
      TextView title = (TextView) view.findViewById(R.id.tab_text);
      ImageView icon = (ImageView) view.findViewById(R.id.tab_icon);
      title.setText(getPageTitle(position));
      icon.setImageResource(getTabIconRes(position));
      return view;
    }

    @Override
    public int getCount() {
      return tabFragments.size();
    }
  }

}
