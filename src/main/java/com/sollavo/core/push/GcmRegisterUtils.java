package com.sollavo.core.push;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.utils.SollavoApplication;

/**
 * Push registration checks for a screen, and the app's foreground and live-screen tests.
 */
public class GcmRegisterUtils {

    private final Context context;

    public GcmRegisterUtils(Activity activity) {
        context = activity.getApplicationContext();
    }

    /**
     * Registers for push when the features turn push on and name a sender: configures Firebase if
     * needed, then registers the token unless the backend already holds it (pushRegId).
     */
    public void checkGcm(String pushRegId, String pushSenderId) {
        PageFeatureModel features = SollavoDataStore.getInstance().getFeaturesModel();
        if (TextUtils.isEmpty(pushSenderId) || (features != null && !features.isPushEnabled())) {
            return;
        }
        FirebasePushRegistrar registrar = FirebasePushRegistrar.getInstance();
        if (registrar.isInitialized(context) || registrar.configureFirebase(context)) {
            registrar.register(context, pushRegId, pushSenderId);
        }
    }

    /**
     * True while one of the app's screens is started.
     */
    public static boolean checkAppInForeground(Context context) {
        return SollavoApplication.isInForeground();
    }

    /**
     * True when the screen can still show something: neither finishing nor destroyed.
     */
    public static boolean checkForLiveActivity(Activity activity) {
        return activity != null && !activity.isFinishing()
                && (Build.VERSION.SDK_INT < 17 || !activity.isDestroyed());
    }
}
