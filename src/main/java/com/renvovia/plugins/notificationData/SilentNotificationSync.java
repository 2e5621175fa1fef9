/*
 * Cordova plugin that lets JavaScript read and delete silent notification records held by
 * EventUploader. Both actions run on Cordova's thread pool, so the database work is off the
 * calling thread and the reply arrives later through the captured callback. initialize creates the
 * store that removal uses, while each read builds a new one from the application context and
 * writes it back to the same field.
 */
package com.renvovia.plugins.notificationData;

import android.content.Context;
import android.database.Cursor;

import com.valvotix.CrossHtmlVideo.EventUploader;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

import timber.log.Timber;

public class SilentNotificationSync extends CordovaPlugin {
    Cursor cursor;
    private EventUploader store;
    Context context;

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {
        Timber.d("action: "+action);
        // Registers this plugin for activity results on every call, before the action is
        // dispatched.
        cordova.setActivityResultCallback(this);
        switch (action) {
            case "getSilentData" :
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        readSilentData(callbackContext);
                    }
                });
                break;
            case "removeSilentData":
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        removeSilentData(callbackContext, args);
                    }
                });
                break;
        }
        return true;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // getAppContext needs this.cordova, which super.initialize assigns.
        super.initialize(cordova, webView);
        // This store serves removeSilentData; readSilentData replaces it with a new instance each
        // time it runs.
        this.store = new EventUploader(getAppContext());
    }

    /**
     * Keeps the application context in the context field as well as returning it.
     */
    private Context getAppContext(){
        context = this.cordova.getActivity().getApplicationContext();
        return context;
    }

    /**
     * Replies with the silent_data values appended back to back with no separator, or the error
     * "No record" when the cursor has no rows; any exception becomes an error carrying its
     * message.
     */
    private void readSilentData(CallbackContext callbackContext) {
        Timber.d(callbackContext.toString());
        try{
            this.store = new EventUploader(getAppContext());
            this.cursor = store.getSilentNotifications();
            StringBuffer stringBuffer = new StringBuffer();
           if (this.cursor.getCount() > 0) {
                for (int i = 0; i < this.cursor.getCount(); i++) {
                    String silent_data =  this.cursor.getString(this.cursor.getColumnIndex("silent_data"));
                    stringBuffer.append(silent_data);
                    this.cursor.moveToNext();
                }
                callbackContext.success(stringBuffer.toString());
            } else {
               Timber.d("no record");
                callbackContext.error("No record");
            }
        } catch(Exception exe){
            Timber.d(exe.getMessage());
            callbackContext.error(exe.getMessage());
        }


    }

    /**
     * args[0] is a comma-separated list of content ids: "12,34" deletes "12" then "34". split does
     * not trim, so "12, 34" passes " 34" with its space.
     */
    private void removeSilentData(CallbackContext callbackContext, JSONArray args){
        try
        {
            String content_ids_string = args.getString(0);
            String[] content_id_list = content_ids_string.split(",");

            for (int i = 0; i < content_id_list.length; i++) {
                store.deleteSilentNotification(content_id_list[i]);
            }

            callbackContext.success("true");
        }
        catch (Exception exe)
        {
            // Failures still go through success, as "Exception" followed by the message, so
            // JavaScript must read the text rather than rely on the error callback.
            callbackContext.success("Exception"+exe.getMessage());
        }

    }
}
