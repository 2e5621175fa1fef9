package ibase.android.sunpharmashine;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.ValueCallback;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BaseE12 whose web view records what the native side hands the web app: the JavaScript it sends
 * and each plug-in result by callback id. The web view runs no JavaScript here, so a test plays
 * the web app's part and calls plug-ins as cordova.exec does.
 */
public class RecordingBaseE12 extends BaseE12 {
    public final List<String> javascript = new ArrayList<>();
    public final Map<String, PluginResult> results = new HashMap<>();
    /** Scripts the native side evaluated, in order, and the callbacks waiting for their values. */
    public final List<String> evaluated = new ArrayList<>();
    private final Map<String, ValueCallback<String>> pending = new HashMap<>();
    private int callbackIds;

    @Override
    protected CordovaWebView makeWebView() {
        return new CordovaWebViewImpl(makeWebViewEngine()) {
            @Override
            public void sendJavascript(String statement) {
                javascript.add(statement);
                super.sendJavascript(statement);
            }

            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.put(callbackId, result);
                super.sendPluginResult(result, callbackId);
            }
        };
    }

    public CordovaWebView appView() {
        return appView;
    }

    /** The device's answer to a screen this activity started for a result. */
    public void deliverResult(int requestCode, int resultCode, android.content.Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The web view loads no page here, so Cordova's load timeout reports an error some 20 s later,
     * possibly while a later test runs and looks at its own dialogs; that report is left out.
     */
    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
    }

    @Override
    protected CordovaWebViewEngine makeWebViewEngine() {
        return new SystemWebViewEngine(this, preferences) {
            @Override
            public void evaluateJavascript(String js, ValueCallback<String> callback) {
                evaluated.add(js);
                if (callback != null) {
                    pending.put(js, callback);
                }
                super.evaluateJavascript(js, callback);
            }
        };
    }

    /** The web app's value for a script that the native side evaluated (a JSON literal). */
    public void answer(String script, String value) {
        pending.remove(script).onReceiveValue(value);
    }

    /** What cordova.exec(service, action, args) reaches; returns the callback id of the call. */
    public String exec(String service, String action, String jsonArgs) {
        String callbackId = service + (++callbackIds);
        appView.getPluginManager().exec(service, action, callbackId, jsonArgs);
        return callbackId;
    }

    /** The result of a call that a plug-in answers from its thread pool. */
    public PluginResult awaitResult(String callbackId) throws InterruptedException {
        for (int i = 0; i < 100 && !results.containsKey(callbackId); i++) {
            Thread.sleep(50);
        }
        return results.get(callbackId);
    }

    /** The screen a plug-in started for a result from its thread pool. */
    public ShadowActivity.IntentForResult awaitStartedForResult() throws InterruptedException {
        ShadowActivity.IntentForResult started = shadowOf(this).getNextStartedActivityForResult();
        for (int i = 0; i < 100 && (started == null || started.intent.getComponent() == null); i++) {
            Thread.sleep(20);
            started = shadowOf(this).getNextStartedActivityForResult();
        }
        return started;
    }

    /** A string answer as the web app reads it. */
    public String text(String callbackId) throws org.json.JSONException {
        return new org.json.JSONArray("[" + results.get(callbackId).getMessage() + "]").getString(0);
    }

    public boolean sentJavascript(String prefix) {
        for (String statement : javascript) {
            if (statement.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
