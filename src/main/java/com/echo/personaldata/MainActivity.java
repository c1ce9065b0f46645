/*
 * Hosts the web app and links it to native features. onCreate draws the window edge to edge,
 * chooses a system-bar controller by SDK level and caches it in the static SystemBars.controller.
 * It then registers offline speech recognition and exposes four JavaScript interfaces on the
 * WebView. A companion_action extra from a notification or widget is forwarded to the page after a
 * delay, both on creation and in onNewIntent. EchoNetworkBridge lets page scripts make HTTP
 * requests on worker threads; each result is returned by calling window.EchoNetworkEvents.callback
 * on the UI thread.
 */
package com.echo.personaldata;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import unnamed.BaseActivity;
import unnamed.CompanionBridge;
import unnamed.DeferredCompanionAction;
import unnamed.EdgeController;
import unnamed.EdgeControllerApi28;
import unnamed.EdgeControllerApi29;
import unnamed.EdgeControllerApi30;
import unnamed.EdgeControllerApi35;
import unnamed.EdgeToEdgeApplier;
import unnamed.EdgeToEdgeView;
import unnamed.EventSinkHolder;
import unnamed.ColorPair;
import unnamed.ColorState;
import unnamed.FileExportBridge;
import unnamed.JsonArray;
import unnamed.JsonBuilder;
import unnamed.SpeechBridge;
import unnamed.SystemBars;

public class MainActivity extends BaseActivity {
    public static final int DEFAULT_INDEX = 0;
    public SpeechBridge voiceBridge;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ColorPair statusBarColors = new ColorPair(Color.TRANSPARENT, Color.TRANSPARENT, new ColorState());
        ColorPair navigationBarColors = new ColorPair(SystemBars.defaultLightScrim, SystemBars.defaultDarkScrim, new ColorState());
        View decorView = getWindow().getDecorView();
        EdgeController controller = SystemBars.controller;
        // The controller is chosen once per process and then reused from the static field. SDK 35
        // and above, 30 to 34, 29, and 28 each get their own class; anything older gets the base
        // EdgeController.
        if (controller == null) {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= 35) {
                controller = new EdgeControllerApi35();
            } else if (sdk >= 30) {
                controller = new EdgeControllerApi30();
            } else if (sdk >= 29) {
                controller = new EdgeControllerApi29();
            } else if (sdk >= 28) {
                controller = new EdgeControllerApi28();
            } else {
                controller = new EdgeController();
            }
            SystemBars.controller = controller;
        }
        EdgeToEdgeApplier applier = new EdgeToEdgeApplier(controller, statusBarColors, navigationBarColors, this, decorView, (byte) 0);
        ViewGroup decorGroup = (ViewGroup) decorView;
        // Only one helper view, tagged with the controller, is attached to the decor view.
        boolean attached = false;
        for (int index = 0; index < decorGroup.getChildCount(); index++) {
            View child = decorGroup.getChildAt(index);
            // getChildAt returns null only for an index outside the range, so a null here is
            // reported as an index error.
            if (child == null) {
                throw new IndexOutOfBoundsException();
            }
            if (child.getTag() instanceof EdgeController) {
                attached = true;
                break;
            }
        }
        if (!attached) {
            View helperView = new EdgeToEdgeView(applier, decorGroup.getContext());
            // The scan above looks for this tag, so a later pass over the same decor view finds it
            // and does not add a second helper.
            helperView.setTag(controller);
            // The helper only carries the applier; it is hidden and never draws.
            helperView.setVisibility(View.GONE);
            helperView.setWillNotDraw(true);
            decorGroup.addView(helperView);
        }
        // The applier runs once now, and the controller then applies its settings to the window.
        applier.run();
        controller.applyToWindow(getWindow());
        // Registers the plugin only when no service of that name exists yet, so it is never
        // registered twice.
        if (bridge.getService("EchoOfflineRecognition") == null) {
                bridge.registerService(EchoOfflineRecognition.class);
        }
        voiceBridge = new SpeechBridge(this);
        // Page scripts see each object under the given window name, such as
        // window.EchoVoiceDirect. Only methods marked @JavascriptInterface can be called from the
        // page.
        bridge.webView.addJavascriptInterface(voiceBridge, "EchoVoiceDirect");
        bridge.webView.addJavascriptInterface(new CompanionBridge(this), "EchoCompanionNative");
        bridge.webView.addJavascriptInterface(new FileExportBridge(this), "EchoFileExport");
        bridge.webView.addJavascriptInterface(new EchoNetworkBridge(), "EchoNetwork");
        EchoOfflineRecognition offlineRecognition = voiceBridge.getOfflineRecognition();
        // Offline recognition can be absent. When it is present, its events go straight to
        // voiceBridge through the holder.
        if (offlineRecognition != null) {
            offlineRecognition.setDirectEventSink(new EventSinkHolder(voiceBridge));
        }
        // A cold start waits 800 ms before dispatching, while a re-delivered intent in onNewIntent
        // waits 120 ms.
        dispatchCompanionAction(getIntent(), 800L);
    }

    public static final int REQUEST_SPEECH_INPUT = 8112;

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Notification and widget taps use SINGLE_TOP, so a running activity gets the tap here.
        // setIntent makes getIntent return this newer intent.
        setIntent(intent);
        dispatchCompanionAction(intent, 120L);
    }

    public final void dispatchCompanionAction(Intent intent, long delayMillis) {
        if (intent == null) return;
        String action = intent.getStringExtra("companion_action");
        if (action == null || action.isEmpty()) return;
        // Removing the extra before posting means a second call with this same Intent object finds
        // no action and returns early.
        intent.removeExtra("companion_action");
        // The action runs on the WebView's UI thread after the delay. The activity is passed in,
        // so the deferred task can reach it.
        bridge.webView.postDelayed(new DeferredCompanionAction(this, action, (byte) 5), delayMillis);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, or a missing voiceBridge, fall through to the base class unchanged.
        if (requestCode != REQUEST_SPEECH_INPUT || voiceBridge == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (resultCode != RESULT_OK || data == null) {
            // Errors go back as the third argument with a null payload. A cancelled dialog and an
            // empty result each send their own message.
            voiceBridge.postCallback("system", null, "已取消系统语音输入");
            return;
        }
        java.util.ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (results == null || results.isEmpty()) {
            voiceBridge.postCallback("system", null, "系统语音没有返回识别结果");
            return;
        }
        // Success sends a payload whose matches key holds the whole result list, with a null
        // error.
        JsonBuilder payload = new JsonBuilder();
        payload.put("matches", new JsonArray(results));
        voiceBridge.postCallback("system", payload.toString(), null);
    }

    @Override
    public final void onDestroy() {
        // The speech session is reset before the base teardown runs, while the activity is still
        // intact.
        if (voiceBridge != null) voiceBridge.resetSession();
        super.onDestroy();
    }

        /**
         * An inner class, so its methods can use the activity's permission calls, runOnUiThread
         * and bridge.
         */
        public final class EchoNetworkBridge {
                private EchoNetworkBridge() {}

                @JavascriptInterface
                public boolean hasLocalNetworkPermission() {
                        // Below SDK 37 the permission is reported as granted without any check.
                        if (Build.VERSION.SDK_INT < 37) return true;
                        return checkSelfPermission("android.permission.ACCESS_LOCAL_NETWORK") == PackageManager.PERMISSION_GRANTED;
                }

                @JavascriptInterface
                public void requestLocalNetworkPermission() {
                        if (hasLocalNetworkPermission()) {
                                return;
                        }
                        // @JavascriptInterface methods are called off the UI thread, so the
                        // permission request is moved to the UI thread. It uses request code 8114.
                        runOnUiThread(() -> requestPermissions(
                                new String[] {"android.permission.ACCESS_LOCAL_NETWORK"},
                                8114
                        ));
                }

                @JavascriptInterface
                public void request(String eventId, String method, String url, String headers, String body) {
                        // String.valueOf turns a null eventId or url into the text "null". A null
                        // url therefore fails URL parsing and comes back as an error result. A
                        // null method, headers or body becomes empty.
                        final String safeEventId = String.valueOf(eventId);
                        final String safeMethod = method == null ? "" : method;
                        final String safeUrl = String.valueOf(url);
                        final String safeHeaders = headers == null ? "" : headers;
                        final String safeBody = body == null ? "" : body;
                        // Each call starts its own named thread and returns at once; the result
                        // arrives later through dispatchNetworkResult.
                        Thread worker = new Thread(
                                () -> executeRequest(safeEventId, safeMethod, safeUrl, safeHeaders, safeBody),
                                "echo-sync-http"
                        );
                        worker.start();
                }

                private void executeRequest(String eventId, String method, String urlText, String headersText, String body) {
                        HttpURLConnection connection = null;
                        try {
                                URL url = new URL(urlText);
                                String protocol = url.getProtocol();
                                // Only http and https pass, so schemes such as file or ftp are
                                // rejected before any connection opens.
                                if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                                        throw new IllegalArgumentException("只允许 http 或 https 同步地址");
                                }
                                byte[] requestBytes = body.getBytes(StandardCharsets.UTF_8);
                                // The limit counts UTF-8 bytes, not characters. For example,
                                // 700,000 Chinese characters take 2,100,000 bytes and are
                                // rejected.
                                if (requestBytes.length > 2_000_000) {
                                        throw new IllegalArgumentException("同步请求内容过大");
                                }
                                connection = (HttpURLConnection) url.openConnection();
                                // An empty method means GET. setRequestMethod throws for a method
                                // it does not support, and the catch below reports it.
                                connection.setRequestMethod(method == null || method.isEmpty() ? "GET" : method);
                                connection.setConnectTimeout(12_000);
                                connection.setReadTimeout(30_000);
                                connection.setUseCaches(false);
                                connection.setRequestProperty("Accept", "application/json");
                                // headersText must be a JSON object; invalid text throws
                                // JSONException, which is reported as an error. Custom headers are
                                // set after Accept, so an Accept key here replaces the default.
                                // All headers are set before the body is written, since properties
                                // can't change once the output stream is open.
                                JSONObject headers = new JSONObject(headersText == null || headersText.isEmpty() ? "{}" : headersText);
                                java.util.Iterator<String> keys = headers.keys();
                                while (keys.hasNext()) {
                                        String key = keys.next();
                                        connection.setRequestProperty(key, headers.optString(key, ""));
                                }
                                // An empty body writes nothing, so doOutput stays false and the
                                // method's default handling applies.
                                if (!body.isEmpty()) {
                                        connection.setDoOutput(true);
                                        try (OutputStream output = connection.getOutputStream()) {
                                                output.write(requestBytes);
                                        }
                                }
                                int status = connection.getResponseCode();
                                String contentType = connection.getHeaderField("Content-Type");
                                // For 400 and above the body is read from the error stream, which
                                // may be null; readStream then returns an empty string.
                                InputStream stream = status >= 400
                                        ? connection.getErrorStream()
                                        : connection.getInputStream();
                                String responseText = readStream(stream);
                                // An empty error string marks a completed exchange, even when the
                                // status is 4xx or 5xx. A missing Content-Type falls back to JSON
                                // with UTF-8.
                                dispatchNetworkResult(eventId, status, contentType == null
                                        ? "application/json; charset=utf-8"
                                        : contentType, responseText, "");
                        } catch (Exception error) {
                                // Every failure, from parsing the URL to reading the response, is
                                // reported as status 0 with an empty body. The error text is the
                                // exception's simple class name, a colon and its message, for
                                // example "MalformedURLException: " followed by the message.
                                dispatchNetworkResult(eventId, 0, "application/json; charset=utf-8", "", error.getClass().getSimpleName() + ": " + error.getMessage());
                        } finally {
                                // Runs on both the success and failure paths, so the connection is
                                // always released.
                                if (connection != null) connection.disconnect();
                        }
                }

                private String readStream(InputStream stream) throws IOException {
                        if (stream == null) return "";
                        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                                byte[] buffer = new byte[16_384];
                                int read;
                                // read returns -1 at end of stream with this non-empty buffer,
                                // which ends the loop.
                                while ((read = input.read(buffer)) > 0) {
                                        output.write(buffer, 0, read);
                                }
                                // Decoding happens only after all bytes are collected, so a
                                // multi-byte UTF-8 character split across two 16 KB reads still
                                // decodes correctly.
                                return output.toString(StandardCharsets.UTF_8.name());
                        }
                }

                private void dispatchNetworkResult(String eventId, int status, String contentType, String body, String error) {
                        // JSONObject.quote turns each string into an escaped, quoted literal, so
                        // quotes or newlines in the body can't break the script. The leading
                        // window.EchoNetworkEvents&& check makes the call do nothing if the page
                        // has not defined the handler.
                        String script = "window.EchoNetworkEvents&&window.EchoNetworkEvents.callback(" +
                                        JSONObject.quote(eventId) + "," +
                                        status + "," +
                                        JSONObject.quote(contentType) + "," +
                                        JSONObject.quote(body) + "," +
                                        JSONObject.quote(error) + ");";
                        // executeRequest runs on a worker thread, and evaluateJavascript must be
                        // called on the WebView's thread, so the script is posted there.
                        bridge.webView.post(() -> bridge.webView.evaluateJavascript(script, null));
                }
        }
}
