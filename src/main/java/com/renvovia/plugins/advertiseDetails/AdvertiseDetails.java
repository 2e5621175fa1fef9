/*
 * Keeps the advertising toggle, stored in AppPreferences under "advertisingSetting", in step with
 * GattService. Turning it off stores false and stops advertising if the service is running.
 * Turning it on starts the service at once, or, when Bluetooth is off, asks the user to enable it
 * and finishes the answer later in onActivityResult under request code 2. initialize must run
 * before execute, because it creates the preferences, the database helper and the adapter, and the
 * saved callback is what lets the deferred answer reach the caller.
 */
package com.renvovia.plugins.advertiseDetails;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import com.valvotix.BLEAdvertise.GattService;
import com.valvotix.CrossHtmlVideo.EventUploader;
import com.valvotix.prefs.AppPreferences;

import timber.log.Timber;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cordova plugin that toggles BLE advertising through GattService and reports device model, the
 * stored toggle and the devices from getPairedDevices.
 */
public class AdvertiseDetails extends CordovaPlugin {





    /**
     * Set in initialize from the default adapter, which is null on a device without Bluetooth.
     */
    private BluetoothAdapter bluetoothAdapter= null;
    AppPreferences settings;
    JSONObject deviceDetails;
    EventUploader database;
    /**
     * Callback of the latest execute call, kept so onActivityResult can answer it after the
     * enable-Bluetooth prompt.
     */
    private CallbackContext callbackContext;




    /**
     * Request code 2 is what onActivityResult matches to complete a pending "turn on" request.
     */
    private void requestBluetoothEnable() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        cordova.startActivityForResult(this, enableBtIntent, 2);


    }

    private void startGattService() {
        Intent gattServiceIntent = new Intent(cordova.getActivity(), GattService.class);
        cordova.getActivity().startService(gattServiceIntent);
    }


    /**
     * Only acts when GattService appears among running services, and then calls stopAdvertising on
     * a newly constructed GattService object.
     */
    private void ensureAdvertising() {
        if(isServiceRunning(GattService.class)){
            GattService gattService=new GattService();
            gattService.stopAdvertising();
        }
    }

    public String getDeviceModel(){
        return Build.MODEL;
    }


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

            this.callbackContext=callbackContext;
            Timber.d("action called "+action+" args "+args);

        if (action.equals("updateToggleValue")) {
            try {

                // Turning off stores false before stopping, then answers the string "false".
                if(args.getBoolean(0)==false){
                    settings.putBoolean("advertisingSetting",args.getBoolean(0));
                        Timber.d("Stop advertise");
                        ensureAdvertising();
                        callbackContext.success("false");
                    return true;
                }else if(args.getBoolean(0)==true){
                    // With Bluetooth off, nothing is stored and no answer is sent here;
                    // onActivityResult stores the toggle and answers once the user responds to the
                    // prompt.
                    if(bluetoothAdapter.isEnabled()==false){
                        requestBluetoothEnable();
                    }else{
                        startGattService();
                        settings.putBoolean("advertisingSetting",args.getBoolean(0));
                        callbackContext.success("true");
                    }
                    return true;
                }
                return true;
            } catch (Exception fileException) {
                try {

                    Timber.e(fileException);
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION));

                    return true;
                } catch (Exception e) {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
                }
            }

        }
        if (action.equals("getAdvertisingDetails")) {
            try {
                deviceDetails=new JSONObject();
                deviceDetails.put("deviceName",getDeviceModel());
                deviceDetails.put("isAdvertiseOn",settings.getBoolean("advertisingSetting",false));
                // Column 1 holds the device name, 2 the type and 3 the status; rows whose name is
                // null are left out but the cursor still moves on.
                Cursor cursor=database.getPairedDevices();
                // An empty cursor leaves out the "pairedDevices" key entirely, giving for example
                // {"deviceName":"Pixel 7","isAdvertiseOn":false}.
                if(cursor.getCount()>0){
                    JSONArray pairedDevicesArray=new JSONArray();
                    for(int i=0;i<cursor.getCount();i++){
                        JSONObject pairedDeviceObj=new JSONObject();
                        if(cursor.getString(1)!=null){
                            pairedDeviceObj.put("deviceName",cursor.getString(1));
                            pairedDeviceObj.put("status",cursor.getString(3));
                            pairedDeviceObj.put("deviceType",cursor.getString(2));
                            pairedDevicesArray.put(pairedDeviceObj);
                        }

                        cursor.moveToNext();
                    }

                    // The enable prompt here also uses request code 2, so the user's answer makes
                    // onActivityResult start GattService and store the toggle, even though this
                    // call only asked for details.
                    if(!bluetoothAdapter.isEnabled()){
                        requestBluetoothEnable();
                    }
                    deviceDetails.put("pairedDevices",pairedDevicesArray);
                }
                // The details go back as a JSON string, not as a JSON object.
                callbackContext.success(deviceDetails.toString());

            } catch (Exception e) {
                try {
                    Timber.e(e);
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION));
                } catch (Exception ex) {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
                    return false;
                }
            }
            return true;

        }
        // Any other action returns false, which Cordova reports to JavaScript as an invalid
        // action.
        return false;
    }
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {

        super.initialize(cordova, webView);
        settings = new AppPreferences(cordova.getActivity());
        deviceDetails=new JSONObject();

        database=new EventUploader(cordova.getActivity());
        bluetoothAdapter= BluetoothAdapter.getDefaultAdapter();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK starts the service and stores true; any other result, such as a refusal,
        // stores false, and both answer the saved callback.
        if(requestCode==2){

            if(resultCode==Activity.RESULT_OK) {
                startGattService();
                settings.putBoolean("advertisingSetting",true);
                callbackContext.success("true");


            }else{
                settings.putBoolean("advertisingSetting",false);
                callbackContext.success("false");
            }
        }
    }

    /**
     * Matches by fully qualified class name against the running-service list; Integer.MAX_VALUE
     * asks for the list without a size limit.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) cordova.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


}
