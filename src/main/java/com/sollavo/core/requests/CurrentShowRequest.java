/*
 * Sends a GET to the currentShow path and turns the reply's data object into a ShowModel.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Asks the backend for the show on air now on one station.
 */
public class CurrentShowRequest extends ModelRequest {

    private final String stationId;

    public CurrentShowRequest(String stationId) {
        this.stationId = stationId;
    }

    @Override
    protected String getPath() {
        return "currentShow";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        // Replaces the current station that commonParams put under the same key, since send adds
        // this map after the common one.
        params.put("station", stationId);
        return params;
    }

    @Override
    public Model createModel(JSONObject data) throws JSONException {
        return new ShowModel(data);
    }
}
