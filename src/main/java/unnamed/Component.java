/*
 * Base of a native component that the page reaches through WebBridge. Listener events go to the
 * page as window.EchoPluginEvents.dispatch(name, eventName, data).
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

public class Component {
    public WebBridge bridge;
    public String name;

    public void load() {
    }

    public void handleOnDestroy() {
    }

    public Context getContext() {
        return bridge.activity;
    }

    public Activity getActivity() {
        return bridge.activity;
    }

    public void notifyListeners(String eventName, JsonBuilder data) {
        bridge.evaluate("window.EchoPluginEvents&&window.EchoPluginEvents.dispatch("
                + JSONObject.quote(name) + "," + JSONObject.quote(eventName) + "," + data + ");");
    }
}
