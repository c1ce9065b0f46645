/*
 * Receives the JSON answer or the error of one direct call from SpeechBridge.
 */
package unnamed;

public interface DirectCallback {
    void resolve(String json);

    void reject(String message);
}
