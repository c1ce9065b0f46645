/*
 * Records every script the app hands to a WebView under Robolectric, so tests can wait for one.
 * start clears the record and brings MainActivity up. await then idles the main looper and scans
 * the record until one script holds every given part. Callbacks passed with scripts are never
 * called, so the page returns no value.
 */
package com.echo.personaldata;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Test helper: records every script the app runs in its WebView, and waits for one. */
@Implements(WebView.class)
public class Page extends ShadowWebView {
    /**
     * Static, so it outlives a single test; start clears it before each activity is built.
     */
    static final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (scripts) {
            scripts.add(script);
        }
    }

    static ActivityController<MainActivity> start() {
        synchronized (scripts) {
            scripts.clear();
        }
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper until a script containing every given part has run; returns it. */
    static String await(String... parts) {
        // Polls for up to 10 seconds, idling the looper first so posted work can run. An empty
        // parts list matches the first recorded script.
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (scripts) {
                for (String script : scripts) {
                    boolean all = true;
                    for (String part : parts) {
                        all &= script.contains(part);
                    }
                    if (all) {
                        return script;
                    }
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException error) {
                // An interrupted wait fails the test instead of returning early.
                throw new AssertionError(error);
            }
        }
        throw new AssertionError("no script with " + String.join(" + ", parts) + " in " + scripts);
    }
}
