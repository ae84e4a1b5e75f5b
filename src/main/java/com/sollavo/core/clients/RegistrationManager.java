/*
 * Holds install-level state in a private "registration" preferences file: a device id created on
 * the first getDeviceId call and reused afterwards, and the last push token the backend accepted.
 * registerPushToken compares the incoming token with the stored one and sends a POST "register"
 * request only when they differ. The stored token is updated only in the success handler, so a
 * failed send leaves the old value and a later call tries again.
 */
package com.sollavo.core.clients;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollavo.core.models.Model;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.Logger;

import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;

/**
 * This install's registration with the backend: the device id every request carries (made once
 * and kept), and the push token registered for it. A token is sent again only when it changed.
 */
public class RegistrationManager {

    private static final String PREFERENCES = "registration";
    private static final String DEVICE_ID_KEY = "device_id";
    private static final String PUSH_TOKEN_KEY = "push_token";

    private static RegistrationManager instance;

    private final SharedPreferences preferences;

    private RegistrationManager(Context context) {
        // The application context is taken here; later getInstance calls ignore their argument and
        // return this instance.
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized RegistrationManager getInstance(Context context) {
        if (instance == null) {
            instance = new RegistrationManager(context);
        }
        return instance;
    }

    /**
     * Synchronized so two concurrent first calls cannot each create and store a different id.
     */
    public synchronized String getDeviceId() {
        String id = preferences.getString(DEVICE_ID_KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(DEVICE_ID_KEY, id).apply();
        }
        return id;
    }

    /**
     * Registers the push token for the sender with the backend, unless that very token is
     * registered already; it counts as registered once the backend accepted it.
     */
    public void registerPushToken(final String token, String senderId) {
        // Until a send succeeds the stored token is still the old one or null, so repeated calls
        // with a new token each send a request.
        if (token == null || token.equals(preferences.getString(PUSH_TOKEN_KEY, null))) {
            return;
        }
        new RegisterRequest(token, senderId).send(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                preferences.edit().putString(PUSH_TOKEN_KEY, token).apply();
            }

            @Override
            public void onFailure(ModelRequest request, Throwable error, String response) {
                Logger.logE("RegistrationManager: push token not registered: " + response, error);
            }
        });
    }

    private static class RegisterRequest extends ModelRequest {
        private final String token;
        private final String senderId;

        RegisterRequest(String token, String senderId) {
            this.token = token;
            this.senderId = senderId;
        }

        @Override
        protected String getPath() {
            return "register";
        }

        @Override
        protected boolean isPost() {
            return true;
        }

        @Override
        protected Map<String, String> getParams() {
            Map<String, String> params = super.getParams();
            params.put("pushToken", token);
            params.put("senderId", senderId);
            return params;
        }

        @Override
        public Model createModel(JSONObject data) {
            // The response body is not used; the success handler only records the token.
            return null;
        }
    }
}
