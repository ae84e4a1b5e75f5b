/*
 * Builds the Cast framework options. The media notification gets four buttons (skip previous,
 * toggle playback, skip next, stop casting), two of which appear in its compact view. Tapping the
 * notification opens TabsBaseActivity, and sessions target the default media receiver. Saved
 * sessions are resumed, the reconnection service is enabled, and the receiver app is stopped when
 * a session ends.
 */
package com.sollavo.core.cast;

import android.content.Context;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.sollavo.v2.activities.TabsBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class CastOptionsProvider implements OptionsProvider {
    public CastOptions getCastOptions(Context context) {
        List<String> buttonActions = new ArrayList<>();
        buttonActions.add(MediaIntentReceiver.ACTION_SKIP_PREV);
        buttonActions.add(MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK);
        buttonActions.add(MediaIntentReceiver.ACTION_SKIP_NEXT);
        buttonActions.add(MediaIntentReceiver.ACTION_STOP_CASTING);

        // These are indices into buttonActions for the compact view: 1 selects
        // ACTION_TOGGLE_PLAYBACK and 3 selects ACTION_STOP_CASTING. Reordering the list above
        // changes which buttons the compact view shows.
        int[] compatButtonActionsIndicies = new int[]{1, 3};

        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setActions(buttonActions, compatButtonActionsIndicies)
                .setTargetActivityClassName(TabsBaseActivity.class.getName())
                .build();
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setNotificationOptions(notificationOptions)
                .build();

        return new CastOptions.Builder()
                .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
                .setResumeSavedSession(true)
                .setEnableReconnectionService(true)
                .setStopReceiverApplicationWhenEndingSession(true)
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    /**
     * Returns null rather than a list, so this provider supplies no extra session providers.
     */
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
