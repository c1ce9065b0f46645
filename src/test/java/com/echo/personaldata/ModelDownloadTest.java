/*
 * Drives the speech model download through the voice bridge: resuming from a partial .part file, a
 * checksum failure that leaves nothing behind, cancelling a running download, and then activating
 * and deleting models. Progress and answers are checked as EchoVoiceDirectEvents scripts, and
 * installed state is read from modelStatus, where the downloaded model is the second entry.
 */
package com.echo.personaldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import modelserver.ModelArchiveServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class ModelDownloadTest {
    private static final String MODEL = "zipformer-medium-cn";
    private static final String EVENTS = "window.EchoVoiceDirectEvents.";

    private static JSONObject status(MainActivity activity, int index) throws Exception {
        return new JSONObject(activity.voiceBridge.modelStatus()).getJSONArray("models").getJSONObject(index);
    }

    /**
     * Tests write this file directly to stand for an interrupted download of the model archive.
     */
    private static File part(MainActivity activity) {
        return new File(activity.getFilesDir(), "speech-models/" + MODEL + ".tar.bz2.part");
    }

    @Test
    public void resumedDownloadInstallsActivatesAndDeletes() throws Exception {
        ModelArchiveServer server = new ModelArchiveServer(18443, 0);
        try {
            MainActivity activity = Page.start().get();
            assertFalse(status(activity, 1).getBoolean("installed"));
            byte[] archive = Files.readAllBytes(new File(ModelArchiveServer.FOLDER, MODEL + ".tar.bz2").toPath());
            // The first 100 bytes of the real archive form the part file, so the download must
            // continue from there and still pass the checksum.
            Files.write(part(activity).toPath(), Arrays.copyOf(archive, 100));
            activity.voiceBridge.downloadModel(MODEL);
            // Only a prefix is matched, so fields after received are not checked.
            Page.await(EVENTS + "dispatch(\"modelDownload\",{\"model_id\":\"" + MODEL + "\",\"percent\":99,\"received\":272");
            // Activation after install is answered under the callback id model-download.
            Page.await(EVENTS + "callback(\"model-download\",{\"active_model_id\":\"" + MODEL + "\"");
            JSONObject model = status(activity, 1);
            assertTrue(model.getBoolean("installed"));
            assertTrue(model.getBoolean("active"));
            assertFalse(part(activity).exists());
            // tokens.txt inside the model folder shows the archive was unpacked, not just stored.
            assertTrue(new File(activity.getFilesDir(), "speech-models/" + MODEL + "/tokens.txt").isFile());

            activity.voiceBridge.activateModel("zipformer-small-cn");
            Page.await(EVENTS + "callback(\"model-activate\",{\"active_model_id\":\"zipformer-small-cn\"");
            activity.voiceBridge.deleteModel("zipformer-small-cn");
            // The built-in model cannot be deleted: null data and an error message.
            Page.await(EVENTS + "callback(\"model-delete\",null,\"离线语音识别失败：内置模型不能删除\")");
            activity.voiceBridge.deleteModel(MODEL);
            Page.await(EVENTS + "callback(\"model-delete\",{\"deleted\":true");
            assertFalse(status(activity, 1).getBoolean("installed"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void wrongChecksumLeavesNoModel() throws Exception {
        MainActivity activity = Page.start().get();
        // No server runs here, so the failure must come from checking the 272 zero bytes of the
        // part file.
        Files.write(part(activity).toPath(), new byte[272]);
        activity.voiceBridge.downloadModel(MODEL);
        Page.await(EVENTS + "callback(\"model-download\",null,\"模型下载失败：模型校验失败，下载文件已清除\")");
        assertFalse(part(activity).exists());
        // The speech-models folder must be empty: neither the part file nor a model folder
        // remains.
        assertEquals(0, new File(activity.getFilesDir(), "speech-models").list().length);
        assertFalse(status(activity, 1).getBoolean("installed"));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        ModelArchiveServer server = new ModelArchiveServer(18443, 60);
        try {
            MainActivity activity = Page.start().get();
            activity.voiceBridge.downloadModel(MODEL);
            // The cancel is sent once the first progress event arrives, while the download is
            // still running.
            Page.await(EVENTS + "dispatch(\"modelDownload\",{\"model_id\":\"" + MODEL + "\",\"percent\":");
            activity.voiceBridge.cancelModelDownload();
            Page.await(EVENTS + "callback(\"model-download\",null,\"模型下载已取消\")");
            // length() is 0 for a file that does not exist, so this passes whether the part file
            // was kept short or removed.
            assertTrue(part(activity).length() < 272);
            assertFalse(status(activity, 1).getBoolean("installed"));
        } finally {
            server.stop();
        }
    }
}
