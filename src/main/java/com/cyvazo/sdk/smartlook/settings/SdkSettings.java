/*
 * Provides typed static getters and setters over one SharedPreferences file named SMART_LOOK_SDK,
 * opened with mode 0 (MODE_PRIVATE) through ContextHolder. ContextHolder must therefore hold a
 * context before any method runs. Each setting pairs a setter and a getter over a fixed key, and
 * both go through the private put/get helpers. Those helpers fix the defaults returned for unset
 * keys: strings give either the "NOT_DEFINED" sentinel or null, booleans false, ints -1 or an
 * explicit default, floats 0 and longs -1. Writes use apply, except clearGlobalProps, which
 * commits.
 */
package com.cyvazo.sdk.smartlook.settings;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Holds no instance state; every value lives in the preferences file, so it survives process
 * restarts.
 */
@SuppressWarnings("WeakerAccess")
public final class SdkSettings {

    /**
     * Looked up on every call. Android returns the same SharedPreferences instance for the same
     * name within a process, so this does not reload the file each time.
     */
    private static SharedPreferences openPrefs() {
        return ContextHolder.getContext().getSharedPreferences("SMART_LOOK_SDK", 0);
    }

    // WARNING: Use only private methods - NOT "public"
    private static void putString2(String string, @NonNull String key) {
        // apply updates the in-memory map at once and writes to disk asynchronously. A null value
        // removes the key instead of storing null.
        openPrefs().edit().putString(key, string).apply();
    }

    // WARNING: Use only private methods - NOT "public"
    private static String getString2(@NonNull String key) {
        // Unset keys return the literal "NOT_DEFINED", not null. Callers of getters built on this
        // helper (key, pid, rid, sid, endpoint URLs) must compare against that sentinel.
        return openPrefs().getString(key, "NOT_DEFINED");
    }

    // WARNING: Use only private methods - NOT "public"
    private static String getStringOrNull(@NonNull String key) {
        // Unlike getString2, a missing key yields null. This is used for optional values such as
        // vid, play URL, store group and props.
        return openPrefs().getString(key, null);
    }

    // WARNING: Use only private methods - NOT "public"
    private static void putBoolean2(boolean bool, @NonNull String key) {
        openPrefs().edit().putBoolean(key, bool).apply();
    }

    // WARNING: Use only private methods - NOT "public"
    private static boolean getBoolean2(@NonNull String key) {
        return openPrefs().getBoolean(key, false);
    }

    // WARNING: Use only private methods - NOT "public"
    private static void putInt2(int i, @NonNull String key) {
        openPrefs().edit().putInt(key, i).apply();
    }

    // WARNING: Use only private methods - NOT "public"
    private static int getInt2(@NonNull String key) {
        // A stored -1 cannot be told apart from "never set". For example, getFramerate,
        // getDuration and getHeight all return -1 before remote config has been applied.
        return openPrefs().getInt(key, -1);
    }

    // WARNING: Use only private methods - NOT "public"
    private static int getIntOrDefault(@NonNull String key, int defaultValue) {
        return openPrefs().getInt(key, defaultValue);
    }

    // WARNING: Use only private methods - NOT "public"
    private static void putFloat2(float f, @NonNull String key) {
        openPrefs().edit().putFloat(key, f).apply();
    }

    // WARNING: Use only private methods - NOT "public"
    private static float getFloat2(@NonNull String key) {
        // An unset bitrate reads as 0.
        return openPrefs().getFloat(key, 0);
    }

    // WARNING: Use only private methods - NOT "public"
    private static void putLong2(long l, @NonNull String key) {
        openPrefs().edit().putLong(key, l).apply();
    }

    // WARNING: Use only private methods - NOT "public"
    private static long getLong2(@NonNull String key) {
        // -1 marks a missing long; loadFolderSize relies on this sentinel.
        return openPrefs().getLong(key, -1);
    }

    // FILE UTILS

    public static void saveFolderSize(@NonNull FileUtils.FolderSize folderSize) {
        putLong2(folderSize.getSize(), "FILE_UTILS_FOLDER_SIZE_SIZE");
        // The size and timestamp are two separate apply calls, not one edit, so they are written
        // as independent keys.
        putLong2(folderSize.getTimestamp(), "FILE_UTILS_FOLDER_SIZE_TIMESTAMP");
    }

    @Nullable
    public static FileUtils.FolderSize loadFolderSize() {
        long size = getLong2("FILE_UTILS_FOLDER_SIZE_SIZE");
        long timestamp = getLong2("FILE_UTILS_FOLDER_SIZE_TIMESTAMP");
        // If either key is missing, the result is null. For example, a stored size of 1024 with no
        // stored timestamp returns null. A genuine value of -1 would also be read as missing.
        return size == -1 || timestamp == -1 ? null : new FileUtils.FolderSize(size, timestamp);
    }

    // SESSION

    // Session key
    public static void setSdkKey(@NonNull String sdkKey) {
        putString2(sdkKey, "SDK_SETTING_KEY");
    }

    public static String getSdkKey() {
        // Returns "NOT_DEFINED" until setSdkKey has been called.
        return getString2("SDK_SETTING_KEY");
    }

    // Session enabled
    public static void setSdkEnabled(boolean enabled) {
        putBoolean2(enabled, "SDK_SETTING_ENABLED");
    }

    public static boolean isSdkEnabled() {
        return getBoolean2("SDK_SETTING_ENABLED");
    }

    // Session pid
    public static void setSdkPid(@NonNull String pid) {
        putString2(pid, "SDK_SETTING_PID");
    }

    public static String getSdkPid() {
        return getString2("SDK_SETTING_PID");
    }

    // Session vid
    public static void setSdkVid(@NonNull String vid) {
        putString2(vid, "SDK_SETTING_VID");
    }

    public static String getSdkVid() {
        // Returns null when unset, unlike getSdkPid, which returns the "NOT_DEFINED" sentinel.
        return getStringOrNull("SDK_SETTING_VID");
    }

    // Session rid
    public static void setSdkRid(@NonNull String rid) {
        putString2(rid, "SDK_SETTING_RID");
    }

    public static String getSdkRid() {
        return getString2("SDK_SETTING_RID");
    }

    // Session sid
    public static void setSdkSid(@NonNull String sid) {
        putString2(sid, "SDK_SETTING_SID");
    }

    public static String getSdkSid() {
        return getString2("SDK_SETTING_SID");
    }

    // session play url
    public static void setSdkPlayUrl(String playUrl) {
        // This setter has no @NonNull, and passing null removes the stored play URL.
        putString2(playUrl, "SDK_SETTING_PLAY_URL");
    }

    public static String getSdkPlayUrl() {
        return getStringOrNull("SDK_SETTING_PLAY_URL");
    }

    // Video endpoint url
    public static void setVideoEndpointUrl(@NonNull String videoEndpoint) {
        // The @NonNull annotations here are lint hints only; nothing checks them at runtime.
        putString2(videoEndpoint, "ENDPOINT_VIDEO_URL");
    }

    public static String getVideoEndpointUrl() {
        return getString2("ENDPOINT_VIDEO_URL");
    }

    // Video endpoint enabled
    public static void setVideoEndpointEnabled(boolean enabled) {
        putBoolean2(enabled, "ENDPOINT_VIDEO_ENABLED");
    }

    public static boolean isVideoEndpointEnabled() {
        return getBoolean2("ENDPOINT_VIDEO_ENABLED");
    }

    // Events endpoint url
    public static void setEventsEndpointUrl(@NonNull String eventsEndpoint) {
        putString2(eventsEndpoint, "ENDPOINT_EVENTS_URL");
    }

    public static String getEventsEndpointUrl() {
        return getString2("ENDPOINT_EVENTS_URL");
    }

    // Events endpoint enabled
    public static void setEventsEndpointEnabled(boolean enabled) {
        putBoolean2(enabled, "ENDPOINT_EVENTS_ENABLED");
    }

    public static boolean isEventsEndpointEnabled() {
        return getBoolean2("ENDPOINT_EVENTS_ENABLED");
    }

    // Screens endpoint url
    public static void setScreensEndpointUrl(@NonNull String screensEndpoint) {
        putString2(screensEndpoint, "ENDPOINT_SCREENS_URL");
    }

    public static String getScreensEndpointUrl() {
        return getString2("ENDPOINT_SCREENS_URL");
    }

    // Screens endpoint enabled
    public static void setScreensEndpointEnabled(boolean enabled) {
        // RemoteConfigApplier stores the screens URL but not this flag, so the flag changes only
        // through direct calls.
        putBoolean2(enabled, "ENDPOINT_SCREENS_ENABLED");
    }

    public static boolean isScreensEndpointEnabled() {
        return getBoolean2("ENDPOINT_SCREENS_ENABLED");
    }

    // Assets endpoint url
    public static void setAssetsEndpointUrl(@NonNull String assetsEndpoint) {
        putString2(assetsEndpoint, "ENDPOINT_ASSETS_URL");
    }

    public static String getAssetsEndpointUrl() {
        return getString2("ENDPOINT_ASSETS_URL");
    }

    // Remote config
    // Framerate param
    public static void setFramerate(int framerate) {
        putInt2(framerate, "SDK_OPTION_FRAMERATE");
    }

    public static int getFramerate() {
        return getInt2("SDK_OPTION_FRAMERATE");
    }

    // FPS
    public static void setFps(int fps) {
        putInt2(fps, "SDK_OPTION_FPS");
    }

    public static int getFps() {
        // Defaults to 2 rather than -1. This key is separate from the framerate key that remote
        // config writes.
        return getIntOrDefault("SDK_OPTION_FPS", 2);
    }

    // Duration
    public static void setDuration(int duration) {
        putInt2(duration, "SDK_OPTION_DURATION");
    }

    public static int getDuration() {
        return getInt2("SDK_OPTION_DURATION");
    }

    // Mobile data
    public static void setMobileDataEnabled(boolean mobileDataFlag) {
        putBoolean2(mobileDataFlag, "SDK_OPTION_DATA");
    }

    public static boolean isMobileDataEnabled() {
        return getBoolean2("SDK_OPTION_DATA");
    }

    // Height
    public static void setHeight(int height) {
        putInt2(height, "SDK_OPTION_HEIGHT");
    }

    public static int getHeight() {
        // Returns -1 until remote config supplies a target height.
        return getInt2("SDK_OPTION_HEIGHT");
    }

    // Store Group
    public static void setStoreGroup(@NonNull String storeGroup) {
        putString2(storeGroup, "STORE_GROUP");
    }

    public static String getStoreGroup() {
        return getStringOrNull("STORE_GROUP");
    }

    // Bitrate
    public static void setBitrate(float bitrate) {
        putFloat2(bitrate, "SDK_OPTION_BITRATE");
    }

    public static float getBitrate() {
        // Holds the remote mobile quality value; 0 means it was never set.
        return getFloat2("SDK_OPTION_BITRATE");
    }

    // SESSION
    // custom user id
    public static void setCustomUserId(@NonNull String userId) {
        putString2(userId, "SESSION_CUSTOM_USER_ID");
    }

    public static String getCustomUserId() {
        return getStringOrNull("SESSION_CUSTOM_USER_ID");
    }

    // custom user props
    public static void setCustomUserProps(String props) {
        // Passing null removes any stored props.
        putString2(props, "SESSION_CUSTOM_USER_PROPS");
    }

    public static String getCustomUserProps() {
        return getStringOrNull("SESSION_CUSTOM_USER_PROPS");
    }

    public static void setIdentifyAlreadyDone(boolean identifyAlreadyDone) {
        // This flag and IDENTIFY_SENT are independent keys; neither setter touches the other.
        putBoolean2(identifyAlreadyDone, "IDENTIFY_ALREADY_DONE");
    }

    public static boolean isIdentifyAlreadyDone() {
        return getBoolean2("IDENTIFY_ALREADY_DONE");
    }

    public static void setIdentifySent(boolean identifySent) {
        putBoolean2(identifySent, "IDENTIFY_SENT");
    }

    public static boolean isIdentifySent() {
        return getBoolean2("IDENTIFY_SENT");
    }

    // DATA

    // Screens list
    public static void setScreensList(@NonNull String screensList) {
        putString2(screensList, "DATA_SCREENS_LIST");
    }

    public static String getScreensList() {
        // Holds the JSON array text produced by RemoteConfigApplier, or null if no list was
        // received.
        return getStringOrNull("DATA_SCREENS_LIST");
    }

    // ANALYTICS

    // Global props
    public static void setGlobalAnalyticsProps(@NonNull String globalAnalyticsProps) {
        putString2(globalAnalyticsProps, "ANALYTICS_GLOBAL_PROPS");
    }

    public static String getGlobalAnalyticsProps() {
        return getStringOrNull("ANALYTICS_GLOBAL_PROPS");
    }

    public static void setGlobalImmutableProps(@NonNull String globalAnalyticsProps) {
        putString2(globalAnalyticsProps, "ANALYTICS_GLOBAL_IMMUTABLE_PROPS");
    }

    public static String getGlobalImmutableProps() {
        return getStringOrNull("ANALYTICS_GLOBAL_IMMUTABLE_PROPS");
    }

    public static void clearGlobalProps() {
        // Both global-props keys are removed in one edit, so their getters return null afterwards.
        openPrefs()
                .edit()
                .remove("ANALYTICS_GLOBAL_PROPS")
                .remove("ANALYTICS_GLOBAL_IMMUTABLE_PROPS")
                .commit();
    }

    // SDK EXPERIMENTAL

    public static void setExperimental(boolean experimental) {
        putBoolean2(experimental, "SDK_EXPERIMENTAL");
    }

    public static boolean isExperimental() {
        return getBoolean2("SDK_EXPERIMENTAL");
    }

    // GL SURFACE CAPTURE

    public static void setGlSurfaceCapture(boolean glSurfaceCapture) {
        putBoolean2(glSurfaceCapture, "GL_SURFACE_CAPTURE");
    }

    public static boolean isGlSurfaceCapture() {
        return getBoolean2("GL_SURFACE_CAPTURE");
    }

    // SURFACE WIDTH
    public static void setSurfaceWidth(int width) {
        putInt2(width, "SDK_W");
    }

    public static int getSurfaceWidth() {
        // Returns -1 until a width has been stored; the same applies to getSurfaceHeight.
        return getInt2("SDK_W");
    }

    // SURFACE HEIGHT
    public static void setSurfaceHeight(int height) {
        putInt2(height, "SDK_H");
    }

    public static int getSurfaceHeight() {
        return getInt2("SDK_H");
    }

    // CONSENTS

    public static void setConsentIp(boolean consent) {
        putBoolean2(consent, "CONSENT_IP");
    }

    public static boolean isConsentIp() {
        // Each consent defaults to false when no remote consent section has been applied.
        return getBoolean2("CONSENT_IP");
    }

    public static void setConsentApi(boolean consent) {
        putBoolean2(consent, "CONSENT_API");
    }

    public static boolean isConsentApi() {
        return getBoolean2("CONSENT_API");
    }

    public static void setConsentForm(boolean consent) {
        putBoolean2(consent, "CONSENT_FORM");
    }

    public static boolean isConsentForm() {
        return getBoolean2("CONSENT_FORM");
    }

    // Crashlytics

    public static void setCrashlyticsEnabled(boolean enabled) {
        putBoolean2(enabled, "CRASHLYTICS_ENABLED");
    }

    public static boolean isCrashlyticsEnabled() {
        return getBoolean2("CRASHLYTICS_ENABLED");
    }

    // Webview

    public static void setWebviewEnabled(boolean webviewEnabled) {
        putBoolean2(webviewEnabled, "WEBVIEW_ENABLED");
    }

    public static boolean isWebviewEnabled() {
        return getBoolean2("WEBVIEW_ENABLED");
    }

    // Referrer api

    public static void setReferrerUpdateForce(boolean referrerUpdateForce) {
        // Set to true by RemoteConfigApplier.applyReferrer; it only becomes false again if a
        // caller passes false here.
        putBoolean2(referrerUpdateForce, "REFERRER_UPDATE_FORCE");
    }

    public static boolean isReferrerUpdateForce() {
        return getBoolean2("REFERRER_UPDATE_FORCE");
    }

    public static void setReferrerValue(String referrerValue) {
        putString2(referrerValue, "REFERRER_VALUE");
    }

    public static String getReferrerValue() {
        // Returns null when no referrer has been stored, or when a null referrer value was passed.
        return getStringOrNull("REFERRER_VALUE");
    }

    public static void setReferrerSource(String referrerSource) {
        putString2(referrerSource, "REFERRER_SOURCE");
    }

    public static String getReferrerSource() {
        return getStringOrNull("REFERRER_SOURCE");
    }
}
