/*
 * Runnable that tells the page which companion action to run, such as "record" from a reminder or
 * the widget, through window.EchoCompanionEvents.action. MainActivity posts it with a delay so
 * that the page has loaded.
 */
package unnamed;

import com.echo.personaldata.MainActivity;

import org.json.JSONObject;

public final class DeferredCompanionAction implements Runnable {
    public final MainActivity activity;
    public final String action;
    public final byte kind;

    public DeferredCompanionAction(MainActivity activity, String action, byte kind) {
        this.activity = activity;
        this.action = action;
        this.kind = kind;
    }

    @Override
    public void run() {
        activity.bridge.webView.evaluateJavascript("window.EchoCompanionEvents&&window.EchoCompanionEvents.action("
                + JSONObject.quote(action) + ");", null);
    }
}
