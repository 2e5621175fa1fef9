/*
 * Cordova plug-in that returns true for "encrypt" and "decrypt" and false for any other action,
 * sending no result in either case. Each call stores the application context and opens the "safe"
 * preferences. The cache map is created on first use and kept across calls.
 */
package com.renvovia.plugins.filesecurity;

import android.content.Context;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class Safe extends CordovaPlugin {
    private Context appContext;
    HashMap<String,String> cache;
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        webView.getResourceApi();
        appContext = cordova.getActivity().getApplicationContext();

        if(cache == null){
            cache = new HashMap<String, String>();
        }
        appContext.getSharedPreferences("safe", Context.MODE_PRIVATE);
        if (action.equals("encrypt") || action.equals("decrypt")){
            return true;
        }
        return false;
    }
}
