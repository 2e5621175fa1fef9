/*
 * Cordova plug-in whose "startService" action starts AutoSyncService from the hosting activity. It
 * reports OK to the JavaScript caller, or IO_EXCEPTION if starting the service throws.
 */
package com.renvovia.plugins.autoSyncWakeUp;

import android.annotation.SuppressLint;
import android.content.Intent;

import timber.log.Timber;

import ibase.android.sunpharmashine.autoSyncing.AutoSyncService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class AutoSyncWakeUp extends CordovaPlugin {
    @SuppressLint("NewApi")
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if (action.equals("startService")) {
            try {
                cordova.getActivity().startService(new Intent(cordova.getContext(), AutoSyncService.class));
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
            } catch (Exception e) {
                try {
                    Timber.e(e);
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION));
                } catch (Exception ex) {
                    // Reached only if logging or sending the IO_EXCEPTION result throws itself;
                    // only then does the call return false.
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
                    return false;
                }
            }
            return true;
        }
        // Any other action returns false without sending a result, and Cordova reports it as an
        // invalid action.
        return false;
    }
}
