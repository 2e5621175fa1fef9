/*
 * Handles "openView" by showing one of two dialogs on the Cordova activity. If args[0] is true, it
 * shows a rating dialog and passes the app's package name together with args[1] and args[2].
 * Otherwise it shows a Yes/No confirm dialog that finishes the activity on Yes. The plugin answers
 * OK as soon as the dialog is shown, so JavaScript never learns which choice the user made.
 */
package com.renvovia.plugins.appExit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;

import com.valvotix.dialog.AlertDialogHelper;
import com.valvotix.dialog.DialogChoiceListener;
import com.valvotix.survey.RatingDialogHelper;

import timber.log.Timber;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class ExitApp extends CordovaPlugin {

    /**
     * Activity that is finished when the user confirms the exit
     */
    private Activity activity;

    @SuppressLint("NewApi")
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

        if (action.equals("openView")) {
            try {
                activity = cordova.getActivity();
                // args[0] chooses the dialog; args[1] and args[2] are read only on the rating
                // path, so they may be absent when args[0] is false.
                if (args.getBoolean(0)) {
                    String appPackageName = activity.getPackageName();
                    RatingDialogHelper.getInstance().showRatingDialog(activity,appPackageName,args.getString(1),args.getString(2));
                } else {
                    AlertDialogHelper ad=  AlertDialogHelper.getInstance();
                    ad.showConfirmDialog(new DialogChoiceListener() {
                        @Override
                        public void onChoice(boolean choice, DialogInterface dialog) {
                            if (choice) {
                                // Only a Yes choice finishes the activity; No just closes the
                                // dialog.
                                activity.finish();
                            }
                        }
                    }, activity, "Confirm", "Are you sure, you want to exit from the App?", true, "Yes", "No");
                }

                // Sent right after the dialog is shown, before the user has chosen anything.
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                return true;
            } catch (Exception fileException) {
                try {
                    Timber.e(fileException);
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION));
                } catch (Exception e) {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
                    return false;
                }
                return true;
            }
        }
        // Any action other than "openView" returns false, so Cordova reports it as invalid.
        return false;
    }
}
