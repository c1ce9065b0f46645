/*
 * JSONObject that builds answers and events without checked exceptions. Being a JSONObject, it
 * nests as an object when put into an array or another object, and toString gives the compact JSON
 * text that the page receives.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonBuilder extends JSONObject {
    @Override
    public JsonBuilder put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return this;
    }

    public JsonBuilder putString(String key, String value) {
        return put(key, (Object) value);
    }

    public JsonBuilder putBoolean(String key, boolean value) {
        return put(key, (Object) value);
    }

    public JsonBuilder putInt(String key, int value) {
        return put(key, (Object) value);
    }

    public JsonBuilder putLong(String key, long value) {
        return put(key, (Object) value);
    }

    public JsonBuilder putArray(String key, JSONArray value) {
        return put(key, (Object) value);
    }
}
