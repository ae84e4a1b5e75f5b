package com.sollavo.core.requests;

import android.location.Location;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Tells the backend that playback of the played show starts, with the last known location. The
 * reply may carry an audio preroll to play before the content.
 */
public class OnPlayRequest extends ModelRequest {

    @Override
    protected String getPath() {
        return "onPlay";
    }

    @Override
    protected boolean isPost() {
        return true;
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        putShow(params, PlaybackDataStore.getInstance().getPlayedShow());
        Location location = Utils.getCurrentLocation();
        if (location != null) {
            params.put("lat", String.valueOf(location.getLatitude()));
            params.put("lon", String.valueOf(location.getLongitude()));
        }
        return params;
    }

    /** The show's id, name, stream and live flag, when there is a show. */
    static void putShow(Map<String, String> params, ShowModel show) {
        if (show != null) {
            params.put("showId", show.getShowID());
            params.put("showName", show.getName());
            params.put("stream", show.getStreamUrl());
            params.put("live", String.valueOf(show.isLive()));
        }
    }

    @Override
    public Model createModel(JSONObject data) throws JSONException {
        return new PrerollModel(data);
    }
}
