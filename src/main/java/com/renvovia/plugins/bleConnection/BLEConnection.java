/*
 * Cordova plug-in whose "connect" action makes sure Bluetooth is present, switched on and able to
 * run multiple advertisements, and then starts GattService. execute records the hosting activity,
 * then either asks the user to enable Bluetooth or runs checkBluetoothState on the UI thread.
 * After the user enables Bluetooth under request code 2, onActivityResult runs the same check. The
 * JavaScript caller gets its answer at once, before any of these checks finish. When Bluetooth is
 * missing or cannot advertise, a dialog closes the activity.
 */
package com.renvovia.plugins.bleConnection;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;


import com.valvotix.BLEAdvertise.GattService;


import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLEConnection extends CordovaPlugin {
    /**
     * Set only by execute; checkBluetoothState and start use it for dialogs and the service
     * intent, so they depend on execute having run first.
     */
    Activity activity;
    private BluetoothAdapter bluetoothAdapter = null;

    /**
     * The argument is ignored; the result carries only whether the hosting activity is finishing,
     * as {"status": true|false}.
     */
    private PluginResult buildStatusResult(String argumentData) throws JSONException {
        boolean status = cordova.getActivity().isFinishing();

        JSONObject obj = new JSONObject();
        obj.put("status", status);

        return new PluginResult(PluginResult.Status.OK, obj);
    }

    private void start() {
        activity.startService(new Intent(activity, GattService.class));
    }

    @TargetApi(21)
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if (action.equals("connect")) {
            try {
                // Fewer than four arguments makes getString throw, so the call ends with
                // JSON_EXCEPTION before any Bluetooth work starts.
                String jsonArgs = ":s" + args.getString(0) + "/," + args.getString(1) + "|/," + args.getString(2) + "|/," + args.getString(3) + ":e";
                activity = cordova.getActivity();

                // getDefaultAdapter() is null on devices without Bluetooth; checkBluetoothState
                // then shows the unsupported dialog.
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Request code 2 asks the user to enable Bluetooth; onActivityResult
                    // checks again once the user has.
                    cordova.startActivityForResult(this, enableBtIntent, 2);
                } else {
                    // Its dialogs need the UI thread; plug-in calls arrive on the bridge's.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkBluetoothState();
                        }
                    });
                }
                // Sent straight away, so the caller learns nothing about whether Bluetooth was
                // enabled or the service started.
                callbackContext.sendPluginResult(buildStatusResult(args.getString(0)));

                return true;
            } catch (JSONException e) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
                return false;
            }
        }
        // Any action other than "connect" gets INVALID_ACTION.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refusal or any other request code does nothing, so the service stays stopped and no
        // dialog appears.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            checkBluetoothState();
        }
    }
    /**
     * Checks in order: no adapter shows an unsupported dialog, Bluetooth off asks again to enable
     * it, no multi-advertisement support shows a dialog, and only when all three pass does it
     * start GattService. Each dialog's Ok button finishes the activity.
     */
    public void checkBluetoothState() {
        final BluetoothManager bluetoothManager =
                (BluetoothManager) cordova.getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle("Bluetooth");
            alertDialog.setMessage("Bluetooth not supported")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    });
            alertDialog.show();
        } else {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Uses the same request code 2, so onActivityResult re-enters this check when the
                // user agrees.
                cordova.startActivityForResult(this, enableBtIntent, 2);
            } else if (!bluetoothAdapter.isMultipleAdvertisementSupported()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setTitle("Bluetooth Adevertising");
                alertDialog.setMessage("Return true if the multi advertisement is supported by the chipset")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        });
                alertDialog.show();
            } else {
                start();
            }
        }
    }
}
