/*
 * Polls network connectivity on one background thread and logs when the connection is lost and
 * restored, plus the mobile network type. start schedules run after a delay, and each run checks
 * connectivity, updates the lost flag and message, then calls start again with the same delay, so
 * polling repeats once started. getNetworkType and getNetworkSignal build readable descriptions
 * from TelephonyManager, ConnectivityManager and WifiManager. The class is reached through a
 * lazily created single instance.
 */
package com.sollavo.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ConnectionListener implements Runnable {
    /**
     * Created on the first getInstatnce call and reused afterwards.
     */
    private static ConnectionListener instance = null;

    /**
     * Holds the time of loss, to which the recovery time is appended; the pair is logged as one
     * error entry when the connection returns.
     */
    private String logMessage = "";
    /**
     * True between a failed poll and the next successful one, so repeated failing polls keep the
     * first loss time.
     */
    private boolean connectionLostFlag = false;
    /**
     * The delay last passed to start, reused by run to schedule the next poll.
     */
    private long delayInMills = 0;
    /**
     * Whether the network type was logged since the last recovery, so the type is logged once per
     * connected period.
     */
    private boolean checkedType = false;

    /**
     * A single thread, so the polls run one after another.
     */
    private ScheduledExecutorService handler = Executors.newScheduledThreadPool(1);

    private ConnectionListener() {
    }

    public static ConnectionListener getInstatnce() {
        if (instance == null) instance = new ConnectionListener();
        return instance;
    }

    /**
     * Maps the TelephonyManager network-type constant to a label with a generation prefix; e.g.
     * NETWORK_TYPE_LTE gives "4g: NETWORK_TYPE_LTE", and any unlisted value, including unknown,
     * falls to the default text.
     */
    public String getNetworkType(Context context) {
        TelephonyManager mTelephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        int networkType = mTelephonyManager.getNetworkType();
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "2g: NETWORK_TYPE_GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "2g: NETWORK_TYPE_EDGE";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "2g: NETWORK_TYPE_CDMA";
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "2g: NETWORK_TYPE_1xRTT";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2g: NETWORK_TYPE_IDEN";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "3g: NETWORK_TYPE_UMTS";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "3g: NETWORK_TYPE_EVDO_0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "3g: NETWORK_TYPE_EVDO_A";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "3g: NETWORK_TYPE_HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "3g: NETWORK_TYPE_HSUPA";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "3g: NETWORK_TYPE_HSPA";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "3g: NETWORK_TYPE_EVDO_B";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "3g: NETWORK_TYPE_EHRPD";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3g: NETWORK_TYPE_HSPAP";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4g: NETWORK_TYPE_LTE";
            default:
                return "Not found mobile network. Probably WiFi enabled.";
        }
    }

    /**
     * Describes the signal strength of the active network: mobile networks via registered cell
     * info, Wi-Fi via RSSI bucketed into five levels, and any other network type yields an empty
     * string.
     */
    public String getNetworkSignal() {
        Context context = SollavoApplication.getAppContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if (networkInfo == null) return "No any network info found.";
        else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE ||
                networkInfo.getType() == ConnectivityManager.TYPE_MOBILE_DUN) {

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String level = "Unknown";

            // getAllCellInfo needs API 17, and CellInfoWcdma needs API 18, hence the extra check
            // below.
            if (Build.VERSION.SDK_INT >= 17) {
                try {
                    List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
                    if (cellInfoList != null) {
                        // Each registered cell overwrites level, so the last registered cell in
                        // the list wins; with no registered cell, level stays "Unknown".
                        for (int i = 0; i < cellInfoList.size(); i++) {
                            if (cellInfoList.get(i).isRegistered()) {
                                if (Build.VERSION.SDK_INT >= 18 && cellInfoList.get(i) instanceof CellInfoWcdma) {
                                    CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfoList.get(i);
                                    CellSignalStrengthWcdma wcdma = cellInfoWcdma.getCellSignalStrength();
                                    level = String.valueOf(wcdma.getLevel());
                                } else if (cellInfoList.get(i) instanceof CellInfoGsm) {
                                    CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfoList.get(i);
                                    CellSignalStrengthGsm gsm = cellInfoGsm.getCellSignalStrength();
                                    level = String.valueOf(gsm.getLevel());
                                } else if (cellInfoList.get(i) instanceof CellInfoLte) {
                                    CellInfoLte cellInfoLte = (CellInfoLte) cellInfoList.get(i);
                                    CellSignalStrengthLte lte = cellInfoLte.getCellSignalStrength();
                                    level = String.valueOf(lte.getLevel());
                                } else if (cellInfoList.get(i) instanceof CellInfoCdma) {
                                    CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfoList.get(i);
                                    CellSignalStrengthCdma cdma = cellInfoCdma.getCellSignalStrength();
                                    level = String.valueOf(cdma.getLevel());
                                }
                            }
                        }
                    }
                } catch (SecurityException e) {
                    // The error is logged and reported in the returned text instead of being
                    // thrown.
                    Logger.logE("ConnectionListener: getNetworkSignal: Permission nor granted.");
                    level = "Permission not granted";
                }
            } else level = "Android below 17. Can't get the signal level";
            return "Cellular data signal level is " + level;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            // With five levels, calculateSignalLevel returns 0 to 4, which is why the text says
            // "from 4".
            int linkSpeed = WifiManager.calculateSignalLevel(((WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getRssi(), 5);
            return "Wi-fi signal level is " + String.valueOf(linkSpeed) + " from 4";
        }
        return "";
    }

    /**
     * True only when an active network exists and is both available and connected; a null manager
     * or no active network gives false.
     */
    public boolean checkConnection() {

        ConnectivityManager connectivityManager = (ConnectivityManager) SollavoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
        } else return false;
    }

    /**
     * Schedules a single run, which calls start again itself; each outside call therefore begins
     * its own repeating chain.
     */
    public void start(long delay) {
        delayInMills = delay;
        handler.schedule(this, delay, TimeUnit.MILLISECONDS);
    }

    @Override
    public void run() {

        // Only the first failed poll records the loss time; later failing polls leave the message
        // as it is.
        if (!checkConnection()) {
            if (!connectionLostFlag) {
                logMessage = new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault())
                        .format(new Date(System.currentTimeMillis()));
                logMessage += " Internet connection gone";
                connectionLostFlag = true;
            }
        } else if (connectionLostFlag == true) {
            connectionLostFlag = false;
            logMessage += "\n" + new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault()).format(new Date(System.currentTimeMillis()))
                    + " Internet connection back";
            Log.e("ConnectionListener", logMessage);
            // Reset so the network type is logged again on the next connected poll.
            checkedType = false;
        } else if (!checkedType) {
            Log.d("ConnectionListener", "Connection type is: " + getNetworkType(SollavoApplication.getAppContext()));
            checkedType = true;
        }

        // Reschedules with the same delay whatever the outcome of this poll.
        start(delayInMills);
    }
}
