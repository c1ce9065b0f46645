/*
 * Runnable that forwards an error message to EchoOfflineRecognition when run. The kind byte picks
 * the target: kind 0 goes to forwardNotifyError, and every other value, such as 1, goes to
 * forwardPrepareModelError. Each call receives the stored recognition and text.
 */
package unnamed;

import com.echo.personaldata.EchoOfflineRecognition;

public final class RecognitionTask implements Runnable {
    public final EchoOfflineRecognition recognition;
    public final String text;
    public final byte kind;

    public RecognitionTask(EchoOfflineRecognition recognition, String text, byte kind) {
        this.kind = kind;
        this.recognition = recognition;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                EchoOfflineRecognition.forwardNotifyError(recognition, text);
                break;
            default:
                EchoOfflineRecognition.forwardPrepareModelError(recognition, text);
                break;
        }
    }
}
