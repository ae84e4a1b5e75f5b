package com.sollavo.core.requests;

import com.sollavo.core.models.GenericListModel;
import com.sollavo.core.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Asks the backend for one list of the station directory by its id ("StationRoot" for the top
 * level). A free-text search is a list too: its id is "$FreeTextSearch$Text=" + the query, with
 * each $ doubled, + "$".
 */
public class GenericListRequest extends ModelRequest {

    private final String genericID;

    public GenericListRequest(String genericID) {
        this.genericID = genericID;
    }

    @Override
    protected String getPath() {
        return "genericList";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("id", genericID);
        return params;
    }

    @Override
    public Model createModel(JSONObject data) throws JSONException {
        return new GenericListModel(data);
    }
}
