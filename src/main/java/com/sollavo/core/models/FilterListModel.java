/*
 * Model for a filter entry that holds a type and a display name. It is built either directly from
 * two strings or from JSON, where setJSONObject reads them from the listName and showName keys
 * after the base class parsing.
 */
package com.sollavo.core.models;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterListModel extends Model {
    private String filterType;
    private String filterShowName;

    private static final String FILTER_TITLE_KEY = "listName";
    private static final String FILTER_NAME_KEY = "showName";

    public FilterListModel(String filterType, String filterShowName) {
        setFilterType(filterType);
        setFilterShowName(filterShowName);
    }

    public String getFilterType() {
        return filterType;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    /**
     * Assigns none of this class's fields itself; only setJSONObject fills them from JSON.
     */
    public FilterListModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    protected String generateIdentifier() {
        return null;
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);

        // optString returns an empty string for an absent key, so neither field is null after
        // parsing.
        filterType = jsonObject.optString(FILTER_TITLE_KEY);
        filterShowName = jsonObject.optString(FILTER_NAME_KEY);
    }

    public String getFilterShowName() {
        return filterShowName;
    }

    public void setFilterShowName(String filterShowName) {
        this.filterShowName = filterShowName;
    }
}
