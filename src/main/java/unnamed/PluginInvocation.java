/*
 * One call from the page to a component's PluginMethod: its options and the callback id under
 * which resolve and reject answer through window.EchoPluginEvents.callback.
 */
package unnamed;

import org.json.JSONObject;

public final class PluginInvocation {
    public final WebBridge bridge;
    public final String callbackId;
    public final JSONObject options;

    public PluginInvocation(WebBridge bridge, String callbackId, JSONObject options) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.options = options;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return options.optBoolean(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return options.optString(key, defaultValue);
    }

    public void resolve(JsonBuilder result) {
        answer(result.toString(), "null");
    }

    public void reject(String message, String code, Exception error) {
        answer("null", JSONObject.quote(message));
    }

    private void answer(String data, String error) {
        bridge.evaluate("window.EchoPluginEvents&&window.EchoPluginEvents.callback("
                + JSONObject.quote(callbackId) + "," + data + "," + error + ");");
    }
}
