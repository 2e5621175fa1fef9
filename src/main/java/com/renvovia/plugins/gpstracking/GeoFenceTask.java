/*
 * Runs one plugin request off the calling thread and reports the outcome through its callback. For
 * the enableGeoFencing action, run reads a flag, a user id and a connection id from the argument
 * array and saves them to preferences and the session store. It then calls toggleGpsService to
 * start or stop background tracking. The started and resultMessage fields carry that outcome back
 * to run, which replies with success "true" or with the error "Invalid action". Any other action,
 * or any exception, leaves started false and so ends in the error reply.
 */
package com.renvovia.plugins.gpstracking;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ibase.android.sunpharmashine.SessionStore;
import ibase.android.sunpharmashine.geofenceWork.WorkScheduler;

import timber.log.Timber;

import com.valvotix.prefs.AppPreferences;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class GeoFenceTask implements Runnable {

    private CallbackContext callback;
    private String action;
    private JSONArray args;
    private Context context;
    private AppPreferences prefs;
    /**
     * Stays false unless toggleGpsService finishes without throwing; run reads it after the action
     * handling to choose between success and error.
     */
    private boolean started = false;
    private String resultMessage = "";

    public GeoFenceTask(Context context, String action, JSONArray args, CallbackContext callbackContext) {
        this.action = action;
        this.args = args;
        this.context = context;
        this.callback = callbackContext;
        prefs = new AppPreferences(context);
    }

    /**
     * Only the exact string "true" turns tracking on; any other value, such as "false" or "1",
     * takes the stop branch.
     */
    private void toggleGpsService(String isOnGPService) {
        Timber.d("enableGeoFencing: ");

        WorkScheduler workScheduler = new WorkScheduler();

        try {
            Intent intent = new Intent(context, GpsService.class);


            if (isOnGPService.equals("true")) {

                // From API 26 upward the service is not started directly and only the scheduled
                // work and GPS check run; older versions start the GPS check and also start
                // GpsService.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    workScheduler.triggerGeofenceWork();
                    workScheduler.startGpsCheck();
                } else {
                    workScheduler.startGpsCheck();
                    System.out.println(" ====== Starting GPS Service ======== ");
                    context.startService(intent);
                }

            } else {
                context.stopService(intent);
            }

            // Reached only when no exception was thrown above, for both the start and the stop
            // path.
            this.started = true;
            this.resultMessage = "true";


        } catch (Exception e) {
            Timber.e(e);
            this.started = false;
        }
    }

    @Override
    public void run() {
        System.out.println("in run method......action" + this.action);
        if ("enableGeoFencing".equals(this.action)) {

            String isOnGPService;
            String userId;
            String connectionId;

            try {
                // Argument order is fixed: index 0 is the flag, 1 the user id, 2 the connection
                // id; a missing index throws JSONException, which lands in the catch and produces
                // the error reply.
                userId = this.args.getString(1);
                connectionId = this.args.getString(2);

                if (this.args.getString(0) == null) {
                    isOnGPService = "false";
                } else {
                    isOnGPService = this.args.getString(0);
                }

                // The values are saved before the toggle, so they stay stored even if starting or
                // stopping the service then throws.
                prefs.putString("userIdGps", userId);
                prefs.putString("connectionIdGps", connectionId);
                prefs.putString("isOnGPServiceGps", isOnGPService);
                System.out.println("isOnGPService[" + isOnGPService + "] userId[" + userId + "] connectionId[" + connectionId + "]");
                Log.i("val", this.args.getString(0) + this.args.getString(1) + this.args.getString(2) + "helooooo");
                SessionStore.putPref(context, "userId", userId);
                SessionStore.putPref(context, "connectionId", connectionId);

                toggleGpsService(isOnGPService);

            } catch (Exception e) {
                this.started = false;
            }

        }
        // Reached for every action, so a non-matching action falls through with started still
        // false and gets the error reply.
        if (this.started) {
            System.out.println("result is=========" + this.resultMessage);
            this.callback.success(this.resultMessage);
        } else {
            System.out.println("error========");
            this.callback.error("Invalid action");
        }
    }
}
