/*
 * DirectCallback that answers the page through SpeechBridge.postCallback under the callback id it
 * was made with: a result as JSON data, an error as the message.
 */
package unnamed;

public final class ResultCallback implements DirectCallback {
    public final Object bridge;
    public final Object callbackId;
    public final byte kind;

    public ResultCallback(SpeechBridge bridge, String callbackId, byte kind) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.kind = kind;
    }

    @Override
    public void resolve(String json) {
        ((SpeechBridge) bridge).postCallback((String) callbackId, json, null);
    }

    @Override
    public void reject(String message) {
        ((SpeechBridge) bridge).postCallback((String) callbackId, null, message);
    }
}
