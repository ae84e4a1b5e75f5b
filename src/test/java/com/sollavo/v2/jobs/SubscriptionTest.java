/*
 * Checks the subscription prompt and the subscription screen against billing answers the tests
 * control through App.billingStandIn and PaidBilling.own. The first test fires the presenter's
 * timer task directly to step the prompt through its first check and its first showing, then
 * follows Subscribe to a screen where nothing can be bought. The second marks a product as owned
 * and expects restore to store and send its token, after which the prompt stays off. The teardown
 * clears the owned product and stops the backend.
 */
package com.sollavo.v2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.android.vending.billing.PaidBilling;
import com.bralevio.v2.rc.R;
import com.sollavo.backend.BackendServer;
import com.sollavo.core.Backend;
import com.sollavo.v2.activities.SubscriptionActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.subscription.SubscriptionPresenter;

import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    @After
    public void tearDown() {
        // Passes null to PaidBilling.own after the second test set an owned product with it, so
        // ownership does not carry into the next test.
        PaidBilling.own(null);
        BackendServer.stop();
    }

    /** The presenter's pending prompt fires (its timer waits 15 to 60 s of real time). */
    private static void firePrompt(TabsBaseActivity tabs) throws Exception {
        // Runs the presenter's scheduled task on the test thread instead of waiting for its timer,
        // then idles so the dialog it posts can show.
        SubscriptionPresenter presenter = App.field(tabs, "presenter");
        TimerTask task = App.field(presenter, "timerTask");
        task.run();
        App.idle();
    }

    /**
     * Whole days from now to the given time; the added hour absorbs time spent in the test, so
     * three days minus 50 ms truncates to 3.
     */
    private static long daysAhead(long time) {
        return TimeUnit.MILLISECONDS.toDays(time - System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1));
    }

    @Test
    public void promptLeadsToTheScreenWhereTheUnpaidStoreSellsNothing() throws Exception {
        Backend.start();
        App.billingStandIn();
        TabsBaseActivity tabs = App.tabs(null).get();

        // The first check only sets the prompt three days ahead.
        Dialog before = ShadowDialog.getLatestDialog();
        firePrompt(tabs);
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals(3, daysAhead(PreferenceSettings.getInstance().getDialogFiringTime()));

        // Three days later it shows; Subscribe opens the subscription page and moves the next prompt.
        PreferenceSettings.getInstance().setDialogFiringTime(System.currentTimeMillis() - 1000);
        firePrompt(tabs);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());
        while (shadowOf(tabs).getNextStartedActivity() != null) ; // screens opened at the start
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        // Subscribe moves the next firing time three days ahead again.
        assertEquals(3, daysAhead(PreferenceSettings.getInstance().getDialogFiringTime()));
        Intent page = shadowOf(tabs).getNextStartedActivity();
        assertNotNull(page);
        assertEquals(SubscriptionActivity.class.getName(), page.getComponent().getClassName());

        // The screen asks the store: nothing owned, so no restore; Subscribe gets no purchase.
        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class, page).setup().get();
        // An invisible already-subscribed container means the store reported nothing owned.
        Backend.await(() -> screen.findViewById(R.id.already_subscribed_container).getVisibility() == View.INVISIBLE);
        while (shadowOf(screen).getNextStartedActivityForResult() != null) ;
        screen.findViewById(R.id.subscribe_button).performClick();
        screen.findViewById(R.id.restore_subscription).performClick();
        // A short real-time sleep lets billing work on other threads finish before the looper is
        // drained.
        Thread.sleep(200);
        App.idle();
        // No purchase flow started and the screen stays open; no token is stored or posted either.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertFalse(screen.isFinishing());
        assertTrue(PreferenceSettings.getInstance().getSubsToken() == null
                || PreferenceSettings.getInstance().getSubsToken().isEmpty());
        assertTrue(BackendServer.received("/api/subscribeToken").isEmpty());
    }

    @Test
    public void anOwnedSubscriptionIsRestoredAndEndsThePrompt() throws Exception {
        Backend.start();
        App.billingStandIn();
        ActivityController<TabsBaseActivity> tabs = App.tabs(null);
        PreferenceSettings.getInstance().setDialogFiringTime(System.currentTimeMillis() - 1000);
        SubscriptionPresenter presenter = App.field(tabs.get(), "presenter");
        // With the firing time past, the presenter reports the prompt as showable before anything
        // is owned.
        assertTrue(presenter.canBeShown());

        PaidBilling.own("sub1");
        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class,
                new Intent(tabs.get(), SubscriptionActivity.class)).setup().get();
        // A visible container means the store reported the owned product.
        Backend.await(() -> screen.findViewById(R.id.already_subscribed_container).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.restore_subscription).performClick();
        // Restore finishes the screen with RESULT_OK and the success code, stores the token
        // derived from the product, and posts it to the backend.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(SubscriptionActivity.SUBSCRIPTION_SUCCESS,
                shadowOf(screen).getResultIntent().getIntExtra("subscription_key", 0));
        assertEquals("test-token-sub1", PreferenceSettings.getInstance().getSubsToken());
        Backend.await(() -> !BackendServer.received("/api/subscribeToken").isEmpty());
        assertTrue(BackendServer.received("/api/subscribeToken").get(0).body.contains("test-token-sub1"));

        // Subscribed: the prompt no longer shows, however late it is.
        assertFalse(presenter.canBeShown());
    }
}
