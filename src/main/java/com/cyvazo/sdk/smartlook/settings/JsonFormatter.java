/*
 * Re-indents a JSON string with four spaces per level: the first value is parsed to learn whether
 * it is an object or an array, then the whole text is parsed again as that type and printed.
 * Anything else, such as a bare number or empty or invalid text, gives null.
 */
package com.cyvazo.sdk.smartlook.settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class JsonFormatter {

    /**
     * Type codes returned by detectJsonType and switched on by prettyPrint; UNDETERMINED matches
     * no case.
     */
    private static final int OBJECT = 0;
    private static final int ARRAY = 1;
    private static final int UNDETERMINED = 2;

    private JsonFormatter() {
    }

    public static String prettyPrint(String json) {
        String string = null;
        int type = detectJsonType(json);

        try {
            switch (type) {
                case ARRAY:
                    JSONArray jsonArray = new JSONArray(json);
                    string = jsonArray.toString(4);
                    break;
                case OBJECT:
                    JSONObject jsonObject = new JSONObject(json);
                    string = jsonObject.toString(4);
            }
        } catch (JSONException ignored) {
        }

        return string;
    }

    private static int detectJsonType(String json) {
        try {
            Object object = new JSONTokener(json).nextValue();
            if (object instanceof JSONObject) {
                return OBJECT;
            } else if (object instanceof JSONArray) {
                return ARRAY;
            }
        } catch (JSONException ignored) {
        }

        return UNDETERMINED;
    }
}
