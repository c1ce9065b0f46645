/*
 * JavaScript-facing bridge for speech recognition in the activity's WebView. Offline calls go to
 * an EchoOfflineRecognition component that is looked up on each call. When that component is not
 * loaded, each method answers with an error callback or a default JSON string instead. Answers
 * reach the page as scripts posted to the web view, which call
 * window.EchoVoiceDirectEvents.callback or dispatch. System recognizer work is handed to the UI
 * thread as SpeechAction codes. sessionId is raised whenever a session ends, so late results from
 * an earlier session are dropped.
 */
package unnamed;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.webkit.JavascriptInterface;

import com.echo.personaldata.EchoOfflineRecognition;
import com.echo.personaldata.MainActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public final class SpeechBridge {
    public final MainActivity activity;
    /**
     * Bound to the main looper; it holds the pending timeoutTask, which is removed whenever a
     * session ends.
     */
    public final Handler handler;
    public SpeechRecognizer speechRecognizer;
    public boolean listening;
    public String transcript;
    /**
     * Counter compared by isActiveSession; raised by resetSession and by onSystemResult.
     */
    public long sessionId;
    public Runnable timeoutTask;


    public SpeechBridge(MainActivity activity) {
        this.activity = activity;
        handler = new Handler(Looper.getMainLooper());
        listening = false;
        transcript = "";
        sessionId = 0L;
    }

    /**
     * Returns null for an empty or blank transcript. Otherwise it holds one trimmed match: a
     * transcript of "  hi " gives a matches array holding only "hi".
     */
    public final JsonBuilder buildMatchesResult() {
        if (transcript.trim().isEmpty()) return null;
        ArrayList<String> matches = new ArrayList<>();
        matches.add(transcript.trim());
        JsonBuilder builder = new JsonBuilder();
        builder.put("matches", new JsonArray(matches));
        return builder;
    }

    @JavascriptInterface
    public void activateModel(final String modelId) {
        final EchoOfflineRecognition rec = getOfflineRecognition();
        if (rec == null) {
            postCallback("model-activate", null, "原生语音模型管理器未加载");
        } else {
            // The ResultCallback is tagged with "model-activate", the same name used for the error
            // callback above. deleteModel and downloadModel follow the same pattern with their own
            // names.
            rec.directActivateModel(modelId, new ResultCallback(this, "model-activate", (byte) 8));
        }
    }

    public final void resetSession() {
        // The pending timeout is removed and the id raised first. This makes a result arriving for
        // the old session fail isActiveSession, even while the recognizer is being torn down.
        handler.removeCallbacks(timeoutTask);
        ++sessionId;
        if (speechRecognizer != null) {
            // cancel and destroy sit in separate try blocks, so an exception from cancel does not
            // skip destroy.
            try {
                speechRecognizer.cancel();
            } catch (Exception ignored) {
            }
            try {
                speechRecognizer.destroy();
            } catch (Exception ignored) {
            }
            speechRecognizer = null;
        }
        listening = false;
    }

    public final void dispatchEvent(String eventName, JsonBuilder detail) {
        // The && guard makes the script do nothing when the page has not defined
        // EchoVoiceDirectEvents. detail must be non-null, since its toString is inlined as a
        // JavaScript value.
        String script = "window.EchoVoiceDirectEvents&&window.EchoVoiceDirectEvents.dispatch("
                + JSONObject.quote(eventName) + "," + detail.toString() + ");";
        // Posted to the web view rather than run here, because JavascriptInterface methods are
        // called on a background thread and WebView must be used from its UI thread.
        activity.bridge.webView.post(new ScriptEvaluator(this, script, (byte) 1));
    }

    @JavascriptInterface
    public void cancelModelDownload() {
        final EchoOfflineRecognition rec = this.getOfflineRecognition();
        if (rec != null) {
            rec.directCancelModelDownload();
        }
    }

    @JavascriptInterface
    public void cancelSystemInApp() {
        activity.runOnUiThread(new SpeechAction(this, (byte) 2));
    }

    public final void postCallback(String eventType, String jsonData, String errorMessage) {
        // jsonData is inserted unquoted, so it must already be valid JSON, while the error text
        // is quoted. Example: postCallback("stop", null, "x") builds
        // ...callback("stop",null,"x");.
        String script = new StringBuilder("window.EchoVoiceDirectEvents&&window.EchoVoiceDirectEvents.callback(")
                .append(JSONObject.quote(eventType)).append(",")
                .append((jsonData != null) ? jsonData : "null").append(",")
                .append((errorMessage != null) ? JSONObject.quote(errorMessage) : "null")
                .append(");")
                .toString();
        activity.bridge.webView.post(new ScriptEvaluator(this, script, (byte) 0));
    }

    @JavascriptInterface
    public void deleteModel(final String modelId) {
        final EchoOfflineRecognition rec = getOfflineRecognition();
        if (rec == null) {
            postCallback("model-delete", null, "原生语音模型管理器未加载");
        } else {
            rec.directDeleteModel(modelId, new ResultCallback(this, "model-delete", (byte) 8));
        }
    }

    @JavascriptInterface
    public String deleteRecording(String recordingId) {
        EchoOfflineRecognition recognition = getOfflineRecognition();
        // Without the component, this answers with deleted set to false instead of calling
        // through.
        if (recognition == null) {
            JsonBuilder builder = new JsonBuilder();
            builder.putBoolean("deleted", false);
            return builder.toString();
        }
        return recognition.directDeleteRecording(recordingId);
    }

    @JavascriptInterface
    public void downloadModel(final String modelId) {
        final EchoOfflineRecognition rec = getOfflineRecognition();
        if (rec == null) {
            postCallback("model-download", null, "原生语音模型管理器未加载");
        } else {
            rec.directDownloadModel(modelId, new ResultCallback(this, "model-download", (byte) 8));
        }
    }

    public final void sendSystemState(String state, String message) {
        JsonBuilder builder = new JsonBuilder();
        builder.putString("state", state);
        builder.putString("message", message);
        dispatchEvent("systemState", builder);
    }

    /**
     * Only a session that is still listening with a matching id is handled. listening is cleared
     * and the id raised before anything is posted, so a second result for the same session is
     * ignored.
     */
    public final void onSystemResult(long sessionId, JsonBuilder json, String error) {
        if (!isActiveSession(sessionId)) {
            return;
        }
        listening = false;
        ++this.sessionId;
        handler.removeCallbacks(this.timeoutTask);
        // On success the page gets a "complete" state event and then the callback, with json
        // written as null when absent. An error produces only the callback.
        if (error == null) {
            sendSystemState("complete", "识别完成");
            postCallback("system-in-app", (null == json ? null : json.toString()), null);
        } else {
            postCallback("system-in-app", null, error);
        }
        // Teardown matches resetSession and runs after the page has been notified.
        if (speechRecognizer != null) {
            try {
                speechRecognizer.cancel();
            } catch (Exception ignored) {

            }
            try {
                speechRecognizer.destroy();
            } catch (Exception ignored) {
            }
            speechRecognizer = null;
        }
    }

    /**
     * Example: a result tagged 3 is ignored after resetSession has raised the counter to 4. Any
     * result is also ignored once listening is false.
     */
    public final boolean isActiveSession(long sessionId) {
        return listening && sessionId == this.sessionId;
    }

    public final EchoOfflineRecognition getOfflineRecognition() {
        // The component is looked up by name and created through load() if it has not been made
        // yet. A missing entry, a load exception or an instance of another type all give null,
        // which every caller turns into its fallback answer.
        ComponentEntry entry = activity.bridge.findEntry("EchoOfflineRecognition");
        if(entry!=null){
            Component component = entry.instance;
            if (component == null) {
                try {
                    component = entry.load();
                } catch (Exception e) {
                    return null;
                }
            }

            if(component instanceof EchoOfflineRecognition)return (EchoOfflineRecognition) component;

        }

        return null;
    }

    @JavascriptInterface
    public String modelStatus() {
        EchoOfflineRecognition recognition = getOfflineRecognition();
        if (recognition == null) {
            JsonBuilder builder = new JsonBuilder();
            // Fallback shape: an empty active model id and an empty models array.
            builder.putString("active_model_id", "");
            builder.put("models", new JsonArray());
            return builder.toString();
        }
        return recognition.directModelStatus();
    }

    @JavascriptInterface
    public void requestPermission() {
        // SpeechAction code 4 runs only while the permission is missing.
        if (!hasMicrophonePermission()) {
            activity.runOnUiThread(new SpeechAction(this, (byte) 4));
        }
    }

    @JavascriptInterface
    public void start(boolean isContinuous) {
        final EchoOfflineRecognition rec = getOfflineRecognition();
        if (rec == null) {
            postCallback("start", null, "原生离线语音实例未加载");
        } else {
            rec.directStart(isContinuous, new ResultCallback(this, "start", (byte) 8));
        }
    }

    @JavascriptInterface
    public void startSystem() {
        if (hasMicrophonePermission()) {
            // SpeechAction codes used in this class: 0 from startSystemInApp, 1 from startSystem,
            // 2 from cancelSystemInApp, 3 from stopSystemInApp and 4 from requestPermission.
            activity.runOnUiThread(new SpeechAction(this, (byte) 1));
        } else {
            postCallback("system", null, "尚未授予麦克风权限");
        }
    }

    @JavascriptInterface
    public void startSystemInApp() {
        if (hasMicrophonePermission()) {
            activity.runOnUiThread(new SpeechAction(this, (byte) 0));
        } else {
            // Unlike startSystem, a denial here is reported both as an error state event and as
            // the callback.
            this.sendSystemState("error", "尚未授予麦克风权限");
            this.postCallback("system-in-app", null, "尚未授予麦克风权限");
        }
    }

    @JavascriptInterface
    public String status() {
        EchoOfflineRecognition recognition = getOfflineRecognition();
        if (recognition == null) {
            JsonBuilder builder = new JsonBuilder();
            builder.putBoolean("available", false);
            builder.putBoolean("offline", false);
            // Reports the permission as "granted", or as "prompt" when it is missing.
            builder.putString("microphone", hasMicrophonePermission() ? "granted" : "prompt");
            builder.putString("error", "原生离线语音实例未加载");
            return builder.toString();
        }
        return recognition.directStatus();
    }

    @JavascriptInterface
    public void stop() {
        final EchoOfflineRecognition rec = getOfflineRecognition();
        if (rec == null) {
            postCallback("stop", null, "原生离线语音实例未加载");
        } else {
            rec.directStop(new ResultCallback(this, "stop", (byte) 8));
        }
    }

    private boolean hasMicrophonePermission() {
        return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    @JavascriptInterface
    public void stopSystemInApp() {
        activity.runOnUiThread(new SpeechAction(this, (byte) 3));
    }

}
