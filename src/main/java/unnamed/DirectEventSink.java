/*
 * Second receiver of EchoOfflineRecognition's events besides the plugin listeners.
 */
package unnamed;

public interface DirectEventSink {
}
