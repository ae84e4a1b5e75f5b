/*
 * Request body for the identify call, pairing vid and uid with custom properties that are parsed
 * from a JSON string.
 */
package com.cyvazo.sdk.smartlook.model;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class IdentifyModel {
    private String vid, uid;
    private JsonObject props;

    public IdentifyModel(String vid, String uid, String props) {
        this.vid = vid;
        this.uid = uid;
        // Any parse failure is swallowed, including a malformed string or valid JSON that is not
        // an object such as "[1]". In that case props stays null while vid and uid are still set.
        try {
            JsonParser parser = new JsonParser();
            this.props = parser.parse(props).getAsJsonObject();
        } catch (Exception e) {
            // props stay null if the string is not a JSON object
        }
    }

    @Override
    public String toString() {
        return "IdentifyModel{" +
                ", vid='" + vid + '\'' +
                ", uid='" + uid + '\'' +
                ", props='" + props + '\'' +
                '}';
    }
}
