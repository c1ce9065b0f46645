/*
 * Checks MainActivity under Robolectric: start-up state of the web view, its loaded page,
 * JavaScript interfaces, the registered component and cutout mode; plugin calls answered through
 * EchoPluginEvents.callback; and the EchoNetwork bridge against a local HTTP server. Answers are
 * checked by waiting for the script the page would receive.
 */
package com.echo.personaldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class MainActivityTest {
    @Test
    public void startShowsPageWithBridgesAndComponent() {
        MainActivity activity = Page.start().get();
        WebView webView = activity.bridge.webView;
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/public/index.html", shadowOf(webView).getLastLoadedUrl());
        for (String name : new String[] {"EchoVoiceDirect", "EchoCompanionNative", "EchoFileExport", "EchoNetwork"}) {
            assertNotNull(name, shadowOf(webView).getJavascriptInterface(name));
        }
        assertTrue(activity.bridge.getService("EchoOfflineRecognition") instanceof EchoOfflineRecognition);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void pluginCallFromPageAnswersThroughPage() {
        MainActivity activity = Page.start().get();
        activity.bridge.call("EchoOfflineRecognition", "available", "{}", "c1");
        // The callback id c1 comes back unchanged, with the data first and null as the error.
        Page.await("EchoPluginEvents.callback(\"c1\",{\"available\":true,\"offline\":true},null)");
        activity.bridge.call("EchoOfflineRecognition", "setDirectEventSink", "{}", "c2");
        // This method must be refused by call, so data is null and the error starts with
        // NoSuchMethodException's text; only a prefix is awaited because the message continues.
        Page.await("EchoPluginEvents.callback(\"c2\",null,\"java.lang.NoSuchMethodException");
    }

    @Test
    public void networkRequestAnswersWithStatusBodyOrError() throws Exception {
        // Port 0 lets the system choose a free port, read back below through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/sync", exchange -> {
            // The handler echoes method, X-Token header and body, so "POST t hi" proves all three
            // were sent.
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Token") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            MainActivity activity = Page.start().get();
            MainActivity.EchoNetworkBridge network = (MainActivity.EchoNetworkBridge) shadowOf(activity.bridge.webView).getJavascriptInterface("EchoNetwork");
            assertTrue(network.hasLocalNetworkPermission());
            network.request("n1", "POST", "http://localhost:" + server.getAddress().getPort() + "/sync", "{\"X-Token\":\"t\"}", "hi");
            // Arguments are id, status, content type, body and an empty error; the slash in
            // text/plain arrives escaped as \/.
            Page.await("EchoNetworkEvents.callback(\"n1\",201,\"text\\/plain\",\"POST t hi\",\"\")");
            network.request("n3", null, "http://localhost:" + server.getAddress().getPort() + "/sync", null, null);
            // A null method is expected to become GET; with no headers the echo shows null for
            // X-Token, and the null body sends nothing.
            Page.await("EchoNetworkEvents.callback(\"n3\",201,\"text\\/plain\",\"GET null \",\"\")");
            network.request("n2", "GET", "ftp://localhost/x", "{}", null);
            // A non-http scheme answers with status 0 and the exception text in the error.
            Page.await("EchoNetworkEvents.callback(\"n2\",0,", "IllegalArgumentException: 只允许 http 或 https 同步地址");
        } finally {
            server.stop(0);
        }
    }
}
