package com.sollavo.core.requests;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.Model;

import org.json.JSONObject;

import java.util.Map;

/**
 * Tells the backend that playback of the played show ended: the player's status details, and
 * whether it ended while playing (an error) rather than by the user.
 */
public class OnEndRequest extends ModelRequest {

    private final String statusDetails;
    private final boolean wasPlaying;

    public OnEndRequest(String statusDetails, boolean wasPlaying) {
        this.statusDetails = statusDetails;
        this.wasPlaying = wasPlaying;
    }

    @Override
    protected String getPath() {
        return "onEnd";
    }

    @Override
    protected boolean isPost() {
        return true;
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        OnPlayRequest.putShow(params, PlaybackDataStore.getInstance().getPlayedShow());
        params.put("details", statusDetails);
        params.put("wasPlaying", String.valueOf(wasPlaying));
        return params;
    }

    /** The reply carries no model. */
    @Override
    public Model createModel(JSONObject data) {
        return null;
    }
}
