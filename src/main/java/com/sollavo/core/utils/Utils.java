package com.sollavo.core.utils;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Small shared helpers: JSON "null" texts, the last known location the player reported, and the
 * network type.
 */
public class Utils {

    private static Location currentLocation;

    /**
     * JSON readers give the text "null" for a JSON null; both it and a real null become null.
     */
    public static String nullifyIfNull(String value) {
        return value == null || "null".equals(value) ? null : value;
    }

    public static synchronized void setCurrentLocation(Location location) {
        if (location != null) {
            currentLocation = location;
        }
    }

    /**
     * The last location set, or null when none was known yet.
     */
    public static synchronized Location getCurrentLocation() {
        return currentLocation;
    }

    /**
     * True when the active network is connected Wi-Fi.
     */
    public static boolean areWeWifi() {
        ConnectivityManager manager = (ConnectivityManager) SollavoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
