/*
 * Request body for the session update call. It holds vid, sid and the referer with its source, all
 * set once in the constructor and package-private.
 */
package com.cyvazo.sdk.smartlook.model;

public final class SessionUpdateModel {
    String vid, sid;
    String referer, referer_source;

    public SessionUpdateModel(String vid, String sid, String referer, String referer_source) {
        this.vid = vid;
        this.sid = sid;
        this.referer = referer;
        this.referer_source = referer_source;
    }
}
