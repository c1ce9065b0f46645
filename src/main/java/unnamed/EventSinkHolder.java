/*
 * DirectEventSink that holds the SpeechBridge to which EchoOfflineRecognition dispatches events.
 */
package unnamed;

public final class EventSinkHolder implements DirectEventSink {
    public final SpeechBridge bridge;

    public EventSinkHolder(SpeechBridge bridge) {
        this.bridge = bridge;
    }
}
