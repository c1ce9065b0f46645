/*
 * Joins the activity's WebView to its components. Components are registered by the name in their
 * CapacitorPlugin annotation and created on first use. The page calls a component's PluginMethod
 * through the EchoPlugins interface (call), and answers and listener events come back as scripts
 * run in the web view: window.EchoPluginEvents.callback(callbackId, data, error) and
 * window.EchoPluginEvents.dispatch(componentName, eventName, data).
 */
package unnamed;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public final class WebBridge {
    public final Activity activity;
    public final WebView webView;
    /**
     * Keyed by annotation name in registration order, which destroy follows; registering the same
     * name again replaces the entry. Every access locks the map itself.
     */
    private final LinkedHashMap<String, ComponentEntry> entries = new LinkedHashMap<>();

    public WebBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public Component getService(String name) {
        ComponentEntry entry = findEntry(name);
        // Null both for an unknown name and for an entry whose instance is not yet set.
        return entry == null ? null : entry.instance;
    }

    public void registerService(Class<? extends Component> type) {
        // A class without the CapacitorPlugin annotation throws NullPointerException here, before
        // anything is stored.
        ComponentEntry entry = new ComponentEntry(this, type.getAnnotation(CapacitorPlugin.class).name(), type);
        synchronized (entries) {
            entries.put(entry.name, entry);
        }
        // load runs outside the lock, after the entry is already visible to findEntry.
        entry.load();
    }

    public ComponentEntry findEntry(String name) {
        synchronized (entries) {
            return entries.get(name);
        }
    }

    @JavascriptInterface
    public void call(String componentName, String methodName, String optionsJson, String callbackId) {
        PluginInvocation invocation = null;
        try {
            // Null or empty options become {}; malformed JSON throws before invocation exists, so
            // the catch block builds one with empty options only to reject.
            JSONObject options = new JSONObject(optionsJson == null || optionsJson.isEmpty() ? "{}" : optionsJson);
            invocation = new PluginInvocation(this, callbackId, options);
            ComponentEntry entry = findEntry(componentName);
            if (entry == null) {
                throw new IllegalArgumentException("未注册的组件：" + componentName);
            }
            Component component = entry.instance != null ? entry.instance : entry.load();
            // getMethod finds only public methods taking one PluginInvocation; a method without
            // PluginMethod is refused with the same NoSuchMethodException.
            Method method = component.getClass().getMethod(methodName, PluginInvocation.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                throw new NoSuchMethodException(methodName);
            }
            method.invoke(component, invocation);
        } catch (Exception error) {
            // An exception thrown inside the invoked method arrives wrapped in
            // InvocationTargetException, so its cause's text is preferred; without a cause, as for
            // NoSuchMethodException, the error's own text is sent.
            String message = error.getCause() != null ? error.getCause().toString() : error.toString();
            if (invocation == null) {
                invocation = new PluginInvocation(this, callbackId, new JSONObject());
            }
            invocation.reject(message, null, null);
        }
    }

    public void evaluate(String script) {
        // Posting puts the script on the web view's thread whichever thread calls; no result
        // callback is given.
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    /**
     * Only entries whose instance was created get handleOnDestroy; entries are not removed.
     */
    public void destroy() {
        synchronized (entries) {
            for (ComponentEntry entry : entries.values()) {
                if (entry.instance != null) {
                    entry.instance.handleOnDestroy();
                }
            }
        }
    }
}
