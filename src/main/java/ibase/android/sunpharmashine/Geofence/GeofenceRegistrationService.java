/*
 * Turns stored points into enter geofences and registers them through the Play services location
 * APIs. onStartCommand reads every entry of the "Geofence_data" preferences as "lat,lng" text into
 * the geofences map. connectGoogleApi then runs startGeofencing either at once or from onConnected
 * once the client connects. startGeofencing removes everything registered under the shared
 * PendingIntent and re-adds each stored point as a 100 m circle, with transitions going to
 * GeofenceTransitionsReceiver. Each successful registration schedules a reset of
 * BaseE12.geofenceBusy on the main looper, and each new addGeofence cancels the pending reset
 * first.
 */
package ibase.android.sunpharmashine.Geofence;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import ibase.android.sunpharmashine.BaseE12;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class GeofenceRegistrationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status>, OnCompleteListener<Void> {
    public static final String TAG = GeofenceRegistrationService.class.getSimpleName();
    /**
     * Maps each request id to its centre point and is filled from preferences by onStartCommand;
     * entries are never removed, so later starts add to it and a repeated key replaces its point.
     */
    public HashMap<String, LatLng> geofences = new HashMap<String, LatLng>();
    SharedPreferences preferences;
    Handler handler;
    Runnable resetRunnable;

    /**
     * Holds the fences built during the current pass; addGeofence appends to it and every
     * registration request sends the whole list.
     */
    private ArrayList<Geofence> geofenceList = new ArrayList<Geofence>();
    /**
     * Built once and then reused, so removal and registration refer to the same PendingIntent.
     */
    private PendingIntent geofencePendingIntent;
    LatLng currentLatLng;
    GeofencingClient geofencingClient;
    private GoogleApiClient googleApiClient;

    private void addStoredGeofences() {
        // Each pass registers the stored fences afresh, not on top of an earlier pass's list.
        this.geofenceList.clear();

        if (this.geofences != null) {
            for (Map.Entry<String, LatLng> entry : this.geofences.entrySet()) {
                this.currentLatLng = this.geofences.get(entry.getKey());
                // Every stored point becomes a 100 metre circle; the radius is not read from
                // preferences.
                addGeofence(entry.getKey(), this.currentLatLng.latitude, this.currentLatLng.longitude, 100f);
            }
        }
    }

    private synchronized GoogleApiClient createGoogleApiClient() {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);
        return builder.build();
    }

    private PendingIntent getGeofencePendingIntent() {
        if (this.geofencePendingIntent != null) {
            return this.geofencePendingIntent;
        }
        // Request code 0 and an intent with no extras identify the same PendingIntent on every
        // run, so removeGeofences also clears fences registered by an earlier instance of the
        // service.
        this.geofencePendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, GeofenceTransitionsReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        return this.geofencePendingIntent;
    }

    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With an enter initial trigger, a fence the device is already inside reports an enter as
        // soon as it is added, instead of waiting for the next crossing.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(this.geofenceList);
        return builder.build();
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    // Clears previously registered geofences, then registers the stored ones
    private void startGeofencing() {
        // The remove call is not awaited; the adds below are issued straight after it.
        removeGeofences();

        addStoredGeofences();
    }

    private void removeGeofences() {
        // Removing by PendingIntent drops every fence registered with it, whatever its request id.
        geofencingClient = LocationServices.getGeofencingClient(this);
        this.geofencingClient.removeGeofences(getGeofencePendingIntent());
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Reached once connect() from connectGoogleApi succeeds; the fences themselves go through
        // GeofencingClient, and the client connection only decides when this starts.
        startGeofencing();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onDestroy() {
        // Only a connected or connecting client is disconnected; a service stopped before
        // connectGoogleApi ran has no client.
        if (this.googleApiClient != null && (this.googleApiClient.isConnected() || this.googleApiClient.isConnecting())) {
            this.googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without fine location permission, or with no intent, this start request is stopped and
        // nothing is read or registered.
        if (!hasLocationPermission() || intent == null) {
            stopSelf(startId);
        } else {

            preferences = getApplicationContext().getSharedPreferences("Geofence_data", Context.MODE_PRIVATE);

            if (preferences != null) {
                // Each value must be text of the form "lat,lng", so "12.5,77.25" splits into 12.5
                // and 77.25. A value with no comma throws ArrayIndexOutOfBoundsException and a
                // non-number throws NumberFormatException; neither is caught here.
                for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                    String[] latLng = entry.getValue().toString().split(Pattern.quote(","));
                    LatLng cur_latlng = new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));

                    this.geofences.put(entry.getKey(), cur_latlng);
                }

                // Connects only after the map is filled, because addStoredGeofences reads it.
                connectGoogleApi();
            }
        }
        // If the process is killed before this start is stopped, the system restarts the service
        // and redelivers the intent, so the preferences are read again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This service is start-only; binding returns no binder.
        return null;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    public void connectGoogleApi() {
        // The client is created lazily and kept across start commands.
        if (this.googleApiClient == null) {
            this.googleApiClient = createGoogleApiClient();
        }
        // A connected or connecting client goes straight to startGeofencing; when it is only
        // connecting, onConnected will run startGeofencing a second time.
        if (this.googleApiClient.isConnected() || this.googleApiClient.isConnecting()) {
            startGeofencing();
            return;
        }
        this.googleApiClient.connect();
    }

    private void addGeofence(String key, double lat, double lng, float radius) {

        // Cancels the busy-flag reset most recently posted by onComplete, so the flag is not
        // cleared while registrations are still being sent.
        if (handler != null && resetRunnable != null) {
            handler.removeCallbacks(resetRunnable);
        }
        geofencingClient = LocationServices.getGeofencingClient(this);
        preferences = getApplicationContext().getSharedPreferences("Geofence_data", Context.MODE_PRIVATE);
        // The fence is enter-only and never expires, and it uses the preference key as its request
        // id, so the receiver sees which point was reached.
        this.geofenceList.add(new Geofence.Builder().setRequestId(key).setCircularRegion(lat, lng, radius).setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build());

        // Without permission the fence stays in the list and goes out with the next request that
        // passes this check.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Each request carries the whole list so far: with three stored points this runs three
        // times, sending one, two and then three fences. onComplete is called once for each
        // request.
        this.geofencingClient.addGeofences(getGeofencingRequest(), getGeofencePendingIntent()).addOnCompleteListener(this);
    }

    @Override
    public void onResult(Status status) {
        status.isSuccess();
    }

    @Override
    public void onComplete(Task<Void> task) {
        if (task.isSuccessful()) {
            // Each success replaces handler and resetRunnable, so addGeofence can only cancel the
            // latest reset; the flag goes false 10000 ms after the last success that is not
            // cancelled.
            handler = new Handler(Looper.getMainLooper());
            // Clears the busy flag ten seconds after registration succeeded
            resetRunnable = new Runnable() {
                @Override
                public void run() {
                    BaseE12.geofenceBusy = false;
                }
            };
            handler.postDelayed(resetRunnable, 10000L);
        } else {
            // A failed registration schedules no reset, so BaseE12.geofenceBusy is left as it was.
            GeofenceErrors.getErrorString(this, task.getException());
        }
    }
}
