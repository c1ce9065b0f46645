/*
 * JSONArray with the two constructors the bridges use: empty, or holding the given list.
 */
package unnamed;

import java.util.List;

import org.json.JSONArray;

public final class JsonArray extends JSONArray {
    public JsonArray() {
        super();
    }

    public JsonArray(List<?> values) {
        super(values);
    }
}
