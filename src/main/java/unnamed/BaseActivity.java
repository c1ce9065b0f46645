/*
 * Activity that hosts the app's page in a WebView with JavaScript on and joins it to its
 * components through one WebBridge.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BaseActivity extends Activity {
    public WebBridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        bridge = new WebBridge(this, webView);
        webView.addJavascriptInterface(bridge, "EchoPlugins");
        webView.loadUrl("file:///android_asset/public/index.html");
    }

    @Override
    protected void onDestroy() {
        bridge.destroy();
        super.onDestroy();
    }
}
