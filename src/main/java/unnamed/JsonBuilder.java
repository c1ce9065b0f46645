/*
 * Small JSON object builder for answers and events. Each put replaces an earlier value under the
 * same key, and toString gives the compact JSON text that the page receives.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonBuilder {
    public final JSONObject json = new JSONObject();

    public JsonBuilder put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return this;
    }

    public JsonBuilder putString(String key, String value) {
        return put(key, value);
    }

    public JsonBuilder putBoolean(String key, boolean value) {
        return put(key, value);
    }

    public JsonBuilder putInt(String key, int value) {
        return put(key, value);
    }

    public JsonBuilder putLong(String key, long value) {
        return put(key, value);
    }

    public JsonBuilder putArray(String key, JSONArray value) {
        return put(key, value);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
