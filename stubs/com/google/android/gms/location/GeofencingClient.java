// Stand-in for Play services' geofencing client (it needs Play services on the device); it
// replaces the play-services-location class of this name. It keeps the added geofences, follows
// the platform's GPS fixes and sends each geofence's PendingIntent when the device enters or
// leaves it, with the extras that GeofencingEvent reads.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Watched fences sit in one static list shared by all clients; addGeofences seeds each inside flag
 * from the last GPS fix, and one static listener compares later fixes against it.
 */
public class GeofencingClient {
    private static final List<Watched> watched = new ArrayList<>();
    private static LocationListener listener;
    private final Context context;
    private final LocationManager locationManager;

    public GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        for (Geofence geofence : request.getGeofences()) {
            removeById(geofence.getRequestId());
            Watched added = new Watched((Geofence.Region) geofence, pendingIntent);
            watched.add(added);
            if (last != null && added.region.contains(last)) {
                added.inside = true;
                // Only the enter bit of the initial trigger is acted on, and dwell transitions are
                // never sent here, unlike Play services, which can report dwell.
                if ((request.getInitialTrigger() & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                    send(added, Geofence.GEOFENCE_TRANSITION_ENTER);
                }
            } else if (last != null) {
                added.inside = false;
            }
        }
        if (listener == null) {
            listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    onLocation(location);
                }
            };
            // Only GPS fixes drive transitions here, unlike Play services, which also uses other
            // location sources.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper());
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        for (Iterator<Watched> it = watched.iterator(); it.hasNext(); ) {
            if (it.next().pendingIntent.equals(pendingIntent)) {
                it.remove();
            }
        }
        return Tasks.forResult(null);
    }

    private static void removeById(String requestId) {
        for (Iterator<Watched> it = watched.iterator(); it.hasNext(); ) {
            if (it.next().region.requestId.equals(requestId)) {
                it.remove();
            }
        }
    }

    private void onLocation(Location location) {
        for (Watched fence : new ArrayList<>(watched)) {
            boolean inside = fence.region.contains(location);
            if (fence.inside != null && fence.inside != inside) {
                send(fence, inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT);
            }
            fence.inside = inside;
        }
    }

    private void send(Watched fence, int transition) {
        if ((fence.region.transitionTypes & transition) == 0) {
            return;
        }
        ArrayList<String> ids = new ArrayList<>();
        ids.add(fence.region.requestId);
        Intent event = new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, ids);
        try {
            fence.pendingIntent.send(context, 0, event);
        } catch (PendingIntent.CanceledException e) {
            watched.remove(fence);
        }
    }

    private static final class Watched {
        final Geofence.Region region;
        final PendingIntent pendingIntent;
        Boolean inside;

        Watched(Geofence.Region region, PendingIntent pendingIntent) {
            this.region = region;
            this.pendingIntent = pendingIntent;
        }
    }
}
