/*
 * Stand-in for Firebase's FirebaseInstanceId (push delivery is an outside service that can't be
 * had here): hands out this install's push registration token for a sender, the same one on every
 * call until the app's data is cleared. No push message ever arrives through it.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /** Needs the default FirebaseApp to be initialised. */
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    /** The token for the sender ("authorized entity") and scope; blocking, as the real call is. */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        SharedPreferences preferences = context.getSharedPreferences("firebase_iid_standin", Context.MODE_PRIVATE);
        String key = authorizedEntity + "|" + scope;
        String token = preferences.getString(key, null);
        if (token == null) {
            token = "token-" + UUID.randomUUID();
            preferences.edit().putString(key, token).apply();
        }
        return token;
    }
}
