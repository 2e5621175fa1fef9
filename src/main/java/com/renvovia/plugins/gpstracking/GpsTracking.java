/*
 * Cordova plugin that exposes location features to the web layer: GPS status, current position,
 * the location-settings prompt, a GPS enforcement setting, and reading or deleting stored position
 * records. execute sends each action string to a handler and always returns true, so unknown
 * actions are reported only through callbackContext.error. initialize builds the preferences
 * wrapper, fused location client, Play services client and a high-accuracy LocationRequest that
 * the settings check reuses. The settings flow keeps its callback in pendingCallback across
 * asynchronous paths: checkLocationSettings, onConnectionFailed, and onActivityResult for request
 * code 1220. Position replies are XML strings built with the same layout in several places.
 */
package com.renvovia.plugins.gpstracking;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import com.valvotix.CrossHtmlVideo.EventUploader;
import com.valvotix.dialog.AlertDialogHelper;
import com.valvotix.prefs.AppPreferences;
import timber.log.Timber;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class GpsTracking extends CordovaPlugin implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Connected on demand by connectAndRespond; its onConnected callback then runs the settings
     * check.
     */
    GoogleApiClient apiClient;
    /**
     * Callback of the most recent showGPSSettings request; whichever of checkLocationSettings,
     * onActivityResult or onConnectionFailed fires answers it, and the next request overwrites it.
     */
    private CallbackContext pendingCallback;
    private FusedLocationProviderClient fusedLocationClient;
    private AppPreferences prefs;
    /**
     * Interval 5000 ms, fastest 1000 ms, high accuracy; in this class it only describes what
     * checkLocationSettings must satisfy.
     */
    LocationRequest locationRequest;

    private EventUploader geoFenceDb;
    Cursor geoFenceCursor;
    Context appContext;

    /**
     * Reads the application context from the current activity on each call and caches it in
     * appContext.
     */
    private Context getAppContext() {

        appContext = cordova.getActivity().getApplicationContext();
        return this.appContext;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

        // Registers this plugin to receive onActivityResult, where the settings resolution dialog
        // reports back.
        cordova.setActivityResultCallback(this);


        if (action.equals("enableGeoFencing")) {
            startGeoFencingTask(callbackContext, action, args);
        } else if (action.equals("getGPSStatus")) {
            reportGpsStatus(callbackContext);
        } else if (action.equals("showSettingsAlert")) {
            reportUnusedAction(callbackContext, action);

        } else if (action.equals("setGPSEnforcedVal")) {
            setGpsEnforcedValue(callbackContext, args);
        } else if (action.equals("showGPSSettings")) {
            connectAndRespond(callbackContext);
        } else if (action.equals("getCurrentLatLong")) {
            getCurrentLocation(callbackContext);
        } else if (action.equals("removeGeoFenceRecord")) {
            removeGeoFenceRecords(callbackContext, args);
        } else if (action.equals("getGeoFenceRecords")) {
            getGeoFenceRecords(callbackContext, args);
        } else {
            callbackContext.error("Invalid action");
        }
        // Returning true makes Cordova treat every action as handled; failures reach JavaScript
        // only through the callback.
        return true;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {

        Timber.d("initialize");

        // getAppContext must run first, because the lines below read the appContext field it
        // fills.
        geoFenceDb = new EventUploader(getAppContext());

        prefs = new AppPreferences(appContext);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(appContext);

        GoogleApiClient.Builder gmsBuilder = new GoogleApiClient.Builder(appContext);
        gmsBuilder.addConnectionCallbacks(this);
        gmsBuilder.addOnConnectionFailedListener(this);
        gmsBuilder.addApi(LocationServices.API);
        apiClient = gmsBuilder.build();


        locationRequest = LocationRequest.create();
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        super.initialize(cordova, webView);

    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent intent) {

        // 1220 is the request code that checkLocationSettings passes to startResolutionForResult;
        // only RESULT_OK and RESULT_CANCELED answer, as "true" or "false".
        if (requestCode == 1220) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    if (pendingCallback != null) {
                        pendingCallback.success("true");
                    }
                    break;
                case Activity.RESULT_CANCELED: {
                    if (pendingCallback != null) {
                        pendingCallback.success("false");
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        // Answers the request queued by connectAndRespond once the client finishes connecting.
        checkLocationSettings();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The waiting settings request is answered; a later request connects again.
        if (pendingCallback != null) {
            pendingCallback.error("Google Api Client Not Connected!");
        }
    }

    /**
     * Expects args[0] as a user id and args[1] as a data mode, both passed to getGpsDetails. It
     * replies with one GEOPOSITION element per row, or with the error "No record" when the cursor
     * is empty.
     */
    private void getGeoFenceRecords(CallbackContext callbackContext, JSONArray args) {

        try {
            String USER_ID = args.getString(0);
            String dataMode = args.getString(1);

            // Each call replaces the EventUploader made in initialize, and removeGeoFenceRecords
            // then uses this newer one.
            geoFenceDb = new EventUploader(getAppContext());

            geoFenceCursor = geoFenceDb.getGpsDetails(USER_ID, dataMode);
            StringBuffer buffer = new StringBuffer();
            buffer.append("<ROOT>");
            buffer.append("<GEOPOSITIONS>");
            // With two rows the reply is ROOT, then GEOPOSITIONS, then two GEOPOSITION blocks,
            // each field wrapped in CDATA and followed by CRLF.
            if (geoFenceCursor.getCount() > 0) {
                for (int i = 0; i < geoFenceCursor.getCount(); i++) {

                    String _id = geoFenceCursor.getString(geoFenceCursor.getColumnIndex("_id"));
                    String lattiude = geoFenceCursor.getString(geoFenceCursor.getColumnIndex("lattiude"));
                    String longitude = geoFenceCursor.getString(geoFenceCursor.getColumnIndex("longitude"));
                    String altitude = geoFenceCursor.getString(geoFenceCursor.getColumnIndex("altitude"));
                    String date_time = geoFenceCursor.getString(geoFenceCursor.getColumnIndex("date_time"));
                    String userId = geoFenceCursor.getString(geoFenceCursor.getColumnIndex("userId"));
                    String serverId = geoFenceCursor.getString(geoFenceCursor.getColumnIndex("serverId"));
                    String data_mode = geoFenceCursor.getString(geoFenceCursor.getColumnIndex("data_mode"));

                    buffer.append("<GEOPOSITION>");
                    buffer.append("<ID>");
                    buffer.append("<![CDATA[" + _id + "]]>");
                    buffer.append("</ID>\r\n");
                    buffer.append("<LONGITUDE>");
                    buffer.append("<![CDATA[" + longitude + "]]>");
                    buffer.append("</LONGITUDE>\r\n");
                    buffer.append("<LATITUDE>");
                    buffer.append("<![CDATA[" + lattiude + "]]>");
                    buffer.append("</LATITUDE>\r\n");
                    buffer.append("<ALTITUDE>");
                    buffer.append("<![CDATA[" + altitude + "]]>");
                    buffer.append("</ALTITUDE>\r\n");
                    buffer.append("<DATE_TIME>");
                    buffer.append("<![CDATA[" + date_time + "]]>");
                    buffer.append("</DATE_TIME>\r\n");
                    buffer.append("<USER_ID>");
                    buffer.append("<![CDATA[" + userId + "]]>");
                    buffer.append("</USER_ID>\r\n");
                    buffer.append("<SERVER_ID>");
                    buffer.append("<![CDATA[" + serverId + "]]>");
                    buffer.append("</SERVER_ID>\r\n");
                    buffer.append("<DATA_MODE>");
                    buffer.append("<![CDATA[" + data_mode + "]]>");
                    buffer.append("</DATA_MODE>\r\n");
                    buffer.append("</GEOPOSITION>");
                    // The cursor advances at the end of each pass, so the next iteration reads the
                    // following row.
                    geoFenceCursor.moveToNext();
                }
                buffer.append("</GEOPOSITIONS>");
                buffer.append("</ROOT>");
                callbackContext.success(buffer.toString());

            } else {
                callbackContext.error("No record");
            }
        } catch (Exception e) {
            // Any failure, including missing arguments, is sent back as the exception message.
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * Stores the callback before connecting, so onConnected or onConnectionFailed can answer it;
     * when the client is already connected the settings check runs at once. With no client built,
     * only a toast is shown and the callback gets no reply.
     */
    private void connectAndRespond(CallbackContext callbackContext) {
        if (apiClient != null) {
            pendingCallback = callbackContext;
            if (apiClient.isConnected()) {
                checkLocationSettings();
            } else {
                apiClient.connect();
            }
        } else {
            Toast.makeText(appContext, "Google Api Client Not Connected!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns without any reply unless isGpsEnforced is true. It also returns without a reply when
     * neither location permission is granted, after asking for both with request code 1002.
     */
    private void getCurrentLocation(final CallbackContext callbackContext) {

        if (!isGpsEnforced()) {
            return;
        }

        if (ContextCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(cordova.getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    1002);
            return;
        }


        // The stored locationAvailability flag, false by default, decides between asking the fused
        // client for its last fix and replaying the position saved in preferences.
        Boolean locationAvailability = prefs.getBoolean("locationAvailability", false);

        AlertDialogHelper.getInstance().trackEvent("locationAvailability", ":" + locationAvailability);

        if (locationAvailability) {
            fusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location locationResult) {

                    // getLastLocation can yield null when no fix is cached, so the else branch
                    // falls back to the stored values.
                    if (locationResult != null) {

                        // A mock fix starts the close broadcast on the UI thread but does not stop
                        // this method; the reply is still built and sent, with DATA_MODE "mocked".
                        if (locationResult.isFromMockProvider()) {
                            Timber.d("locationResult.isFromMockProvider()");
                            closeAppOnMockLocation();
                        }

                        double lat = locationResult.getLatitude();
                        double lon = locationResult.getLongitude();
                        double altitude = locationResult.getAltitude();
                        float accuracy = locationResult.getAccuracy();
                        // reverseGeocode returns an empty string when no address is found or
                        // geocoding throws, so CURRENT_ADDRESS can be empty CDATA.
                        String accAddress = reverseGeocode(lat, lon);

                        String data_mode = locationResult.isFromMockProvider() ? "mocked" : String.valueOf(locationResult.getProvider());

                        // The coordinates are also broadcast within this app's package under
                        // action getCurrentLatLong, separately from the callback reply.
                        Intent intent = new Intent("getCurrentLatLong");
                        intent.setPackage(appContext.getPackageName());
                        intent.putExtra("latitude", lat);
                        intent.putExtra("longitude", lon);
                        appContext.sendBroadcast(intent);

                        StringBuffer buffer = new StringBuffer();

                        // Same layout as getGeoFenceRecords minus ID, USER_ID and SERVER_ID, plus
                        // ACCURACY and CURRENT_ADDRESS; for example latitude 12.5 becomes LATITUDE
                        // holding CDATA 12.5, followed by CRLF.
                        buffer.append("<ROOT>");
                        buffer.append("<GEOPOSITIONS>");
                        buffer.append("<GEOPOSITION>");
                        buffer.append("<LONGITUDE>");
                        buffer.append("<![CDATA[" + lon + "]]>");
                        buffer.append("</LONGITUDE>\r\n");
                        buffer.append("<LATITUDE>");
                        buffer.append("<![CDATA[" + lat + "]]>");
                        buffer.append("</LATITUDE>\r\n");
                        buffer.append("<ALTITUDE>");
                        buffer.append("<![CDATA[" + altitude + "]]>");
                        buffer.append("</ALTITUDE>\r\n");
                        buffer.append("<ACCURACY>");
                        buffer.append("<![CDATA[" + accuracy + "]]>");
                        buffer.append("</ACCURACY>\r\n");
                        buffer.append("<CURRENT_ADDRESS>");
                        buffer.append("<![CDATA[" + accAddress + "]]>");
                        buffer.append("</CURRENT_ADDRESS>\r\n");
                        buffer.append("<DATA_MODE>");
                        buffer.append("<![CDATA[" + data_mode + "]]>");
                        buffer.append("</DATA_MODE>\r\n");
                        buffer.append("</GEOPOSITION>");
                        buffer.append("</GEOPOSITIONS>");
                        buffer.append("</ROOT>");




                        callbackContext.success(buffer.toString());
                    } else {
                        //load from session
                        Double lat = prefs.getDouble("latMinuteLatitude");
                        // Used when the fused client has no last fix; the values come from
                        // preferences instead, and the reply has the same shape as the live-fix
                        // branch.
                        Double lon = prefs.getDouble("latMinuteLongitude");
                        Double altitude = prefs.getDouble("latMinuteAltitude");
                        Double accuracy = prefs.getDouble("latMinuteAccuracy");
                        String accAddress = prefs.getString("latMinuteAddress");
                        String data_mode = prefs.getString("data_mode");
                        Intent intent = new Intent("getCurrentLatLong");
                        intent.setPackage(appContext.getPackageName());
                        // Because lat and lon are boxed Double here, Java picks the Serializable
                        // overload of putExtra, not the double overload used in the live-fix
                        // branch.
                        intent.putExtra("latitude", lat);
                        intent.putExtra("longitude", lon);
                        appContext.sendBroadcast(intent);

                        StringBuffer buffer = new StringBuffer();

                        buffer.append("<ROOT>");
                        buffer.append("<GEOPOSITIONS>");
                        buffer.append("<GEOPOSITION>");
                        buffer.append("<LONGITUDE>");
                        buffer.append("<![CDATA[" + lon + "]]>");
                        buffer.append("</LONGITUDE>\r\n");
                        buffer.append("<LATITUDE>");
                        buffer.append("<![CDATA[" + lat + "]]>");
                        buffer.append("</LATITUDE>\r\n");
                        buffer.append("<ALTITUDE>");
                        buffer.append("<![CDATA[" + altitude + "]]>");
                        buffer.append("</ALTITUDE>\r\n");
                        buffer.append("<ACCURACY>");
                        buffer.append("<![CDATA[" + accuracy + "]]>");
                        buffer.append("</ACCURACY>\r\n");
                        buffer.append("<CURRENT_ADDRESS>");
                        buffer.append("<![CDATA[" + accAddress + "]]>");
                        buffer.append("</CURRENT_ADDRESS>\r\n");
                        buffer.append("<DATA_MODE>");
                        buffer.append("<![CDATA[" + data_mode + "]]>");
                        buffer.append("</DATA_MODE>\r\n");
                        buffer.append("</GEOPOSITION>");
                        buffer.append("</GEOPOSITIONS>");
                        buffer.append("</ROOT>");




                        callbackContext.success(buffer.toString());

                    }

                }
            });
        } else {
            //load from session
            Double lat = prefs.getDouble("latMinuteLatitude");
            // Reached when locationAvailability is false: the reply is built only from stored
            // values, without contacting the location client.
            Double lon = prefs.getDouble("latMinuteLongitude");
            Double altitude = prefs.getDouble("latMinuteAltitude");
            Double accuracy = prefs.getDouble("latMinuteAccuracy");
            String accAddress = prefs.getString("latMinuteAddress");
            String data_mode = prefs.getString("data_mode");
            Intent intent = new Intent("getCurrentLatLong");
            intent.setPackage(appContext.getPackageName());
            intent.putExtra("latitude", lat);
            intent.putExtra("longitude", lon);
            appContext.sendBroadcast(intent);

            StringBuffer buffer = new StringBuffer();

            buffer.append("<ROOT>");
            buffer.append("<GEOPOSITIONS>");
            buffer.append("<GEOPOSITION>");
            buffer.append("<LONGITUDE>");
            buffer.append("<![CDATA[" + lon + "]]>");
            buffer.append("</LONGITUDE>\r\n");
            buffer.append("<LATITUDE>");
            buffer.append("<![CDATA[" + lat + "]]>");
            buffer.append("</LATITUDE>\r\n");
            buffer.append("<ALTITUDE>");
            buffer.append("<![CDATA[" + altitude + "]]>");
            buffer.append("</ALTITUDE>\r\n");
            buffer.append("<ACCURACY>");
            buffer.append("<![CDATA[" + accuracy + "]]>");
            buffer.append("</ACCURACY>\r\n");
            buffer.append("<CURRENT_ADDRESS>");
            buffer.append("<![CDATA[" + accAddress + "]]>");
            buffer.append("</CURRENT_ADDRESS>\r\n");
            buffer.append("<DATA_MODE>");
            buffer.append("<![CDATA[" + data_mode + "]]>");
            buffer.append("</DATA_MODE>\r\n");
            buffer.append("</GEOPOSITION>");
            buffer.append("</GEOPOSITIONS>");
            buffer.append("</ROOT>");




            callbackContext.success(buffer.toString());
        }

    }

    /**
     * args[0] is a comma-separated id list, for example "4,7,9" deletes three records one at a
     * time. Failures are still reported through success, as "Exception" followed by the message.
     */
    private void removeGeoFenceRecords(CallbackContext callbackContext, JSONArray args) {

        try {

            String[] ids = args.getString(0).split(",");

            for (int n = 0; n < ids.length; n++) {

                geoFenceDb.deleteGpsDetails(ids[n]);

            }

            callbackContext.success("true");
        } catch (Exception e) {

            callbackContext.success("Exception" + e.getMessage());

        }

    }

    /**
     * Posts broadcastExit("CloseApp") to the activity's UI thread and returns at once, so the
     * caller carries on.
     */
    private void closeAppOnMockLocation() {
        Timber.d("checkMockLocation");
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                broadcastExit("CloseApp");
            }
        });
    }

    /**
     * Handles showSettingsAlert: logs the action name as an event and replies with an error.
     */
    private void reportUnusedAction(CallbackContext callbackContext, String action) {
        AlertDialogHelper.getInstance().trackEvent("Action Not in Use", action);
        callbackContext.error("Plugin not used");
    }

    /**
     * GeoFenceTask runs on Cordova's thread pool, off the thread that called execute, and answers
     * the callback itself.
     */
    private void startGeoFencingTask(CallbackContext callbackContext, String action, JSONArray args) {
        cordova.getThreadPool().execute(new GeoFenceTask(getAppContext(), action, args, callbackContext));
    }

    /**
     * Stores args[0] as text; isGpsEnforced later parses it as an integer.
     */
    public void setGpsEnforcedValue(CallbackContext callbackContext, JSONArray args) {
        try {
            prefs.putString("GPSEnforcedVal", args.getString(0));

        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
        }
        callbackContext.success();
    }

    /**
     * Asks for at most one address and joins all of its address lines, each followed by a newline;
     * returns an empty string when nothing is found or geocoding throws.
     */
    private String reverseGeocode(double latitude, double longitude) {
        String strAdd = "";
        Geocoder geocoder = new Geocoder(cordova.getActivity(), Locale.ENGLISH);

        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            addresses.toString();

            if (addresses != null) {
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");

                for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                }
                strAdd = strReturnedAddress.toString();
            }
        } catch (Exception e) {
            Timber.e(e);
            Log.w("My Current address", "Canont get Address!");
        }
        return strAdd;
    }

    private void broadcastExit(String data) {
        Intent intent = new Intent("EXIT_DATA");
        intent.putExtra("data", data);
        cordova.getActivity().sendBroadcast(intent);
    }

    /**
     * Replies with success in both cases, "true" or "false", so callers must read the value rather
     * than rely on the error path.
     */
    private void reportGpsStatus(CallbackContext callbackContext) {
        if (isGpsProviderEnabled()) {
            callbackContext.success("true");
        } else {
            callbackContext.success("false");
        }
    }

    /**
     * Checks only the GPS provider, so network location alone still gives false, and a missing
     * LocationManager counts as disabled.
     */
    private boolean isGpsProviderEnabled() {
        LocationManager locationManager = (LocationManager) cordova.getActivity()
                .getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null &&
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * An unset value counts as not enforced; a non-numeric stored value makes parseInt throw
     * NumberFormatException to the caller.
     */
    public boolean isGpsEnforced() {
        String gpsEnforcedValue = prefs.getString("GPSEnforcedVal");
        if (gpsEnforcedValue != null) {
            int gpsEnforce = Integer.parseInt(gpsEnforcedValue);

            // only values 2 and 3 enforce GPS
            switch (gpsEnforce) {
                case 0:
                    return false;
                case 1:
                    return false;
                case 2:
                    return true;
                case 3:
                    return true;
                default:
                    return false;
            }

        }

        return false;

    }

    /**
     * Asks the settings client whether device settings satisfy locationRequest and answers
     * pendingCallback: "true" when they do, "false" when no change is possible. When the user can
     * fix the settings, the system dialog opens with request code 1220 and onActivityResult
     * answers instead.
     */
    public void checkLocationSettings() {

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);

        Task<LocationSettingsResponse> locationSettingsResult =
                LocationServices.getSettingsClient(cordova.getActivity()).checkLocationSettings(builder.build());
        locationSettingsResult.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> locationSettingsResult) {
                try {
                    locationSettingsResult.getResult(ApiException.class);
                    if (pendingCallback != null) {
                        pendingCallback.success("true");
                    }
                } catch (ApiException exception) {
                    switch (exception.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                // If the cast fails or the dialog cannot be launched, the
                                // exception is ignored and this path sends no reply; other status
                                // codes also fall through the switch without one.
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                resolvable
                                        .startResolutionForResult(cordova.getActivity(),
                                                1220);
                            } catch (IntentSender.SendIntentException | ClassCastException ignored) {

                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            if (pendingCallback != null) {
                                pendingCallback.success("false");
                            }
                            break;
                    }
                }
            }
        });
    }
}
