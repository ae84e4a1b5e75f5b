package com.sollavo.core.push;

import android.content.Context;
import android.text.TextUtils;

import com.bralevio.v2.rc.R;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.utils.Logger;

/**
 * Configures Firebase for the app (from the firebase_* settings and the push sender id of the
 * loaded features) and registers this install's push token with the backend.
 */
public class FirebasePushRegistrar {

    private static FirebasePushRegistrar instance;

    public static synchronized FirebasePushRegistrar getInstance() {
        if (instance == null) {
            instance = new FirebasePushRegistrar();
        }
        return instance;
    }

    public boolean isInitialized(Context context) {
        return !FirebaseApp.getApps(context).isEmpty();
    }

    /**
     * Returns false when the settings lack the Firebase application id or Firebase refuses them.
     */
    public boolean configureFirebase(Context context) {
        String applicationId = context.getString(R.string.firebase_application_id);
        if (TextUtils.isEmpty(applicationId)) {
            return false;
        }
        FirebaseOptions.Builder options = new FirebaseOptions.Builder()
                .setApplicationId(applicationId)
                .setApiKey(context.getString(R.string.firebase_api_key))
                .setDatabaseUrl(context.getString(R.string.firebase_database_url));
        PageFeatureModel features = SollavoDataStore.getInstance().getFeaturesModel();
        if (features != null && !TextUtils.isEmpty(features.getPushSenderId())) {
            options.setGcmSenderId(features.getPushSenderId());
        }
        try {
            FirebaseApp.initializeApp(context, options.build());
            return true;
        } catch (IllegalStateException e) {
            Logger.logE("FirebasePushRegistrar: cannot configure Firebase", e);
            return isInitialized(context);
        }
    }

    /**
     * On a background thread: gets the push token for the sender and registers it, unless the
     * backend already holds it (knownRegId is the id the backend reported).
     */
    public void register(final Context context, final String knownRegId, final String senderId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String token = FirebaseInstanceId.getInstance().getToken(senderId, "FCM");
                    if (!TextUtils.equals(token, knownRegId)) {
                        RegistrationManager.getInstance(context).registerPushToken(token, senderId);
                    }
                } catch (Exception e) {
                    Logger.logE("FirebasePushRegistrar: no push token", e);
                }
            }
        }, "FirebasePushRegistrar").start();
    }
}
