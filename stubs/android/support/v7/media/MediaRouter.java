// Stand-in for mediarouter-v7's MediaRouter (android.support.v7.media), which no registry serves.
// No Cast device is here, so the router knows two routes: this device's default route (index 0)
// and one simulated Cast receiver (index 1) that supports remote playback. Selecting a route tells
// the callbacks whose selector it matches; the Cast stand-in (CastContext) listens for the
// receiver route and starts or ends its session.
package android.support.v7.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;

    private static MediaRouter instance;

    private final Context appContext;
    private final RouteInfo defaultRoute = new RouteInfo("default", "Phone");
    private final RouteInfo castRoute = new RouteInfo("cast-stand-in", "Cast device",
            MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
    private final List<RouteInfo> routes = Collections.unmodifiableList(Arrays.asList(defaultRoute, castRoute));
    private final List<CallbackRecord> callbacks = new ArrayList<>();
    private RouteInfo selectedRoute = defaultRoute;

    private MediaRouter(Context appContext) {
        this.appContext = appContext;
    }

    /** One router per application. */
    public static synchronized MediaRouter getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new MediaRouter(appContext);
        }
        return instance;
    }

    public List<RouteInfo> getRoutes() {
        return routes;
    }

    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        callbacks.add(new CallbackRecord(selector, callback));
    }

    public void removeCallback(Callback callback) {
        for (CallbackRecord record : new ArrayList<>(callbacks)) {
            if (record.callback == callback) {
                callbacks.remove(record);
            }
        }
    }

    public void selectRoute(RouteInfo route) {
        if (route == null || route == selectedRoute) {
            return;
        }
        RouteInfo unselected = selectedRoute;
        selectedRoute = route;
        for (CallbackRecord record : new ArrayList<>(callbacks)) {
            if (record.selector.matches(unselected)) {
                record.callback.onRouteUnselected(this, unselected);
            }
        }
        for (CallbackRecord record : new ArrayList<>(callbacks)) {
            if (record.selector.matches(route)) {
                record.callback.onRouteSelected(this, route);
            }
        }
    }

    /** Goes back to the default route, as ending a remote session does. */
    public void unselect(int reason) {
        selectRoute(defaultRoute);
    }

    public abstract static class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }

    public static final class RouteInfo {
        private final String id;
        private final String name;
        private final List<String> controlCategories;

        RouteInfo(String id, String name, String... controlCategories) {
            this.id = id;
            this.name = name;
            this.controlCategories = Arrays.asList(controlCategories);
        }

        boolean supportsControlCategory(String category) {
            return controlCategories.contains(category);
        }

        @Override
        public String toString() {
            return "MediaRouter.RouteInfo{ id=" + id + ", name=" + name + " }";
        }
    }

    private static final class CallbackRecord {
        final MediaRouteSelector selector;
        final Callback callback;

        CallbackRecord(MediaRouteSelector selector, Callback callback) {
            this.selector = selector;
            this.callback = callback;
        }
    }
}
