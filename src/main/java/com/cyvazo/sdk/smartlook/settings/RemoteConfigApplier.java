/*
 * Copies a fetched SdkConfig and related session data into the persistent SdkSettings store.
 * applyRemoteConfig writes each nested section (analytics, recording, options, consent) only when
 * that section is present, so an absent section leaves the previously stored values in place. The
 * top-level enabled flag, pid and vid are written on every call. applySessionInfo stores the
 * identifiers and play URL of a recording, and applyReferrer stores a referrer pair together with
 * a force-update flag.
 */
package com.cyvazo.sdk.smartlook.settings;

import android.text.TextUtils;

import com.google.gson.Gson;

import com.cyvazo.sdk.smartlook.model.RecordingInfo;
import com.cyvazo.sdk.smartlook.model.SdkConfig;

public final class RemoteConfigApplier {

    public static void applyRemoteConfig(SdkConfig sdkConfig) {
        if (sdkConfig.getAnalytics() != null) {
            SdkSettings.setEventsEndpointUrl(sdkConfig.getAnalytics().getWriterHost());
            // The events endpoint is switched on or off by the analytics section's isOk flag,
            // independently of the recording section.
            SdkSettings.setEventsEndpointEnabled(sdkConfig.getAnalytics().isOk());
        }

        if (sdkConfig.getRecording() != null) {
            SdkSettings.setVideoEndpointUrl(sdkConfig.getRecording().getWriterHost());
            SdkSettings.setVideoEndpointEnabled(sdkConfig.getRecording().isOk());
            SdkSettings.setAssetsEndpointUrl(sdkConfig.getRecording().getAssetsHost());
            SdkSettings.setScreensEndpointUrl(sdkConfig.getRecording().getScreenshotsHost());
            // Gson serialises a null list as "null", which is not empty, so a missing list is
            // checked directly and skipped.
            String screensList = new Gson().toJson(sdkConfig.getRecording().getScreenshotsNames());
            if (sdkConfig.getRecording().getScreenshotsNames() != null && !TextUtils.isEmpty(screensList)) {
                SdkSettings.setScreensList(screensList);
            }
        }

        if (sdkConfig.getOptions() != null) {
            // The options section's mobile quality value is what ends up under the bitrate key
            // that SdkSettings.getBitrate reads.
            SdkSettings.setBitrate(sdkConfig.getOptions().getMobileQuality());
            SdkSettings.setFramerate(sdkConfig.getOptions().getMobileFramerate());
            SdkSettings.setHeight(sdkConfig.getOptions().getMobileTargetHeight());
            SdkSettings.setStoreGroup(sdkConfig.getOptions().getStoreGroup());
            SdkSettings.setDuration(sdkConfig.getOptions().getMaxRecordDuration());
            SdkSettings.setMobileDataEnabled(sdkConfig.getOptions().isMobileData());
        }

        if (sdkConfig.getConsent() != null) {
            SdkSettings.setConsentIp(sdkConfig.getConsent().isIp());
            SdkSettings.setConsentApi(sdkConfig.getConsent().isApi());
            SdkSettings.setConsentForm(sdkConfig.getConsent().isForms());
        }

        // These writes run even when every section is null. A null pid or vid reaches
        // SharedPreferences.putString, which removes the key, so the getters fall back to their
        // defaults.
        SdkSettings.setSdkEnabled(sdkConfig.isOk());
        SdkSettings.setSdkPid(sdkConfig.getPid());
        SdkSettings.setSdkVid(sdkConfig.getVid());
    }

    public static void applySessionInfo(RecordingInfo info) {
        SdkSettings.setSdkRid(info.getRid());
        SdkSettings.setSdkSid(info.getSid());
        SdkSettings.setSdkPlayUrl(info.getPlayUrl());
    }

    public static void applyReferrer(String referrerValue, String referrerSource) {
        // The force flag is set to true each time a referrer is applied, and nothing in this
        // method clears it.
        SdkSettings.setReferrerUpdateForce(true);
        SdkSettings.setReferrerValue(referrerValue);
        SdkSettings.setReferrerSource(referrerSource);
    }
}
