/*
 * Checks the feedback prompt that MainActivity shows at start-up. start() builds the launcher and
 * drains the main looper. prompt() looks the dialog fragment up by its "feedback" tag. answer()
 * presses one button and confirms the dialog is gone. The tests then check what each answer leads
 * to on the next start, and one test checks the layout of ConcreteBeaconActivity.
 */
package com.norvevan.beaconmanager.activities.infoActivities;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.norvevan.beaconmanager.Fixtures;
import com.norvevan.beaconmanager.R;
import com.norvevan.beaconmanager.activities.MainActivity;
import com.norvevan.beaconmanager.activities.tracking.ConcreteBeaconActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The feedback prompt the launcher offers at start while key_feedback is on. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackPromptTest {
    @Before
    public void setUp() throws Exception {
        Fixtures.resetProcess();
        Fixtures.radioOn();
    }

    private static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Running the work posted to the main looper lets a fragment transaction committed during
        // start-up finish, so the prompt is attached before prompt() looks for it.
        shadowOf(getMainLooper()).idle();
        return main;
    }

    private static FeedBackDialogFragment prompt(MainActivity main) {
        // Gives null when no fragment has the tag, which is how the tests tell that the prompt was
        // not offered.
        return (FeedBackDialogFragment) main.getSupportFragmentManager().findFragmentByTag("feedback");
    }

    /** Presses one of the prompt's buttons; the prompt closes. */
    private static void answer(MainActivity main, int buttonId) {
        FeedBackDialogFragment prompt = prompt(main);
        assertTrue(prompt.getDialog().isShowing());
        prompt.getView().findViewById(buttonId).performClick();
        // Draining the looper lets work posted by the click, such as removing the fragment, finish
        // before the null check.
        shadowOf(getMainLooper()).idle();
        assertNull(prompt(main));
    }

    @Test
    public void giveFeedbackOpensFeedbackScreen() {
        MainActivity main = start();
        answer(main, R.id.giveFeedbackButton);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FeedBackActivity.class.getName(), intent.getComponent().getClassName());

        // Built from the captured intent, so the screen starts with whatever extras the prompt put
        // on it.
        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.iLike).getVisibility());
        assertNotNull(feedback.findViewById(R.id.houstonWeHaveAProblem));
        // A second launcher still offers the prompt, so giving feedback does not switch it off.
        assertNotNull(prompt(start()));
    }

    @Test
    public void laterAsksAgainNeverStopsAsking() {
        MainActivity main = start();
        answer(main, R.id.doItLaterButton);
        assertNull(shadowOf(main).getNextStartedActivity());

        main = start();
        answer(main, R.id.neverShowButton);
        assertNull(shadowOf(main).getNextStartedActivity());
        // Only "never" stops the prompt; after "later" the next launcher asked again.
        assertNull(prompt(start()));
    }

    @Test
    public void concreteBeaconScreenShowsItsLayout() {
        ConcreteBeaconActivity activity = Robolectric.buildActivity(ConcreteBeaconActivity.class).setup().get();
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // There must be exactly one child and it must be a plain FrameLayout, because the class is
        // compared with equals rather than instanceof.
        assertEquals(1, content.getChildCount());
        assertEquals(android.widget.FrameLayout.class, content.getChildAt(0).getClass());
    }
}
