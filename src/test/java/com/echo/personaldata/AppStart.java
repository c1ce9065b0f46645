/*
 * Starts MainActivity under Robolectric with the Page shadow and prints, without asserting, the
 * loaded URL, the bundled index.html, the class behind each JavaScript interface, the offline
 * recognition component and the voice bridge's two status strings.
 */
package com.echo.personaldata;

import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** The README's start: launches MainActivity under Robolectric and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = Page.start().get();
        ShadowWebView page = shadowOf(activity.bridge.webView);
        System.out.println("page: " + page.getLastLoadedUrl());
        try (InputStream input = activity.getAssets().open("public/index.html")) {
            System.out.println(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        // getJavascriptInterface gives null for a name never added, so an absent interface stops
        // the run here with NullPointerException.
        for (String name : new String[] {"EchoVoiceDirect", "EchoCompanionNative", "EchoFileExport", "EchoNetwork", "EchoPlugins"}) {
            System.out.println("interface " + name + ": " + page.getJavascriptInterface(name).getClass().getName());
        }
        System.out.println("component EchoOfflineRecognition: " + activity.bridge.getService("EchoOfflineRecognition"));
        System.out.println("EchoVoiceDirect.status(): " + activity.voiceBridge.status());
        System.out.println("EchoVoiceDirect.modelStatus(): " + activity.voiceBridge.modelStatus());
    }
}
