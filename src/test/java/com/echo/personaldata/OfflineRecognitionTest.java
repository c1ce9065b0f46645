/*
 * Tests offline recognition with a scripted microphone installed through ShadowAudioRecord:
 * captured audio becomes a WAV file that can be deleted only by a path inside its folder, a stop
 * followed at once by a start answers both, a read error ends the session so the model can change,
 * the EchoOfflineRecognition plugin starts and stops without capture, and start is refused without
 * RECORD_AUDIO. Tests wait for page scripts, and poll the read offset or status where no script
 * marks the moment.
 */
package com.echo.personaldata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.AudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class OfflineRecognitionTest {
    private static final String EVENTS = "window.EchoVoiceDirectEvents.";

    /**
     * Grants only within the Robolectric application; a test that skips this sees the prompt
     * state.
     */
    private static void grantMicrophone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** Makes the microphone hand out pcm up to the first `available` bytes, then empty reads; returns the bytes read so far. */
    private static AtomicInteger microphone(byte[] pcm, AtomicInteger available) {
        AtomicInteger offset = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                int start = offset.get();
                // Reads never pass available, so raising it later releases more data; the second
                // test starts at 0 and then sets 3200.
                int count = Math.min(sizeInBytes, available.get() - start);
                // With nothing to give, the read sleeps 5 ms and returns 0 bytes instead of
                // blocking.
                if (count <= 0) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException ignored) {
                    }
                    return 0;
                }
                System.arraycopy(pcm, start, audioData, offsetInBytes, count);
                // The offset grows only after the copy, so a waiting test sees the bytes as
                // already handed over.
                offset.addAndGet(count);
                return count;
            }
        });
        return offset;
    }

    @Test
    public void capturedAudioBecomesWavRecordingThatCanBeDeleted() throws Exception {
        grantMicrophone();
        // The header checked below gives 32000 bytes per second, so 3 × 3200 = 9600 bytes are 0.3
        // s of audio.
        byte[] pcm = new byte[3 * 3200];
        for (int index = 0; index < pcm.length; index++) {
            // A varied byte pattern, so a shifted or dropped byte fails the array comparison at
            // the end.
            pcm[index] = (byte) (index * 7);
        }
        AtomicInteger offset = microphone(pcm, new AtomicInteger(pcm.length));
        MainActivity activity = Page.start().get();
        activity.voiceBridge.start(true);
        Page.await(EVENTS + "callback(\"start\",{\"status\":\"started\",\"offline\":true},null)");
        Page.await(EVENTS + "dispatch(\"listeningState\",{\"status\":\"started\"})");
        // Every byte is read before stop, so the recording must hold all 9600.
        while (offset.get() < pcm.length) {
            Thread.sleep(5);
        }
        activity.voiceBridge.stop();
        // recording_size is the 44-byte header plus the pcm: 44 + 9600 = 9644.
        String stopped = Page.await(EVENTS + "callback(\"stop\",", "\"recording_size\":" + (44 + pcm.length));
        Page.await(EVENTS + "dispatch(\"listeningState\",{\"status\":\"stopped\",\"recording_path\"");
        // The answer JSON is cut out of the script from the first '{' to the last '}'.
        JSONObject result = new JSONObject(stopped.substring(stopped.indexOf('{'), stopped.lastIndexOf('}') + 1));
        File wav = new File(result.getString("recording_path"));
        byte[] bytes = Files.readAllBytes(wav.toPath());
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
        // The RIFF size counts everything after its first 8 bytes: 36 + 9600 = 9636.
        assertEquals(36 + pcm.length, header.getInt(4));
        assertEquals("WAVEfmt ", new String(bytes, 8, 8, "US-ASCII"));
        // In the 44-byte header, offset 24 holds the sample rate, 28 the byte rate and 40 the data
        // length.
        assertEquals(16000, header.getInt(24));
        assertEquals(32000, header.getInt(28));
        assertEquals("data", new String(bytes, 36, 4, "US-ASCII"));
        assertEquals(pcm.length, header.getInt(40));
        assertArrayEquals(pcm, Arrays.copyOfRange(bytes, 44, bytes.length));

        File outside = new File(activity.getCacheDir(), "note.wav");
        assertTrue(outside.createNewFile());
        // This path names the recordings folder but leaves it through "..", so deletion must be
        // refused and the file outside must survive.
        String insideByDots = new File(wav.getParentFile(), "../note.wav").getPath();
        assertEquals("{\"deleted\":false}", activity.voiceBridge.deleteRecording(insideByDots));
        assertTrue(outside.exists());
        assertEquals("{\"deleted\":true}", activity.voiceBridge.deleteRecording(wav.getPath()));
        assertFalse(wav.exists());
    }

    @Test
    public void startRightAfterStopAnswersTheStopAndKeepsTheNewSession() throws Exception {
        grantMicrophone();
        AtomicInteger available = new AtomicInteger();
        AtomicInteger offset = microphone(new byte[3200], available);
        MainActivity activity = Page.start().get();
        activity.voiceBridge.start(true);
        Page.await(EVENTS + "callback(\"start\",{\"status\":\"started\"");
        // Stop and start come back to back while no audio has been handed out; the stop must still
        // be answered with an empty recording path, and the new session keeps running.
        activity.voiceBridge.stop();
        activity.voiceBridge.start(true);
        Page.await(EVENTS + "callback(\"stop\",{\"status\":\"stopped\",\"recording_path\":\"\"");
        // Releases 3200 bytes to the new session, whose stop must report 44 + 3200 = 3244.
        available.set(3200);
        while (offset.get() < 3200) {
            Thread.sleep(5);
        }
        activity.voiceBridge.stop();
        Page.await(EVENTS + "callback(\"stop\",", "\"recording_size\":" + (44 + 3200));
    }

    @Test
    public void microphoneReadErrorEndsTheSessionSoTheModelCanBeSwitched() throws Exception {
        grantMicrophone();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Every read fails with ERROR_INVALID_OPERATION, whose value -3 appears in the
                // speechError message.
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        MainActivity activity = Page.start().get();
        activity.voiceBridge.start(true);
        Page.await(EVENTS + "dispatch(\"speechError\",{\"message\":\"麦克风读取失败：-3\"})");
        // Status is polled until listening is false because no script marks the session's end;
        // switching models is expected only after that.
        while (activity.voiceBridge.status().contains("\"listening\":true")) {
            Thread.sleep(5);
        }
        activity.voiceBridge.activateModel("zipformer-small-cn");
        Page.await(EVENTS + "callback(\"model-activate\",{\"active_model_id\":\"zipformer-small-cn\"");
    }

    @Test
    public void pluginStartAndStopWithoutCaptureKeepNoRecording() {
        grantMicrophone();
        MainActivity activity = Page.start().get();
        // With captureAudio false the stop must report an empty path and size 0.
        activity.bridge.call("EchoOfflineRecognition", "start", "{\"captureAudio\":false}", "p1");
        Page.await("EchoPluginEvents.callback(\"p1\",{\"status\":\"started\",\"offline\":true},null)");
        // Plugin events carry the component name before the event name.
        Page.await("EchoPluginEvents.dispatch(\"EchoOfflineRecognition\",\"listeningState\",{\"status\":\"started\"})");
        activity.bridge.call("EchoOfflineRecognition", "isListening", "{}", "p2");
        Page.await("EchoPluginEvents.callback(\"p2\",{\"listening\":true},null)");
        activity.bridge.call("EchoOfflineRecognition", "stop", "{}", "p3");
        Page.await("EchoPluginEvents.callback(\"p3\",{\"status\":\"stopped\",\"recording_path\":\"\",\"recording_size\":0},null)");
    }

    @Test
    public void startWithoutMicrophonePermissionIsRefused() {
        MainActivity activity = Page.start().get();
        // Without a grant, status reports the microphone as prompt.
        assertTrue(activity.voiceBridge.status().contains("\"microphone\":\"prompt\""));
        activity.voiceBridge.start(true);
        Page.await(EVENTS + "callback(\"start\",null,\"尚未授予麦克风权限\")");
        activity.bridge.call("EchoOfflineRecognition", "start", "{}", "p4");
        // The plugin route refuses with the same message, through its own callback id.
        Page.await("EchoPluginEvents.callback(\"p4\",null,\"尚未授予麦克风权限\")");
    }
}
