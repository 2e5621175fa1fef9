/*
 * Hosts a Cordova web page and passes device events into its JavaScript. Lifecycle callbacks
 * register broadcast receivers whose handlers call page functions. Launch intents from
 * notifications or widgets become URL-encoded JSON, saved under a random key in the "url"
 * preferences and passed to redirectApplicationGWT. A fused location client, tied to the
 * "GPSEnforcedVal" preference, writes each geocoded fix into AppPreferences. Geofence payloads
 * update the static geofenceLatLngs map, several preference files and a Gson widget list under
 * "widgetdata" before a geofence is added. After page load, values read from window.localStorage
 * drive syncOfflineData, which writes stored expense items back as XML records.
 */
package ibase.android.sunpharmashine;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.SphericalUtil;
import com.renvovia.plugins.StoragePermission.StoragePermission;

import com.valvotix.CrossHtmlVideo.EventUploader;
import com.valvotix.dialog.AlertDialogHelper;
import com.valvotix.dialog.DialogChoiceListener;
import com.valvotix.location.GeocodeTask;
import com.valvotix.prefs.AppPreferences;
import com.valvotix.util.DateFormatter;
import com.valvotix.visioncomponent.Widget.ExpenseItem;

import ibase.android.sunpharmashine.AppWidget.WidgetItem;
import ibase.android.sunpharmashine.Geofence.GeofenceErrors;
import ibase.android.sunpharmashine.Geofence.GeofenceTransitionsReceiver;
import ibase.android.sunpharmashine.presentationController.ScreenSlideActivity;

import io.fabric.sdk.android.Fabric;
import timber.log.Timber;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The activity acts as the completion listener for its own geofence registration (onComplete) and
 * also exposes Void success and failure callbacks; the location, geofence and widget state below
 * is held per instance, while a few flags and the coordinate map are static.
 */
@SuppressLint("NewApi")
public class BaseE12 extends CordovaActivity implements OnCompleteListener<Void>, OnSuccessListener<Void>, OnFailureListener {
    /**
     * Set in initComponents; requestLocationSettingsResolution receives only the application
     * context, so it starts the settings resolution dialog on this static reference instead.
     */
    static Activity activityInstance;
    /**
     * Holds the most recent random key used for an entry in the "url" preferences; onCreate,
     * onNewIntent and launchFromBundle each overwrite it, and a non-zero "notificationId" launch
     * extra replaces it in onCreate.
     */
    public static int notificationId;
    /**
     * Static so the state can be read without an instance; onPause and onResume each set paused
     * and resumed to opposite values, so after either callback exactly one of them is true.
     */
    public static boolean paused = false;
    public static boolean resumed = false;
    /**
     * Read in onResume: when non-null and the current intent has no "fromWidget" extra, its extras
     * are either registered as a geofence or redirected into the page. It is cleared after a
     * successful redirect, or in registerGeofenceFromBundle when GPS is on.
     */
    public static Intent pendingLaunchIntent = null;
    /**
     * Reset to false ten seconds after a successful geofence add, by geofenceResetTask in
     * onComplete.
     */
    public static boolean geofenceBusy = false;
    /**
     * Keyed by GEOFENCE_REQUEST_ID; registerGeofenceFromBundle removes any existing entry before
     * putting the new one, so each id maps to the coordinates of its latest payload.
     */
    public static final HashMap<String, LatLng> geofenceLatLngs = new HashMap<String, LatLng>();
    /**
     * Parsed from the geofence JSON in registerGeofenceFromBundle; saveWidget copies these two
     * fields into the widget, so they must be assigned before saveWidget runs.
     */
    double geofenceLat; // latitude
    double geofenceLng;
    /**
     * When non-null, copied into the broadcast intent that getGeofencePendingIntent builds for
     * GeofenceTransitionsReceiver.
     */
    Bundle geofenceExtras;
    public WidgetItem currentWidget;
    public List<WidgetItem> widgetList;
    XmlPullParserFactory xmlPullFactory;
    SharedPreferences widgetPrefs;
    Gson gson;
    /**
     * Filled from the "getCurrentLatLong" broadcast; a value of exactly 0 for either one is
     * treated as no position, and the widget distances are then left untouched.
     */
    double currentLat, currentLng;
    /**
     * Kept as fields so that registerGeofenceFromBundle can cancel a pending geofenceBusy reset
     * before it registers another geofence.
     */
    Handler geofenceHandler;
    Runnable geofenceResetTask;
    String addDate;
    String addTerm, userId, addUser;
    /**
     * Stays null until the page's APPL_DATE_FORMAT is read; onResume uses a non-empty expDate to
     * choose between syncOfflineData and a fresh read of local storage.
     */
    String expDate = null;
    String jsonExtra = null;
    String expenseKey;
    String xmlData, connectionType;
    ArrayList<String> pendingUploads = new ArrayList<String>();
    /**
     * Filled in step with each other in syncOfflineData: index j in both lists belongs to item j
     * of the loaded expense list, and the later write loop depends on that alignment.
     */
    List<String> expenseIds = new ArrayList<String>();
    List<String> offlinedataKey_Array = new ArrayList<String>();
    SharedPreferences urlPrefs;
    SharedPreferences.Editor urlEditor, geofenceEditor;
    SharedPreferences geofencePrefs;
    /**
     * The intent being handled; initComponents takes it from getIntent and onNewIntent replaces
     * it. launchFromBundle sets it to null, so a widget click handled in onResume is not run again
     * on the next resume.
     */
    Intent launchIntent;

    /**
     * Request code 1220 is the one checkLocationSettings passes to the resolution dialog. If the
     * user cancels and GPS is enforced, startLocationUpdates runs again, which checks the settings
     * again and can show the dialog once more; on OK, updates are requested directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1220 && resultCode == RESULT_CANCELED) {
            String gpsEnforced = appPrefs.getString("GPSEnforcedVal");
            if (gpsEnforced != null) {
                int gps = Integer.parseInt(gpsEnforced);
                if (gps == 2 || gps == 3) {
                    startLocationUpdates();
                }
            }
        } else if (requestCode == 1220 && resultCode == RESULT_OK) {
            requestLocationUpdates();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initComponents must run before ensureDataConnectionFlag, checkDataConnection and the GPS
        // checks, because appPrefs is created there. appView exists only after super.init, which
        // is why the JavaScript calls come later in this method.
        preInit();
        appContext = BaseE12.this;
        initCrashlytics();
        keepScreenOn();
        initComponents();
        requestPermission(Manifest.permission.READ_PHONE_STATE, 9119);
        ensureDataConnectionFlag();
        // Dismisses the notification whose id arrived in the "NOTIFICATION_ID" extra; when that
        // extra is absent, notification id 0 is cancelled.
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (mNotificationManager != null && getIntent() != null) {
            mNotificationManager.cancel(getIntent().getIntExtra("NOTIFICATION_ID", 0));
        }
        super.onCreate(savedInstanceState);
        super.init();
        // The "doneclick" receiver is registered as not exported, so only broadcasts from this app
        // reach it; the "getCurrentLatLong" receiver uses the plain registerReceiver call.
        ContextCompat.registerReceiver(this, annotationReceiver, doneFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        registerReceiver(currentLatLongReceiver, currentLatLongFilter);
        GCMIntentService.receivedMessages.clear();
        widgetList = new ArrayList<>();
        // The static notificationId is only replaced when the extra is present and non-zero.
        if (launchIntent != null && launchIntent.hasExtra("notificationId") && launchIntent.getIntExtra("notificationId", 0) != 0) {
            notificationId = launchIntent.getIntExtra("notificationId", 0);
        }
        if (launchIntent != null && launchIntent.hasExtra("JsonObject") && launchIntent.getStringExtra("JsonObject").length() > 0) {
            try {
                appView.sendJavascript("resumeAppGWT()");
                jsonExtra = launchIntent.getStringExtra("JsonObject");
                // The key is a random number in the range 0 to 399999. The encoded payload is
                // committed synchronously under that key in the "url" preferences before the page
                // could ask for it.
                notificationId = (new Random().nextInt(400000));
                if (jsonExtra != null && jsonExtra.length() > 0) {
                    // The one-argument URLEncoder.encode escapes quotes and braces, so the JSON
                    // can sit inside a JavaScript string literal; for example {"a":1} becomes
                    // %7B%22a%22%3A1%7D.
                    String url = URLEncoder.encode(jsonExtra);
                    urlPrefs = getApplicationContext().getSharedPreferences("url", Context.MODE_PRIVATE);
                    urlEditor = urlPrefs.edit();
                    urlEditor.putString(String.valueOf(notificationId), url);
                    urlEditor.commit();
                }
            } catch (Exception e) {
            }
        }
        // Does nothing unless the "checkDataConnection" preference is non-zero; otherwise it
        // starts a two-second poll of the mobile data state.
        scheduleDataConnectionCheck();
        ((SystemWebView) appView.getView()).setWebViewClient(new SystemWebViewClient((SystemWebViewEngine) appView.getEngine()) {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // pageLoaded lets onResume know that local storage can be read. The first read
                // after a page load passes false, so it does not sync the offline data.
                pageLoaded = true;
                loadLocalStorageValues(false);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.i("CSP Log", "onPageStarted: " + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        // Multiple-window support is switched on only from API 16 onward, the first level where
        // the check passes.
        WebSettings webSettings = ((SystemWebView) appView.getEngine().getView()).getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setSupportMultipleWindows(true);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the three receivers registered in onCreate and onStart. The receivers from
        // onResume are released in onPause and onStop instead.
        super.onDestroy();
        unregisterReceiver(annotationReceiver);
        unregisterReceiver(currentLatLongReceiver);
        unregisterReceiver(jsCallReceiver);
    }


    /**
     * Unlike onCreate, this path sends the encoded payload to redirectApplicationGWT at once,
     * because the page is already loaded. resumeAppGWT is called even when the new intent carries
     * no JSON, and any exception is swallowed, so super.onNewIntent always runs.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        launchIntent = intent;
        try {
            appView.sendJavascript("resumeAppGWT()");
            jsonExtra = launchIntent.getStringExtra("JsonObject");
            notificationId = (new Random().nextInt(400000));
            if (jsonExtra != null && jsonExtra.length() > 0) {
                String url = URLEncoder.encode(jsonExtra);

                urlPrefs = getApplicationContext().getSharedPreferences("url", Context.MODE_PRIVATE);
                urlEditor = urlPrefs.edit();
                urlEditor.putString(String.valueOf(notificationId), url);
                urlEditor.commit();
                appView.sendJavascript("redirectApplicationGWT(\"" + url + "\");");
            }
        } catch (Exception e) {
        }
        super.onNewIntent(launchIntent);
    }

    /**
     * Undoes the registrations made in onResume for connectivity, refresh and auto-sync
     * broadcasts, and closes the data-connection and browser dialogs, so they are not left
     * attached to a paused window.
     */
    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        resumed = false;
        unregisterConnectivityReceiver();
        unregisterReceiver(refreshReceiver);
        unregisterReceiver(extrasReceiver);
        if (dataConnectionDialog != null) {
            dataConnectionDialog.dismiss();
        }
        if (chromeDialog != null) chromeDialog.dismiss();
    }

    /**
     * Only request code 1001 is handled. Its result goes to the StoragePermission plugin's
     * callback with keepCallback set, so the same JavaScript callback can receive later results;
     * any other code returns without action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1001: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "Success");
                    pluginResult.setKeepCallback(true);
                    StoragePermission.callbackContext.sendPluginResult(pluginResult);
                } else {
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "Fail");
                    pluginResult.setKeepCallback(true);
                    StoragePermission.callbackContext.sendPluginResult(pluginResult);
                }
            }
            return;
        }
    }

    /**
     * Runs in a fixed order: the browser version check, receiver registration, the data connection
     * check, then the launch-intent handling. super.onResume comes in the middle, after the
     * pending-intent branch and before the widget and navigation intents are read.
     */
    @Override
    protected void onResume() {
        Timber.d("onResume");
        checkChromeVersion();
        Intent intent = getIntent();
        Uri data = getIntent().getData();
        if (data != null && data.isHierarchical()) {
            Log.i("MyApp", "Deep link clicked " + intent.getDataString());
        }
        registerExitReceiver();
        registerBleReceiver();
        registerConnectivityReceiver();
        checkDataConnection();
        registerReceiver(refreshReceiver, refreshFilter);
        registerReceiver(extrasReceiver, autoSyncFilter);
        paused = false;
        resumed = true;
        // Waits 500 ms after resume. If a date has already been read (expDate is non-empty), the
        // offline data is synced straight away; otherwise local storage is read again with sync
        // enabled, which also ends in syncOfflineData.
        if (pageLoaded) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (expDate != null && !expDate.isEmpty()) {
                        syncOfflineData();
                    } else {
                        loadLocalStorageValues(true);
                    }
                }
            }, 500);
        }
        if (pendingLaunchIntent != null && !getIntent().hasExtra("fromWidget")) {
            appView.sendJavascript("resumeAppGWT()");
            Bundle bundle = pendingLaunchIntent.getExtras();
            if (bundle != null) {
                // A bundle whose XMLData contains "default" and that has no "geofencetransition"
                // key is treated as a new geofence definition. Every other bundle is passed to the
                // page as JSON, with each extra converted by JSONObject.wrap.
                if (bundle.containsKey("XMLData") && !bundle.containsKey("geofencetransition") && bundle.getString("XMLData").contains("default")) {
                    registerGeofenceFromBundle(bundle);
                } else {
                    JSONObject object = new JSONObject();
                    for (String key : bundle.keySet()) {
                        try {
                            object.put(key, JSONObject.wrap(bundle.get(key)));
                        } catch (JSONException e) {
                        }
                    }
                    String jsonObject = object.toString();
                    if (jsonObject != null && jsonObject.length() > 0) {
                        String data1 = URLEncoder.encode(jsonObject);
                        try {
                            appView.sendJavascript("redirectApplicationGWT(\"" + data1 + "\");");
                            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            // First cancels the notification named by the current intent's
                            // "NOTIFICATION_ID" (0 if absent), then clears every notification of
                            // the app; pendingLaunchIntent is cleared only when all of these calls
                            // succeed.
                            mNotificationManager.cancel(getIntent().getIntExtra("NOTIFICATION_ID", 0));
                            mNotificationManager.cancelAll();
                            pendingLaunchIntent = null;
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } else {
            appView.sendJavascript("resumeAppGWT()");
        }
        super.onResume();
        // A widget launch is routed through launchFromBundle with openTarget "G" and the clicked
        // item's data as XMLData. The single-button extra is checked before the list-click extra.
        if (launchIntent != null && launchIntent.hasExtra("fromWidget")) {
            appView.sendJavascript("resumeAppGWT()");
            try {
                if (launchIntent.hasExtra("Widget_button_click")) {
                    String widget_click = launchIntent.getStringExtra("Widget_button_click");
                    if (widget_click != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("openTarget", "G");
                        bundle.putString("XMLData", widget_click);
                        launchFromBundle(bundle);
                    }
                } else if (launchIntent.hasExtra("widget_list_clicks")) {
                    String widget_click = launchIntent.getStringExtra("widget_list_clicks");
                    if (widget_click != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("openTarget", "G");
                        bundle.putString("XMLData", widget_click);
                        launchFromBundle(bundle);
                    }
                }
            } catch (Exception e) {
            }
        }
        // "navigationLatLong" holds two values split on "~:~"; for example "12.9~:~77.6" becomes
        // the URI google.navigation:q=12.9,77.6. If the Maps app can handle it, navigation starts
        // and this activity finishes; otherwise a toast is shown.
        if (launchIntent != null && launchIntent.hasExtra("fromWidgetNavigation") && launchIntent.hasExtra("navigationLatLong")) {
            String latlng = launchIntent.getStringExtra("navigationLatLong");
            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + latlng.split("~:~")[0] + "," + latlng.split("~:~")[1]);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            if (mapIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(mapIntent);
                finish();
            } else {
                Toast.makeText(BaseE12.this, "Please Enable Map Application to Start Navigation", Toast.LENGTH_LONG).show();
            }
        }
        // These two receivers are registered again on each resume, in addition to the registration
        // in onCreate.
        ContextCompat.registerReceiver(this, annotationReceiver, doneFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        registerReceiver(currentLatLongReceiver, currentLatLongFilter);
        SharedPreferences settings = getSharedPreferences("widgetdata", Context.MODE_PRIVATE);
        gson = new Gson();
        String savedWidgetJson = settings.getString("widgetlist", "");
        // The saved widget list replaces widgetList only when it parses to a non-empty list and
        // widgetList already exists, which onCreate ensures; an empty or missing entry keeps the
        // current list.
        if (!savedWidgetJson.equalsIgnoreCase("")) {
            widgetItems = gson.fromJson(savedWidgetJson, new TypeToken<List<WidgetItem>>() {
            }.getType());
            if (widgetItems != null && widgetItems.size() != 0) {
                if (widgetList != null) {
                    widgetList = widgetItems;
                }
            }
        }
        // Location updates restart only when fine location is already granted, and then only when
        // the GPS preference is absent or equals 2 or 3.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            String gpsEnforced = appPrefs.getString("GPSEnforcedVal");
            if (gpsEnforced != null) {
                int gps = Integer.parseInt(gpsEnforced);
                if (gps == 2 || gps == 3) {
                    startLocationUpdates();
                }
            } else {
                startLocationUpdates();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // jsCallReceiver uses the filter that ScreenSlideActivity exposes and is not exported.
        // startLoading runs on every start, but loadInitialUrl loads the launch URL only once.
        ContextCompat.registerReceiver(this, jsCallReceiver, ScreenSlideActivity.indexDataFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        startLoading();
    }

    @Override
    protected void onStop() {
        // The location callback is removed so that no fixes are delivered while the activity is
        // stopped; onResume or onStart starts updates again.
        if (locationClient != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
        // The flag guards both receivers because unregistering one that is not registered throws
        // IllegalArgumentException. registerExitReceiver and registerBleReceiver set it on each
        // resume.
        if (receiversRegistered) {
            unregisterReceiver(mockLocationReceiver);
            unregisterReceiver(bleReceiver);
            receiversRegistered = false;
        }
        super.onStop();
    }


    /**
     * Forwards each connectivity change to the page as networkConnected("true") or
     * networkConnected("false"), judged by whether an active network exists and is connected.
     */
    BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isNetworkConnected(context)) {
                appView.sendJavascript("networkConnected(\"" + "true" + "\");");
            } else {
                appView.sendJavascript("networkConnected(\"" + "false" + "\");");
            }
        }
    };

    IntentFilter doneFilter = new IntentFilter("doneclick");
    private Context appContext;

    IntentFilter currentLatLongFilter = new IntentFilter("getCurrentLatLong");
    IntentFilter refreshFilter = new IntentFilter("refreshDatamodelViaNotificationAction");
    IntentFilter autoSyncFilter = new IntentFilter("autoSyncModelViaNotificationFilter");

    private boolean pageLoaded = false;

    /**
     * Reads the hidden getMobileDataEnabled method by reflection on the runtime class of the
     * ConnectivityManager; any failure, including a missing method, leaves the value null.
     */
    private boolean isMobileDataEnabled() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        Boolean mobileDataEnabled = null;
        try {
            Class<?> cmClass = Class.forName(cm.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            mobileDataEnabled = (Boolean) method.invoke(cm);
        } catch (Exception e) {
            // no-op
        }

        // Unknown (the hidden method is not reachable) counts as enabled, so no prompt follows.
        return mobileDataEnabled == null || mobileDataEnabled;
    }

    /**
     * Kept as the single entry point that onStart calls on each start.
     */
    private void startLoading() {
        loadInitialUrl();
    }

    /**
     * On each "getCurrentLatLong" broadcast, reloads the saved widget list, computes each widget's
     * distance and time until its start from the current position, and saves the list back. A
     * missing list, missing coordinates or any exception leaves the stored list unchanged.
     */
    public BroadcastReceiver currentLatLongReceiver = new BroadcastReceiver() {
        @SuppressLint("ApplySharedPref")
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                widgetPrefs = getSharedPreferences("widgetdata", Context.MODE_PRIVATE);
                gson = new Gson();
                String savedWidgetJson = widgetPrefs.getString("widgetlist", "");
                widgetList = gson.fromJson(savedWidgetJson, new TypeToken<List<WidgetItem>>() {
                }.getType());
                if (widgetList == null) {
                    return;
                }
                currentLat = intent.getDoubleExtra("latitude", 0);
                currentLng = intent.getDoubleExtra("longitude", 0);

                if (currentLat != 0 && currentLng != 0) {
                    LatLng currentLatLng = new LatLng(currentLat, currentLng);
                    double distance = 0;
                    long timeDiffernce = 0;
                    for (int i = 0; i < widgetList.size(); i++) {
                        try {
                            // Distance is the great-circle distance in metres divided by 1000.
                            // Formatting with pattern "##.#" in the US locale keeps a dot as the
                            // separator, so Double.parseDouble can read it back; for example 12345
                            // m gives 12.345 km, which is stored as 12.3.
                            distance = SphericalUtil.computeDistanceBetween(currentLatLng, new LatLng(widgetList.get(i).getLatitude(), widgetList.get(i).getLongitude())) / 1000;
                            double decimalVal = Double.parseDouble(new DecimalFormat("##.#", DecimalFormatSymbols.getInstance(Locale.US)).format(distance));
                            final Date currentTimeStamp = Calendar.getInstance().getTime();
                            final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                            final String currentTime = sdf.format(currentTimeStamp);
                            // Both times are parsed from "HH:mm" strings, so they share the same
                            // base day and their difference is the time of day only; for example a
                            // 14:30 start seen at 09:15 gives 18,900,000 ms, which is 5 hours in
                            // differnceOf.
                            Date currentTimeValue = sdf.parse(currentTime);
                            // With no start time on the widget, the epoch instant Date(0L) is used
                            // as the start.
                            Date consDate = new Date(0L);
                            if (widgetList.get(i).getStartTime() != null) {
                                consDate = sdf.parse(widgetList.get(i).getStartTime());
                            }
                            timeDiffernce = consDate.getTime() - currentTimeValue.getTime();
                            int differnceOf = (int) timeDiffernce / (60 * 60 * 1000);
                            // A start that has already passed gets a random positive timestamp
                            // below 30,000,000 ms in place of the negative difference. A failure
                            // on one widget skips only that widget.
                            if (timeDiffernce < 0) {
                                timeDiffernce = new Random().nextInt(30000000);
                            }
                            Timber.i("timeDiff long :" + timeDiffernce + " hrs:" + differnceOf);
                            widgetList.get(i).setTimestamp(timeDiffernce);
                            widgetList.get(i).setDistance(decimalVal);
                        } catch (Exception e) {
                        }
                    }
                    try {
                        SharedPreferences settings = getSharedPreferences("widgetdata", Context.MODE_PRIVATE);
                        SharedPreferences.Editor prefsEditor = settings.edit();
                        Gson gson = new Gson();
                        String widget_list = gson.toJson(widgetList);
                        // The old entry is removed and committed before the new JSON is written
                        // and committed, so a reader sees either the old list, no list or the new
                        // list.
                        prefsEditor.remove("widgetlist").commit();
                        prefsEditor.putString("widgetlist", widget_list);
                        prefsEditor.commit();
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Calls the page function named in the "functionName" extra with "true" or "false" as a
     * string, taken from the boolean "parameter" extra, which defaults to false.
     */
    public BroadcastReceiver jsCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("parameter", false)) {
                appView.sendJavascript(intent.getStringExtra("functionName") + "(\"" + "true" + "\");");
            } else {
                appView.sendJavascript(intent.getStringExtra("functionName") + "(\"" + "false" + "\");");

            }
        }
    };

    /**
     * Turns every extra of the broadcast into one JSON object and passes it URL-encoded to
     * refreshDatamodelViaNotification; an extra that cannot be put into the object is left out.
     */
    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            JSONObject object = new JSONObject();
            for (String key : bundle.keySet()) {
                try {
                    object.put(key, JSONObject.wrap(bundle.get(key)));
                } catch (JSONException e) {
                }
            }
            String jsonObject = object.toString();
            if (jsonObject != null && jsonObject.length() > 0) {
                String data = URLEncoder.encode(jsonObject);
                try {
                    appView.sendJavascript("refreshDatamodelViaNotification(\"" + data + "\");");
                } catch (Exception e) {
                }
            }
        }
    };
    public BroadcastReceiver extrasReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            JSONObject object = new JSONObject();
            for (String key : bundle.keySet()) {
                try {
                    object.put(key, JSONObject.wrap(bundle.get(key)));
                } catch (JSONException e) {
                }
            }
            String jsonObject = object.toString();
            if (jsonObject != null && jsonObject.length() > 0) {
                String data = URLEncoder.encode(jsonObject);
            }
        }
    };
    /**
     * Does nothing until appView exists. A broadcast with "actionName" calls
     * setAnnotationData("save", data), where annotationData is inserted as written, so it must
     * already be a JavaScript value such as JSON. Otherwise a non-empty "functionname" is called
     * with "done".
     */
    public BroadcastReceiver annotationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (appView != null) {
                String functionName = intent.getStringExtra("functionname");
                if (intent.hasExtra("actionName")) {
                    Timber.i("onReceive: Save Click");
                    Timber.i("FunctionName: " + functionName);
                    String annotationData = intent.getStringExtra("annotationData");
                    Timber.i("annotationData: " + annotationData);
                    appView.getEngine().evaluateJavascript("setAnnotationData(\"save\"," + annotationData + ");", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Timber.d("setAnnotationData response : " + value);
                        }
                    });
                } else if (functionName != null
                        && !functionName.equalsIgnoreCase("")) {
                    appView.sendJavascript(functionName + "(\"" + "done" + "\");");
                }
            }
        }
    };

    /**
     * True until the launch URL has been loaded once; onStart runs on every return to the
     * foreground, and this flag stops the page from being reloaded each time.
     */
    private boolean initialLoad = true;

    /**
     * Location updates start here when the GPS preference is missing or equals 2 or 3; a
     * non-numeric value makes Integer.parseInt throw.
     */
    private void loadInitialUrl() {
        String gpsEnforced = appPrefs.getString("GPSEnforcedVal");
        if (gpsEnforced != null) {
            int gps = Integer.parseInt(gpsEnforced);
            if (gps == 2 || gps == 3) {
                startLocationUpdates();
            }
        } else {
            startLocationUpdates();
        }
        if (initialLoad) {
            loadUrl(launchUrl);
            initialLoad = false;
        }
    }

    private AppPreferences appPrefs;
    private SharedPreferences baseMobilePrefs;
    private MockLocationReceiver mockLocationReceiver;
    private BleDataReceiver bleReceiver;
    private EventUploader dbHelper;
    private IntentFilter exitFilter, bleFilter;
    private AlertDialog mockLocationDialog;
    private boolean receiversRegistered;
    private AlertDialog dataConnectionDialog;
    private FusedLocationProviderClient locationClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    private List<WidgetItem> widgetItems;
    private ScheduledExecutorService scheduler;

    /**
     * Grows with every addGeofence call and is never cleared, so each addGeofences request
     * resubmits all geofences added earlier in this activity's life along with the new one.
     */
    private ArrayList<Geofence> geofenceList = new ArrayList<>();
    GeofencingClient geofencingClient;                         // Geofencing object
    /**
     * When non-null it is returned as is; otherwise a new broadcast PendingIntent is built on each
     * call.
     */
    private PendingIntent geofencePendingIntent = null;                   // Pending intent for geofence service requests
    /**
     * Set from the payload's "radius"; addGeofence reads this field for the circular region.
     */
    private float geofenceRadius;
    public String geofenceRequestId = "GEOFENCE_ID"; // request ID of the current geofence
    public int resolutionRequestCode = 18; // request code for the location settings resolution dialog

    private void initCrashlytics() {
        Fabric.with(this, new Crashlytics());
    }

    /**
     * With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent keeps its
     * identity and has its extras replaced by the latest geofenceExtras.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        Intent intent = new Intent(this, GeofenceTransitionsReceiver.class);
        if (geofenceExtras != null) {
            intent.putExtras(geofenceExtras);
        }
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // Trigger as soon as the device is inside a geofence when it is added.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(geofenceList);
        // Return a GeofencingRequest.
        return builder.build();
    }

    /**
     * Must run first in onCreate: it creates appPrefs, which most later steps read, stores the
     * static activity reference and keeps the starting intent in launchIntent.
     */
    private void initComponents() {
        mockLocationDialog = new AlertDialog.Builder(this).create();
        appPrefs = new AppPreferences(this);
        activityInstance = this;
        launchIntent = getIntent();
        checkPlayServices();
        dbHelper = new EventUploader(BaseE12.this);

    }

    /**
     * Shows the Play services error dialog (request code 1000) when the problem can be fixed by
     * the user, otherwise logs it. onCreate does not use the returned value.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, 1000).show();
            } else {
                Log.i("BaseE12", "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The major version is the text before the first dot of versionName; for example
     * "76.0.3809.89" gives 76, which passes the test of being above 75. A missing browser package
     * counts as unsupported.
     */
    private boolean isChromeSupported() {
        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo("com.android.chrome", 0);
            if (pi == null) return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        int versionNumber = Integer.parseInt(pi.versionName.substring(0, pi.versionName.indexOf(".")));
        return (versionNumber > 75);
    }

    AlertDialog chromeDialog;

    /**
     * The dialog cannot be cancelled, and Close finishes the activity. It is checked on every
     * resume, so the dialog returns until the browser is updated.
     */
    private void checkChromeVersion() {
        if (!isChromeSupported()) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setTitle("Application Error");
            builder.setCancelable(false);
            builder.setMessage("The Google Chrome that you use on your device is old. " + "In order to make this application work properly, it is mandatory for Google Chrome to be updated. Please update your Google Chrome.");
            builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            chromeDialog = builder.create();
            chromeDialog.show();

            Button positiveButton = chromeDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // Setting the listener on the shown dialog's button takes the place of the builder's
            // listener, so pressing Update opens the store without closing the dialog. The https
            // store page is the fallback when no app handles the market URI.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.android.chrome")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome")));

                    }
                }
            });
        }
    }

    /**
     * Skipped while the "checkDataConnection" preference is 0; the int is compared with 0.0 after
     * widening. SIM slots 0 and 1 are checked, and the prompt appears only when at least one of
     * them is ready.
     */
    private void checkDataConnection() {
        if (appPrefs.getInt("checkDataConnection") == 0.0) return;
        final TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int simStateSlot1 = telephonyService.getSimState(0);
        int simStateSlot2 = telephonyService.getSimState(1);
        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only when either SIM slot is ready
        if (simStateSlot1 == TelephonyManager.SIM_STATE_READY || simStateSlot2 == TelephonyManager.SIM_STATE_READY) {
            if (isMobileDataEnabled() == false) {
                // The positive choice opens system Settings with request code 3, which
                // onActivityResult does not handle; both choices cancel the dialog. When data is
                // on, an earlier prompt is dismissed.
                dataConnectionDialog = AlertDialogHelper.getInstance().showChoiceDialog(new DialogChoiceListener() {
                    @Override
                    public void onChoice(boolean positive, DialogInterface dialog) {
                        if (positive) {
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            startActivityForResult(intent, 3);
                            dialog.cancel();
                        } else {
                            dialog.cancel();
                        }
                    }
                }, BaseE12.this, "Data Connection settings", "Its seems that your Data Connection is Off.", false, "Setting");
            } else {
                if (dataConnectionDialog != null) {
                    dataConnectionDialog.dismiss();
                }
            }
        }
    }

    /**
     * Responds only to an "EXIT_DATA" broadcast whose "data" is "CloseApp". The one dialog created
     * in initComponents is reused and shown only if it is not already visible; its OK button
     * finishes the activity.
     */
    private class MockLocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String message = intent.getStringExtra("data");
            if (message.equalsIgnoreCase("CloseApp")) {
                Timber.d("CloseApp");
                if (!mockLocationDialog.isShowing()) {
                    Timber.d("not isShowing");
                    mockLocationDialog.setMessage("Please disable mock GPS and try again,The app will now close.");
                    mockLocationDialog.setTitle("Mock location detected");
                    mockLocationDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    mockLocationDialog.setCancelable(false);
                    mockLocationDialog.show();
                }
            }
        }
    }

    /**
     * "Connected" builds a list of paired devices from the cursor, where column 1 is the name, 2
     * the type and 3 the status, and skips rows with no name. "Disconnected" calls
     * getAdvertiseDevices with no argument.
     */
    private class BleDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            JSONArray pairedArray = new JSONArray();
            String message = intent.getStringExtra("data");
            Cursor cursor;
            if (message.equalsIgnoreCase("Connected")) {

                try {
                    cursor = dbHelper.getPairedDevices();
                    if (cursor.getCount() > 0) {
                    // The loop runs getCount times and moves the cursor once per pass, including
                    // passes that skip a row.
                    for (int i = 0; i < cursor.getCount(); i++) {
                            JSONObject item = new JSONObject();
                            if (cursor.getString(1) != null) {
                                item.put("deviceName", cursor.getString(1));
                                item.put("status", cursor.getString(3));
                                item.put("deviceType", cursor.getString(2));
                                pairedArray.put(item);
                            }
                        cursor.moveToNext();
                    }
                    }
                } catch (JSONException e) {
                    Timber.d(e.getMessage());
                }
                // The array is sent as a JSON string in single quotes, such as
                // getAdvertiseDevices('{ "pairedDevices":[...]}'); nothing is sent when no row had
                // a name.
                if (pairedArray.length() > 0) {
                    Timber.d(String.valueOf(pairedArray));
                    Timber.d("BLE Connected broadcast to call javascript function");
                    appView.getEngine().evaluateJavascript("getAdvertiseDevices('{ \"pairedDevices\":" + pairedArray + "}');", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Timber.d("getAdvertiseDevices : " + value);
                        }
                    });
                }
            } else if (message.equalsIgnoreCase("Disconnected")) {
                appView.getEngine().evaluateJavascript("getAdvertiseDevices();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            }
        }
    }

    private void preInit() {
    }

    /**
     * A NullPointerException, for example from a null connectivity service, is reported as not
     * connected.
     */
    private boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        } catch (NullPointerException e) {
            Timber.d(e);
            return false;
        }
    }

    /**
     * The earlier callback is removed before a new client and callback replace it, so repeated
     * calls do not stack updates. The request asks for high accuracy every 5 s and accepts fixes
     * as often as every 1 s.
     */
    private void startLocationUpdates() {
        if (locationClient != null) locationClient.removeLocationUpdates(locationCallback);
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Each fix is geocoded in the background. Once the address is ready, the last
                // location's source ("mocked" or the provider name), coordinates, altitude,
                // accuracy, address and a timestamp in "dd-MM-yyy H:mm:ss" form are written to
                // AppPreferences.
                new GeocodeTask(BaseE12.this, new GeocodeTask.AddressCallback() {
                    @Override
                    public void onAddressResolved(String address) {
                        appPrefs.putString("data_mode", locationResult.getLastLocation().isFromMockProvider() ? "mocked" : String.valueOf(locationResult.getLastLocation().getProvider()));
                        appPrefs.putDouble("latMinuteLatitude", locationResult.getLastLocation().getLatitude());
                        appPrefs.putDouble("latMinuteLongitude", locationResult.getLastLocation().getLongitude());
                        appPrefs.putDouble("latMinuteAltitude", locationResult.getLastLocation().getAltitude());
                        appPrefs.putDouble("latMinuteAccuracy", locationResult.getLastLocation().getAccuracy());
                        appPrefs.putString("latMinuteAddress", address);
                        appPrefs.putString("latMinuteDateTime", DateFormatter.format("dd-MM-yyy H:mm:ss"));

                    }
                }).execute(locationResult.getLastLocation());
                super.onLocationResult(locationResult);
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                // Stores whether the fused provider currently reports a location as available.
                appPrefs.putBoolean("locationAvailability", locationAvailability.isLocationAvailable());
                super.onLocationAvailability(locationAvailability);
            }
        };
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // Updates are requested only through checkLocationSettings, or through the 1220 result in
        // onActivityResult, so they begin only while GPS is enforced.
        checkLocationSettings();
    }

    /**
     * Runs only when isGpsEnforced is true. Settings that already fit the 5 s high-accuracy
     * request lead straight to requestLocationUpdates; a resolvable failure shows the system
     * dialog with code 1220, and onActivityResult handles the answer.
     */
    public void checkLocationSettings() {
        if (isGpsEnforced()) {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(locationRequest);
            Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());
            task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                    requestLocationUpdates();
                }
            });
            task.addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    if (exception instanceof ResolvableApiException) {
                        try {
                            ResolvableApiException resolvable = (ResolvableApiException) exception;
                            resolvable.startResolutionForResult(BaseE12.this, 1220);
                        } catch (IntentSender.SendIntentException sendEx) {

                        }
                    }
                }
            });
        }
    }

    /**
     * Either fine or coarse location is enough. Without both, fine location is requested with code
     * 1253 only when GPS is enforced, and no updates start. The null looper delivers callbacks on
     * the calling thread's looper.
     */
    private void requestLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (isGpsEnforced()) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1253);
            }
            return;
        }
        locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    /**
     * A new receiver is created on every resume; onStop unregisters it together with the exit
     * receiver.
     */
    private void registerBleReceiver() {
        bleReceiver = new BleDataReceiver();
        bleFilter = new IntentFilter("BLE_DATA");
        registerReceiver(bleReceiver, bleFilter);
        receiversRegistered = true;
    }

    /**
     * Registered as not exported, so only this app's "EXIT_DATA" broadcasts arrive; it sets the
     * same flag onStop checks.
     */
    private void registerExitReceiver() {
        mockLocationReceiver = new MockLocationReceiver();
        exitFilter = new IntentFilter("EXIT_DATA");
        ContextCompat.registerReceiver(this, mockLocationReceiver, exitFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        receiversRegistered = true;
    }

    private void ensureDataConnectionFlag() {
        if (appPrefs.getInt("checkDataConnection") == 0.0)
            appPrefs.putInt("checkDataConnection", 0);
    }

    /**
     * Polls every 2 s, starting at once, on a pool thread. It stops when mobile data is on and
     * either no prompt exists or the shown prompt was just dismissed; a prompt that exists but is
     * hidden keeps the poll running.
     */
    private void scheduleDataConnectionCheck() {
        if (appPrefs.getInt("checkDataConnection") == 0.0) return;
        scheduler = Executors.newScheduledThreadPool(5);
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (dataConnectionDialog != null) {
                    if (isMobileDataEnabled() && dataConnectionDialog.isShowing()) {
                        dataConnectionDialog.dismiss();
                        scheduler.shutdown();
                    }
                } else {
                    if (isMobileDataEnabled()) {
                        scheduler.shutdown();
                    }
                }
            }
        }, 0, 2, TimeUnit.SECONDS);
    }

    /**
     * Asks only for a permission that is currently denied, so a granted permission produces no
     * onRequestPermissionsResult call.
     */
    public void requestPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    /**
     * Every extra becomes a JSON field; for example openTarget "G" yields {"openTarget":"G",...},
     * which is URL-encoded, committed under a random key from 0 to 258792124 in the "url"
     * preferences, and sent to redirectApplicationGWT. launchIntent is cleared only when every
     * step succeeds.
     */
    public void launchFromBundle(Bundle bundle) {
        JSONObject object = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                object.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (JSONException e) {
            }
        }
        String jsonObject = object.toString();
        if (jsonObject != null && jsonObject.length() > 0) {
            String data = URLEncoder.encode(jsonObject);
            try {
                int currentNotificationId = (new Random().nextInt(258792125));
                notificationId = currentNotificationId;
                urlPrefs = getApplicationContext().getSharedPreferences("url", Context.MODE_PRIVATE);
                urlEditor = urlPrefs.edit();
                urlEditor.putString(String.valueOf(currentNotificationId), data);
                urlEditor.commit();
                appView.sendJavascript("redirectApplicationGWT(\"" + data + "\");");
                launchIntent = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * True only for a stored value of 2 or 3. A missing value is false here, unlike loadInitialUrl
     * and onResume, which start location for a missing value.
     */
    public boolean isGpsEnforced() {
        String gpsEnforced = appPrefs.getString("GPSEnforcedVal");
        if (gpsEnforced != null) {
            int gps = Integer.parseInt(gpsEnforced);
            if (gps == 2 || gps == 3) return true;
        }
        return false;
    }

    /**
     * The XMLData JSON must hold "latitude", "longitude", "radius" and "GEOFENCE_REQUEST_ID" as
     * strings; without "latitude" nothing happens. Any pending geofenceBusy reset is cancelled
     * first so the reset timer restarts with the next successful add.
     */
    public void registerGeofenceFromBundle(Bundle bundle) {
        if (geofenceHandler != null && geofenceResetTask != null)
            geofenceHandler.removeCallbacks(geofenceResetTask);
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        String stringExtra = bundle.getString("XMLData");
        JSONObject json = null;
        try {
            json = new JSONObject(stringExtra);
            if (json.has("latitude")) {
                geofenceLat = Double.parseDouble(json.getString("latitude"));
                geofenceLng = Double.parseDouble(json.getString("longitude"));
                geofenceRadius = Float.parseFloat(json.getString("radius"));
                geofenceRequestId = (json.getString("GEOFENCE_REQUEST_ID"));
                if (geofenceLatLngs.containsKey(geofenceRequestId)) {
                    geofenceLatLngs.remove(geofenceRequestId);
                }
                // saveWidget reads geofenceLat and geofenceLng, so the parse above must come
                // first. The raw payload is then committed in "geo_data" under the request id, so
                // a repeated id overwrites the earlier entry.
                saveWidget(stringExtra);
                geofenceLatLngs.put(geofenceRequestId, new LatLng(geofenceLat, geofenceLng));
                urlPrefs = getApplicationContext().getSharedPreferences("geo_data", Context.MODE_PRIVATE);
                urlEditor = urlPrefs.edit();
                urlEditor.putString(geofenceRequestId, bundle.getString("XMLData"));
                urlEditor.commit();
                // With GPS off, the geofence is not added now; only the location settings dialog
                // is requested, and pendingLaunchIntent is kept.
                if (isGPSEnabled) {
                    pendingLaunchIntent = null;
                    addGeofence(geofenceRequestId, geofenceLat, geofenceLng, geofenceRadius); // try to add a geofence
                } else {
                    requestLocationSettingsResolution(getApplicationContext());
                }
            }
        } catch (JSONException e) {
            Timber.d(e);
        }
    }

    /**
     * The id is committed to "Geofence_data" as "lat,lng", for example "12.97,77.59", and the
     * geofence is appended to the list before the permission check. Without fine location the
     * method returns with it only queued, so the next successful add also submits it.
     */
    @SuppressLint("ApplySharedPref")
    private void addGeofence(String geoFenceId, double lat, double lng, float radius) {
        geofencingClient = LocationServices.getGeofencingClient(this);
        geofencePrefs = getApplicationContext().getSharedPreferences("Geofence_data", Context.MODE_PRIVATE);

        geofenceEditor = geofencePrefs.edit();
        geofenceEditor.putString(geoFenceId, lat + "," + lng);
        geofenceEditor.commit();
        geofenceList.add(new Geofence.Builder()
                // Set the request ID of the geofence. This is a string to identify this
                // geofence.
                .setRequestId(geoFenceId)
                // Set the circular region of this geofence.
                .setCircularRegion(lat,
                        lng,
                        geofenceRadius)
                // The geofence never expires.
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                // Alerts are only generated when entering the region.
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)

                .build());
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Only entry into the region triggers, and the initial trigger fires at once when the
        // device is already inside it. Completion of the request is reported to onComplete.
        geofencingClient.addGeofences(buildGeofencingRequest(), getGeofencePendingIntent()).addOnCompleteListener(this);
    }

    /**
     * Each evaluateJavascript result is the JSON text of the value, so quotes are stripped, for
     * example "\"dd/MM/yyyy\"" becomes dd/MM/yyyy, and a missing key arrives as the text null. The
     * callbacks run later on the main thread, in the order they were queued.
     */
    private void loadLocalStorageValues(boolean syncAfterLoad) {
        appView.getEngine().evaluateJavascript("", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
            }
        });
        appView.getEngine().evaluateJavascript("window.localStorage.getItem('APPL_DATE_FORMAT');", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                String dateFormat = value.replace("\"", "");
                Date currentTime = Calendar.getInstance().getTime();
                System.out.println("Current time => " + currentTime);
                // A date format read as null leaves expDate and addDate unchanged; otherwise both
                // hold the current time in the page's format.
                if (!dateFormat.equals("null")) {
                    SimpleDateFormat df = new SimpleDateFormat(dateFormat);
                    expDate = df.format(currentTime);
                    addDate = df.format(currentTime);
                }
            }
        });
        appView.getEngine().evaluateJavascript("window.localStorage.getItem('hostUrl');", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                addTerm = value.replace("\"", "");
            }
        });
        appView.getEngine().evaluateJavascript("window.localStorage.getItem('userName');", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                String userName = value.replace("\"", "");
                userId = userName;
                addUser = userName;
                baseMobilePrefs = getApplicationContext().getSharedPreferences("BaseMobilePref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = baseMobilePrefs.edit();
                editor.putString("userId", userId);
                editor.apply();
            }
        });
        appView.getEngine().evaluateJavascript("window.localStorage.getItem('curConnection')", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                connectionType = value.replace("\"", "");
            }
        });
        // The 500 ms delay gives the callbacks above time to fill userId, expDate and
        // connectionType; it does not wait for them. For connectionType "X" and userId "u1" the
        // call becomes
        // getValueFrmIndexDB('XUSER=u1&OBJ_NAME=my_expense&ACTION=FIRSTCALL_u1_null').
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (userId != null && !"".equals(userId) && !userId.equals("null") && !"".equals(expDate)) {
                    if (expDate != null && !expDate.equals("null")) {
                        appView.getEngine().evaluateJavascript("window.getValueFrmIndexDB('" + connectionType + "USER=" + userId + "&OBJ_NAME=my_expense&ACTION=FIRSTCALL_" + userId + "_null');", null);
                    }
                }
            }
        }, 500);
        // The sync starts at once, not after the delay above, so it uses the values from the
        // previous read of local storage.
        if (syncAfterLoad) {
            syncOfflineData();
        }
    }

    /**
     * Two steps: first reads window.idb.Val into xmlData; then, after 500 ms, turns each saved
     * expense item into a record in local storage and clears the store it came from.
     */
    private void syncOfflineData() {
        appView.getEngine().evaluateJavascript("window.idb.Val", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String jsonString) {
                JsonReader reader = new JsonReader(new StringReader(jsonString));
                reader.setLenient(true);
                try {
                    // Lenient JsonReader unquotes the JSON string the web view returns; null or a
                    // non-string result leaves the previous xmlData unchanged.
                    if (reader.peek() == JsonToken.NULL || reader.peek() != JsonToken.STRING) {
                        return;
                    } else {
                        String jsonValue = reader.nextString();
                        if (jsonValue != null) {
                            // Strips the XML declaration and one empty attribute element, so the
                            // record can be placed inside a single-quoted JavaScript string.
                            xmlData = jsonValue.replace("<?xml version='1.0'?>", "")
                                    .replace("<attribute pkNames=\"\" selected=\"N\" status=\"N\" updateFlag=\"A\"/>", "");
                            Timber.d("XML DATA " + jsonValue);
                        }
                    }
                } catch (IOException e) {
                } finally {
                    try {
                        reader.close();
                    } catch (IOException ignorable) {
                    }
                }
            }
        });

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Nothing happens when "localdata" is absent from the default preferences, because
                // loadLocalData then returns null.
                if (loadLocalData("localdata", getApplicationContext()) != null) {
                    List<ExpenseItem> widgetItemList = loadLocalData("localdata", getApplicationContext());
                    offlinedataKey_Array.clear();
                    expenseIds.clear();
                    for (int i = 0; i < widgetItemList.size(); i++) {
                        ExpenseItem stepWidgetItem = widgetItemList.get(i);
                        Timber.d("onPageFinished: " + stepWidgetItem.getLabel() + " , " + stepWidgetItem.getDescription() + " , " + stepWidgetItem.getCode());
                        // Each item gets a key such as my_expense12345678, built from
                        // randomDigits(8), and the list entry my_expense@~SEP~my_expense12345678;
                        // the entries are then joined with commas.
                        expenseKey = "my_expense" + randomDigits(8);
                        offlinedataKey_Array.add("my_expense@~SEP~" + expenseKey);
                        expenseIds.add(expenseKey);
                    }

                    Timber.d("offlinedataKey_Array %s", offlinedataKey_Array);
                    Timber.d("expence_Array %s", expenseIds);
                    String offlineDatalist = org.jsoup.internal.StringUtil.join(offlinedataKey_Array, ",");
                    Timber.d("offlineDatalist %s", offlineDatalist);
                    // The IDs of offline records are kept in local storage under "offlineDataIDList".
                    appView.getEngine().evaluateJavascript("window.localStorage.getItem('offlineDataIDList');", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            // New entries are appended to the stored list, so "a,b" becomes
                            // "a,b,new1,new2". A stored empty string turns into ",new1", and its
                            // leading comma is removed.
                            if (value != null && !value.isEmpty() && !value.equals("null")) {
                                String offlineData = value;
                                offlineData = offlineData.replace("\"", "");
                                offlineData = offlineData + "," + offlineDatalist;
                                if (offlineData.startsWith(",")) {
                                    offlineData = offlineData.substring(1);
                                }
                                appView.getEngine().evaluateJavascript("window.localStorage.setItem('offlineDataIDList','" + offlineData + "');", null);
                            } else {
                                appView.getEngine().evaluateJavascript("window.localStorage.setItem('offlineDataIDList','" + offlineDatalist + "');", null);
                            }
                        }
                    });
                    for (int j = 0; j < widgetItemList.size(); j++) {
                        ExpenseItem stepWidgetItem = widgetItemList.get(j);
                        // Without a template read from the page, a fixed XML record is written,
                        // filled with the item's label, description, code, the dates, add_term and
                        // the user. With a template, only the empty amount, category_code and
                        // exp_category_descr tags are filled.
                        if (xmlData == null || xmlData.isEmpty()) {
                            appView.getEngine().evaluateJavascript("window.localStorage.setItem('" + expenseIds.get(j) + "','<Root><Detail1 objContext=\"1\" objName=\"my_expense\" domID=\"1\" dbID=\"\" selected=\"Y\"><category_code id=\"Detail1_SEP1_1_SEP1_category_code\" protect=\"\" visible=\"\"><![CDATA[" + stepWidgetItem.getLabel() + "]]></category_code><exp_category_descr id=\"Detail1_SEP1_1_SEP1_exp_category_descr\" protect=\"\" visible=\"\"><![CDATA[" + stepWidgetItem.getDescription() + "]]></exp_category_descr><descr id=\"Detail1_SEP1_1_SEP1_descr\" protect=\"\" visible=\"\"><![CDATA[]]></descr><amount id=\"Detail1_SEP1_1_SEP1_amount\" protect=\"\" visible=\"\"><![CDATA[" + stepWidgetItem.getCode() + "]]></amount><exp_doc id=\"Detail1_SEP1_1_SEP1_exp_doc\" protect=\"\" visible=\"\"><![CDATA[]]></exp_doc><exp_date id=\"Detail1_SEP1_1_SEP1_exp_date\" protect=\"1\" visible=\"\"><![CDATA[" + expDate + "]]></exp_date><place id=\"Detail1_SEP1_1_SEP1_place\" protect=\"\" visible=\"\"><![CDATA[]]></place><to_place id=\"Detail1_SEP1_1_SEP1_to_place\" protect=\"\" visible=\"\"><![CDATA[]]></to_place><to_geo_pos_lat id=\"Detail1_SEP1_1_SEP1_to_geo_pos_lat\" protect=\"\" visible=\"\"><![CDATA[]]></to_geo_pos_lat><to_geo_pos_long id=\"Detail1_SEP1_1_SEP1_to_geo_pos_long\" protect=\"\" visible=\"\"><![CDATA[]]></to_geo_pos_long><geo_pos_lat id=\"Detail1_SEP1_1_SEP1_geo_pos_lat\" protect=\"\" visible=\"\"><![CDATA[]]></geo_pos_lat><geo_pos_long id=\"Detail1_SEP1_1_SEP1_geo_pos_long\" protect=\"\" visible=\"\"><![CDATA[]]></geo_pos_long><quantity id=\"Detail1_SEP1_1_SEP1_quantity\" protect=\"\" visible=\"\"><![CDATA[]]></quantity><rate id=\"Detail1_SEP1_1_SEP1_rate\" protect=\"\" visible=\"\"><![CDATA[]]></rate><disc_amt id=\"Detail1_SEP1_1_SEP1_disc_amt\" protect=\"\" visible=\"\"><![CDATA[]]></disc_amt><net_amt id=\"Detail1_SEP1_1_SEP1_net_amt\" protect=\"\" visible=\"\"><![CDATA[]]></net_amt><exp_wallet id=\"Detail1_SEP1_1_SEP1_exp_wallet\" protect=\"1\" visible=\"\"><![CDATA[testexp]]></exp_wallet><exp_wallet_descr id=\"Detail1_SEP1_1_SEP1_exp_wallet_descr\" protect=\"\" visible=\"\"><![CDATA[]]></exp_wallet_descr><tran_id id=\"Detail1_SEP1_1_SEP1_tran_id\" protect=\"\" visible=\"\"><![CDATA[]]></tran_id><user_id id=\"Detail1_SEP1_1_SEP1_user_id\" protect=\"\" visible=\"\"><![CDATA[" + userId + "]]></user_id><curr_code id=\"Detail1_SEP1_1_SEP1_curr_code\" protect=\"\" visible=\"\"><![CDATA[]]></curr_code><pay_method id=\"Detail1_SEP1_1_SEP1_pay_method\" protect=\"\" visible=\"\"><![CDATA[]]></pay_method><chg_date id=\"Detail1_SEP1_1_SEP1_chg_date\" protect=\"\" visible=\"\"><![CDATA[]]></chg_date><chg_user id=\"Detail1_SEP1_1_SEP1_chg_user\" protect=\"\" visible=\"\"><![CDATA[]]></chg_user><chg_term id=\"Detail1_SEP1_1_SEP1_chg_term\" protect=\"\" visible=\"\"><![CDATA[]]></chg_term><add_date id=\"Detail1_SEP1_1_SEP1_add_date\" protect=\"1\" visible=\"\"><![CDATA[" + addDate + "]]></add_date><add_term id=\"Detail1_SEP1_1_SEP1_add_term\" protect=\"1\" visible=\"\"><![CDATA[" + addTerm + "]]></add_term><add_user id=\"Detail1_SEP1_1_SEP1_add_user\" protect=\"1\" visible=\"\"><![CDATA[" + addUser + "]]></add_user><parsererror id=\"Detail1_SEP1_1_SEP1_parsererror\" protect=\"\" visible=\"\"><![CDATA[]]></parsererror></Detail1></Root>');", null);
                        } else {
                            appView.getEngine().evaluateJavascript("window.localStorage.setItem('" + expenseIds.get(j) + "','" + xmlData.replace("<amount/>", "<amount><![CDATA[" + widgetItemList.get(j).getCode() + "]]></amount>").replace("<category_code/>", "<category_code><![CDATA[" + widgetItemList.get(j).getLabel() + "]]></category_code>").replace("<exp_category_descr/>", "<exp_category_descr><![CDATA[" + widgetItemList.get(j).getDescription() + "]]></exp_category_descr>") + "');", null);
                            Timber.d("JS window.localStorage.setItem('" + expenseIds.get(j) + "','" + xmlData.replace("<amount/>", "<amount><![CDATA[" + widgetItemList.get(j).getCode() + "]]></amount>").replace("<category_code/>", "<category_code><![CDATA[" + widgetItemList.get(j).getLabel() + "]]></category_code>").replace("<exp_category_descr/>", "<exp_category_descr><![CDATA[" + widgetItemList.get(j).getDescription() + "]]></exp_category_descr>") + "');");
                        }
                    }

                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = settings.edit();
                    // Clears the whole default preferences file, not only "localdata", so the same
                    // items are not turned into records again on the next sync.
                    editor.clear();
                    editor.apply();
                }
            }
        }, 500);
    }

    /**
     * Builds a WidgetItem from the geofence JSON and saves the list under "widgetdata". Any
     * exception, such as a missing "default", "start_time" or "actions" key, ends the method
     * before anything is saved.
     */
    private void saveWidget(String extras) {
        XmlPullParser myParser;
        try {
            currentWidget = new WidgetItem();
            JSONObject json = new JSONObject(extras);
            String defaultValue = json.getString("default");
            String title = json.getString("message");
            String geoFenceId = json.getString("GEOFENCE_REQUEST_ID");
            String startTime = "00:00", endTime = "00:00";
            // Times keep everything before their last colon, so "09:30:00" becomes "09:30"; an
            // empty value keeps "00:00".
            if (!json.getString("start_time").equalsIgnoreCase("")) {
                startTime = json.getString("start_time");
                startTime = startTime.substring(0, startTime.lastIndexOf(":"));
            }
            if (!json.getString("end_time").equalsIgnoreCase("")) {
                endTime = json.getString("end_time");
                endTime = endTime.substring(0, endTime.lastIndexOf(":"));
            }
            boolean widgetExists = false;
            int notifyIndex = 0;
            widgetPrefs = getApplicationContext().getSharedPreferences("widgetdata", Context.MODE_PRIVATE);
            gson = new Gson();
            String savedWidgetJson = widgetPrefs.getString("widgetlist", "");
            widgetItems = gson.fromJson(savedWidgetJson, new TypeToken<List<WidgetItem>>() {
            }.getType());
            if (widgetItems != null) {
                widgetList = widgetItems;
                // A saved widget whose location equals the request id, ignoring case, is removed,
                // and the new widget is later inserted at that index, which keeps its place in the
                // list.
                for (int i = 0; i < widgetItems.size(); i++) {
                    if (geoFenceId.equalsIgnoreCase(widgetItems.get(i).getLocation())) {
                        widgetList.remove(i);
                        widgetExists = true;
                        notifyIndex = i;
                    }
                }
            }
            currentWidget.setTitle(title);
            currentWidget.setLocation(geoFenceId);
            currentWidget.setTimes(startTime, endTime);
            currentWidget.setCoordinates(geofenceLat, geofenceLng);
            defaultValue = json.getString("default");
            String buttons = json.getString("actions");
            JSONArray buttonJSONArray = new JSONArray(buttons);
            // "actions" is a JSON array of XML strings. Each one is parsed for its BUTTON_NAME
            // text and stored with the full XML; an XML parse error skips only that button.
            for (int i = 0; i < buttonJSONArray.length(); i++) {
                String singleButton = buttonJSONArray.getString(i);
                if (singleButton != null) {
                    ByteArrayInputStream inStrm = new ByteArrayInputStream(singleButton.getBytes(Charset.forName("UTF-8")));
                    try {
                        xmlPullFactory = XmlPullParserFactory.newInstance();
                        myParser = xmlPullFactory.newPullParser();
                        myParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                        myParser.setInput(inStrm, null);
                        String buttonName = parseButtonLabel(myParser);
                        currentWidget.addButton(buttonName, singleButton);
                    } catch (XmlPullParserException e) {
                        Timber.d(e);
                    }
                }
            }
            currentWidget.setButtonCount(currentWidget.getButtons().size());
            if (widgetExists) {
                widgetList.add(notifyIndex, currentWidget);
            } else {
                widgetList.add(currentWidget);
            }
            SharedPreferences settings = getSharedPreferences("widgetdata", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = settings.edit();
            Gson gson = new Gson();
            String widget_list = gson.toJson(widgetList);
            prefsEditor.remove("widgetlist").commit();
            prefsEditor.putString("widgetlist", widget_list);
            prefsEditor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Remembers the latest TEXT event and returns it when a BUTTON_NAME end tag closes; for
     * "<B><BUTTON_NAME>Accept</BUTTON_NAME></B>" the result is "Accept". The last BUTTON_NAME
     * wins, and a document without one gives null.
     */
    public String parseButtonLabel(XmlPullParser myParser) {
        String result = null;
        String text = null;
        String name = "";
        try {

            int event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                name = myParser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        text = myParser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        switch (name) {
                            case "BUTTON_NAME":
                                result = text;
                                break;
                        }
                        break;
                }
                event = myParser.next();
            }
        } catch (Exception e) {
            Timber.d(e);
        }
        return result;
    }

    /**
     * On success the page's getCurrnttLatLong is called and geofenceBusy is reset to false after
     * 10 s on the main looper; the handler and task are kept so a new registration can cancel the
     * reset. On failure only the mapped error text is logged.
     */
    @Override
    public void onComplete(Task<Void> task) {
        if (task.isSuccessful()) {
            Log.w("GEOFENCE_AREA", "Successful");
            appView.loadUrl("javascript:getCurrnttLatLong();");
            geofenceHandler = new Handler(Looper.getMainLooper());
            geofenceResetTask = new Runnable() {
                @Override
                public void run() {
                    geofenceBusy = false;
                }
            };
            geofenceHandler.postDelayed(geofenceResetTask, 10000);
        } else {

            Log.w("GEOFENCE_AREA", GeofenceErrors.getErrorString(this, task.getException()));
        }
    }

    /**
     * Clears the pendingUploads list.
     */
    @Override
    public void onSuccess(Void result) {
        pendingUploads.clear();
    }

    @Override
    public void onFailure(Exception error) {
    }

    /**
     * Uses the GoogleApiClient settings API with setAlwaysShow and a high-accuracy request of 10
     * s, fastest 5 s. When a resolution is needed, the dialog opens on the static activity with
     * resolutionRequestCode.
     */
    private void requestLocationSettingsResolution(Context context) {
        final GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
        mGoogleApiClient.connect();
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(10000 / 2);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest).setAlwaysShow(true);
        LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build()).setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied.
                        Log.i(
                                "BaseE12",
                                "All location settings are satisfied.");
                        break;

                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied, but could be fixed by showing the user
                        // a dialog.
                        Log.i(
                                "BaseE12",

                                "Location settings are not satisfied. Show the user a dialog to "
                                        + "upgrade location settings ");
                        try {
                            // Show the dialog to change the location settings.
                            status.startResolutionForResult(BaseE12.activityInstance, resolutionRequestCode);
                        } catch (IntentSender.SendIntentException e) {
                            Log.i("BaseE12", "PendingIntent unable to execute request.");
                        }
                        break;

                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are inadequate, and cannot be fixed here. Dialog not created.
                        Log.i("BaseE12",
                                "Location settings are inadequate, and cannot be fixed here. Dialog "
                                        + "not created.");
                        break;
                }
            }
        });
    }

    /**
     * Registered on resume and removed on pause; networkReceiver therefore reports changes only
     * while the activity is in the foreground.
     */
    private void registerConnectivityReceiver() {
        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        appContext.registerReceiver(networkReceiver, connectivityFilter);
    }

    private void unregisterConnectivityReceiver() {
        appContext.unregisterReceiver(networkReceiver);
    }

    /**
     * Reads the JSON list stored under key in the default preferences; a missing key gives null,
     * since Gson returns null for null input.
     */
    public List<ExpenseItem> loadLocalData(String key, Context context) {
        List<ExpenseItem> savedObjectList;
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = mPrefs.getString(key, null);
        Type type = new TypeToken<List<ExpenseItem>>() {
        }.getType();
        savedObjectList = gson.fromJson(json, type);
        return savedObjectList;
    }

    /**
     * For 8 digits, max is 99,999,999 and min is 10,000,000, so nextInt(89,999,999) + min falls
     * between 10,000,000 and 99,999,998 and always has exactly 8 digits.
     */
    private int randomDigits(int digits) {
        int max = (int) Math.pow(10, digits) - 1;
        int min = (int) Math.pow(10, digits - 1);
        return new Random().nextInt(max - min) + min;
    }
}
