/*
 * Model for a station entry, built empty, from four values (ID, name, description, logo) or from
 * JSON. setJSONObject fills identity, naming, frequency, location, four flags, links, family, logo
 * URL and WLS from their keys. GenericListModel creates one for each item whose type is not
 * "list". generateIdentifier returns the station ID, the two name getters fall back between name
 * and displayName, and CREATOR rebuilds from a Parcel through the base constructor only.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ListStationModel extends Model {
    public static final String ID = "ID";
    public static final String TYPE = "type";
    public static final String NAME = "Name";

    /**
     * setJSONObject reads this key into stationLogo, so the key name and the field name differ.
     */
    public static final String STATION_ICON_URL = "stationIconURL";

    private String stationID;
    private String type;
    private String name;
    private String displayName;
    private String frequency;
    private String description;
    private String primaryLocation;

    public static final String DESCRIPTION = "Description";
    public static final String SHARE_LINK = "ShareLink";

    private boolean streamable;
    private boolean chattable;
    private boolean showItems;

    private String infoLink;
    private String shareLink;
    private boolean downloadable;
    private String stationLogo;
    private String WLS;

    private String family;


    public static final String WLS_KEY = "WLS";
    private static final String DISPLAY_NAME = "DisplayName";
    private static final String PRIMARY_LOCATION = "PrimaryLocation";
    private static final String STREAMABLE = "Streamable";
    private static final String FAMILY = "Family";
    private static final String CHATTABLE = "Chattable";
    private static final String SHOW_ITEMS = "ShowItems";
    private static final String INFO_LINK = "InfoLink";
    private static final String DOWNLOADABLE = "Downloadable";
    private static final String FREQUENCY = "Frequency";

    @Override
    protected String generateIdentifier() {
        return stationID;
    }

    public ListStationModel() {

    }

    /**
     * Sets only these four fields; every other string stays null and every flag false. With this
     * constructor, getDisplayName returns name, and getName returns name or "No name" when name is
     * empty.
     */
    public ListStationModel(String stationID, String name, String description, String stationLogo) {
        this.stationID = stationID;
        this.name = name;
        this.description = description;
        this.stationLogo = stationLogo;
    }

    public ListStationModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);

        stationID = jsonObject.optString(ID);
        type = jsonObject.optString(TYPE);
        name = jsonObject.optString(NAME);
        displayName = jsonObject.optString(DISPLAY_NAME);
        frequency = jsonObject.optString(FREQUENCY);
        description = jsonObject.optString(DESCRIPTION);
        primaryLocation = jsonObject.optString(PRIMARY_LOCATION);

        // Each flag is true only for the string "1"; any other value or an absent key gives false.
        String enable = jsonObject.optString(STREAMABLE);
        streamable = enable.equals("1");

        enable = jsonObject.optString(CHATTABLE);
        chattable = enable.equals("1");

        enable = jsonObject.optString(SHOW_ITEMS);
        showItems = enable.equals("1");

        infoLink = jsonObject.optString(INFO_LINK);
        shareLink = jsonObject.optString(SHARE_LINK);

        family = jsonObject.optString(FAMILY);

        enable = jsonObject.optString(DOWNLOADABLE);
        downloadable = enable.equals("1");

        stationLogo = jsonObject.optString(STATION_ICON_URL);

        WLS = jsonObject.optString(WLS_KEY);
    }

    /**
     * Only Model's Parcel constructor runs; the fields declared here are not read from the parcel
     * in this class.
     */
    private ListStationModel(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ListStationModel> CREATOR = new Parcelable.Creator<ListStationModel>() {
        @Override
        public ListStationModel createFromParcel(Parcel in) {
            return new ListStationModel(in);

        }

        @Override
        public ListStationModel[] newArray(int size) {
            return new ListStationModel[size];
        }
    };

    public String getType() {
        return type;
    }

    /**
     * Prefers name, then displayName, then the literal "No name". For example, name "" with
     * displayName "Jazz 88" returns "Jazz 88", and both empty returns "No name".
     */
    public String getName() {
        if (!TextUtils.isEmpty(name)) {
            return name;
        } else if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        } else {
            return "No name";
        }
    }

    public String getStationID() {
        return stationID;
    }

    /**
     * Uses the opposite order to getName and has no literal fallback. When displayName is empty it
     * returns name even if that is empty or null.
     */
    public String getDisplayName() {
        return TextUtils.isEmpty(displayName) ? name : displayName;
    }

    public String getFrequency() {
        return frequency;
    }

    public String getDescription() {
        return description;
    }

    public String getPrimaryLocation() {
        return primaryLocation;
    }

    public boolean isStreamable() {
        return streamable;
    }

    public boolean isChattable() {
        return chattable;
    }

    public boolean isShowItems() {
        return showItems;
    }

    public String getInfoLink() {
        return infoLink;
    }

    public String getShareLink() {
        return shareLink;
    }

    public String getFamily() {
        return family;
    }

    public boolean isDownloadable() {
        return downloadable;
    }

    public String getStationLogo() {
        return stationLogo;
    }

    /**
     * Returns the raw WLS string: empty if the key was absent from JSON, or null for instances not
     * built from JSON.
     */
    public String getStationWLS() {
        return WLS;
    }
}
