/*
 * Cordova plugin that opens a native image screen: execute routes "showImage" to openImage, which
 * starts ImageViewActivity with the first JavaScript argument as the image URL, and answers any
 * other action with an "Invalid action" error.
 */
package com.renvovia.plugins.imageViewer;

import android.content.Intent;

import ibase.android.sunpharmashine.ImageViewer.ImageViewActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class ImageViewer extends CordovaPlugin {

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        // Returns true for every action, so Cordova never raises its own invalid-action result;
        // the error callback below carries it instead.
        switch (action) {
            case "showImage":
                openImage(args, callbackContext);
                break;
            default:
                callbackContext.error("Invalid action");
                break;
        }
        return true;
    }

    private void openImage(JSONArray args, CallbackContext callbackContext) {
        try {
            // getString(0) throws JSONException on an empty array, and the catch only prints it,
            // so the callback gets no reply in that case.
            Object data = args.getString(0);
            if(args.length() > 0 ) {
                Intent intent  = new Intent(cordova.getActivity(), ImageViewActivity.class);
                intent.putExtra("url" , args.getString(0));
                cordova.getActivity().startActivity(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
