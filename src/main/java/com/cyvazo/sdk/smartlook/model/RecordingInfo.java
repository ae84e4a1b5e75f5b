/*
 * Reply to recording init: a success flag, session and recording ids and a playback URL.
 * SessionStore caches one per recording directory and takes its sid as the current recording sid.
 */
package com.cyvazo.sdk.smartlook.model;

public class RecordingInfo {
    private boolean ok;
    private String sid, rid, playUrl;

    public boolean isOk() {
        return ok;
    }

    public String getSid() {
        return sid;
    }

    public String getRid() {
        return rid;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    @Override
    public String toString() {
        return "InitRecordingResponse{" +
                "ok=" + ok +
                ", sid='" + sid + '\'' +
                ", rid='" + rid + '\'' +
                ", playUrl='" + playUrl + '\'' +
                '}';
    }
}
