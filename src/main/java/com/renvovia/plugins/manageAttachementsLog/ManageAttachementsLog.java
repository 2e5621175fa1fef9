/*
 * Cordova plugin that returns stored session log payloads to JavaScript. execute builds a fresh
 * EventUploader on the activity and saves the callback in fields, then sendLog or sendAllLogs
 * queries the store and reads column 2 of each row. getLog answers with one content's payload and
 * getAllLogs with all payloads joined by commas; empty results become "no data" errors.
 */
package com.renvovia.plugins.manageAttachementsLog;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.valvotix.CrossHtmlVideo.EventUploader;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class ManageAttachementsLog extends CordovaPlugin {
    Cursor cursor;
    EventUploader store;
    /**
     * callback and store are assigned only inside execute, so sendLog and sendAllLogs must run
     * after it; each new call replaces the previous callback.
     */
    CallbackContext callback;
    Context appContext;

    public void sendLog(String content_id) {
        String event_data = "";
        // An empty content_id skips the query and fails with "content_id null".
        if (!content_id.equalsIgnoreCase("")) {
            cursor = store.getSessionLogsByContent(content_id);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    // Each pass overwrites event_data, so only the last row's column 2 survives:
                    // rows "a" then "b" reply "b".
                    do
                    {
                        event_data = cursor.getString(2);
                    }while (cursor.moveToNext());
                }
                cursor.close();
                // A last value of "" counts as no data even though rows existed.
                if(!event_data.equalsIgnoreCase("")) {
                    callback.success(event_data);
                }else{
                    callback.error("no data");
                }
            } else {
                callback.error("no data");
            }
        } else {
            callback.error("content_id null");
        }
    }

    public void sendAllLogs(){
        List<String> event_data = new ArrayList<String>();
        cursor = store.getSessionLogs();
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do
                {
                    event_data.add(cursor.getString(2));
                }while (cursor.moveToNext());
            }
            cursor.close();
            if(!event_data.isEmpty()) {
                // Backslash-quote pairs are removed after joining, so payloads {\"k\":1} and
                // {\"k\":2} become {k:1},{k:2}.
                String result = TextUtils.join(",",event_data).replace("\\\"","");
                callback.success(result);
                // After success, the same string is also sent as an OK PluginResult marked
                // keep-callback; the error branches below mirror this with "no data".
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
                pluginResult.setKeepCallback(true);
                callback.sendPluginResult(pluginResult);
            }else{
                callback.error("no data");
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "no data");
                pluginResult.setKeepCallback(true);
                callback.sendPluginResult(pluginResult);
            }
        }else{
            callback.error("no data");
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "no data");
            pluginResult.setKeepCallback(true);
            callback.sendPluginResult(pluginResult);
        }
    }

    @Override
    public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("getLog")) {

            callback = callbackContext;
            appContext = cordova.getActivity();
            store = new EventUploader(appContext);

            // data.getString(0) throws JSONException on an empty array, and execute passes it on
            // to Cordova.
            String rawData = data.getString(0);
            sendLog(rawData);

        } else if (action.equals("getAllLogs")) {

            callback = callbackContext;
            appContext = cordova.getActivity();
            store = new EventUploader(appContext);

            // getAllLogs still reads the first argument, so an empty array throws here even though
            // sendAllLogs takes no input.
            String rawData = data.getString(0);
            sendAllLogs();

        } else {
            return false;
        }
        return true;
    }
}
