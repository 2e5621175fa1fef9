/*
 * Runs on a worker thread and, for the "autoDownloadData" action, starts a java.util.Timer whose
 * task prints a log line on the timer's own thread; other action names do nothing.
 */
package com.renvovia.plugins.syncData;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class SyncDataTask implements Runnable {
    private String actionName = null;

    public SyncDataTask( Context context, String action, JSONArray args, CallbackContext callbackContext) {
        // Only the action name is kept; run() compares it with "autoDownloadData".
        this.actionName = action;
    }

    // Prints a message every 5 seconds, starting after 1 second
    public void scheduleTimer() {
        Timer timer = new Timer();

        TimerTask hourlyTask = new TimerTask() {
            @Override
            public void run() {
                System.out.println("In autoDownloadData helloooo!!!!!!!!!!!!!!");
            }
        };


        // Fixed-rate scheduling keeps the 5000 ms period counted from the first run at 1000 ms, so
        // a delayed run is followed by quicker catch-up runs.
        timer.scheduleAtFixedRate(hourlyTask, 1000, 5000);

    }
    @Override
    public void run() {
        System.out.println("in run method ScheduleSyncLogic......action" + actionName);
        if ("autoDownloadData".equals(actionName)) {
            try {
                System.out.println("In run() method autoDownloadData...");
                scheduleTimer();

            } catch (Exception e) {
            }
        }
    }
}
