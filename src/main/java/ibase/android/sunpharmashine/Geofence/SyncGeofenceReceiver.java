/*
 * Broadcast receiver with an empty onReceive, so any broadcast sent to it has no effect.
 */
package ibase.android.sunpharmashine.Geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SyncGeofenceReceiver extends BroadcastReceiver {
    public SyncGeofenceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
