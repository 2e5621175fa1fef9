/*
 * Serves three Cordova actions. "playVideo" opens content in the YouTube app, a video viewer, or
 * the bundled HTML or video player activity; "disconnect" stops GattService on a worker thread.
 * "connect" builds the session string, may ask the user to turn on Bluetooth and location, checks
 * advertisement support, then starts and binds GattService, which reports connected devices back
 * through the GattEventListener callbacks. On each connection the session string is cut into
 * 15-byte pieces and pushed as notifications of GattService's read characteristic, ending with an
 * "AEOM" marker. The adapter, activity, connected device and session string are static, so every
 * instance and the background threads share them.
 */
package com.renvovia.plugins.videoPlayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.appcompat.R;
import androidx.core.content.FileProvider;
import com.valvotix.BLEAdvertise.GattEventListener;
import com.valvotix.BLEAdvertise.GattService;
import com.valvotix.CrossHtmlVideo.BTLEHtmlPlayerActivity;
import ibase.android.sunpharmashine.Ble.WearVideoPlayerActivity;

import timber.log.Timber;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin which opens videos and HTML content and starts the BLE GATT service
 * that sends the session IDs to a connected device.
 */
public class VideoPlayer extends CordovaPlugin implements GattEventListener {
    /**
     * Display height in pixels, refreshed on each "connect" call.
     */
    public static int screenHeight;
    /**
     * Set only in "connect" and read by checkBluetoothAndStart, so that action has to run before
     * any path reaches that method.
     */
    private static BluetoothAdapter bluetoothAdapter;
    /**
     * Last device passed to sendDeviceData; cleared by onDisconnected, and sendChunks skips
     * notifications while it is null.
     */
    public static BluetoothDevice connectedDevice;
    /**
     * Activity used by start, stop and the dialogs; each of the three actions sets it before it is
     * needed, including for the static stop.
     */
    static Activity activity;
    String docId, contentId, functionName;

    /**
     * Payload sent to each connected device, built by "connect" as "IDs=" plus five
     * slash-separated values.
     */
    static String sessionInfo = "";
    /**
     * Pieces of the last payload split by sendChunks, kept after the send.
     */
    static String[] chunks;

    /**
     * Opens the path in the YouTube app, a local copy of an asset, the HTML player or the video player.
     */
    private PluginResult launchPlayer(String path, String contentId, String docId, String fileName, String downloadUrl, String functionName) throws IOException, JSONException {

        final boolean isFinishing;
        Log.i("Video play url", path);


        Uri uri = Uri.parse(path);

        Intent intent;
        File localFile ;
        // Branches are tried in order, so a YouTube link wins over the other tests, and an asset
        // path containing ".html" still takes the asset branch.
        if (path.contains("youtube.com")) {
            Uri vurl = Uri.parse("vnd.youtube:" + uri.getQueryParameter("v"));
            intent = new Intent(Intent.ACTION_VIEW, vurl);
        } else if(path.contains("file:///android_asset/")) {
            String assetName = path.replace("file:///android_asset/", "");
            // Keeps only the last path segment: "www/media/clip.mp4" is copied to and read from
            // "clip.mp4" in the app's files directory, so assets with the same file name in
            // different folders share one copy.
            String localName = assetName.substring(assetName.lastIndexOf("/") + 1, assetName.length());
            localFile = new File(cordova.getActivity().getFilesDir() + "/" + localName);
            // The copy is made only once; an existing file is reused even if the asset has since
            // changed.
            if (localFile.exists() == false) {
                copyAssetToFile(assetName, localName);
            }
            // The player app reads the private copy through the app's file provider.
            uri = FileProvider.getUriForFile(cordova.getActivity(), cordova.getActivity().getPackageName() + ".fileprovider", localFile);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "video/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else if(path.contains(".html") || path.contains(".zip")) {
            intent = new Intent(cordova.getActivity(), BTLEHtmlPlayerActivity.class);
            intent.putExtra("zipFileName", uri.toString());
            intent.putExtra("content_id", contentId);
            intent.putExtra("docid", docId);
            intent.putExtra("fileName", fileName);
            intent.putExtra("downloadUrl", downloadUrl);
            intent.putExtra("functionname", functionName);
            // ZIP and HTML content goes to the HTML player activity with the same extras as the
            // video player, but the URI is under "zipFileName" instead of "uripath".
            intent.setDataAndType(uri, "text/*");
        }
        else {
            intent = new Intent(cordova.getActivity(), WearVideoPlayerActivity.class);
            intent.putExtra("uripath", uri.toString());
            intent.putExtra("content_id", contentId);
            intent.putExtra("docid", docId);
            intent.putExtra("fileName", fileName);
            intent.putExtra("downloadUrl", downloadUrl);
            intent.putExtra("functionname", functionName);
            intent.setDataAndType(uri, "video/*");
        }
        cordova.getActivity().startActivity(intent);
        // The reported status is whether the host activity is finishing just after the start call,
        // not whether playback succeeded.
        isFinishing = cordova.getActivity().isFinishing();

        JSONObject ret = new JSONObject();
        ret.put("status", isFinishing);
        return new PluginResult(PluginResult.Status.OK, ret);

    }

    static void stopPlayback() {
        stop();
    }

    /**
     * Shown when GPS is off: Yes opens the location settings with request code 3, whose result
     * leads to checkBluetoothAndStart whatever the user chose; No finishes the activity.
     */
    private void showLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
        builder.setMessage("Enable Location to allow \"E12 Remote \" to connect to Accessories")
                .setCancelable(false)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                cordova.startActivityForResult(VideoPlayer.this, new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS), 3);
                            }
                        })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        activity.finish();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Needs the static activity; reached only from checkBluetoothAndStart once Bluetooth is on and
     * advertising is supported.
     */
    private void start() {
        Intent intent = new Intent(activity, GattService.class);
        activity.startService(intent);
        // The service tells this plug-in of a connected central, which then gets the session info.
        activity.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ((GattService.LocalBinder) service).attachListener(VideoPlayer.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        // Called from GattService once a central connects; the session string follows about five
        // seconds later.
        sendDeviceData(device);
    }

    @Override
    public void onDisconnected(int state) {
        connectedDevice = null;
    }

    @Override
    public void onStatusUpdate(int status) {
    }

    @Override
    public void onCharacteristicWrite(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic,
                                      boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
    }

    /**
     * Uses the static activity, which "disconnect" sets before scheduling this on the thread pool.
     */
    private static void stop() {
        Intent intent = new Intent(activity, GattService.class);
        activity.stopService(intent);
    }

    public void checkLocationEnabled() {

        // Only the GPS provider is checked; network location being on does not count.
        LocationManager service = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean gotIt = service
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gotIt) {
            showLocationDialog();
        } else {
            checkBluetoothAndStart();
        }
    }

    @Override
    @SuppressLint("NewApi")
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if (action.equals("playVideo")) {
            try {
                activity = cordova.getActivity();
                docId = args.getString(0);
                contentId = args.getString(1);
                // The length test guards index 2, but index 3 is required below, so fewer than
                // four arguments end in the JSON_EXCEPTION reply and a false return.
                if(args.length() > 2) {
                    functionName = args.getString(2);
                } else {
                    functionName = "";
                }

                // Of the inner array only indices 0, 3 and 4 are read, so it needs at least five
                // entries.
                JSONArray key = args.getJSONArray(3);
                String downloadUrl = key.getString(0);
                String fileName = key.getString(3);
                String imagePath = key.getString(4);

                PluginResult result = launchPlayer(docId, contentId, downloadUrl, fileName, imagePath, functionName);
                callbackContext.sendPluginResult(result);
            } catch (IOException e) {
                Timber.e(e);
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION));
            } catch (JSONException e) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
                return false;
            }
            return true;
        } else if (action.equals("disconnect")) {
            try {
                // The static activity must be set before disconnectPlayer's worker calls stop().
                activity = cordova.getActivity();
                PluginResult result = disconnectPlayer(args.getString(0));
                callbackContext.sendPluginResult(result);
            } catch (JSONException e) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
                return false;
            }
            return true;
        } else if (action.equals("connect")) {
            try {

                DisplayMetrics displaymetrics = new DisplayMetrics();
                cordova.getActivity().getWindowManager()
                        .getDefaultDisplay()
                        .getMetrics(displaymetrics);
                screenHeight = displaymetrics.heightPixels;
                activity = cordova.getActivity();

                // Index 4 holds a key whose third slash-separated part becomes the player ID:
                // "a/b/p9" gives "p9"; a key without "/" is used whole.
                String privateKey = args.getString(4);
                docId = args.getString(0);
                contentId = args.getString(1);


                String playerId = "";
                // A key with a slash must have at least three parts, since only JSONException is
                // caught around this split.
                if (privateKey.contains("/")) {
                    playerId = privateKey.split("/")[2];
                } else {
                    playerId = privateKey;
                }
                // Example: arguments "d1", "c1", "u", "v", "a/b/p9" give "IDs=d1/c1/u/v/p9".
                sessionInfo = "IDs=" + args.getString(0) + "/" + args.getString(1) + "/" + args.getString(2) + "/" + args.getString(3) + "/" + playerId;

            } catch (JSONException e) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
                return false;
            }
            try {
                // Initializes Bluetooth adapter.
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                // If Bluetooth is off, displays a dialog requesting user permission to enable it.
                if (!bluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Request code 2: on RESULT_OK, onActivityResult goes on to the GPS check and
                    // then to the Bluetooth start.
                    cordova.startActivityForResult(this, enableBtIntent, 2);
                } else {
                    // A device still connected from an earlier session gets the new session string
                    // at once, before the service is started again.
                    if (connectedDevice != null) {
                        sendDeviceData(connectedDevice);

                    }
                    checkBluetoothAndStart();

                }
                return true;


            } catch (Exception e) {
                // Reached for failures such as a device with no Bluetooth adapter, where
                // getDefaultAdapter returns null; the caller gets IO_EXCEPTION but true is still
                // returned.
                Timber.e(e);
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION));
            }
            return true;
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            return false;
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Check which request we're responding to
        if (requestCode == 2) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                checkLocationEnabled();
            }
        }else if(requestCode ==3) {
            // Any result from the location settings screen leads on here; GPS is not checked
            // again.
            checkBluetoothAndStart();
        }
    }

    /**
     * The stop runs on Cordova's thread pool, so the reply is sent before the service has been
     * stopped; a second stop is issued when GattService still reports advertising.
     */
    private PluginResult disconnectPlayer(String videoUrl) throws JSONException {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                stopPlayback();
                if (GattService.advertising) {
                    stopPlayback();
                }
            }
        });
        boolean isFinishing = cordova.getActivity().isFinishing();

        JSONObject ret = new JSONObject();
        ret.put("status", isFinishing);
        return new PluginResult(PluginResult.Status.OK, ret);
    }

    /**
     * Copies an asset into the app's private files directory in 1024-byte blocks until read
     * reports the end with -1; MODE_PRIVATE overwrites any file of that name.
     */
    private void copyAssetToFile(String assets, String fileName) throws IOException {
        InputStream myInput = cordova.getActivity().getAssets().open(assets);
        FileOutputStream myOutput = cordova.getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        myInput.close();
        myOutput.close();
    }

    /**
     * Three outcomes: Bluetooth off asks again with request code 2, no multiple-advertisement
     * support shows a dialog whose Ok finishes the activity, otherwise the GATT service is
     * started.
     */
    public void checkBluetoothAndStart() {
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            cordova.startActivityForResult(this, enableBtIntent, 2);
        }
        else if (!bluetoothAdapter.isMultipleAdvertisementSupported()) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog);
            builder.setTitle("Bluetooth Adevertising");
            builder.setMessage("This device is not supported BLE advertisement").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    activity.finish();
                }
            });
            builder.show();
        } else {
            start();
        }
    }

    /**
     * Stores the device first so sendChunks can address it, then waits five seconds on a new
     * thread, which keeps callers such as onDeviceConnected from blocking.
     */
    public void sendDeviceData(BluetoothDevice device) {
        connectedDevice = device;
        try {
            Thread myThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(5000);
                        // Pieces of 15 bytes separated by commas; the payload is read at send
                        // time, so a "connect" during the wait changes what is sent.
                        sendChunks(sessionInfo, 15, ",");
                    } catch (InterruptedException e) {
                        Timber.e(e);
                    } catch (IOException e) {
                        Timber.e(e);
                    }
                }
            });
            myThread.start();
        } catch (Exception e) {
            Timber.e(e);

        }
    }

    /**
     * Cuts data into classSize-byte pieces, each followed by chunkPart, splits the result on
     * commas and sends each piece as a notification of GattService's read characteristic 200 ms
     * apart, then sends "AEOM". Example with 15: a 20-byte string gives one 15-character piece and
     * a second holding its last 5 bytes plus 10 zero characters, because the buffer is zeroed and
     * always appended whole.
     */
    public static void sendChunks(String data, int classSize, String chunkPart) throws IOException {
        InputStream is = new ByteArrayInputStream(data.getBytes());

        byte[] buf = new byte[classSize];

        String chunks = "";

        // read returns -1 at the end, ending the loop; an empty string sends no pieces, only the
        // end marker.
        while (is.read(buf) > 0) {
            for (byte b : buf) {
                chunks = chunks + (char) b;
            }
            Arrays.fill(buf, (byte) 0);
            chunks = chunks + chunkPart;
        }

        int size = chunks.getBytes().length;
        System.out.println("size" + size);
        // Splitting also breaks at any comma inside the data itself; trailing empty strings are
        // dropped by String.split.
        VideoPlayer.chunks = chunks.split(Pattern.quote(","));

        for (String chunk : VideoPlayer.chunks) {
            try {
                // A disconnect during the loop is seen at the next piece: the remaining ones are
                // skipped, but the pauses still run.
                if (connectedDevice != null) {
                    GattService.readCharacteristic.setValue(chunk.getBytes());
                    GattService.gattServer.notifyCharacteristicChanged(connectedDevice, GattService.readCharacteristic, false);
                }

                Thread.sleep(200);

            } catch (Exception e) {
                Timber.e(e);
            }

        }
        if (connectedDevice != null) {
            GattService.readCharacteristic.setValue("AEOM".getBytes());
            GattService.gattServer.notifyCharacteristicChanged(connectedDevice, GattService.readCharacteristic, false);
        }
    }
}
