/*
 * Cordova plugin that, on the open action, starts SceneformActivity with the call's whole argument
 * array as a JSON string and returns the filePath it sends back. The callback context of the
 * latest execute is kept in a field and answered from onActivityResult, so a newer call redirects
 * the pending result.
 */
package com.renvovia.plugins.ARObject;

import android.content.Intent;

import timber.log.Timber;

import ibase.android.sunpharmashine.arcore.SceneformActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class OpenARObject extends CordovaPlugin {
    CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        Timber.d("action: %s args: %s", action, args.length());
        Timber.d("action: %s args: %s", action, args.toString());
        this.callbackContext = callbackContext;
        if (action.equals("open")) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    // Runs on Cordova's thread pool with args captured from execute; true is
                    // returned whatever the action.
                    launchArObject(args);
                }
            });
        }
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
        // resultCode is not checked; request code 9001 with any non-null intent answers OK with
        // the filePath extra and keeps the callback open.
        if (requestCode == 9001 && intent != null) {
            Timber.d("capture_ar_path: " + intent.getStringExtra("filePath"));
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, intent.getStringExtra("filePath"));
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        }
    }

    private void launchArObject(JSONArray args) {
        Intent intent = new Intent(this.cordova.getActivity(), SceneformActivity.class);
        // The activity receives all arguments, not only the first, under the objectArray key.
        intent.putExtra("objectArray", args.toString());
        cordova.startActivityForResult(this, intent, 9001);
    }
}
