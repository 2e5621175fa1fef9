/*
 * Receives the broadcasts sent through the PendingIntent that GeofenceRegistrationService
 * registers, and logs enter transitions. onReceive stores the context first because
 * getTransitionName reads it from the field, then unpacks the GeofencingEvent. An event with an
 * error is handed to GeofenceErrors and processing stops. For an enter, buildTransitionMessage
 * records the triggering fence ids and the transition name is logged; any other transition type
 * only formats an invalid-type string.
 */
package ibase.android.sunpharmashine.Geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import ibase.android.sunpharmashine.R;

import java.util.ArrayList;
import java.util.List;

public class GeofenceTransitionsReceiver extends BroadcastReceiver {
    public static final String TAG = GeofenceTransitionsReceiver.class.getSimpleName();
    /**
     * Holds the request id of the last fence in the latest enter event's triggering list, kept per
     * receiver instance.
     */
    public String lastRequestId;
    Context context;

    private String buildTransitionMessage(int transitionType, List<Geofence> triggeringGeofences) {
        String geofenceTransitionDetails = getTransitionName(transitionType);
        ArrayList<String> triggeringGeofencesIdsList = new ArrayList();
        for (Geofence geofence : triggeringGeofences) {
            triggeringGeofencesIdsList.add(geofence.getRequestId());
            // When several fences trigger together, the last one in the list overwrites the
            // earlier ids.
            lastRequestId = geofence.getRequestId();
        }
        TextUtils.join(", ", triggeringGeofencesIdsList);
        // The message holds only the transition name followed by ": Geofence", not the fence ids.
        return geofenceTransitionDetails + ": Geofence";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // A null event ends handling with no output.
        if (geofencingEvent != null) {
            getAppName(context);
            if (geofencingEvent.hasError()) {
                GeofenceErrors.getErrorString(context, geofencingEvent.getErrorCode());
                return;
            }

            int transitionType = geofencingEvent.getGeofenceTransition();
            String details;

            // Only enter is logged; exit, dwell and any other code fall to the default branch.
            switch (transitionType) {
                case Geofence.GEOFENCE_TRANSITION_ENTER:

                    details = buildTransitionMessage(transitionType, geofencingEvent.getTriggeringGeofences());
                    Log.i(TAG, details);
                    break;

                default:
                    details = context.getString(R.string.geofence_transition_invalid_type,
                            transitionType);
            }
        }
    }

    private String getTransitionName(int transitionType) {
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return context.getString(R.string.geofence_transition_entered);
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return context.getString(R.string.geofence_transition_exited);
            default:
                return context.getString(R.string.unknown_geofence_transition);
        }
    }

    private static String getAppName(Context context) {
        return (String) context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
    }
}
