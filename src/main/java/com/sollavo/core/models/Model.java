package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the models the app reads from the backend's JSON. A model keeps the JSON it was read
 * from: that JSON is what goes into a Parcel (and what toString gives), and a model coming out of
 * a Parcel reads it again through setJSONObject. Two models are equal when they are of the same
 * class and have the same identifier.
 *
 * Subclasses read their fields in setJSONObject, which runs inside this class's constructors,
 * before the subclass's field initializers: fields read there must have no initializer.
 */
public abstract class Model implements Parcelable {

    protected JSONObject _json;

    /**
     * The hash of the reply this model was read from, as the backend sent it.
     */
    public String dataHash;

    public Model() {

    }

    public Model(JSONObject jsonObject) throws JSONException {
        setJSONObject(jsonObject);
    }

    protected Model(Parcel in) {
        String json = in.readString();
        dataHash = in.readString();
        if (json != null) {
            try {
                setJSONObject(new JSONObject(json));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    protected abstract String generateIdentifier();

    public String getIdentifier() {
        return generateIdentifier();
    }

    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        _json = jsonObject;
    }

    /**
     * JSON null read with optString comes back as the text "null": that text gives null.
     */
    protected static String nullifyIfNull(String value) {
        return "null".equals(value) ? null : value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_json != null ? _json.toString() : null);
        dest.writeString(dataHash);
    }

    /**
     * A model without an identifier equals only itself.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        String identifier = getIdentifier();
        return identifier != null && identifier.equals(((Model) o).getIdentifier());
    }

    @Override
    public int hashCode() {
        String identifier = getIdentifier();
        return identifier != null ? identifier.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return _json != null ? _json.toString() : super.toString();
    }
}
