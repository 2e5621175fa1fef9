/*
 * Cordova plugin handler: a getIndexData call is acknowledged with a true return, and any other
 * action gets an INVALID_ACTION result and a false return.
 */
package com.renvovia.plugins.presentation;

import android.annotation.SuppressLint;

import timber.log.Timber;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class IndexData extends CordovaPlugin {	
	@SuppressLint("NewApi")
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		if (action.equals("getIndexData")) {
			try {
				String logStr = ":"+ args;
			} catch (Exception e) {
				Timber.e(e);
				// Only a failure while building the string reaches here, and JavaScript then
				// receives IO_EXCEPTION.
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION));
			}
			return true;
		} else if(action.equals("getIndexData")){
			String logStr = ":"+ args.toString();
					
		} else {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
		}
		return false;
	}
}
