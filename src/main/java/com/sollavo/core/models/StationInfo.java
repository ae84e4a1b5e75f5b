/*
 * Holds one station's id, name, strapline and logo string, read from JSON once in the constructor
 * into final fields. With no setters, the values stay fixed for the object's life.
 */
package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * A station the app can switch to: its id, name, strapline and logo.
 */
public class StationInfo {
    private static final String ID_KEY = "id";
    private static final String NAME_KEY = "name";
    private static final String STRAPLINE_KEY = "strapline";
    private static final String LOGO_KEY = "logoResourceId";

    private final String id;
    private final String name;
    private final String strapline;
    private final String logoResourceId;

    /**
     * Unlike StationModel this has no null check, so a null jsonObject throws NullPointerException
     * on the first read.
     */
    public StationInfo(JSONObject jsonObject) {
        // Each key is read with a null fallback and passed through Model.nullifyIfNull, so a
        // missing key leaves its getter returning null.
        id = Model.nullifyIfNull(jsonObject.optString(ID_KEY, null));
        name = Model.nullifyIfNull(jsonObject.optString(NAME_KEY, null));
        strapline = Model.nullifyIfNull(jsonObject.optString(STRAPLINE_KEY, null));
        logoResourceId = Model.nullifyIfNull(jsonObject.optString(LOGO_KEY, null));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStrapline() {
        return strapline;
    }

    /**
     * The address of the station's logo.
     */
    public String getLogoResourceId() {
        return logoResourceId;
    }
}
