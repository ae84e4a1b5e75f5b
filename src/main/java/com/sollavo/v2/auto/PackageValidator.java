package com.sollavo.v2.auto;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Decides which media browser clients may browse the playback service: this app itself, the
 * system, and the known media clients (car, wearable, assistant). The caller's package must belong
 * to the calling uid, so a client cannot borrow another app's name.
 */
public class PackageValidator {
    private static final String TAG = "PackageValidator";

    private static final Set<String> ALLOWED_CLIENTS = new HashSet<>(Arrays.asList(
            "com.google.android.projection.gearhead",      // Android Auto
            "com.google.android.wearable.app",             // Wear OS
            "com.google.android.googlequicksearchbox",     // Assistant
            "com.google.android.autosimulator"             // Auto desktop head unit
    ));

    private final PackageManager packageManager;

    public PackageValidator(Context context) {
        packageManager = context.getPackageManager();
    }

    public boolean isCallerAllowed(Context context, String callingPackage, int callingUid) {
        if (callingUid == Process.myUid() || callingUid == Process.SYSTEM_UID) {
            return true;
        }
        if (!belongsToUid(callingPackage, callingUid)) {
            Log.w(TAG, "Package " + callingPackage + " does not belong to uid " + callingUid);
            return false;
        }
        if (context.getPackageName().equals(callingPackage)) {
            return true;
        }
        boolean allowed = ALLOWED_CLIENTS.contains(callingPackage);
        if (!allowed) {
            Log.i(TAG, "Caller " + callingPackage + " is not a known media client");
        }
        return allowed;
    }

    private boolean belongsToUid(String callingPackage, int callingUid) {
        String[] packages = packageManager.getPackagesForUid(callingUid);
        if (packages == null) {
            return false;
        }
        for (String name : packages) {
            if (name.equals(callingPackage)) {
                return true;
            }
        }
        return false;
    }
}
