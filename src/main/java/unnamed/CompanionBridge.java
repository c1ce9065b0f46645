/*
 * JavaScript interface EchoCompanionNative: the page loads and saves the companion's preferences,
 * which schedules its reminders, and saves the content that reminders and the widget show. Saving
 * answers with {"saved": true} or {"saved": false, "error": text}.
 */
package unnamed;

import android.webkit.JavascriptInterface;

import com.echo.personaldata.EchoCompanionWidgetProvider;
import com.echo.personaldata.MainActivity;

import org.json.JSONObject;

public final class CompanionBridge {
    public final MainActivity activity;

    public CompanionBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String loadPreferences() {
        return CompanionStorage.loadPreferences(activity).toString();
    }

    @JavascriptInterface
    public String savePreferences(String json) {
        try {
            CompanionStorage.savePreferences(activity, new JSONObject(json));
            return saved(null);
        } catch (Exception error) {
            return saved("伙伴设置保存失败：" + error.getMessage());
        }
    }

    @JavascriptInterface
    public String saveContent(String json) {
        try {
            CompanionStorage.saveCompanionContent(activity, new JSONObject(json));
            EchoCompanionWidgetProvider.refreshWidgets(activity);
            return saved(null);
        } catch (Exception error) {
            return saved("伙伴内容保存失败：" + error.getMessage());
        }
    }

    private static String saved(String error) {
        JsonBuilder result = new JsonBuilder();
        result.putBoolean("saved", error == null);
        if (error != null) {
            result.putString("error", error);
        }
        return result.toString();
    }
}
