/*
 * Snapshot of device, OS, app and user metadata, gathered once in the constructor and never
 * refreshed afterwards. InitModel sends the whole snapshot, while RecordingInitModel takes only
 * its userAgent. Building one requires ContextHolder to hold a context, because the package name
 * and app version are read through it.
 */
package com.cyvazo.sdk.smartlook.model;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cyvazo.sdk.smartlook.settings.ContextHolder;
import com.cyvazo.sdk.smartlook.settings.SdkSettings;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class EventInfo {

    private static final String SDK_VERSION = "0.9.0.2.5.3-beta";

    private String platform = "Android", sdk_version = SDK_VERSION, device, os_version, os,
    fingerprint, userid, timezone, bundle_id, app_version_name;
    private int app_version_code;
    public String userAgent;

    public EventInfo() {
        obtainStaticDeviceData();
    }

    private void obtainStaticDeviceData() {
        device = Build.MANUFACTURER + " " + android.os.Build.MODEL;
        os_version = Build.VERSION.RELEASE;
        // Takes the name of the public Build.VERSION_CODES field whose value equals the SDK
        // level, then appends the level number itself.
        String codeName = getVersionCodeName();
        os = (codeName != null ? codeName + " " : "") + Build.VERSION.SDK_INT;
        // Reads the runtime's http.agent system property, which is null when the property is
        // unset.
        userAgent = System.getProperty("http.agent");
        fingerprint = Build.FINGERPRINT;
        // The custom user id is captured at construction, so a later change is not reflected in
        // existing snapshots.
        userid = SdkSettings.getCustomUserId();

        setTimeZone();

        bundle_id = ContextHolder.getContext().getPackageName();
        // If the package cannot be found, app_version_code stays 0 and app_version_name stays
        // null, but bundle_id is still set.
        try {
            PackageInfo packageInfo = ContextHolder.getContext().getPackageManager().getPackageInfo(bundle_id, PackageManager.GET_META_DATA);
            int versionCode = packageInfo.versionCode;
            String versionName = packageInfo.versionName;

            app_version_code = versionCode;
            app_version_name = versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            // app version fields stay unset
        }
    }

    private static String getVersionCodeName() {
        for (Field field : Build.VERSION_CODES.class.getFields()) {
            try {
                if (field.getType() == int.class && field.getInt(null) == Build.VERSION.SDK_INT) {
                    return field.getName();
                }
            } catch (IllegalAccessException ex) {
                // field cannot be read, skip it
            }
        }
        return null;
    }

    private void setTimeZone() {
        // The GMT calendar does not affect the result. getTime yields an instant, and a
        // SimpleDateFormat built without a zone prints the default zone's short name, such as CET
        // or GMT+01:00.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        Date currentLocalTime = cal.getTime();
        DateFormat date = new SimpleDateFormat("z", Locale.getDefault());

        timezone = date.format(currentLocalTime);
    }

    @Override
    public String toString() {
        return "UserMetadata{" +
                "platform='" + platform + '\'' +
                ", sdk_version='" + sdk_version + '\'' +
                ", device='" + device + '\'' +
                ", os_version='" + os_version + '\'' +
                ", os='" + os + '\'' +
                ", userAgent='" + userAgent + '\'' +
                ", fingerprint='" + fingerprint + '\'' +
                ", userid='" + userid + '\'' +
                ", timezone='" + timezone + '\'' +
                '}';
    }
}
