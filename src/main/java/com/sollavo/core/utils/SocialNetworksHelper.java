/*
 * Initializes the Facebook and Twitter SDKs from client feature settings held by the data store,
 * and reports which of them is ready. init runs both steps, and each step is skipped when the
 * features or its credentials are missing. Facebook readiness is read back from the SDK, while
 * Twitter readiness is kept in a static flag.
 */
package com.sollavo.core.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

public class SocialNetworksHelper {

    /**
     * Set only after Twitter.initialize returns without throwing; reset to false on any exception.
     */
    private static boolean isTwitterInitialized = false;

    public static void init(Context context) {
        initFacebook(context);
        initTwitter(context);
    }

    private static void initFacebook(Context context) {
        // Without client features nothing happens; only a null application id skips the setup,
        // since an empty id is not checked.
        if (SollavoDataStore.getInstance().getClientFeatures() != null) {
            String facebookApp = SollavoDataStore.getInstance().getClientFeatures().getFacebookApplicationId();
            if (facebookApp != null) {
                FacebookSdk.setApplicationId(facebookApp);
                FacebookSdk.sdkInitialize(context);
                FacebookSdk.setAutoInitEnabled(true);
                FacebookSdk.fullyInitialize();
            }
        }
    }

    private static void initTwitter(Context context) {
        try {
            if (SollavoDataStore.getInstance().getClientFeatures() != null) {
                ClientFeaturesModel.Twitter twitterKeyData = SollavoDataStore.getInstance().getClientFeatures().getTwitterKeys();
                // Key and secret must both be non-empty; otherwise initialization is skipped and
                // the flag keeps its previous value.
                if (twitterKeyData != null
                        && !TextUtils.isEmpty(twitterKeyData.getTwitterKey())
                        && !TextUtils.isEmpty(twitterKeyData.getTwitterSecret())) {

                    TwitterConfig config = new TwitterConfig.Builder(context)
                            .logger(new DefaultLogger(Log.VERBOSE))
                            .twitterAuthConfig(new TwitterAuthConfig(twitterKeyData.getTwitterKey(), twitterKeyData.getTwitterSecret()))
                            .debug(false)
                            .build();
                    Twitter.initialize(config);
                    isTwitterInitialized = true;
                }
            }
        } catch (Exception e) {
            // Any exception, including one from the config builder, is logged here instead of
            // propagating to init.
            Logger.logE("SocialNetworksHelper: Twitter not initialized");
            isTwitterInitialized = false;
        }

    }

    public static boolean isTwitterInitialized() {
        return isTwitterInitialized;
    }

    public static boolean isFacebookInitialized() {
        return FacebookSdk.isInitialized();
    }

    /**
     * True when at least one of the two networks is ready.
     */
    public static boolean isSuccessInit() {
        return isFacebookInitialized() || isTwitterInitialized();
    }
}
