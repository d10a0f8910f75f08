/*
 * Tests the about screen reached from the launcher's about item: its three tabs, the links on the
 * About tab, and the share and problem-report screens opened from the Review tab. setUp builds the
 * about activity from the intent MainActivity started. openFromReview selects tab 1, clicks a
 * button and builds the activity that click started. click() returns the intent a button started,
 * so its action, data and extras can be checked. shareToInstalledApps registers fake packages that
 * resolve ACTION_SEND with the package manager, which sends the share screen down its
 * installed-app routes instead of the store and web fallbacks.
 */
package com.norvevan.beaconmanager.activities.infoActivities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norvevan.beaconmanager.Fixtures;
import com.norvevan.beaconmanager.R;
import com.norvevan.beaconmanager.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** About, share the app and report a problem, from the launcher's about item. */
@RunWith(RobolectricTestRunner.class)
public class AboutProgramActivityTest {
    private AboutProgramActivity about;

    @Before
    public void setUp() throws Exception {
        Fixtures.resetProcess();
        Fixtures.radioOn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.about);
        // The activity is built from the very intent MainActivity started, so it receives whatever
        // that intent carries.
        about = Robolectric.buildActivity(AboutProgramActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        shadowOf(getMainLooper()).idle();
    }

    private TabLayout.Tab selectTab(int position) {
        TabLayout.Tab tab = ((TabLayout) about.findViewById(R.id.tabs)).getTabAt(position);
        tab.select();
        // Idling lets the tab switch show its page before its views are looked up.
        shadowOf(getMainLooper()).idle();
        return tab;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Clicks a review-tab button and starts the screen it asks for. */
    private <T extends android.app.Activity> T openFromReview(int buttonId, Class<T> type) {
        selectTab(1);
        about.findViewById(buttonId).performClick();
        Intent intent = shadowOf(about).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent click(android.app.Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        // Returns the next activity intent the click started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void tabsAndAboutLinks() {
        String[] titles = {"Manual", "Review", "About"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], text(selectTab(i).getCustomView(), R.id.tab_text));
        }
        // With no purchase, the version field shows the standard-version string.
        assertEquals(about.getString(R.string.standart), text(about.getWindow().getDecorView(), R.id.currentVersion));

        Intent privacy = click(about, R.id.tvConfidentiality);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(Uri.parse(about.getString(R.string.link_confidentiality)), privacy.getData());
        Intent terms = click(about, R.id.tvTermOfUse);
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(Uri.parse(about.getString(R.string.link_term_of_use)), terms.getData());
    }

    @Test
    public void shareRoutesAndPromptOff() {
        ShareActivity share = openFromReview(R.id.iLike, ShareActivity.class);

        Intent store = click(share, R.id.btnShareInGooglePlay);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // A fresh launch after the store button shows no "feedback" fragment, so the rating prompt
        // stays off.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(next.getSupportFragmentManager().findFragmentByTag("feedback"));

        Intent mail = click(share, R.id.btnShareInEmail);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Beacon Manager", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String shareText = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The same text is later expected as the tweet page's text parameter.
        assertTrue(shareText, shareText.startsWith("Try this beacon app\nBeacon Manager\n"));

        // neither Google+ nor a Twitter app installed: the Play page of Google+, the web tweet page
        Intent plus = click(share, R.id.btnShareInGooglePlus);
        assertEquals(Intent.ACTION_VIEW, plus.getAction());
        assertEquals("market://details?id=com.google.android.apps.plus", plus.getDataString());
        Intent tweet = click(share, R.id.btnShareInTwitter);
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertTrue(tweet.getDataString().startsWith("http://twitter.com/intent/tweet?source=webclient&text="));
        // The URL's text parameter decodes back to exactly the text the mail shared.
        assertEquals(shareText, tweet.getData().getQueryParameter("text"));
    }

    /**
     * Adds a package and an activity resolving plain-text ACTION_SEND, so the share screen finds
     * the app installed and able to receive a share.
     */
    private static void install(ShadowPackageManager pm, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        pm.installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = packageName;
        // The activity name is built from the package; the tests check only the package.
        resolve.activityInfo.name = packageName + ".Share";
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), resolve);
    }

    @Test
    public void shareToInstalledApps() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Of these four packages, the chooser test below expects only the two tweet clients, so
        // the share screen has to pick those out of all plain-text share resolvers.
        for (String pkg : new String[]{"com.google.android.apps.plus", "com.example.mail",
                "com.twitter.android", "jp.r246.twicca"}) {
            install(pm, pkg);
        }
        ShareActivity share = openFromReview(R.id.iLike, ShareActivity.class);

        Intent plus = click(share, R.id.btnShareInGooglePlus);
        assertEquals(Intent.ACTION_SEND, plus.getAction());
        assertEquals("com.google.android.apps.plus", plus.getPackage());
        assertTrue(plus.getStringExtra(Intent.EXTRA_TEXT).contains("Beacon Manager"));

        // the Twitter apps only: the first as the chooser's target, the other as an extra entry
        Intent chooser = click(share, R.id.btnShareInTwitter);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.twitter.android", first.getPackage());
        assertEquals("Beacon Manager", first.getStringExtra(Intent.EXTRA_SUBJECT));
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // Exactly one extra entry, the second tweet client.
        assertEquals(1, others.length);
        assertEquals("jp.r246.twicca", ((Intent) others[0]).getPackage());
    }

    @Test
    public void reportProblemByMail() {
        ProblemActivity problem = openFromReview(R.id.houstonWeHaveAProblem, ProblemActivity.class);
        EditText field = (EditText) problem.findViewById(R.id.etProblemText);
        field.setText("The list stays empty");
        // The buttons sit in the second child of the text field's parent; child 1 sends the mail
        // and child 0 closes the screen.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) field.getParent()).getChildAt(1);
        buttons.getChildAt(1).performClick();
        Intent mail = shadowOf(problem).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The typed text becomes the mail body unchanged.
        assertEquals("The list stays empty", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        buttons.getChildAt(0).performClick();
        assertTrue(problem.isFinishing());
    }
}
