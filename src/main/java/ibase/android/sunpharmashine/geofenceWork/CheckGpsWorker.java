/*
 * A WorkManager worker that checks on each run whether GPS is enabled and reacts to the result. If
 * GPS is on and GpsService is not among the running services, it starts tracking: below API 26 it
 * starts the service directly, and on API 26 and above it asks WorkScheduler to trigger geofence
 * work instead. If GPS is off, it posts a notification that opens BaseE12. doWork creates the
 * checker and scheduler on every run before any helper uses them.
 */
package ibase.android.sunpharmashine.geofenceWork;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.renvovia.plugins.gpstracking.GpsService;

import timber.log.Timber;
import ibase.android.sunpharmashine.BaseE12;
import ibase.android.sunpharmashine.R;
import ibase.android.sunpharmashine.GpsStatusChecker;

public class CheckGpsWorker extends Worker {

    private Context context;
    private GpsStatusChecker gpsStatusChecker;
    /**
     * Null until doWork assigns it, and startGpsService dereferences it on API 26+, so that helper
     * only works once doWork has run.
     */
    WorkScheduler serviceStarter;


    public CheckGpsWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }


    /**
     * Compares fully qualified class names against every entry from getRunningServices. It returns
     * true at the first match and false when none match.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void showGpsOffNotification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26; the same id is passed to setChannelId below so the
        // notification lands in this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "CHANNEL_ID";
            String name = context.getString(R.string.app_name);
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(mChannel);
        }

        Context applicationContext = context;
        Intent notificationIntent = new Intent(applicationContext, BaseE12.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(applicationContext); // Create intent that will bring our app to the front, as if it was tapped in the app
        // launcher
        stackBuilder.addNextIntentWithParentStack(notificationIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT means every run reuses one PendingIntent instead
        // of creating new ones.
        PendingIntent contentPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder myNotification = new NotificationCompat.Builder(context);

        myNotification.setSmallIcon(R.drawable.icon);

        int color = 0xFFFF0000; //ARGB format
        myNotification.setColor(color);

        myNotification.setContentTitle("App requires your attention");
        myNotification.setContentText("Click notification to return to the app");
        myNotification.setContentIntent(contentPendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Must match the id of the channel created above
            myNotification.setChannelId("CHANNEL_ID");
        }
        myNotification.setAutoCancel(true); //Automatically delete the notification
        Notification notification = myNotification.build(); //Build the notification

        // The fixed id 0 makes each new GPS-off notification replace the previous one rather than
        // stacking.
        notificationManager.notify(0, notification);
    }

    private void startGpsService() {
        try {
            Intent gpsService = new Intent(context, GpsService.class);
            Timber.d(" ====== Starting GPS Service ======== ");
            // On API 26+ the service is never started from here; the scheduler is used instead.
            // Exceptions from either path are caught and only logged, so doWork still completes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                serviceStarter.triggerGeofenceWork();

            } else {
                context.startService(gpsService);
            }
        } catch (Exception e) {
            Timber.d(e);
        }
    }


    /**
     * Runs on WorkManager's background thread and returns success in every branch, so a failed
     * start or GPS being off never causes a retry.
     */
    @Override
    public Result doWork() {
        Timber.d("doWork: work finished ");

        gpsStatusChecker = new GpsStatusChecker();
        serviceStarter = new WorkScheduler();

        if (gpsStatusChecker.isGpsEnabled(context)) {
            Timber.d("gps is On");
            if (!(isServiceRunning(GpsService.class))) {
                startGpsService();
            } else {
                Timber.d("GpsService is Already running");
            }
        } else {
            Timber.d("gps is off");
            showGpsOffNotification();
        }
        return Result.success();

    }
}
