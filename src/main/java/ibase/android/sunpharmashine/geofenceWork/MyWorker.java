/*
 * A WorkManager worker that refreshes a geofence around the device's position and records the
 * position on each run. The run is a chain of asynchronous callbacks: doWork sets up the clients
 * and starts geofence removal, a successful removal starts location updates, and the first
 * location result does the rest. That result stops the updates, registers a 100 m geofence around
 * the fix and saves the fix and its address to preferences. When the stored coordinates are zero
 * or differ from the fix, the widget items get new distances and times, and a GPS row is inserted;
 * an unchanged position ends the run after the preference writes. geofenceList and both clients
 * are created in doWork and must exist before any callback uses them.
 */
package ibase.android.sunpharmashine.geofenceWork;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.SphericalUtil;

import ibase.android.sunpharmashine.AppWidget.CollectionAppWidgetProvider;
import ibase.android.sunpharmashine.AppWidget.WidgetItem;
import com.valvotix.CrossHtmlVideo.EventUploader;
import com.valvotix.prefs.AppPreferences;
import timber.log.Timber;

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

public class MyWorker extends Worker {

    /**
     * Holds the latest fix ("latMinute…" keys), the coordinates compared on the next fix
     * ("latitiude"/"longitude") and the geofence start time "startDateTimeGeoFence".
     */
    private final AppPreferences preferenceStore;
    private Context context;
    /**
     * Receives one GPS row for each fix that differs from the stored coordinates, through
     * insertGpsDetails.
     */
    private EventUploader locationStore;
    /**
     * Cached so that removal and registration in the same run use one PendingIntent; an equal
     * intent built in a later run matches it, which lets removeGeofences clear the earlier run's
     * fences.
     */
    private PendingIntent geofencePendingIntent;
    /**
     * Set just before requestLocationUpdates; stopLocationUpdates removes this exact callback
     * instance.
     */
    LocationCallback locationCallback;
    /**
     * Created in doWork; null until then, which is why stopLocationUpdates checks it.
     */
    FusedLocationProviderClient fusedLocationClient;
    private LocationRequest locationRequest;
    /**
     * Created in doWork; addGeofences and removeGeofences dereference it without a null check, so
     * they must run after doWork.
     */
    GeofencingClient geofencingClient;
    /**
     * Recreated empty on each doWork; populateGeofenceList appends to it, and the whole list is
     * registered each time.
     */
    private ArrayList<Geofence> geofenceList;


    /**
     * Only stores the context and the two stores; the location and geofencing clients are not
     * created until doWork.
     */
    public MyWorker(Context appContext, WorkerParameters workerParams) {
    super(appContext, workerParams);
        context = appContext;
        Timber.d("MyWorker: ");

         locationStore = new EventUploader(getApplicationContext());
         preferenceStore = new AppPreferences(getApplicationContext());
    }


    //necessary steps to make the geofencing work
    @SuppressLint("MissingPermission")
    private void addGeofences() {
        Timber.d("addGeofences: ");
        // Without fine location permission the fence is silently not registered; the rest of the
        // location result handling still runs.
        if (!hasLocationPermission()) {
            return;
        }
        // The request is built from geofenceList, so this is only reached after
        // populateGeofenceList has appended a fence.
        Task<Void> addGeofencesTask =
                geofencingClient.addGeofences(buildGeofencingRequest(), getGeofencePendingIntent());
        addGeofencesTask.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Timber.d( "onSuccess: Geofences added");
            }
        });
        addGeofencesTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Timber.d( "onFailure: Failed to add geofences");
            }
        });
    }



    /**
     * Checks fine location only. removeGeofences checks this first, so a run with only coarse
     * permission ends there and never requests a fix.
     */
    private boolean hasLocationPermission() {
        int permissionState = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * 12-hour clock with an AM/PM marker; used only in the log line of the location callback.
     */
    private String currentDateTime() {
        return new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a",  Locale.ENGLISH)
                .format(System.currentTimeMillis());
    }


    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        // Request code 0 with an explicit receiver component; any PendingIntent built this way
        // compares equal to an earlier one, and FLAG_UPDATE_CURRENT reuses it instead of creating
        // a new one.
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        geofencePendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return geofencePendingIntent;
    }


    private GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
        // GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
        // is already inside that geofence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        // With INITIAL_TRIGGER_ENTER set above, a device already inside the new 100 m fence gets
        // an enter transition straight away.
        builder.addGeofences(geofenceList);
        return builder.build();
    }


    //builds the high accuracy request used for location updates
    private void createLocationRequest() {
        Timber.d("locationRequest: ");
        // The 10 s interval and 5 s fastest interval matter only until the first result, because
        // the callback stops the updates.
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000L);
    }

    //location update that trigers onLocationResult once it gets the location update from google
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        createLocationRequest();
        Timber.d( "startLocationUpdates: ");
        // Continues if either fine or coarse location is granted, though the caller has already
        // required fine.
        if ((ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

            return;
        }
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Timber.d( "onLocationResult: ");
                // A null result is ignored and updates stay active, so a later result can still
                // complete the run.
                if(locationResult == null)
                {
                    return;
                }
                Timber.d( "onLocationResult: location: "+ locationResult.getLastLocation().getLatitude() +" : "+
                        locationResult.getLastLocation().getLongitude());


                // Appends a 100 m fence centred on this fix and registers it right away.
                populateGeofenceList(locationResult.getLastLocation().getLatitude(), locationResult.getLastLocation().getLongitude());


                Timber.d( "Latitude :" + locationResult.getLastLocation().getLatitude()+
                        " Longitude: " + locationResult.getLastLocation().getLongitude()+ " Altitude: " + locationResult.getLastLocation().getAltitude()
                        +" DateTime: " + currentDateTime()+ " Provider: " +locationResult.getLastLocation().getProvider() +"\n\n");

                // Only the first fix of each run is used; the remaining steps work on this one
                // location.
                stopLocationUpdates();

                Location location = locationResult.getLastLocation();
                String myAddress = resolveAddress(location.getLatitude(), location.getLongitude());
                // A three-letter year pattern is not shortened, so a four-digit year prints in
                // full; H gives a 24-hour hour without a leading zero.
                String baseSaveTime = new SimpleDateFormat("dd-MM-yyy H:mm:ss", Locale.ENGLISH).format(new
                        Date());

                // Mock locations are stored as "mocked" instead of the provider name, both here
                // and in the GPS row below.
                preferenceStore.putString("data_mode", location.isFromMockProvider() ? "mocked" : String.valueOf(location.getProvider()));
                preferenceStore.putDouble("latMinuteLatitude", location.getLatitude());
                preferenceStore.putDouble("latMinuteLongitude", location.getLongitude());
                preferenceStore.putDouble("latMinuteAltitude", location.getAltitude());
                preferenceStore.putDouble("latMinuteAccuracy", location.getAccuracy());
                preferenceStore.putString("latMinuteAddress", myAddress);
                preferenceStore.putString("latMinuteDateTime", baseSaveTime);
                // A zero in either stored coordinate is treated as no earlier fix, so the location
                // is stored unconditionally.
                if(preferenceStore.getLongAsDouble("longitude")!=0 && preferenceStore.getLongAsDouble("latitiude")!=0) {
                    Timber.i("Getting Location Sqlite: ");
                    // Exact double comparison: any change in either coordinate, however small,
                    // counts as a new position.
                    if (preferenceStore.getLongAsDouble("longitude") != location.getLongitude()
                            || preferenceStore.getLongAsDouble("latitiude") != location.getLatitude()) {
                        Timber.i("Sahred Longitude Saving :%s", preferenceStore.getLongAsDouble("longitude"));
                        Timber.i("CurrLongitude Saving :%s", location.getLongitude());
                        storeLocation(location);

                    } else {
                        // Same position as the stored one: nothing is saved
                        Timber.i("Sahred Longitude Not : %s", preferenceStore.getLongAsDouble("longitude"));
                        Timber.i("Current Longitude Not :%s", location.getLongitude());
                        // Ending here also skips the GPS row insert, so an unchanged position adds
                        // no row.
                        return;
                    }
                }
                else
                {
                    storeLocation(location);
                }

                // The row uses a 24-hour, year-first timestamp, unlike the preference timestamps
                // above.
                String loginTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).
                        format(Calendar.getInstance().getTime());
                String userId = "";
                String connectionId = "";
                // connectionId is read only when a userId exists; otherwise both stay empty
                // strings in the row.
                if (readPreference(getApplicationContext(), "userId") != null) {
                    userId = readPreference(getApplicationContext(), "userId");
                    connectionId = readPreference(getApplicationContext(), "connectionId");
                }
                Timber.i("DataInsert:"+location.getLatitude()+location.getLongitude()+location.getAltitude()+loginTime+":"+
                        userId+":"+connectionId+":"+location.getProvider());

                // Every value is passed as a string; the provider value becomes "mocked" for mock
                // locations.
                locationStore.insertGpsDetails(location.getLatitude()+"",
                        location.getLongitude()+"",
                        location.getAltitude()+"",
                        loginTime+"",
                        userId+"",
                        connectionId+"",
                        location.isFromMockProvider()? "mocked" : location.getProvider()
                );

                Timber.i("Location Changed "+location.getLatitude()+":"+location.getLongitude());

            }
        };

        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    //stopping location updates.
    private void stopLocationUpdates() {
        Timber.d( "stopLocationUpdates: ");
        // The client is null only when doWork has not run; removeLocationUpdates is given whatever
        // locationCallback currently holds.
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }




    private void updateWidget() {
        Timber.i("updateWidget: ");
        // Asks the widget provider to redraw from the saved "widgetlist" data.
        CollectionAppWidgetProvider.requestUpdate(getApplicationContext());
    }


    @SuppressLint("MissingPermission")
    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Timber.d("doWork: work finished ");
        geofenceList = new ArrayList<Geofence>();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
        geofencingClient = LocationServices.getGeofencingClient(getApplicationContext());
        Timber.d("doWork: removeGeofences()");
        removeGeofences();
        Timber.d("work finished");
        return ListenableWorker.Result.success();

    }

//this methiod  removes any added gefences (add in previos workmanager) before adding new get fences(add in current workmanager).
    public void removeGeofences() {
        Timber.d( "removeGeofences: ");
        if (!hasLocationPermission()) {
            return;
        }
        Task<Void> removeGeofencesTask = geofencingClient.removeGeofences(getGeofencePendingIntent());
        removeGeofencesTask.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Geofences removed
                Timber.d( "onSuccess: Geofences removed");
                startLocationUpdates();
            }
        });
        removeGeofencesTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Failed to remove geofences
                Timber.d( "Failed to remove geofences");
            }
        });
    }

    //setting base office geofencing
    private void populateGeofenceList(double lat, double lng) {
        Timber.d( "populateGeofenceList: ");
            // Request id "Base Office", 100 m radius, expiry -1 (never expires), transition types
            // 3 (enter and exit).
            geofenceList.add(new Geofence.Builder()
        .setRequestId("Base Office")
        .setCircularRegion(
                lat,
                lng,
                100.0F
        )
        .setExpirationDuration(-1L)
        .setTransitionTypes(3)
        .build());
        addGeofences();
    }




    // widget data update from here
    private void storeLocation(Location location) {
        Timber.i("StoringLocation :StoringLocation");
        SharedPreferences settings = getApplicationContext().getSharedPreferences("widgetdata", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String response = settings.getString("widgetlist", "");
        Timber.i(": Response"+response);
        List<WidgetItem> itemsList = new ArrayList<>();
        if (!"".equalsIgnoreCase(response)) {
            Timber.i("Inside response: ");
            Type listOfObject = new TypeToken<List<WidgetItem>>() {
            }.getType();
            itemsList = gson.fromJson(response, listOfObject);
            if (itemsList != null && itemsList.size() > 0) {
                Timber.i("List Size: "+itemsList.size());
                LatLng startPosition = new LatLng(
                        location.getLatitude(),
                        location.getLongitude());
                for( int i = 0; i < itemsList.size(); i++){
                    // The result of computeDistanceBetween is in metres and is divided into
                    // kilometres: 1234 m becomes 1.234 km.
                    double distance = SphericalUtil.computeDistanceBetween(startPosition,
                            new LatLng(itemsList.get(i).getLatitude(),
                                    itemsList.get(i).getLongitude())) / 1000;

                    DecimalFormat newFormat = new DecimalFormat("##.#", DecimalFormatSymbols.getInstance(Locale.US));
                    // Written with "." whatever the default locale, so that it parses back.
                    double finalDistance = Double.parseDouble(newFormat.format(distance));
                    Timber.i("Distance "+ itemsList.get(i).getTitle()+": "+ finalDistance);
                    try {
                        Date curTime = Calendar.getInstance().getTime();
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                        // Formatting and re-parsing "HH:mm" keeps only the time of day, so it
                        // compares with the item's start time parsed the same way: start "14:30"
                        // at 13:45 gives 2,700,000 ms.
                        Date cDate = sdf.parse(sdf.format(curTime));
                        Date dDate = new Date(0);
                        long timeDiff;
                        if (itemsList.get(i).getStartTime() != null) {
                             timeDiff = sdf.parse(itemsList.get(i).getStartTime()).getTime() - cDate.getTime();
                        } else{
                            // Items without a start time are measured against Date(0) instead.
                            timeDiff = dDate.getTime() - cDate.getTime();
                        }
                        // hours is taken before the negative case is replaced below and is only
                        // logged.
                        int hours = (int) timeDiff / 3600000; // 1000 * 60 * 60
                        if(timeDiff<0){
                            // A start time already passed gets a random value from 0 to under
                            // 30,000,000 ms in its place.
                            timeDiff=new Random().nextInt(30000000);
                        }

                        Timber.i("timeDiff long :"+timeDiff+" hrs:"+hours);
                        itemsList.get(i).setTimestamp(timeDiff);
                    } catch (ParseException e) {
                        Timber.i("DateException :%s",e.getMessage());
                    }
                    itemsList.get(i).setDistance(finalDistance);
                }
                // The list is saved in the order it was read; the sort below only affects the
                // in-memory copy used to pick the nearest item.
                SharedPreferences.Editor editor = settings.edit();
                Gson gson1 = new Gson();
                String json = gson1.toJson(itemsList);
                editor.remove("widgetlist").commit();
                editor.putString("widgetlist", json);
                editor.commit();
                // Orders by distance ascending, then by timestamp ascending, so index 0 is the
                // nearest item and, among equal distances, the soonest one.
                Collections.sort(itemsList, new Comparator<WidgetItem>() {
                    @Override
                    public int compare(WidgetItem lhs, WidgetItem rhs) {
                        // nearest first, then by time difference
                        Double item = lhs.getDistance();
                        Double itemCompareItem = rhs.getDistance();
                        Long item2 = lhs.getTimestamp();
                        Long itemCompareItem2 = rhs.getTimestamp();
                        if (item.compareTo(itemCompareItem) < 0)
                            return -1;
                        else if (item.compareTo(itemCompareItem) > 0)
                            return 1;
                        else if (item2.compareTo(itemCompareItem2) < 0)
                            return -1;
                        else if (item2.compareTo(itemCompareItem2) > 0)
                            return 1;
                        else
                            return 0;
                    }
                });
                // These coordinates are what the next fix is compared against in the location
                // callback.
                preferenceStore.putDouble("latitiude", location.getLatitude());
                preferenceStore.putDouble("longitude", location.getLongitude());
                String myAddress = resolveAddress(location.getLatitude(), location.getLongitude());
                String myTime = new SimpleDateFormat("dd-MM-yyy H:mm:ss", Locale.ENGLISH).format(new
                        Date());
                preferenceStore.putString("data_mode", location.isFromMockProvider() ? "mocked" : String.valueOf(location.getProvider()));
                preferenceStore.putDouble("latMinuteLatitude", location.getLatitude());
                preferenceStore.putDouble("latMinuteLongitude", location.getLongitude());
                preferenceStore.putDouble("latMinuteAltitude", location.getAltitude());
                preferenceStore.putDouble("latMinuteAccuracy", location.getAccuracy());
                preferenceStore.putString("latMinuteAddress", myAddress);
                preferenceStore.putString("latMinuteDateTime", myTime);
                //Here listItems has records after sorting

                if(itemsList.size()>0)
                {
                    String nNewMotionDetect = new SimpleDateFormat("HH:mm", Locale.ENGLISH).
                            format(Calendar.getInstance().getTime());
                    WidgetItem item = itemsList.get(0);

                    Timber.i("StartDatetime :%s",preferenceStore.getString("startDateTimeGeoFence"));
                    Timber.i("ItemDistance :%s",item.getDistance());
                    // Distances are whole tenths of a kilometre, so distance*1000 is 0, 100, 200
                    // and so on. A fix 80 m away rounds to 0.1 → 100 and falls in this band, 30 m
                    // rounds to 0 (≤ 50), and 160 m rounds to 0.2 → 200, which clears the start
                    // time. A start time is set only when none is stored.
                    if(((item.getDistance()*1000) >= 50) && ((item.getDistance()*1000) <= 100) && preferenceStore.getString("startDateTimeGeoFence")==null) {
                        preferenceStore.putString("startDateTimeGeoFence", nNewMotionDetect);
                        Timber.i("Location Between 100 and 50");
                    }

                    if (item.getDistance()*1000 > 100) {
                        preferenceStore.putString("startDateTimeGeoFence", null);
                        Timber.i("Location Greater than 100");
                    }

                    if ((item.getDistance()*1000 <= 50 ) && preferenceStore.getString("startDateTimeGeoFence")==null) {
                        preferenceStore.putString("startDateTimeGeoFence", nNewMotionDetect);
                        Timber.i("Location Smaller then 50 and Null");
                    }
                }



                // The widget is refreshed only when there was at least one stored item.
                updateWidget();
            }

        }
        // Runs for every call, including an empty or missing item list, so the next comparison
        // always has coordinates.
        preferenceStore.putDouble("latitiude", location.getLatitude());
        preferenceStore.putDouble("longitude", location.getLongitude());
    }




    // processing the address from latitude and longitude
    private String resolveAddress(double lat,double longt) {
        // The empty string is returned whenever no address can be built.
        String addressText = "";
        Geocoder gcd = new Geocoder(getApplicationContext(), Locale.ENGLISH);
        try {
            // Asks for at most one result. Any exception, including get(0) on an empty list, is
            // caught below and leaves the text empty.
            List<Address> mylist = gcd.getFromLocation(lat,longt, 1);
            Timber.i("My Current address %s", mylist.toString());

            if (mylist != null) {
                Address locationAddress = mylist.get(0);
                StringBuilder sb = new StringBuilder();
                // Each address line is followed by a newline; a max index of -1 skips the loop and
                // gives an empty string.
                for(int i=0;i<=locationAddress.getMaxAddressLineIndex();i++){
                    sb.append(locationAddress.getAddressLine(i)).append("\n");
                }
                addressText = sb.toString();
                Timber.i("My Current address %s", sb.toString());
            } else {
                Timber.i("My Current address No Address returned!");
            }
        } catch (Exception e) {
            Timber.d(e);
            Timber.e("My Current address Canont get Address!");
        }
        return addressText;
    }

    public static String readPreference(Object context, String name) {
        // The argument must be a ContextWrapper (an application context qualifies). Returns null
        // when the key is absent in "BaseMobilePref".
        return ((ContextWrapper) context).getSharedPreferences("BaseMobilePref", Context.MODE_PRIVATE).getString(name, null);
    }

}
