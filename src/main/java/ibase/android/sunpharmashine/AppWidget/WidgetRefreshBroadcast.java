/*
 * Handles the widget's refresh tap by recomputing the distance from the device's position to each
 * saved widget item, then asking the widget to update. onReceive applies a 5-second debounce
 * through a shared static flag. startLocationTracking then connects a Play services client, asks
 * it to check location settings and prepares a callback that stops after the first fix. onResult
 * handles the outcome. With settings satisfied and GpsService running, it requests that fix;
 * otherwise it may start or stop GpsService from saved preferences. If settings need a change, it
 * opens the system location screen. The fix runs updateWidgetDistances, which rewrites the stored
 * list with rounded distances and times to end, then shows a toast and updates the widget.
 */
package ibase.android.sunpharmashine.AppWidget;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import com.renvovia.plugins.gpstracking.GpsService;

import com.valvotix.prefs.AppPreferences;
import com.valvotix.util.DateFormatter;

import ibase.android.sunpharmashine.SessionStore;
import ibase.android.sunpharmashine.geofenceWork.WorkScheduler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.SphericalUtil;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import timber.log.Timber;

public class WidgetRefreshBroadcast extends BroadcastReceiver implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<LocationSettingsResult> {


    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    /**
     * Stored by onReceive for the asynchronous callbacks that follow, which get no context of
     * their own.
     */
    private Context context;
    FusedLocationProviderClient locationClient;




    /**
     * Called after updateWidgetDistances even when no list was stored, so every handled fix ends
     * with the toast and an update broadcast.
     */
    private void onSyncFinished() {
        /* Sync finished, update widgets */
        CollectionAppWidgetProvider.requestUpdate(context);
       Toast.makeText(context,"Syncing finished",Toast.LENGTH_LONG).show();
    }
    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;

        // Ignore further refresh requests for 5 seconds
        if(DateFormatter.enabled){
            // The flag is a static field on DateFormatter, shared by every receiver instance. A
            // tap within 5 s of the last accepted one does nothing.
            DateFormatter.enabled = false;

            // A no-argument Handler uses the looper of the thread running onReceive, and the flag
            // is reset there after 5000 ms.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    DateFormatter.enabled = true;
                }
            }, 5000);

            startLocationTracking();
        }

    }

    private void requestLocationUpdates() {

        locationClient = LocationServices.getFusedLocationProviderClient(context);

        // Without fine location permission no fix is requested, so no distances change and no sync
        // toast appears.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context,"Please turn on Location Permission",Toast.LENGTH_LONG).show();

        }else {

            // With a null looper, results are delivered on the calling thread's looper.
            locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
        }
    }

    public void startLocationTracking() {
        connectClient(context);
        locationRequest =  LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // High accuracy, preferred every 10 s and no faster than every 5 s. The callback removes
        // itself after its first result anyway.
        locationRequest.setInterval(10 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);

        com.google.android.gms.common.api.PendingResult<LocationSettingsResult> pendingResult = LocationServices.SettingsApi.checkLocationSettings(
                apiClient,
                builder.build()
        );
        pendingResult.setResultCallback(this);

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {

                if (null != locationResult ) {
                    // Removing the callback straight away turns the request into a single fix.
                    locationClient.removeLocationUpdates(locationCallback);

                    String log = ":"+locationResult.getLastLocation().getLatitude();
                    log = ":"+locationResult.getLastLocation().getLongitude();

                    updateWidgetDistances(locationResult.getLastLocation());

                } else {
                    Toast.makeText(context,"Failed to get current location,please try later",Toast.LENGTH_SHORT).show();
                }

                super.onLocationResult(locationResult);
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                super.onLocationAvailability(locationAvailability);
            }
        };
    }

    private void connectClient(Context context) {
        // The client is built once per receiver object, and connect is called only when it is not
        // already connected.
        if (apiClient == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);

            builder.addApi(LocationServices.API);
            apiClient = builder.build();
        }
        if (!apiClient.isConnected())
            apiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onResult(LocationSettingsResult result) {
        com.google.android.gms.common.api.Status status = result.getStatus();

        // Only SUCCESS and RESOLUTION_REQUIRED are acted on; any other status does nothing.
        if (status.getStatusCode() == LocationSettingsStatusCodes.SUCCESS) {

            // All location settings are satisfied. The client can initialize location
            // requests here.
            if(isServiceRunning(GpsService.class)) {
                // Only this path requests a fix. When GpsService is not running, this tap updates
                // no distances.
                requestLocationUpdates();
            } else {
                // Calling Gps service from here
                AppPreferences preferences = new AppPreferences(context);
                String userId = preferences.getString("userIdGps");
                // A stored userIdGps marks saved GPS session data. It is copied into SessionStore
                // under userId and connectionId before GpsService is toggled.
                if(userId != null){
                    String connId = preferences.getString("connectionIdGps");
                    String isOnGpsSer = preferences.getString("isOnGPServiceGps");

                    SessionStore.putPref(context,"userId",userId);
                    SessionStore.putPref(context,"connectionId",connId);

                    // A null isOnGPServiceGps makes the equals call inside toggleGpsService throw,
                    // and that exception is only logged.
                    toggleGpsService(isOnGpsSer);
                }

            }
        }
        if(status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED){
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // A receiver has no task of its own to start the screen in.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    // Checking gps running or not
    private boolean isServiceRunning(Class<?> serviceClass) {
        // Matches by fully qualified class name against every running service the system reports.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void toggleGpsService(String onorOff) {

        // "true" starts GpsService, first scheduling geofence work on O and later. Any other
        // string, "false" included, stops the service.
        WorkScheduler workerClass = new WorkScheduler();

        try {
            Intent intent = new Intent(context, GpsService.class);
            String onGPS = onorOff;
            if (onGPS.equals("true")) {
                System.out.println(" ====== Starting GPS Service ======== ");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Timber.d("workerClass.triggerForDoWork()");
                    workerClass.triggerGeofenceWork();
                }

                context.startService(intent);
            } else {
                context.stopService(intent);
            }

        } catch (Exception e) {
            // Any failure, including a null flag or a refused start, is only logged.
            Timber.d(e);
        }
    }

    private void updateWidgetDistances(Location location) {

        // The widget list is kept as Gson JSON under widgetlist in the widgetdata preferences. An
        // empty string means there is no list, and then only onSyncFinished runs.
        SharedPreferences mPrefs = context.getSharedPreferences("widgetdata", Context.MODE_PRIVATE);
        Gson gson = new Gson();

        String CSList = mPrefs.getString("widgetlist", "");
        List<WidgetItem> myList = new ArrayList<>();

        if(!CSList.equalsIgnoreCase("")){
            Type type = new TypeToken<List<WidgetItem>>(){}.getType();
            myList = gson.fromJson(CSList, type);

            //update distances in CS
            if(myList.size() > 0){
                LatLng currentlatlng = new LatLng(
                        location.getLatitude(),
                        location.getLongitude());
                for(int pos=0; pos<myList.size();pos++){


                    LatLng itemlatLng = new LatLng(
                        myList.get(pos).getLatitude(),
                        myList.get(pos).getLongitude());

                    // Great-circle distance in meters between the fix and the item's coordinates.
                    double distanceinMeters = SphericalUtil.computeDistanceBetween(currentlatlng, itemlatLng);
                    double distanceinKM = distanceinMeters / 1000;
                    // Distance is rounded to one decimal km, for example 1234 m becomes 1.2, written
                    // with "." whatever the default locale, so that it parses back.
                    DecimalFormat      df  = new DecimalFormat("##.#", DecimalFormatSymbols.getInstance(Locale.US));

                    // DecimalFormat rounds half-even, so 1.25 km becomes 1.2.
                    double value = Double.parseDouble(df.format(distanceinKM));

                    String customerName = myList.get(pos).getTitle()+": "+value;

                    try {
                        final Calendar cal = Calendar.getInstance();
                        final Date currentDate = cal.getTime();

                        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

                        // Formatting to HH:mm and parsing back keeps only the hours and minutes on
                        // the 1 January 1970 base. Parsing an end time such as 17:30 gives the
                        // same base, so the two can be compared.
                        final Date date = dateFormat.parse(dateFormat.format(currentDate));

                        Date endDate;
                        if(myList.get(pos).getEndTime() != null) {
                            // An end time not in HH:mm form throws ParseException. That leaves
                            // this item's timestamp unchanged while its distance is still updated.
                            endDate = dateFormat.parse(myList.get(pos).getEndTime());
                        } else {
                            // set some default value as it is null
                            endDate = new Date(0);
                        }

                        // Milliseconds until the item's end time: with the time now 14:00 and an
                        // end of 17:30, diff is 12,600,000.
                        long diff =  endDate.getTime() - date.getTime();

                        int hours= (int) diff/(1000 * 60 * 60);
                        if(diff <0){
                            // someone put end date < current date
                            // So set random number as difference
                            diff = new Random().nextInt(30000000);
                        }

                        Timber.i("timeDiff long :" + diff+" hrs:"+hours);

                        // this is the value which has to be used to sort
                        myList.get(pos).setTimestamp(diff);

                    } catch (ParseException e){
                    }




                    myList.get(pos).setDistance(value);

                }

                SharedPreferences.Editor prefsEditor = mPrefs.edit();
                Gson gsonData = new Gson();
                String json = gsonData.toJson(myList);
                prefsEditor.remove("widgetlist").commit();
                prefsEditor.putString("widgetlist", json);
                prefsEditor.commit();

                // Orders by distance, and by timestamp where distances are equal. Two items at 1.2
                // km are ordered by the smaller time to end.
                Collections.sort(myList, new Comparator<WidgetItem>() {
                    @Override
                    public int compare(WidgetItem b1, WidgetItem b2) {
                        Double a1 = b1.getDistance();
                        Double a2 = b2.getDistance();
                        Long l1=b1.getTimestamp();
                        Long l2=b2.getTimestamp();
                        if (a1.compareTo(a2) < 0) {
                            return -1;
                        } else if (a1.compareTo(a2) > 0) {
                            return 1;
                        } else {
                            if(l1.compareTo(l2)<0){
                                return -1;
                            }else if(l1.compareTo(l2)>0){
                                return 1;
                            } else {
                                return 0;
                            }
                        }
                    }
                });

            }

        }






        onSyncFinished();

    }

}
