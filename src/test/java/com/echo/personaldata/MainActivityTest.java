package com.echo.personaldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class MainActivityTest {
    @Test
    public void startShowsPageWithBridgesAndComponent() {
        MainActivity activity = Page.start().get();
        WebView webView = activity.host.webView;
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/public/index.html", shadowOf(webView).getLastLoadedUrl());
        for (String name : new String[] {"EchoVoiceDirect", "EchoCompanionNative", "EchoFileExport", "EchoNetwork"}) {
            assertNotNull(name, shadowOf(webView).getJavascriptInterface(name));
        }
        assertTrue(activity.host.getService("EchoOfflineRecognition") instanceof EchoOfflineRecognition);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }
}
