/*
 * System speech work that SpeechBridge hands to the UI thread, picked by code: 0 starts an in-app
 * SpeechRecognizer session, 1 opens the system's speech input for MainActivity.REQUEST_SPEECH_INPUT,
 * 2 cancels and 3 stops the in-app session, 4 asks for RECORD_AUDIO. An in-app session sends its
 * partial text as systemPartial events and ends in SpeechBridge.onSystemResult, at the latest when
 * its timeout fires.
 */
package unnamed;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.echo.personaldata.MainActivity;

import java.util.ArrayList;

/**
 * Codes 0 to 3 each pick their own branch in run; every other value, including any negative byte,
 * falls to the default branch and asks for RECORD_AUDIO.
 */
public final class SpeechAction implements Runnable {
    // An in-app session that has not ended by itself is ended after one minute.
    private static final long SESSION_TIMEOUT_MS = 60_000L;

    public final SpeechBridge bridge;
    public final byte code;

    public SpeechAction(SpeechBridge bridge, byte code) {
        this.bridge = bridge;
        this.code = code;
    }

    @Override
    public void run() {
        switch (code) {
            case 0:
                startInApp();
                break;
            case 1:
                try {
                    // The system dialog answers through the activity's result callback under
                    // MainActivity.REQUEST_SPEECH_INPUT, not through Listener; when no activity
                    // handles the intent, the error goes to the page through postCallback under
                    // "system".
                    bridge.activity.startActivityForResult(recognizerIntent(), MainActivity.REQUEST_SPEECH_INPUT);
                } catch (ActivityNotFoundException error) {
                    bridge.postCallback("system", null, "手机没有可用的系统语音输入");
                }
                break;
            case 2:
                // Cancel does nothing unless a session is listening, so a second cancel sends no
                // second cancelled state.
                if (bridge.listening) {
                    bridge.resetSession();
                    bridge.sendSystemState("cancelled", "已取消语音输入");
                }
                break;
            case 3:
                // Stop only asks the recognizer to stop and reports processing; the session stays
                // open until onResults, onError or the timeout calls finish.
                if (bridge.listening && bridge.speechRecognizer != null) {
                    bridge.speechRecognizer.stopListening();
                    bridge.sendSystemState("processing", "正在识别…");
                }
                break;
            default:
                // Only the request is made here; the answer arrives in the activity's permission
                // callback.
                bridge.activity.requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 8113);
                break;
        }
    }

    /**
     * One intent serves both the system dialog and the in-app recognizer: free-form language
     * model, zh-CN as the language tag, and partial results turned on.
     */
    private Intent recognizerIntent() {
        return new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
    }

    // Any earlier session is ended first, so its late results fail isActiveSession.
    private void startInApp() {
        bridge.resetSession();
        // The id is read after resetSession, so it names the new session; the listener and the
        // timeout both carry this value.
        long session = bridge.sessionId;
        // Cleared so text from an earlier session can never become part of this session's result.
        bridge.transcript = "";
        bridge.listening = true;
        bridge.speechRecognizer = SpeechRecognizer.createSpeechRecognizer(bridge.activity);
        bridge.speechRecognizer.setRecognitionListener(new Listener(bridge, session));
        // The timeout goes through the same finish path as the listener, so a session that gets no
        // onResults or onError still ends, with its partial text if any.
        bridge.timeoutTask = () -> finish(bridge, session, "系统语音识别超时");
        bridge.handler.postDelayed(bridge.timeoutTask, SESSION_TIMEOUT_MS);
        // Listening starts only after the listener and the timeout are in place.
        bridge.speechRecognizer.startListening(recognizerIntent());
        bridge.sendSystemState("listening", "正在听…");
    }

    // Text heard so far is delivered as the result; with none the session ends with the error.
    static void finish(SpeechBridge bridge, long session, String error) {
        JsonBuilder matches = bridge.buildMatchesResult();
        bridge.onSystemResult(session, matches, matches == null ? error : null);
    }

    static String bestMatch(Bundle results) {
        // A null bundle, an absent or empty list, or a null first item all give ""; otherwise the
        // first match is trimmed, so [" 你好 ", "你"] gives "你好".
        ArrayList<String> matches = results == null ? null
                : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return matches == null || matches.isEmpty() || matches.get(0) == null ? "" : matches.get(0).trim();
    }

    static final class Listener implements RecognitionListener {
        final SpeechBridge bridge;
        final long session;

        Listener(SpeechBridge bridge, long session) {
            this.bridge = bridge;
            this.session = session;
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            String text = bestMatch(partialResults);
            // Blank partials and partials from an ended session are ignored; a kept partial
            // replaces the transcript rather than adding to it.
            if (bridge.isActiveSession(session) && !text.isEmpty()) {
                bridge.transcript = text;
                bridge.dispatchEvent("systemPartial", bridge.buildMatchesResult());
            }
        }

        @Override
        public void onResults(Bundle results) {
            String text = bestMatch(results);
            // An empty final result keeps the last partial text. finish is called even for a stale
            // session and passes that session's own id.
            if (bridge.isActiveSession(session) && !text.isEmpty()) {
                bridge.transcript = text;
            }
            finish(bridge, session, "没有识别到语音");
        }

        @Override
        public void onError(int error) {
            // The numeric error code is appended to the message, which is dropped when partial
            // text was heard.
            finish(bridge, session, "系统语音识别失败：" + error);
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }
}
