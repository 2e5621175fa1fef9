/*
 * Maps geofencing failures to the app's string resources; the exception form unwraps the status
 * code and reuses the code form.
 */
package ibase.android.sunpharmashine.Geofence;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.GeofenceStatusCodes;

import ibase.android.sunpharmashine.R;

/**
 * Turns a geofencing error code, or the exception of a failed geofencing task, into a readable
 * message.
 */
public final class GeofenceErrors {
    /**
     * Only static methods, so no instances.
     */
    private GeofenceErrors() {
    }

    /**
     * Three known status codes get their own message; any other code, success included, gets the
     * unknown error text.
     */
    public static String getErrorString(Context context, int errorCode) {
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return context.getString(R.string.geofence_not_available);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return context.getString(R.string.geofence_too_many_geofences);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return context.getString(R.string.geofence_too_many_pending_intents);
            default:
                return context.getString(R.string.unknown_geofence_error);
        }
    }

    /**
     * A null or non-ApiException fails the instanceof test and gets the unknown error text.
     */
    public static String getErrorString(Context context, Exception e) {
        if (e instanceof ApiException) {
            return getErrorString(context, ((ApiException) e).getStatusCode());
        }
        return context.getString(R.string.unknown_geofence_error);
    }
}
