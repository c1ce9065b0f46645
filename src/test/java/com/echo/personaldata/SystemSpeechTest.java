/*
 * Checks how MainActivity's voiceBridge reports speech input to the page, judged by the scripts
 * the Page shadow records. Three tests cover the recognizer launched for a result, the in-app
 * recognizer session with partial and final text, and a missing microphone permission. Each test
 * waits for exact script text, so quoting and field order here must match what the bridge writes.
 */
package com.echo.personaldata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class SystemSpeechTest {
    /**
     * Expected scripts call either callback, with a session name, a result or null, and an error
     * text or null, or dispatch, with an event name and a payload.
     */
    private static final String EVENTS = "window.EchoVoiceDirectEvents.";

    private static MainActivity startWithMicrophone() {
        // The grant must come before the activity starts. The denied-permission test skips it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return Page.start().get();
    }

    /**
     * Builds a one-entry result list under the key SpeechRecognizer uses for recognition results.
     */
    private static Bundle heard(String text) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return bundle;
    }

    @Test
    public void systemSpeechInputResultReachesPage() {
        MainActivity activity = startWithMicrophone();
        activity.voiceBridge.startSystem();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
        assertEquals(8112, started.requestCode);
        Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("记一笔午饭")));
        // Replies through the same intent, so the result arrives under the request code checked
        // above.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        Page.await(EVENTS + "callback(\"system\",{\"matches\":[\"记一笔午饭\"]},null)");
        // A cancel with no data becomes an error callback with a null result.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        Page.await(EVENTS + "callback(\"system\",null,\"已取消系统语音输入\")");
    }

    @Test
    public void inAppSessionSendsPartialAndFinalText() {
        MainActivity activity = startWithMicrophone();
        activity.voiceBridge.startSystemInApp();
        // The expected text has no closing brace, so any further fields of the listening state go
        // unchecked.
        Page.await(EVENTS + "dispatch(\"systemState\",{\"state\":\"listening\"");
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnPartialResults(heard("记一笔"));
        Page.await(EVENTS + "dispatch(\"systemPartial\",{\"matches\":[\"记一笔\"]})");
        activity.voiceBridge.stopSystemInApp();
        // The final text arrives after stop and is padded with spaces. The callback below expects
        // it trimmed.
        recognizer.triggerOnResults(heard(" 记一笔午饭 "));
        Page.await(EVENTS + "dispatch(\"systemState\",{\"state\":\"complete\"");
        Page.await(EVENTS + "callback(\"system-in-app\",{\"matches\":[\"记一笔午饭\"]},null)");
        // A late error for the finished session is dropped.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        // Idling lets any script caused by the late error run before the count.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(1, Page.scripts.stream().filter(script -> script.contains("\"system-in-app\"")).count());
    }

    @Test
    public void deniedMicrophoneIsReportedAndRequested() {
        MainActivity activity = Page.start().get();
        activity.voiceBridge.startSystemInApp();
        // The denial reaches the page twice, as an error state and as the session's callback.
        Page.await(EVENTS + "dispatch(\"systemState\",{\"state\":\"error\",\"message\":\"尚未授予麦克风权限\"})");
        Page.await(EVENTS + "callback(\"system-in-app\",null,\"尚未授予麦克风权限\")");
        activity.voiceBridge.startSystem();
        Page.await(EVENTS + "callback(\"system\",null,\"尚未授予麦克风权限\")");
        activity.voiceBridge.requestPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
