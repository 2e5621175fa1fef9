/*
 * On device boot, restarts location tracking when a user ID is stored under "userIdGps". From
 * Android O it triggers WorkScheduler's geofence work, and on older versions it starts GpsService
 * directly.
 */
package ibase.android.sunpharmashine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import timber.log.Timber;

import com.renvovia.plugins.gpstracking.GpsService;
import com.valvotix.prefs.AppPreferences;

import ibase.android.sunpharmashine.geofenceWork.WorkScheduler;

public class BootUpReceiver extends BroadcastReceiver {
    WorkScheduler geofenceWorker;

    @Override
    public void onReceive(Context context, Intent intent) {
        geofenceWorker = new WorkScheduler();
        Timber.e("GPSService :%s",getUserId(context));
        if ((Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) && (getUserId(context) != null)) {
            // Android O and later restrict starting a background service from a receiver, so on
            // those versions the work is scheduled instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                Timber.d("workerClass.triggerForDoWork()");
                geofenceWorker.triggerGeofenceWork();
            }else{
                context.startService(new Intent(context, GpsService.class));
            }
        }
    }

    public String getUserId(Context context){
        AppPreferences prefs = new AppPreferences(context);
        return prefs.getString("userIdGps");
    }
}
