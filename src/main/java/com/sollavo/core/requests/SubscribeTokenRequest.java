package com.sollavo.core.requests;

import com.sollavo.core.models.Model;

import org.json.JSONObject;

import java.util.Map;

/**
 * Hands the backend the purchase token of a subscription bought or restored in the store, so it
 * can check it and open the paid features.
 */
public class SubscribeTokenRequest extends ModelRequest {

    private final String token;

    public SubscribeTokenRequest(String token) {
        this.token = token;
    }

    @Override
    protected String getPath() {
        return "subscribeToken";
    }

    @Override
    protected boolean isPost() {
        return true;
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("token", token);
        return params;
    }

    /** The reply carries no model. */
    @Override
    public Model createModel(JSONObject data) {
        return null;
    }
}
