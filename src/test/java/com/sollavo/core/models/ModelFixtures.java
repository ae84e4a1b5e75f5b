package com.sollavo.core.models;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Reads a backend reply from src/test/resources/models and hands its "data", as the requests do. */
final class ModelFixtures {
    private ModelFixtures() {}

    static JSONObject reply(String name) throws Exception {
        try (InputStream in = ModelFixtures.class.getResourceAsStream("/models/" + name + ".json")) {
            JSONObject reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertEquals(0, reply.getInt("status"));
            return reply;
        }
    }

    static JSONObject data(String name) throws Exception {
        return reply(name).getJSONObject("data");
    }

    /** Writes the model into a Parcel and reads it back, the way Intent extras carry it. */
    @SuppressWarnings("unchecked")
    static <T extends Parcelable> T parcel(T model) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(model, 0);
            parcel.setDataPosition(0);
            return (T) parcel.readParcelable(model.getClass().getClassLoader());
        } finally {
            parcel.recycle();
        }
    }
}
