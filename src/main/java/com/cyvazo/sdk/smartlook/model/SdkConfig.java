/*
 * Server configuration returned by the recording check and cached per session by SessionStore. It
 * has no constructor or setters, so every field, including the nested settings objects, is only
 * filled reflectively from JSON; anything the server leaves out stays false, zero or null.
 * isRecordingAllowed and isAnalyticsAllowed turn a missing section into a refusal, and
 * SessionStore consults them before it uploads video or analytics. The nested classes are
 * non-static inner classes, so each instance belongs to an enclosing SdkConfig.
 */
package com.cyvazo.sdk.smartlook.model;

import java.util.ArrayList;

public class SdkConfig {

    private boolean ok;
    private String pid, vid;
    private RecordingSettings recording;
    private AnalyticsSettings analytics;
    private SdkOptions options;
    private Consent consent;

    public boolean isOk() {
        return ok;
    }

    public String getPid() {
        return pid;
    }

    public String getVid() {
        return vid;
    }

    public RecordingSettings getRecording() {
        return recording;
    }

    public AnalyticsSettings getAnalytics() {
        return analytics;
    }

    public SdkOptions getOptions() {
        return options;
    }

    public Consent getConsent() {
        return consent;
    }

    /**
     * Returns false when the recording section is absent as well as when its ok flag is false.
     * SessionStore, by contrast, treats a wholly missing config as allowed.
     */
    public boolean isRecordingAllowed() {
        return getRecording() != null && getRecording().isOk();
    }

    /**
     * Uses the same rule for analytics: a missing section and ok=false both block analytics
     * upload.
     */
    public boolean isAnalyticsAllowed() {
        return getAnalytics() != null && getAnalytics().isOk();
    }

    @Override
    public String toString() {
        return "InitUserResponse{" +
                "ok=" + ok +
                ", pid='" + pid + '\'' +
                ", vid='" + vid + '\'' +
                ", recording=" + recording +
                ", analytics=" + analytics +
                ", options=" + options +
                ", consent=" + consent +
                '}';
    }

    /**
     * Hosts used by the recording side. toString prints only ok and writerHost, leaving out the
     * assets and screenshot fields.
     */
    public final class RecordingSettings {

        private boolean ok;
        private String writerHost, assetsHost, screenshotsHost;
        /**
         * Stays null when the server omits it, so callers must check it before iterating.
         */
        private ArrayList<String> screenshotsNames;

        public boolean isOk() {
            return ok;
        }

        public String getWriterHost() {
            return writerHost;
        }

        public String getAssetsHost() {
            return assetsHost;
        }

        public String getScreenshotsHost() {
            return screenshotsHost;
        }

        public ArrayList<String> getScreenshotsNames() {
            return screenshotsNames;
        }

        @Override
        public String toString() {
            return "RecordingSettings{" +
                    "ok=" + ok +
                    ", writerHost='" + writerHost + '\'' +
                    '}';
        }
    }

    /**
     * Analytics section; its writerHost is separate from the writer host in RecordingSettings.
     */
    public final class AnalyticsSettings {

        private boolean ok;
        private String writerHost;

        public boolean isOk() {
            return ok;
        }

        public String getWriterHost() {
            return writerHost;
        }

        @Override
        public String toString() {
            return "AnalyticsSettings{" +
                    "ok=" + ok +
                    ", writerHost='" + writerHost + '\'' +
                    '}';
        }
    }

    /**
     * Capture and upload tuning values. The numeric fields read as 0 and mobileData reads as false
     * when the server leaves them out.
     */
    public final class SdkOptions {
        private String storeGroup;
        private int mobileFramerate, mobileTargetHeight, maxRecordDuration;
        private float mobileQuality;
        private boolean mobileData;


        public String getStoreGroup() {
            return storeGroup;
        }

        public int getMobileFramerate() {
            return mobileFramerate;
        }

        public int getMobileTargetHeight() {
            return mobileTargetHeight;
        }

        public float getMobileQuality() {
            return mobileQuality;
        }

        public int getMaxRecordDuration() {
            return maxRecordDuration;
        }

        public boolean isMobileData() {
            return mobileData;
        }

        @Override
        public String toString() {
            return "SDKOptions{" +
                    "storeGroup='" + storeGroup + '\'' +
                    ", mobileFramerate=" + mobileFramerate +
                    ", mobileTargetHeight=" + mobileTargetHeight +
                    ", mobileQuality=" + mobileQuality +
                    ", maxRecordDuration=" + maxRecordDuration +
                    ", mobileData=" + mobileData +
                    '}';
        }
    }

    /**
     * Three consent flags, each false unless the server sends true.
     */
    public final class Consent {
        private boolean ip;
        private boolean api;
        private boolean forms;


        public boolean isIp() {
            return ip;
        }

        public boolean isApi() {
            return api;
        }

        public boolean isForms() {
            return forms;
        }

        @Override
        public String toString() {
            return "Consent{" +
                    "ip=" + ip +
                    ", api=" + api +
                    ", forms=" + forms +
                    '}';
        }
    }
}
