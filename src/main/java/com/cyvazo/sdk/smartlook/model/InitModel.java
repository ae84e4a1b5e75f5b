/*
 * Request body for the recording check call, carrying the project key, optional vid and uid, raw
 * user properties and a fresh snapshot of device metadata.
 */
package com.cyvazo.sdk.smartlook.model;

import android.support.annotation.NonNull;

public final class InitModel {

    /**
     * The null defaults for vid and uid are always overwritten by the constructor arguments;
     * source always stays "mobile".
     */
    private String key, vid = null, uid = null, source = "mobile";
    private EventInfo props;
    private String user_props, userAgent;

    public InitModel(@NonNull String key, String vid, String uid, String properties) {
        this.key = key;
        this.vid = vid;
        this.props = new EventInfo();
        // Copies userAgent out of the EventInfo snapshot so it is sent both inside props and as
        // its own field.
        this.userAgent = this.props.userAgent;
        this.uid = uid;
        // Kept as the raw string, unlike IdentifyModel, which parses its properties.
        this.user_props = properties;
    }

    @Override
    public String toString() {
        return "InitModel{" +
                "key='" + key + '\'' +
                ", vid='" + vid + '\'' +
                ", uid='" + uid + '\'' +
                ", props=" + props +
                ", user_props='" + user_props + '\'' +
                ", userAgent='" + userAgent + '\'' +
                '}';
    }
}
