/*
 * Cordova plug-in whose "getDeviceIMEI" action returns a JSON object whose "imei" key holds the
 * telephony device ID, or ANDROID_ID when that ID is unavailable. execute stores the callback and
 * does the work on Cordova's thread pool. If READ_PHONE_STATE is not granted, it asks for it with
 * request code 12, and onRequestPermissionResult then either reports the denial or builds the same
 * object and answers the stored callback. Both paths read the ID through readDeviceId, which turns
 * a SecurityException into null.
 */
package com.renvovia.plugins.deviceDetails;

import static android.Manifest.permission.READ_PHONE_STATE;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import timber.log.Timber;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceDetails extends CordovaPlugin {

    /**
     * Kept so the permission callback, which has no CallbackContext of its own, can answer the
     * waiting call. Each execute overwrites it, so when calls overlap, only the latest one is
     * answered.
     */
    private CallbackContext callbackContext;

    @SuppressLint("NewApi")
    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {
        Timber.d("IMEI action %s", action);
        this.callbackContext = callbackContext;
        if (action.equals("getDeviceIMEI")) {
            // execute returns true at once, and the result is sent later from this runnable or
            // from onRequestPermissionResult.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject data = new JSONObject();
                        if (!PermissionHelper.hasPermission(DeviceDetails.this, READ_PHONE_STATE)) {
                            // No result is sent here; the answer comes from
                            // onRequestPermissionResult once the user responds to the prompt.
                            requestPhoneStatePermission(12);
                        } else {
                            TelephonyManager telephonyManager = (TelephonyManager)
                                    cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                            // If this second check fails, the runnable returns and the caller
                            // never receives a result.
                            if (ContextCompat.checkSelfPermission(cordova.getActivity(),
                                    READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            // readDeviceId runs twice, once to test for null and once to fetch the
                            // value.
                            if(readDeviceId(telephonyManager) != null){
                                data.put("imei", readDeviceId(telephonyManager));
                            }else{
                                // ANDROID_ID is the fallback when the telephony ID is null or not
                                // readable, so "imei" is not always an IMEI.
                                data.put("imei", Settings.Secure.getString(cordova.getActivity().getContentResolver(),
                                        Settings.Secure.ANDROID_ID));
                            }
                            Timber.d("Data:%s",data.toString());
                            callbackContext.success(data);
                        }
                    } catch (Exception e) {
                        try {
                            Timber.d(e.toString());
                            e.printStackTrace();
                            // Any failure, including a JSONException from put, is reported as
                            // IO_EXCEPTION.
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION));
                        } catch (Exception ex) {
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
                        }
                    }
                }
            });
            return true;
        } else {
            return false;
        }

    }

    /**
     * The request code is not checked, and only the first entry of grantResults decides the
     * outcome. A denial sends an ERROR result, and a grant sends the same reply as execute. An
     * empty array sends nothing.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        Timber.d("onRequestPermissionResult: ");
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Permission denied By user."));
                return;
            }else if(r == PackageManager.PERMISSION_GRANTED){
                Timber.i("onRequestPermissionResult: %s", r);
                TelephonyManager telephonyManager = (TelephonyManager)
                        cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                JSONObject data = new JSONObject();
                if (ContextCompat.checkSelfPermission(cordova.getActivity(),
                        READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    // As in execute, a failed check returns without answering the stored callback.
                    return;
                }
                if(readDeviceId(telephonyManager) != null){
                    data.put("imei", readDeviceId(telephonyManager));
                }else{
                    data.put("imei", Settings.Secure.getString(cordova.getActivity().getContentResolver(),
                            Settings.Secure.ANDROID_ID));
                }
                Timber.i("onRequestPermissionResult: granted");
                callbackContext.success(data);
                return;
            }
        }
    }

    private void requestPhoneStatePermission(int requestCode) {
        PermissionHelper.requestPermission(this, requestCode, READ_PHONE_STATE);
    }


    /** The telephony ID, or null where the platform keeps it from apps (Android 10 on). */
    private static String readDeviceId(TelephonyManager telephonyManager) {
        try {
            return telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }
}
