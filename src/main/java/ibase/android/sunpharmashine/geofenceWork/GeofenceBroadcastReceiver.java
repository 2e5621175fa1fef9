/*
 * A broadcast receiver for geofence events that re-centres a 100 m geofence on the device whenever
 * an exit is reported. onReceive resets all fields, builds a one-shot location callback and
 * decodes the GeofencingEvent. An exit goes getTransitionMessage → sendToActivity →
 * removeGeofences, and successful removal starts high-accuracy location updates. The first fix
 * then adds a new "Base Office" geofence at that spot and stops updates. It also saves the fix to
 * AppPreferences, recomputes distances for the widget list kept in "widgetdata" preferences, and
 * inserts a row through EventUploader. State survives between broadcasts only in shared
 * preferences, because every field is rebuilt per broadcast.
 */
package ibase.android.sunpharmashine.geofenceWork;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.SphericalUtil;

import timber.log.Timber;
import ibase.android.sunpharmashine.AppWidget.CollectionAppWidgetProvider;
import ibase.android.sunpharmashine.AppWidget.WidgetItem;
import ibase.android.sunpharmashine.Geofence.GeofenceErrors;
import ibase.android.sunpharmashine.R;
import com.valvotix.prefs.AppPreferences;
import com.valvotix.CrossHtmlVideo.EventUploader;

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

public class GeofenceBroadcastReceiver extends BroadcastReceiver implements OnCompleteListener<Void> {
    private PendingAction pendingAction = PendingAction.NONE;
    /**
     * Recreated empty on each onReceive; buildGeofencingRequest sends the whole list, so it holds
     * only geofences added during this broadcast.
     */
    private ArrayList<Geofence> geofenceList;
    /**
     * Cache for getGeofencePendingIntent, cleared in onReceive so each broadcast builds its own.
     */
    private PendingIntent geofencePendingIntent;
    private GeofencingClient geofencingClient;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    private AppPreferences dataStore;
    /**
     * Set first thing in onReceive; every helper reads it, so none may run before onReceive.
     */
    Context context;
    private EventUploader locationDbHelper;

    @Override
    public void onReceive(Context context, Intent intent) {

        // All clients and helpers are rebuilt on each broadcast, so nothing in memory carries over
        // from an earlier one.
        this.context = context;
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this.context);

        geofencingClient = LocationServices.getGeofencingClient(this.context);
        geofenceList = new ArrayList<>();
        locationDbHelper = new EventUploader(this.context);
        dataStore = new AppPreferences(context);

        geofencePendingIntent = null;
        // Only used when removeGeofences succeeds and startLocationUpdates registers it; it
        // handles the most recent fix of each batch.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Timber.d("onLocationResult: ");
                if (locationResult == null) {
                    return;
                }
                Timber.d("onLocationResult: location: " + locationResult.getLastLocation().getLatitude() + " : " + locationResult.getLastLocation().getLongitude());
                // Registers the new geofence at this fix before anything else, so the fence moves
                // even if the later storage steps fail.
                populateGeofenceList(locationResult.getLastLocation().getLatitude(), locationResult.getLastLocation().getLongitude());
                Timber.d("Latitude :" + locationResult.getLastLocation().getLatitude() + " Longitude: " + locationResult.getLastLocation().getLongitude() + " Altitude: " + locationResult.getLastLocation().getAltitude() + " DateTime: " + getCurrentTimeString() +
                        " Provider: " + locationResult.getLastLocation().getProvider() + "\n\n");
                // Removing updates after the first result makes each exit produce a single fix
                // instead of a stream every 5–10 s.
                stopLocationUpdates();


                //Share Location with Widget
                Location location = locationResult.getLastLocation();
                String address = getAddressFromLocation(location.getLatitude(), location.getLongitude());

                // "yyy" still prints the full year, because SimpleDateFormat shortens the year
                // only when the pattern has exactly two y's.
                String currentDateandTime = new SimpleDateFormat("dd-MM-yyy H:mm:ss").format(new Date());

                // Mock-provider fixes are labelled "mocked"; otherwise the provider name is
                // stored.
                dataStore.putString("data_mode", locationResult.getLastLocation().isFromMockProvider() ? "mocked" : String.valueOf(locationResult.getLastLocation().getProvider()));
                //Saving List Latitude and Longitude
                dataStore.putDouble("latMinuteLatitude", location.getLatitude());
                dataStore.putDouble("latMinuteLongitude", location.getLongitude());
                dataStore.putDouble("latMinuteAltitude", location.getAltitude());
                dataStore.putDouble("latMinuteAccuracy", location.getAccuracy());
                dataStore.putString("latMinuteAddress", address);
                dataStore.putString("latMinuteDateTime", currentDateandTime);


                // Reads the coordinates storeLocation saved last time under the keys "longitude"
                // and "latitiude". If either is 0.0, that is taken as nothing stored, and the fix
                // is stored without comparison.
                if ((dataStore.getLongAsDouble("longitude") != 0.0 && dataStore.getLongAsDouble("latitiude") != 0.0)) {
                    Timber.i("Getting Location Sqlite: ");
                    // Exact double equality: only an identical fix skips the widget recomputation,
                    // and any tiny change triggers it.
                    if ((dataStore.getLongAsDouble("longitude") == location.getLongitude() && dataStore.getLongAsDouble("latitiude") == location.getLatitude())) {
                        Timber.i("Sahred Longitude Not :%s", dataStore.getLongAsDouble("longitude"));
                        Timber.i("Current Longitude Not :%s", location.getLongitude());
                    } else {
                        Timber.i("Sahred Longitude Saving :%s", dataStore.getLongAsDouble("longitude"));
                        Timber.i("CurrLongitude Saving :%s", location.getLongitude());
                        storeLocation(location);
                    }
                } else {
                    storeLocation(location);
                }

                SimpleDateFormat dff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String locationDateTime = dff.format(Calendar.getInstance().getTime());
                String locationCoordinates = "";
                String mobileDeviceId = "";

                // userId goes into locationCoordinates and connectionId into mobileDeviceId. Both
                // stay empty strings when userId is absent, but connectionId can still be null if
                // only that key is missing.
                if (GeofenceBroadcastReceiver.getBaseMobilePref(context, "userId") != null) {
                    locationCoordinates = GeofenceBroadcastReceiver.getBaseMobilePref(context, "userId");
                    mobileDeviceId = GeofenceBroadcastReceiver.getBaseMobilePref(context, "connectionId");

                }

                String data_mode = location.isFromMockProvider() ? "mocked" : location.getProvider();
                Timber.i("DataInsert :" + location.getLatitude() + location.getLongitude() + location.getAltitude() + locationDateTime + ":" + locationCoordinates + ":" + mobileDeviceId + ":" + location.getProvider());
                // Runs for every handled fix, whether or not the position changed; the numbers are
                // turned into strings by concatenation with "".
                locationDbHelper.insertGpsDetails(location.getLatitude() + "", location.getLongitude() + "", location.getAltitude() + "", locationDateTime, locationCoordinates,
                        mobileDeviceId, data_mode);
                Timber.i("Location Changed" + location.getLatitude() + ":" + location.getLongitude());
            }
        };


        Timber.d("onReceive: ");

        // An event with an error is logged and dropped, so no transition handling or relocation
        // happens for it.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            String errorMessage = GeofenceErrors.getErrorString(context,
                    geofencingEvent.getErrorCode());
            Timber.i(errorMessage);
            return;
        }

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

            /* Test that the reported transition was of interest. */
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            // Get the geofences that were triggered. A single event can trigger multiple geofences.
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

            // Building the text is not just for logging: getTransitionMessage calls
            // sendToActivity, and for an exit that starts the geofence removal and relocation
            // chain.
            String geofenceTransitionDetails = getTransitionText(geofenceTransition, triggeringGeofences);
            // Log the transition details.
            Timber.w(geofenceTransitionDetails);
        } else {
            // Log the error.
            Timber.i(context.getString(R.string.geofence_transition_invalid_type,
                    geofenceTransition));
        }

    }

    /**
     * Checks fine location only, so geofence add and remove are skipped silently with coarse-only
     * permission, even though startLocationUpdates accepts coarse.
     */
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
    }


    private String getCurrentTimeString() {
        long currentTimeMs = System.currentTimeMillis();
        // A 12-hour clock with an AM/PM marker in English; the result is used only in log lines.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-YYYY hh:mm:ss a", Locale.ENGLISH);
        return sdf.format(currentTimeMs);
    }

    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        // Targets this same receiver, so transitions of geofences registered with it come back to
        // onReceive.
        Intent intent = new Intent(this.context, GeofenceBroadcastReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent for add and remove,
        // which removeGeofences needs in order to find the registered geofences.
        geofencePendingIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.
                FLAG_UPDATE_CURRENT);
        return geofencePendingIntent;
    }


    private void populateGeofenceList(double latitude, double longitude) {
        Timber.d("populateGeofenceList: ");
        // A fixed request id means a newly added geofence replaces the previous "Base Office" one
        // rather than adding a second fence.
        geofenceList.add(new Geofence.Builder()

                // Set the request ID, string to identify the geofence.
                .setRequestId("Base Office")

                // Set the circular region of this geofence.
                .setCircularRegion(
                        latitude,
                        longitude,
                        100.0f)

                // Set the expiration duration of the geofence.
                .setExpirationDuration(Geofence.NEVER_EXPIRE)

                // Set the transition types of interest. Alerts are only generated for these
                // transition. We track entry and exit transitions.
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_ENTER)

                // Create the geofence.
                .build());

        addGeofences();

    }

    /**
     * Produces the transition message followed by the triggering ids joined with ", ". For
     * example, an exit from one fence gives "<exited text>: Base Office", and an empty list leaves
     * just "<text>: ".
     */
    private String getTransitionText(int transitionType, List<Geofence> triggeredGeofences) {
        String returnVal;
        String transitionMsg = getTransitionMessage(transitionType);
        ArrayList<String> triggeringGeofencesIdsList = new ArrayList<String>();
        for (Geofence geofence : triggeredGeofences) {
            triggeringGeofencesIdsList.add(geofence.getRequestId());
        }
        returnVal = transitionMsg + ": " + TextUtils.join(", ", triggeringGeofencesIdsList);

        return returnVal;
    }

    /**
     * Both the enter and exit cases call sendToActivity, but only the exit text leads to further
     * action there; any other type just returns the unknown-transition text.
     */
    private String getTransitionMessage(int transitionType) {
        String transitionMessage;
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                transitionMessage = context.getString(R.string.geofence_transition_entered);
                sendToActivity(context.getString(R.string.geofence_transition_entered));
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                transitionMessage = context.getString(R.string.geofence_transition_exited);
                sendToActivity(context.getString(R.string.geofence_transition_exited));
                break;
            default:
                transitionMessage = context.getString(R.string.unknown_geofence_transition);
                break;
        }
        return transitionMessage;
    }


    public void removeGeofences() {
        Timber.d("removeGeofences: ");
        // Without fine-location permission it returns quietly, leaving the old geofence in place
        // and starting no location updates.
        if (!hasLocationPermission()) {
            return;
        }
        Task<Void> removeGeofencesTask = geofencingClient.removeGeofences(getGeofencePendingIntent());
        removeGeofencesTask.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Timber.d("onSuccess: Geofences removed");
                // Updates start only after removal succeeds, so a failed removal ends the chain,
                // and the fence is not moved for this exit.
                startLocationUpdates();
            }
        });
        removeGeofencesTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Timber.d("Failed to remove geofences");
            }
        });
    }

    private void sendToActivity(String stringExtra) {
        Timber.d("Transition: " + stringExtra + " Time:" + getCurrentTimeString() + "\n\n");
        Timber.d("sendToActivity: ");
        // Detection is a substring match against the localized exited string, so it depends on the
        // enter and exit texts not containing one another.
        if (stringExtra.contains(this.context.getString(R.string.geofence_transition_exited))) {
            Timber.d("Exited");
            removeGeofences();
        }
    }

    @Override
    public void onComplete(Task<Void> task) {
        Timber.d("onComplete: broadcast ");
        if (task.isSuccessful()) {
            setGeofencesAdded(!areGeofencesAdded());
            int messageId = areGeofencesAdded() ? R.string.geofences_added :
                    R.string.geofences_removed;
            Timber.d("onComplete: %s", context.getString(messageId));
            if (areGeofencesAdded()) {
                stopLocationUpdates();
            }
        } else {
            String errorMessage = GeofenceErrors.getErrorString(context, task.getException());
            Timber.e(errorMessage);
        }
    }

    private boolean areGeofencesAdded() {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("ibase.android.sunpharmashine.geofencing.GEOFENCES_ADDED_KEY", false);
    }

    private enum PendingAction {
        ADD,
        REMOVE,
        NONE
    }

    public void addGeofences() {
        Timber.d("addGeofences: ");
        if (!hasLocationPermission()) {
            return;
        }
        // Uses the shared PendingIntent, so later events for this fence arrive at this receiver;
        // the listeners only log the outcome.
        Task<Void> addGeofencesTask =
                geofencingClient.addGeofences(buildGeofencingRequest(),
                        getGeofencePendingIntent());
        addGeofencesTask.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Timber.d("onSuccess: Geofences added");
            }
        });
        addGeofencesTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Timber.d("onFailure: Failed to add geofences");
            }
        });
    }

    private void setGeofencesAdded(boolean b) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("ibase.android.sunpharmashine.geofencing.GEOFENCES_ADDED_KEY", b)
                .apply();
    }

    private GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // INITIAL_TRIGGER_ENTER reports an enter right after adding when the device is already
        // inside. That is the case here, because the fence is centred on the current fix, and an
        // enter does not trigger removal.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofenceList);
        return builder.build();
    }

    private void createLocationRequest() {
        Timber.d("locationRequest: ");
        locationRequest = LocationRequest.create();
        // The 10 s interval and 5 s fastest interval matter little, because the callback removes
        // updates after its first result.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);


    }

    private void startLocationUpdates() {
        createLocationRequest();
        Timber.d("startLocationUpdates: broadcast ");

        // It gives up only when both fine and coarse permissions are denied; either one alone is
        // enough to request updates.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A null looper delivers callbacks on the calling thread's looper, which here is the
        // thread running the removal success listener.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);

    }

    private void stopLocationUpdates() {
        Timber.d("stopLocationUpdates: ");
        // Guards against running before onReceive has created the client.
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Store location in shared preferences
     */
    private void storeLocation(Location location) {
        Timber.i(":StoringLocation");

        // The widget list is stored as a JSON array under "widgetlist". An empty string means
        // there is no list, and only the last coordinates at the end are saved.
        SharedPreferences prefs = context.getSharedPreferences("widgetdata", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = prefs.getString("widgetlist", "");
        Timber.i(": Response%s", json);
        ArrayList<WidgetItem> objects = new ArrayList<>();
        if (!"".equalsIgnoreCase(json)) {
            Timber.i("Inside response: ");
            Type type = new TypeToken<List<WidgetItem>>() {
            }.getType();
            // Gson can return null for a JSON value of null, which is why the next check tests for
            // null as well as an empty list.
            objects = gson.fromJson(json, type);

            if (objects != null && objects.size() > 0) {
                Timber.i("List Size: %s", objects.size());
                LatLng currentLocationLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                for (int i = 0; i < objects.size(); i++) {
                    // Great-circle distance in kilometres; for example, 1234 m gives 1.234 km.
                    double distance = SphericalUtil.computeDistanceBetween(currentLocationLatLng, new LatLng(objects.get(i).getLatitude(), objects.get(i).getLongitude())) / 1000;
                    // Written with "." whatever the default locale, so that parseDouble reads it.
                    distance = Double.parseDouble(new DecimalFormat("##.#", DecimalFormatSymbols.getInstance(Locale.US)).format(distance));
                    Timber.i(objects.get(i).getTitle() + ": " + distance);
                    try {
                        Date currentDate = Calendar.getInstance().getTime();
                        SimpleDateFormat curFormater = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                        // Formatting and then re-parsing with "HH:mm" drops the date, so now and
                        // the item's start time are both times of day on the same base day and can
                        // be subtracted.
                        Date currentDateObj = curFormater.parse(curFormater.format(currentDate));
                        //Parsing start date
                        Date startDateObj = (objects.get(i).getStartTime() != null) ? curFormater.parse(objects.get(i).getStartTime()) : new Date(0L);
                        // Milliseconds until the start time: for example, a start of "14:30" at
                        // "13:00" gives 5,400,000.
                        long difference = startDateObj.getTime() - currentDateObj.getTime();

                        // The cast binds to difference before the division, giving whole hours
                        // (5,400,000 → 1); the value is only logged.
                        int hrs = (int) difference / (1000 * 60 * 60);

                        // A start time already passed gets a random value in [0, 30,000,000) ms,
                        // so past items with equal distances fall in random order.
                        difference = (difference < 0) ? new Random().nextInt(30000000) : difference;
                        Timber.i("long :" + difference + " hrs:" + hrs);
                        objects.get(i).setTimestamp(difference);
                    } catch (ParseException e) {
                        Timber.i(":%s", e.getMessage());
                    }
                    objects.get(i).setDistance(distance);
                }

                // The list is saved before sorting, so the stored order is unchanged and only the
                // distances and timestamps are refreshed.
                SharedPreferences.Editor editor = prefs.edit();
                String widgetListData = new Gson().toJson(objects);
                editor.remove("widgetlist").commit();
                editor.putString("widgetlist", widgetListData);
                editor.commit();

                // Sorts ascending by distance and breaks ties by ascending timestamp, so index 0
                // becomes the nearest item, or the soonest upcoming one among equally near items.
                Collections.sort(objects, new Comparator<WidgetItem>() {
                    @Override
                    public int compare(WidgetItem s1,
                                       WidgetItem s2) {
                        Double distance1 = s1.getDistance();
                        Double distance2 = s2.getDistance();
                        Long timeStamp1 = s1.getTimestamp();
                        Long timeStamp2 = s2.getTimestamp();

                        if (distance1.compareTo(distance2) < 0) {
                            return -1;
                        } else if (distance1.compareTo(distance2) > 0) {
                            return 1;
                        } else {
                            if (timeStamp1.compareTo(timeStamp2) < 0) {
                                return -1;
                            } else if (timeStamp1.compareTo(timeStamp2) > 0) {
                                return 1;
                            }
                            return 0;
                        }
                    }
                });

                // Saves the coordinates that the location callback compares against on the next
                // fix; they are written again at the end of the method.
                dataStore.putDouble("latitiude", location.getLatitude());
                dataStore.putDouble("longitude", location.getLongitude());

                // Storing address
                String address = getAddressFromLocation(location.getLatitude(), location.getLongitude());
                String currentDateandTime = new SimpleDateFormat("dd-MM-yyy H:mm:ss").format(new Date());

                dataStore.putString("data_mode", location.isFromMockProvider() ? "mocked" : String.valueOf(location.getProvider()));
                //Saving List Latitude and Longitude
                dataStore.putDouble("latMinuteLatitude", location.getLatitude());
                dataStore.putDouble("latMinuteLongitude", location.getLongitude());
                dataStore.putDouble("latMinuteAltitude", location.getAltitude());
                dataStore.putDouble("latMinuteAccuracy", location.getAccuracy());
                dataStore.putString("latMinuteAddress", address);
                dataStore.putString("latMinuteDateTime", currentDateandTime);


                // Saving Geo fence Entry
                if (objects.size() > 0) {
                    String currentTime = new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime());

                    WidgetItem firstItem = objects.get(0);

                    Timber.i("StartDatetime :%s", dataStore.getString("startDateTimeGeoFence"));
                    Timber.i("ItemDistance :%s", firstItem.getDistance());
                    if (firstItem.getDistance() * 1000 >= 50 && firstItem.getDistance() * 1000 <= 100 && dataStore.getString("startDateTimeGeoFence") == null) {
                        dataStore.putString("startDateTimeGeoFence", currentTime);
                        Timber.i("Location Between 100 and 50");
                    }

                    if (firstItem.getDistance() * 1000 > 100) {
                        dataStore.putString("startDateTimeGeoFence", null);
                        Timber.i("Location Greater than 100");
                    }

                    if (firstItem.getDistance() * 1000 <= 50 && dataStore.getString("startDateTimeGeoFence") == null) {
                        dataStore.putString("startDateTimeGeoFence", currentTime);
                        Timber.i("Location Smaller then 50 and Null");
                    }

                }


                //Update Widget
                updateWidget();
            }
        }


        // Runs in every case, including an empty or absent list, so the next fix can be compared
        // with this one.
        dataStore.putDouble("latitiude", location.getLatitude());
        dataStore.putDouble("longitude", location.getLongitude());
    }

    private void updateWidget() {
        Timber.i("updateWidget: ");
        // Asks the widget provider to redraw from the "widgetlist" data just written.
        CollectionAppWidgetProvider.requestUpdate(context);
    }


    private String getAddressFromLocation(double latitude, double longitude) {
        String addressFragments = "";
        List<Address> addresses;
        // English-locale geocoder asking for at most one result; its address lines are joined with
        // "\n", including a trailing one.
        Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);

        try {
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
            Timber.i("My Current address%s", addresses.toString());
            // A non-null but empty list makes get(0) throw; the catch below turns that case, and
            // any other failure, into an empty string.
            if (addresses != null) {
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder();
                for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                }

                addressFragments = strReturnedAddress.toString();
                Timber.i("My Current address %s", strReturnedAddress.toString());
            } else {
                Timber.i("My Current address No Address returned!");
            }
        } catch (Exception e) {
            Timber.d(e);
            Timber.e("My Current address Canont get Address!");
        }
        return addressFragments;
    }

    public static String getBaseMobilePref(Object context, String pref) {
        // The argument is cast to ContextWrapper and reads "BaseMobilePref"; it returns null when
        // the key is missing.
        return ((ContextWrapper) context).getSharedPreferences(
                "BaseMobilePref", Context.MODE_PRIVATE).getString(pref, null);
    }


}
