/*
 * Cordova plugin whose one handled action, "openVisionSenseCamera", only shows a "not available"
 * alert. Every call stores its callback in a static field. That lets the static sendResult and
 * onActivityResult (request code 9001) push later OK results back to JavaScript. Each result keeps
 * the callback open, so several results can reach the same caller.
 */
package com.renvovia.plugins.VisionSenseCamera;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import timber.log.Timber;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class VisionSenseCamera extends CordovaPlugin{


    /**
     * Shared static, overwritten by every execute call, so results always go to the most recent
     * caller; it is null until execute has run once, so sendResult and onActivityResult rely on
     * that having happened.
     */
    static CallbackContext callbackContext;

    public static void sendResult(String result) {
        PluginResult screenshotResult = new PluginResult(PluginResult.Status.OK,result);
        // Keeping the callback lets further results arrive on this same JavaScript callback
        // instead of closing it after the first.
        screenshotResult.setKeepCallback(true);
        callbackContext.sendPluginResult(screenshotResult);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        VisionSenseCamera.callbackContext = callbackContext;
        if (action.equals("openVisionSenseCamera")) {


            new AlertDialog.Builder( this.cordova.getContext())
                    .setTitle( "Alert" )
                    .setMessage( "This feature is not available in this version" )
                    .setPositiveButton( "Ok" , null )
                    .show();


        }
        // Returns true for every action, so an unknown action is never reported to JavaScript as
        // invalid and simply gets no reply.
        return true;
    }
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {

        super.initialize(cordova, webView);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Timber.d("requestCode " + requestCode + "|| resultCode " + resultCode);
        // Only request code 9001 is handled; the result is the "filePath" extra, and a null Intent
        // (for example a cancelled activity) sends nothing back.
        if (requestCode == 9001) {
            if (data != null) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,data.getStringExtra("filePath"));
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);

            }
        }


    }
}
