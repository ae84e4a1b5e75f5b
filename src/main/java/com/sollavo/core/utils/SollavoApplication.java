package com.sollavo.core.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * The app's Application: gives the rest of the code the application context, counts the started
 * activities (the app is in the foreground while one is started), and starts the connection
 * watcher once the first screen has started.
 */
public class SollavoApplication extends Application {

    private static final long CONNECTION_POLL_MS = 10000;

    private static Context appContext;
    private static int startedActivities;
    private boolean connectionWatched;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        Fresco.initialize(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities = Math.max(0, startedActivities - 1);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * True while at least one of the app's activities is started.
     */
    public static boolean isInForeground() {
        return startedActivities > 0;
    }

    /**
     * Called when a screen starts: the first call starts the connection watcher, which logs when
     * the connection drops and returns.
     */
    public void activityStarted() {
        if (!connectionWatched) {
            connectionWatched = true;
            ConnectionListener.getInstatnce().start(CONNECTION_POLL_MS);
        }
    }
}
