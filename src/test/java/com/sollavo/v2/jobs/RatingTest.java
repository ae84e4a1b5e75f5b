/*
 * Exercises the rating prompt the tabs open through their ratingDialog field, whose timing and
 * rated flag live in the stored rating settings. The test makes the prompt due by writing those
 * settings, shows it with tryCallDialog, and after each choice reads back the stored time or flag.
 * It follows the order Later, cancel, Never, then Rate, resetting the due time before each
 * showing.
 */
package com.sollavo.v2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.sollavo.backend.BackendServer;
import com.sollavo.core.Backend;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.rating.RatingDialog;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {

    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    /**
     * Stores a prompt time one second in the past with the rated flag false, which makes the
     * prompt due at once.
     */
    private static void dueNow() throws Exception {
        PreferenceSettings.getInstance().setRatingSettings(new JSONObject()
                .put("appear_time", System.currentTimeMillis() - 1000).put("is_rate", false));
    }

    /**
     * Turns the stored prompt time into whole days from now; the added hour absorbs time spent in
     * the test, so three days minus 20 ms plus one hour truncates to 3, not 2.
     */
    private static long daysAhead() throws Exception {
        long time = PreferenceSettings.getInstance().getRatingSettings().getLong("appear_time");
        return TimeUnit.MILLISECONDS.toDays(time - System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1));
    }

    /**
     * Draining the looper commits the fragment transaction before the dialog fragment is checked
     * and its dialog returned.
     */
    private static AlertDialog shown(RatingDialog dialog) {
        App.idle();
        assertTrue(dialog.isAdded());
        return (AlertDialog) dialog.getDialog();
    }

    @Test
    public void promptComesTenSecondsAfterTheTabsAndItsChoicesSetTheNextOne() throws Exception {
        Backend.start();
        dueNow();
        TabsBaseActivity tabs = App.tabs(null).get();
        // Polls for up to fifteen seconds of real time, because the prompt is scheduled ten
        // seconds after the tabs appear, and idles each round so the posted work can run.
        long end = System.currentTimeMillis() + 15000;
        while (App.<RatingDialog>field(tabs, "ratingDialog") == null && System.currentTimeMillis() < end) {
            App.idle();
            Thread.sleep(50);
        }
        RatingDialog rating = App.field(tabs, "ratingDialog");
        AlertDialog dialog = shown(rating);

        // Later, and a cancel, put the prompt three days off.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        App.idle();
        assertFalse(rating.isAdded());
        assertEquals(3, daysAhead());
        // Just after Later the prompt is three days off, so tryCallDialog must add nothing.
        rating.tryCallDialog();
        App.idle();
        assertFalse(rating.isAdded());
        dueNow();
        rating.tryCallDialog();
        // Cancelling the dialog must push the prompt off the same three days as Later.
        shown(rating).cancel();
        App.idle();
        assertEquals(3, daysAhead());

        // Never: no further prompt, even when due.
        dueNow();
        rating.tryCallDialog();
        shown(rating).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.idle();
        assertTrue(PreferenceSettings.getInstance().getRatingSettings().getBoolean("is_rate"));
        // Keeps the rated flag true but makes the time due, so only the flag can be what holds
        // back the prompt.
        PreferenceSettings.getInstance().setRatingSettings(PreferenceSettings.getInstance().getRatingSettings()
                .put("appear_time", System.currentTimeMillis() - 1000));
        rating.tryCallDialog();
        App.idle();
        assertFalse(rating.isAdded());
        while (shadowOf(tabs).getNextStartedActivity() != null) ;

        // Rate opens the store page (the web one, as no store app is here).
        dueNow();
        rating.tryCallDialog();
        shown(rating).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        Intent store = shadowOf(tabs).getNextStartedActivity();
        // With no store app installed, Rate opens the web store page for this package.
        assertEquals("https://play.google.com/store/apps/details?id=" + tabs.getPackageName(), store.getDataString());
        assertTrue(PreferenceSettings.getInstance().getRatingSettings().getBoolean("is_rate"));
        // Rate must start exactly one activity.
        assertNull(shadowOf(tabs).getNextStartedActivity());
    }
}
