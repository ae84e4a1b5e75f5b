/*
 * Gives the SDK the application context without an init call of its own: every call reads the
 * Application that the framework's current ActivityThread holds, so the host app needs no set-up
 * step. CaptureState casts the result to Application to register its lifecycle callbacks.
 */
package com.cyvazo.sdk.smartlook.settings;

import android.content.Context;

public final class ContextHolder {

    private ContextHolder() {
    }

    /**
     * Returns null when the process has no Application yet, e.g. before the framework created it.
     */
    public static Context getContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication")
                    .invoke(null);
        } catch (Exception e) {
            Logger.log("ContextHolder", "No application: " + e);
            return null;
        }
    }
}
