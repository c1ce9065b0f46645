/*
 * JavaScript interface EchoFileExport: writes a text file that the page gives into the public
 * Downloads folder and answers with {"saved": true, "name", "path"} or {"saved": false, "error"}.
 * Only the last part of the given name is used, so the file always lands in Downloads.
 */
package unnamed;

import android.os.Environment;
import android.webkit.JavascriptInterface;

import com.echo.personaldata.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class FileExportBridge {
    public final MainActivity activity;

    public FileExportBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String exportTextFile(String fileName, String content) {
        JsonBuilder result = new JsonBuilder();
        try {
            String name = fileName == null ? "" : new File(fileName).getName();
            if (name.isEmpty()) {
                throw new IOException("文件名为空");
            }
            File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("无法打开下载目录");
            }
            File target = new File(directory, name);
            try (OutputStream output = new FileOutputStream(target)) {
                output.write((content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
            }
            result.putBoolean("saved", true);
            result.putString("name", name);
            result.putString("path", target.getAbsolutePath());
        } catch (Exception error) {
            result.putBoolean("saved", false);
            result.putString("error", "导出失败：" + error.getMessage());
        }
        return result.toString();
    }
}
