/*
 * Serves the bundled asset privateInfo.json to JavaScript. getPrivateInfo reads the file into one
 * string, checks that it parses as a JSON object and returns its serialized form as the success
 * payload. Other actions return false without sending any result.
 */
package com.renvovia.plugins.privateInfo;

import android.annotation.SuppressLint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivateInfo extends CordovaPlugin {
	@SuppressLint("NewApi")
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		if (action.equals("getPrivateInfo")) {
			BufferedReader bufferedReader = null;
			try {
				StringBuffer buffer = new StringBuffer();
				try {
					bufferedReader = new BufferedReader(new InputStreamReader(	this.cordova.getActivity().getAssets().open("privateInfo.json")));
					String line = "";
					// Lines are joined with no separator, so the lines {, "a":1 and } become
					// {"a":1}. This still parses because JSON line breaks are only whitespace.
					while ((line = bufferedReader.readLine()) != null) {
						buffer.append(line);
					}
				} catch (IOException e) {
					callbackContext.error("Exception while reading data");
				} finally {
					if (bufferedReader != null) {
						try {
							bufferedReader.close();
						} catch (IOException e) {
							callbackContext.error("Exception while closing bufferreader");
						}
					}
				}

				try {
					// Parsing and re-serializing makes the payload compact JSON. A file that is
					// not a single JSON object ends in JSON_EXCEPTION instead.
					callbackContext.success(new JSONObject(String.valueOf(buffer)).toString());
					return true;
				} catch (JSONException e) {
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
					return true;
				}
			} catch (Exception e1) {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
			}
			return true;
		}
		return false;
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}

}
