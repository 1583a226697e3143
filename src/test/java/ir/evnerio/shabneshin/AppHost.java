/*
 * Boots MainActivity under Robolectric before each test and drives it as the page would. call
 * posts a plugin message through the WebView's androidBridge interface, idle drains every looper
 * so the plugin's work and reply run, and results picks the fromNative replies out of the scripts
 * the recording shadow captured. The script list is static and shared by all tests, so startApp
 * empties it first and every scripts() read empties it again.
 */
package ir.evnerio.shabneshin;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test host: starts MainActivity under Robolectric as Android would, and talks to it as the page
 * does, through the Capacitor bridge's message handler on the WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.NoServiceWorkers.class, AppHost.RecordingWebView.class})
public abstract class AppHost {
    /** Robolectric's host has no WebView provider, which the Bridge's service worker setup asks for. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // A fresh stub on every call: settings come back as null and any client passed in is
            // dropped.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Keeps every script the native side runs in the WebView, in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it is shared across WebViews and tests; only startApp and scripts() empty it.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The parent shadow still handles the call before it is recorded, so Robolectric's own
            // evaluateJavascript behaviour is kept.
            super.evaluateJavascript(script, callback);
            scripts.add(script);
        }
    }

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() {
        RecordingWebView.scripts.clear();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "140.0.7339.0";
        // Registered before setup, because the WebView is created during setup.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Drains start-up work, then drops the scripts it produced, so each test starts with an
        // empty record.
        idle();
        scripts();
    }

    protected WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Runs what the main and plugin threads have queued. */
    protected static void idle() {
        // Three passes because idling one looper can post work to another, such as a plugin thread
        // replying on the main thread; work posted after the third pass stays queued.
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
    }

    /** Sends a plugin call as the page's Capacitor bridge posts it. */
    protected void call(String callbackId, String pluginId, String methodName, String options) throws Exception {
        // options must be JSON object text, e.g. "{}" for none, or the JSONObject constructor
        // throws.
        JSONObject message = new JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", new JSONObject(options));
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        // Idling here means the reply is already recorded when call returns.
        idle();
    }

    /** The scripts sent to the WebView since the last call, then forgotten. */
    protected static List<String> scripts() {
        // Copy, then clear: the caller keeps the copy and later scripts start a fresh record.
        List<String> sent = new ArrayList<>(RecordingWebView.scripts);
        RecordingWebView.scripts.clear();
        return sent;
    }

    /** The plugin results and events that reached the page, as Capacitor.fromNative gets them. */
    protected static List<JSONObject> results() throws Exception {
        List<JSONObject> results = new ArrayList<>();
        String prefix = "window.Capacitor.fromNative(";
        for (String script : scripts()) {
            if (script.startsWith(prefix)) {
                // Cuts the prefix and the final ")", so "window.Capacitor.fromNative({...})"
                // yields "{...}"; other scripts are skipped but still consumed from the record.
                results.add(new JSONObject(script.substring(prefix.length(), script.length() - 1)));
            }
        }
        return results;
    }
}
