// Stand-in for the Cast framework's CastContext (com.google.android.gms.cast.framework). There
// is no Cast device or Play services here: the context watches the MediaRouter stand-in's
// simulated receiver route (selecting it starts a session, unselecting it ends the session),
// tells cast state listeners of each change, and tells app visibility listeners when the app's
// activities all stop or one starts again.
package com.google.android.gms.cast.framework;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import java.util.ArrayList;
import java.util.List;

public class CastContext {
    private static CastContext instance;

    private final Context appContext;
    private final SessionManager sessionManager;
    private final List<CastStateListener> castStateListeners = new ArrayList<>();
    private final List<AppVisibilityListener> appVisibilityListeners = new ArrayList<>();
    /**
     * The state starts at NOT_CONNECTED and changes only with sessions, so no device scan here
     * reports NO_DEVICES_AVAILABLE as the real context can.
     */
    private int castState = CastState.NOT_CONNECTED;
    private int startedActivities;

    private CastContext(Context appContext) {
        this.appContext = appContext;
        sessionManager = new SessionManager(this, appContext);
        MediaRouteSelector selector = new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .build();
        // Sessions here follow only the selection of a remote-playback MediaRouter route, whereas
        // the real context finds Cast devices through Google Play services.
        MediaRouter.getInstance(appContext).addCallback(selector, new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                sessionManager.startSession();
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
                sessionManager.endCurrentSession(true);
            }
        }, 0);
        if (appContext instanceof Application) {
            ((Application) appContext).registerActivityLifecycleCallbacks(new VisibilityTracker());
        }
    }

    /** One context per application. */
    public static synchronized CastContext getSharedInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // The manifest's OptionsProvider, which the real context loads, is ignored here, and a new
        // instance is built whenever the application context differs.
        if (instance == null || instance.appContext != appContext) {
            instance = new CastContext(appContext);
        }
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void addCastStateListener(CastStateListener listener) {
        if (listener != null && !castStateListeners.contains(listener)) {
            castStateListeners.add(listener);
        }
    }

    public void addAppVisibilityListener(AppVisibilityListener listener) {
        if (listener != null && !appVisibilityListeners.contains(listener)) {
            appVisibilityListeners.add(listener);
        }
    }

    public void removeCastStateListener(CastStateListener listener) {
        castStateListeners.remove(listener);
    }

    public void removeAppVisibilityListener(AppVisibilityListener listener) {
        appVisibilityListeners.remove(listener);
    }

    void setCastState(int newState) {
        if (newState == castState) {
            return;
        }
        castState = newState;
        for (CastStateListener listener : new ArrayList<>(castStateListeners)) {
            listener.onCastStateChanged(newState);
        }
    }

    private final class VisibilityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            if (startedActivities++ == 0) {
                for (AppVisibilityListener listener : new ArrayList<>(appVisibilityListeners)) {
                    listener.onAppEnteredForeground();
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (startedActivities > 0 && --startedActivities == 0) {
                for (AppVisibilityListener listener : new ArrayList<>(appVisibilityListeners)) {
                    listener.onAppEnteredBackground();
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
