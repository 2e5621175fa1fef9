/*
 * Cordova plugin that answers the action "openStoragePermission" by telling JavaScript whether the
 * app may write external storage, and asks the user when it may not. execute saves the callback in
 * a static field and runs the check on Cordova's thread pool. A missing grant starts a system
 * request, and its answer arrives in onRequestPermissionResult, which sends it to that saved
 * callback.
 */
package com.renvovia.plugins.StoragePermission;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class StoragePermission extends CordovaPlugin {


    /**
     * Shared by all instances and overwritten by each execute call, so a permission answer goes to
     * the caller of the most recent action.
     */
    public static CallbackContext callbackContext;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
    }
    @Override
    public void initialize(CordovaInterface cordova,CordovaWebView webView) {
        super.initialize(cordova,webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {





        StoragePermission.callbackContext = callbackContext;

        if (action.equals("openStoragePermission")) {

            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    checkStoragePermission(callbackContext);
                }
            });
        }


        // Returns true for every action; an action other than the one above is sent no result.
        return true;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) {
        // 1001 is the code that requestStoragePermission passes. Only one permission is asked for,
        // so grantResults[0] decides; an empty array, as when the request is cut short, counts as
        // refused.
        if (requestCode == 1001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                PluginResult result = new PluginResult(PluginResult.Status.OK, "Success");
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            } else {
                PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Fail");
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }
        }
    }

    private void checkStoragePermission(CallbackContext callbackContext) {
        // Below API 23 (M), storage access is granted at install, so success is reported without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           if (hasStoragePermission()) {
                PluginResult result = new PluginResult(PluginResult.Status.OK, "Success");
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            } else {
                requestStoragePermission();
            }
        } else {
            PluginResult result = new PluginResult(PluginResult.Status.OK, "Success");
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        }
    }



    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }




    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(cordova.getActivity(),
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
    }
}
