package com.sollavo.core.requests;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Records one event on the backend: its name and its details as JSON (player logs, volume
 * changes while a show plays).
 */
public class RecordEventRequest extends ModelRequest {

    private final String event;
    private final JSONObject details;

    private RecordEventRequest(String event, JSONObject details) {
        this.event = event;
        this.details = details;
    }

    public static RecordEventRequest getLogRequest(String event, JSONObject details) {
        return new RecordEventRequest(event, details);
    }

    /**
     * The music volume moved by the given number of steps (negative is down) while the show played.
     */
    public static RecordEventRequest newVolumeChangedRequest(ShowModel show, int change) {
        JSONObject details = new JSONObject();
        try {
            details.put("showId", show.getShowID());
            details.put("showName", show.getName());
            details.put("live", show.isLive());
            details.put("change", change);
        } catch (JSONException e) {
            Logger.logE("RecordEventRequest: cannot build volume details", e);
        }
        return new RecordEventRequest("volume_changed", details);
    }

    @Override
    protected String getPath() {
        return "recordEvent";
    }

    @Override
    protected boolean isPost() {
        return true;
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("event", event);
        params.put("details", details != null ? details.toString() : null);
        return params;
    }

    /** The reply carries no model. */
    @Override
    public Model createModel(JSONObject data) {
        return null;
    }
}
