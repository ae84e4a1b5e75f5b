/*
 * Model for a list whose items are mixed child models parsed from JSON. setJSONObject reads an
 * identifier from the "GenericList id" key, then walks the Items array. It builds a ListModel for
 * each object whose type is "list" and a ListStationModel for every other object.
 * generateIdentifier returns that identifier, and CREATOR rebuilds instances from a Parcel through
 * the base constructor.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericListModel extends Model {
    private static final String GENERIC_LIST_ID = "GenericList id";
    private String genericID;

    private static final String ITEMS = "Items";
    private ArrayList<Model> listItems;

    public static final Parcelable.Creator<GenericListModel> CREATOR = new Creator<GenericListModel>() {
        @Override
        public GenericListModel createFromParcel(Parcel parcel) {
            return new GenericListModel(parcel);

        }

        @Override
        public GenericListModel[] newArray(int i) {
            return new GenericListModel[i];
        }
    };

    @Override
    protected String generateIdentifier() {
        return genericID;
    }

    public GenericListModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);

        genericID = jsonObject.optString(GENERIC_LIST_ID);
        // The list is reset before the early return, so an absent or empty Items array leaves an
        // empty list rather than null or earlier contents.
        listItems = new ArrayList<>();

        JSONArray items = jsonObject.optJSONArray(ITEMS);
        if (items == null || items.length() == 0) return;

        for (int i = 0; i < items.length(); i++) {
            JSONObject object = items.getJSONObject(i);
            // getString throws JSONException when type is missing, which aborts the whole parse.
            // Any other value, including an unknown one, becomes a station.
            String type = object.getString("type");
            if (type.equals("list")) {
                ListModel listModel = new ListModel(object);
                listItems.add(listModel);
            } else {
                ListStationModel listStationModel = new ListStationModel(object);
                listItems.add(listStationModel);
            }
        }
    }

    /**
     * Only Model's Parcel constructor runs; genericID and listItems are not read from the parcel
     * here.
     */
    private GenericListModel(Parcel in) {
        super(in);
    }

    /**
     * Returns the internal list itself, not a copy, so changes made by callers affect this model.
     */
    public ArrayList<Model> getListItems() {
        return listItems;
    }
}
