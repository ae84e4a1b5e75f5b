/*
 * Reports whether the device is on a connected Wi-Fi network, using the context from
 * ContextHolder; it returns false when the connectivity service or active network is missing, and
 * for any other connection type such as mobile data.
 */
package com.cyvazo.sdk.smartlook.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvazo.sdk.smartlook.settings.ContextHolder;

final class ConnectivityChecker {

    static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) ContextHolder.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return false;
        }

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null
                && netInfo.isConnected()
                && netInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
