/*
 * Gives JavaScript a push identifier. getToken combines the Firebase instance ID token with the
 * device's ANDROID_ID, unregister just reports success, and any other action gets an error
 * message.
 */
package com.renvovia.plugins.pushNotification;

import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class PushToken extends CordovaPlugin {

	private static String senderId;
    /**
     * Kept across calls, so when Firebase returns no token the previous value is sent, or an empty
     * string on the first call.
     */
    String token="";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

        if ("getToken".equals(action)) {
        	String device_id = Settings.System.getString(cordova.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
    		 
            try {
                senderId = args.getString(0);
                String instance = FirebaseInstanceId.getInstance().getToken(); 
                if ((instance != null) && (instance.length() > 0)){
                    // For token abc and device ID 123 this yields abcSEPARATOR123.
                    token = instance+"SEPARATOR"+device_id;
                }
                callbackContext.success(token);
                return true;

            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }

        } else if ("unregister".equals(action)) {
            callbackContext.success();
            return true;
        } else {
            callbackContext.error("Invalid action : "+action);
        }
        
        return false;
    }

}
