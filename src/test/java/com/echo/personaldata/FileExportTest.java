/*
 * Exports text through the EchoFileExport interface and checks that the file lands in the public
 * Downloads folder under its bare name, that the answer JSON gives that name and absolute path,
 * and that an empty name is refused.
 */
package com.echo.personaldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.FileExportBridge;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class FileExportTest {
    @Test
    public void exportLandsInDownloadsAndAnswerNamesIt() throws Exception {
        MainActivity activity = Page.start().get();
        FileExportBridge export = (FileExportBridge) shadowOf(activity.bridge.webView).getJavascriptInterface("EchoFileExport");
        // The "../" prefix must be dropped, so the file is written as echo-2026.json inside
        // Downloads rather than beside it.
        JSONObject answer = new JSONObject(export.exportTextFile("../echo-2026.json", "{\"notes\":[\"午饭\"]}"));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File saved = new File(downloads, "echo-2026.json");
        assertEquals("echo-2026.json", answer.getString("name"));
        assertEquals(saved.getAbsolutePath(), answer.getString("path"));
        assertEquals("{\"notes\":[\"午饭\"]}", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        JSONObject refused = new JSONObject(export.exportTextFile("", "x"));
        assertFalse(refused.getBoolean("saved"));
        // Refusal comes back as JSON with saved false and an error message, not as an exception.
        assertEquals("导出失败：文件名为空", refused.getString("error"));
    }
}
