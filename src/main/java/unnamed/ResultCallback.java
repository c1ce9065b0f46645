/*
 * DirectCallback that answers the page through SpeechBridge.postCallback under the callback id it
 * was made with: a result as JSON data, an error as the message.
 */
package unnamed;

public final class ResultCallback implements DirectCallback {
    public final SpeechBridge bridge;
    public final String callbackId;
    public final byte kind;

    public ResultCallback(SpeechBridge bridge, String callbackId, byte kind) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.kind = kind;
    }

    @Override
    public void resolve(String json) {
        bridge.postCallback(callbackId, json, null);
    }

    @Override
    public void reject(String message) {
        bridge.postCallback(callbackId, null, message);
    }
}
