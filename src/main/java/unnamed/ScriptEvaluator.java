/*
 * Runnable that evaluates one script in the activity's web view; posted to the web view so that it
 * runs on the UI thread. Kind 0 carries a callback and kind 1 an event; both run the same way.
 */
package unnamed;

public final class ScriptEvaluator implements Runnable {
    public final SpeechBridge bridge;
    public final String script;
    public final byte kind;

    public ScriptEvaluator(SpeechBridge bridge, String script, byte kind) {
        this.bridge = bridge;
        this.script = script;
        this.kind = kind;
    }

    @Override
    public void run() {
        bridge.activity.bridge.webView.evaluateJavascript(script, null);
    }
}
