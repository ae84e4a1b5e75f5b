package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A show the user asked to be reminded of. It is the show itself, read from the same JSON, so its
 * identifier is the show's and names the reminder's alarms.
 */
public class ShowReminderModel extends ShowModel {

    public ShowReminderModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    private ShowReminderModel(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ShowReminderModel> CREATOR = new Parcelable.Creator<ShowReminderModel>() {
        @Override
        public ShowReminderModel createFromParcel(Parcel in) {
            return new ShowReminderModel(in);
        }

        @Override
        public ShowReminderModel[] newArray(int size) {
            return new ShowReminderModel[size];
        }
    };
}
