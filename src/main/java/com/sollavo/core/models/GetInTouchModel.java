/*
 * Holds the contact routes read from one JSON object. Model's constructor calls setJSONObject,
 * which fills the four string fields, and a model rebuilt from a Parcel goes through the same
 * method with the stored JSON text. Equality rests on the whole JSON text, so two contact blocks
 * with the same text are equal.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How listeners reach a show or a station: an SMS number, a phone number, a Twitter account and
 * an e-mail address, each null when not given.
 */
public class GetInTouchModel extends Model {
    private static final String SMS_KEY = "sms";
    private static final String PHONE_KEY = "phone";
    private static final String TWITTER_KEY = "twitter";
    private static final String EMAIL_KEY = "email";

    private String sms;
    private String phone;
    private String twitter;
    private String email;

    public GetInTouchModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    protected String generateIdentifier() {
        // The identifier is the full JSON text, so changing any value changes the identifier.
        return _json.toString();
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);

        // A missing key gives null straight from optString; nullifyIfNull turns a JSON null, read
        // as the text "null", into null as well.
        sms = nullifyIfNull(jsonObject.optString(SMS_KEY, null));
        phone = nullifyIfNull(jsonObject.optString(PHONE_KEY, null));
        twitter = nullifyIfNull(jsonObject.optString(TWITTER_KEY, null));
        email = nullifyIfNull(jsonObject.optString(EMAIL_KEY, null));
    }

    public String getSMS() {
        return sms;
    }

    public String getPhone() {
        return phone;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getEmail() {
        return email;
    }

    private GetInTouchModel(Parcel in) {
        // Model's Parcel constructor re-reads the written JSON and calls setJSONObject, so all
        // four fields are filled again.
        super(in);
    }

    public static final Parcelable.Creator<GetInTouchModel> CREATOR = new Parcelable.Creator<GetInTouchModel>() {
        @Override
        public GetInTouchModel createFromParcel(Parcel in) {
            return new GetInTouchModel(in);
        }

        @Override
        public GetInTouchModel[] newArray(int size) {
            return new GetInTouchModel[size];
        }
    };
}
