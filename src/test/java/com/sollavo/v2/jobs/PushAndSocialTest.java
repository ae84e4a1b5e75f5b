/*
 * Checks how the tabs screen handles push registration, push payloads and social login. Two tests
 * pass a push's page as a JSON string in the launcher extras and see which tab or screen it opens.
 * The third serves social keys in the client features and expects the SDKs to start and an expired
 * login to be offered a renewal. Each test starts its own backend and stops it afterwards.
 */
package com.sollavo.v2.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;

import com.bralevio.v2.rc.R;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.sollavo.backend.BackendServer;
import com.sollavo.core.Backend;
import com.sollavo.core.utils.SocialNetworksHelper;
import com.sollavo.v2.activities.RegistrationActivity;
import com.sollavo.v2.activities.SubscriptionActivity;
import com.sollavo.v2.activities.TabsBaseActivity;

import java.util.Collections;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushAndSocialTest {

    @After
    public void stopBackend() {
        // Clears any login the social test set so it does not leak into later tests; the call is
        // skipped when the SDK was never started.
        if (FacebookSdk.isInitialized()) AccessToken.setCurrentAccessToken(null);
        BackendServer.stop();
    }

    /**
     * Puts the push payload under the page key as one JSON string, with a fixed click URL and a
     * show id that the test later reads back from the tabs intent.
     */
    private static Bundle push(String page, String source) throws Exception {
        Bundle extras = new Bundle();
        extras.putString(TabsBaseActivity.PAGE_TO_OPEN_KEY, new JSONObject().put("page", page).put("source", source)
                .put("clickurl", "http://127.0.0.1:9/pods").put("showid", "morning").toString());
        return extras;
    }

    @Test
    public void theTabsRegisterForPushAndAPushOpensItsPage() throws Exception {
        Backend.start();
        ActivityController<TabsBaseActivity> tabs = App.tabs(push("podcast", "pods"));

        // The push token goes to the backend with the configured sender id.
        Backend.await(() -> !BackendServer.received("/api/register").isEmpty());
        BackendServer.Received register = BackendServer.received("/api/register").get(0);
        // Body and query are joined so the sender id is found whether it was posted in the form
        // body or in the URL; the same string also serves as the failure message.
        assertTrue(register.body + register.query, (register.body + register.query).contains("1000000001"));

        // The push's page: the podcasts tab, with its click URL and show for the fragment.
        ViewPager pager = tabs.get().findViewById(R.id.tabMainMenu);
        // Pager item 2 is the tab that the "podcast" page opens.
        assertEquals(2, pager.getCurrentItem());
        assertEquals("morning", tabs.get().getIntent().getStringExtra("showid"));
        // Once handled, the page key is left as an empty string, so a later resume does not open
        // the same page again.
        assertEquals("", tabs.get().getIntent().getStringExtra(TabsBaseActivity.PAGE_TO_OPEN_KEY));

        // A push naming a side page opens its screen.
        while (shadowOf(tabs.get()).getNextStartedActivity() != null) ;
        tabs.get().getIntent().putExtras(push("subscription", ""));
        // Pausing and resuming makes the tabs read the page key again from the intent that now
        // holds the new payload.
        tabs.pause().resume();
        App.idle();
        Intent side = shadowOf(tabs.get()).getNextStartedActivity();
        assertNotNull(side);
        assertEquals(SubscriptionActivity.class.getName(), side.getComponent().getClassName());
    }

    @Test
    public void aPushWithBrokenJsonOpensTheFirstTab() throws Exception {
        Backend.start();
        Bundle extras = new Bundle();
        // The JSON has no closing brace, so it cannot be parsed and the pager stays on item 0.
        extras.putString(TabsBaseActivity.PAGE_TO_OPEN_KEY, "{\"page\": \"podcast\"");
        ActivityController<TabsBaseActivity> tabs = App.tabs(extras);
        App.idle();
        assertEquals(0, ((ViewPager) tabs.get().findViewById(R.id.tabMainMenu)).getCurrentItem());
    }

    @Test
    public void socialNetworksStartFromTheConfigAndAnExpiredLoginIsOfferedARenewal() throws Exception {
        // Adds the Facebook application id and Twitter keys to the client features the backend
        // serves; the tabs start both SDKs from these.
        Backend.start(Backend.dataWith(data -> data.getJSONObject("clientFeatures")
                .put("facebookApplicationId", "1000000002")
                .put("twitterKeys", new JSONObject().put("twitterKey", "key").put("twitterSecret", "secret"))));
        ActivityController<TabsBaseActivity> tabs = App.tabs(null);
        assertTrue(FacebookSdk.isInitialized());
        assertEquals("1000000002", FacebookSdk.getApplicationId());
        assertTrue(SocialNetworksHelper.isTwitterInitialized());
        // With no login yet, no dialog may be showing.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // The token expired one second ago; the pause and resume that follow let the tabs check
        // the login again and offer renewal.
        AccessToken.setCurrentAccessToken(new AccessToken("token", "1000000002", "user", Collections.<String>emptyList(),
                null, null, null, new Date(System.currentTimeMillis() - 1000), new Date(), null));
        tabs.pause().resume();
        App.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        while (shadowOf(tabs.get()).getNextStartedActivity() != null) ;
        // Accepting renewal must start the registration screen and close the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        Intent login = shadowOf(tabs.get()).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), login.getComponent().getClassName());
        assertFalse(dialog.isShowing());
    }
}
