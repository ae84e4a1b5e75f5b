/*
 * Turns a schedule reply into a list of ShowModel objects, one for each element of its shows array
 * and in that order. setJSONObject hands the JSON to Model first and then rebuilds the list, which
 * getAllShows returns directly rather than as a copy.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The station's shows: its schedule, in the order the backend gives them.
 */
public class ShowsModel extends Model {
    private static final String SHOWS_KEY = "shows";

    private ArrayList<ShowModel> shows;

    public ShowsModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    /**
     * The whole JSON text: a schedule read again from the same reply equals the one read before.
     */
    @Override
    protected String generateIdentifier() {
        return _json.toString();
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);

        // A fresh list on every call, so a model given new JSON drops its old shows; a reply
        // without a shows array leaves the list empty, not null.
        shows = new ArrayList<>();
        JSONArray items = jsonObject.optJSONArray(SHOWS_KEY);
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                // getJSONObject throws on an element that is not an object, which ends the parse
                // with only the earlier shows added.
                shows.add(new ShowModel(items.getJSONObject(i)));
            }
        }
    }

    public ArrayList<ShowModel> getAllShows() {
        return shows;
    }

    private ShowsModel(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ShowsModel> CREATOR = new Parcelable.Creator<ShowsModel>() {
        @Override
        public ShowsModel createFromParcel(Parcel in) {
            return new ShowsModel(in);
        }

        @Override
        public ShowsModel[] newArray(int size) {
            return new ShowsModel[size];
        }
    };
}
