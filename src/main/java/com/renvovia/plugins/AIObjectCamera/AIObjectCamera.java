/*
 * Cordova plugin that, on the captureImage action, opens CaptureActivity from a background thread
 * and later passes the path it returns back to JavaScript. execute stores the caller's callback
 * context in a field, and onActivityResult answers through that field, so each call replaces the
 * context that the next result will reach.
 */
package com.renvovia.plugins.AIObjectCamera;

import android.content.Intent;

import timber.log.Timber;

import ibase.android.sunpharmashine.detection.CaptureActivity;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class AIObjectCamera extends CordovaPlugin {
    CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        if (action.equals("captureImage")) {
            // The activity start is queued on Cordova's thread pool, so execute returns before
            // CaptureActivity opens.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        launchCamera(callbackContext);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // true is returned for every action; only captureImage starts anything.
        return true;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Timber.d("requestCode " + requestCode + "|| resultCode " + resultCode);
        // resultCode is logged but not checked: any non-null intent with request code 9001 is
        // answered with its filePath extra, which is null if the extra is absent.
        if (requestCode == 9001 && intent != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, intent.getStringExtra("filePath"));
            // Keeping the callback lets the same JavaScript callback receive further results.
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        }

    }

    private void launchCamera(CallbackContext callbackContext) throws IOException {
        Intent intent = new Intent(this.cordova.getActivity(), CaptureActivity.class);
        cordova.startActivityForResult(this, intent, 9001);
    }


}
