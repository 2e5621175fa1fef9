/*
 * Handles Cordova calls to this plug-in: the "autoDownloadData" action hands a SyncDataTask to
 * Cordova's thread pool, which schedules the repeating timer off the WebView thread.
 */
package com.renvovia.plugins.syncData;

import android.content.Context;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

/**
 * Cordova plugin that starts a repeating background timer for the "autoDownloadData" action.
 */
public class SyncDataAction extends CordovaPlugin {
    private boolean started = false;
    private Context getContext()
    {
        return this.cordova.getActivity().getApplicationContext();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)  {
        System.out.println("MILO action[" + action + "]");
        if ("autoDownloadData".equals(action)) {
            System.out.println("autoDownloadData ======1111===");
            this.cordova.getThreadPool().execute(new SyncDataTask(getContext(), action, args, callbackContext));
            System.out.println("autoDownloadData ======1111===");
            started = true;
        }
        // Once any autoDownloadData call has run, the flag stays true, so every later call,
        // whatever its action, also returns true; before that, other actions return false.
        return started;
    }

}
