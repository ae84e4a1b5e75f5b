/*
 * Model for one list entry parsed from JSON. setJSONObject reads its ID, type, text, four flags,
 * image source, info and share links, family and child count. generateIdentifier returns the ID.
 * GenericListModel creates one for each item whose type is "list", and CREATOR rebuilds instances
 * from a Parcel through the base constructor only.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ListModel extends Model {
    private String listType;
    private String listID;
    private String text;

    private boolean findEnabled;
    private boolean filterable;
    private boolean emphasized;
    private boolean subscribable;

    private String imageSource;

    private String infoLink;
    private String shareLink;

    private String family;
    /**
     * Kept as the raw JSON string rather than a number; an absent key gives an empty string.
     */
    private String childrenCount;


    private static final String ID = "ID";
    private static final String TYPE = "type";
    private static final String TEXT = "Text";
    private static final String FIND_ENABLED = "FindEnabled";
    private static final String FILTERABLE = "Filterable";
    private static final String EMPHASIZED = "Emphasized";
    private static final String SUBSCRIBABLE = "Subscribable";
    private static final String IMAGE_SOURCE = "ImageSource";
    private static final String INFO_LINK = "InfoLink";
    private static final String SHARE_LINK = "ShareLink";
    private static final String FAMILY = "Family";
    private static final String CHILDREN_COUNT_KEY = "ChildrenCount";


    @Override
    protected String generateIdentifier() {
        return listID;
    }

    /**
     * Leaves every field at its default (null strings, false flags) until setJSONObject is called.
     */
    public ListModel() {

    }

    public ListModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);

        listID = jsonObject.optString(ID);
        listType = jsonObject.optString(TYPE);
        text = jsonObject.optString(TEXT);

        // Each flag is true only for the exact string "1". A JSON number 1 also reads as "1"
        // through optString, while "true", "yes" or an absent key all give false.
        String enable = jsonObject.optString(FIND_ENABLED);
        findEnabled = enable.equals("1");

        enable = jsonObject.optString(FILTERABLE);
        filterable = enable.equals("1");

        enable = jsonObject.optString(EMPHASIZED);
        emphasized = enable.equals("1");

        enable = jsonObject.optString(SUBSCRIBABLE);
        subscribable = enable.equals("1");

        imageSource = jsonObject.optString(IMAGE_SOURCE);
        infoLink = jsonObject.optString(INFO_LINK);
        shareLink = jsonObject.optString(SHARE_LINK);

        family = jsonObject.optString(FAMILY);
        childrenCount = jsonObject.optString(CHILDREN_COUNT_KEY);
    }

    /**
     * Only Model's Parcel constructor runs; none of the fields declared here are read from the
     * parcel in this class.
     */
    private ListModel(Parcel in) {
        super(in);
    }

    public String getText() {
        return text;
    }

    public String getListID() {
        return listID;
    }

    public String getType() {
        return listType;
    }

    public String getImageSource() {
        return imageSource;
    }

    /**
     * Returns the string as parsed, so callers must parse it themselves and handle an empty value
     * or, on an empty-constructed instance, null.
     */
    public String getChildrenCount() {
        return childrenCount;
    }

    public static final Parcelable.Creator<ListModel> CREATOR = new Parcelable.Creator<ListModel>() {
        @Override
        public ListModel createFromParcel(Parcel in) {
            return new ListModel(in);

        }

        @Override
        public ListModel[] newArray(int size) {
            return new ListModel[size];
        }
    };


}
