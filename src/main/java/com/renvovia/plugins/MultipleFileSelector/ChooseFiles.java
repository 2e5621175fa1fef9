/*
 * Cordova plugin that lets JavaScript pick one or more files through the system chooser and
 * returns their resolved paths as a JSON array. A select call records the wanted type and a fresh
 * path list, then either opens the picker at once or first asks for READ_EXTERNAL_STORAGE, with
 * onRequestPermissionResult opening the picker on grant. The picker result is resolved item by
 * item through FileUtils.getPath and sent to the callback that was stored when the picker opened.
 * requestCallback follows the latest execute, while resultCallback is set only when a picker is
 * actually launched.
 */
package com.renvovia.plugins.MultipleFileSelector;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import timber.log.Timber;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class ChooseFiles extends CordovaPlugin {

    CallbackContext resultCallback;
    String docType;
    ArrayList<String> selectedPaths;
    private CallbackContext requestCallback;

    /**
     * Builds the picker from FileUtils.createIntent, answers the call with NO_RESULT while keeping
     * its callback open, and remembers that callback for onActivityResult.
     */
    private void launchFilePicker(CallbackContext callbackContext) {
        Intent intent = FileUtils.createIntent();

        if (docType.equalsIgnoreCase("image")) {
            intent.setType("image/*");
        } else {
            intent.setType("*/*");
        }
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        Intent chooser = Intent.createChooser(intent, "Select File");
        // 6384 is the request code that onActivityResult matches to read the selection.
        cordova.startActivityForResult(this, chooser, 6384);
        PluginResult p = new PluginResult(PluginResult.Status.NO_RESULT);
        p.setKeepCallback(true);
        this.resultCallback = callbackContext;
        callbackContext.sendPluginResult(p);

    }

    /**
     * When a rationale should be shown, a toast appears and no permission request is made; the
     * pending call is answered with the denial.
     */
    private void requestStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                cordova.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {

            Toast.makeText(cordova.getActivity(), "Storage permission allows us to get images. " +
                            "Please allow this permission in App Settings." ,
                    Toast.LENGTH_LONG).show();
            requestCallback.error("Permission denied By user.");
        } else {
            // The answer arrives later in onRequestPermissionResult, which then uses
            // requestCallback to continue or fail the call.
            cordova.requestPermission(this,
                    9001,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        // Stored for every action, so a permission answer goes to the latest caller.
        requestCallback = callbackContext;
        if ("select".equals(action)) {

            // Throws JSONException if data has no element 0; docType must be set before
            // launchFilePicker reads it.
            docType = data.getString(0);
            // A fresh list per call keeps paths from an earlier selection out of this result.
            selectedPaths = new ArrayList<>();
            if (selectedPaths.size() != 0) {
                selectedPaths.clear();
            }
            // Below API 23 storage permission is granted at install time, so the picker opens
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (hasStoragePermission()) {
                    launchFilePicker(callbackContext);
                } else {
                    requestStoragePermission();
                }
            } else {
                launchFilePicker(callbackContext);
            }
            return true;
        } else {
            // false tells Cordova the action is not handled.
            return false;
        }
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        switch (requestCode) {
            case 6384:
                // Only RESULT_OK with an intent is answered; other outcomes send nothing here.
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    // check whether the result holds a single item or multiple items
                    ClipData clipData = intent.getClipData();
                    if (clipData != null) {
                        try {
                            // With three files chosen, three paths are appended in clip order
                            // before one array is sent.
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                Uri uri = item.getUri();
                                String uriPath = FileUtils.getPath(cordova.getActivity(), uri);
                                selectedPaths.add(uriPath);
                                Log.i("FileSelect multiple", "Path= " + selectedPaths.toString());
                            }
                            // Paths are sent only after every item resolves; any exception is
                            // answered as the call's error.
                            JSONArray pathArr = new JSONArray(selectedPaths);
                            resultCallback.success(pathArr);

                        } catch (Exception e) {
                            resultCallback.error(e.toString());
                        }
                    } else {
                        // single item selected
                        Uri uri = intent.getData();
                        Log.i("FileSelect single", "URI Path= " + uri.toString());
                        String res;
                        try {
                            res = FileUtils.getPath(cordova.getActivity(), uri);
                            Log.i("FileSelect single", "Path= " + res);
                            selectedPaths.add(res);
                            JSONArray pathArr = new JSONArray(selectedPaths);
                            resultCallback.success(pathArr);
                        } catch (Exception e) {
                            resultCallback.error(e.toString());
                        }
                    }
                }
                break;
            default:
                break;

        }
        // The base handler runs after this one for every request code.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) {

        Timber.d("Inside onRequestPermissionResult");

        // 9001 must match the code passed in requestStoragePermission; a denial launches nothing
        // and is answered as the call's error.
        if (requestCode == 9001) {
            // An empty grantResults, as when the request is interrupted, is treated as a denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // requestCallback becomes the resultCallback for the picker opened here.
                launchFilePicker(requestCallback);
            } else {
                requestCallback.error("Permission denied By user.");
            }
        }
    }

    /**
     * Checks only READ_EXTERNAL_STORAGE against the current activity.
     */
    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }



}
