/*
 * Exercises GPS tracking and geofencing under Robolectric: the tracking plugin's calls made
 * through a recording activity's exec, the stored-fix table, scheduled WorkManager jobs, workers
 * run in place, boot and geofence receivers, and the tracking services, with fixes fed through the
 * shadow location manager. setUp installs a WorkManager whose executors run work on the calling
 * thread, grants both location permissions and turns location and GPS on, so each test starts with
 * GPS available unless it switches it off. Work finished off the main thread is awaited with
 * settle or the polling in currentLatLong, and results are read from preferences, notifications,
 * broadcasts and the plugin's answers.
 */
package ibase.android.sunpharmashine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.valvotix.CrossHtmlVideo.EventUploader;
import com.valvotix.prefs.AppPreferences;

import ibase.android.sunpharmashine.geofenceWork.CheckGpsWorker;
import ibase.android.sunpharmashine.geofenceWork.GeofenceBroadcastReceiver;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's location manager: simulateLocation pushes a fix to registered listeners,
     * and the provider switches set here are what the code under test sees.
     */
    private final ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));

    @Before
    public void setUp() {
        // WorkManager starts from its content provider on a device; here it starts directly.
        Configuration configuration = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        // Runnable::run as both executors makes enqueued work run synchronously, so work infos can
        // be queried right after scheduling.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        // Both location permissions and GPS are on by default; tests that need GPS off switch it
        // themselves.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Twenty rounds of idling the main looper and sleeping 20 ms, at least 400 ms in all, give
     * background threads time to post back and those posts time to run; a callback arriving later
     * than that is missed.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * A GPS fix at the given point, stamped with the current wall-clock time.
     */
    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Blocks on the future for the unique work of that name; an empty list means nothing was
     * enqueued under it.
     */
    private List<WorkInfo> work(String name) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
    }

    @Test
    public void enableGeoFencingSchedulesTheTrackingWork() throws Exception {
        RecordingBaseE12 activity = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        // The arguments are the enable flag, user id and connection; the answer is the JSON string
        // true, both unique works are enqueued, and the user id is kept under userIdGps, which the
        // boot test also relies on.
        PluginResult result = activity.awaitResult(activity.exec("GpsTracking", "enableGeoFencing", "[\"true\",\"amit\",\"c1\"]"));
        assertEquals("\"true\"", result.getMessage());
        assertFalse(work("TEST_TAG").isEmpty());
        assertFalse(work("GPS_TAG").isEmpty());
        assertEquals("amit", new AppPreferences(app).getString("userIdGps"));
    }

    @Test
    public void storedFixesAreAnsweredAsXmlAndRemovedById() throws Exception {
        EventUploader store = new EventUploader(app);
        // The removal below passes the ids 1,2 as one comma-separated argument and expects both
        // rows gone, so it relies on these being the first two rows stored.
        store.insertGpsDetails("19.07", "72.87", "10", "18-12-2026 10:00:00", "amit", "c1", "gps");
        store.insertGpsDetails("28.61", "77.20", "20", "18-12-2026 11:00:00", "amit", "c1", "gps");
        RecordingBaseE12 activity = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        // Records come back as XML, each coordinate in CDATA with the text exactly as inserted, so
        // 77.20 keeps its trailing zero.
        String xml = activity.text(activity.exec("GpsTracking", "getGeoFenceRecords", "[\"amit\",\"c1\"]"));
        assertTrue(xml, xml.contains("<LATITUDE><![CDATA[19.07]]></LATITUDE>") && xml.contains("<LONGITUDE><![CDATA[77.20]]></LONGITUDE>"));
        activity.exec("GpsTracking", "removeGeoFenceRecord", "[\"1,2\"]");
        Cursor left = store.getGpsDetails("amit", "c1");
        // A count of 0 shows both ids in the single argument were removed.
        assertEquals(0, left.getCount());
    }

    private String currentLatLong(RecordingBaseE12 activity) throws Exception {
        // The answer arrives asynchronously, so up to 50 rounds of idling and 20 ms sleeps, about
        // a second, are waited before it is read.
        String callbackId = activity.exec("GpsTracking", "getCurrentLatLong", "[]");
        for (int i = 0; i < 50 && !activity.results.containsKey(callbackId); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return activity.text(callbackId);
    }

    @Test
    public void currentFixIsAnsweredFromTheDeviceWhileGpsIsOnElseFromTheStoredOne() throws Exception {
        // GPSEnforcedVal 2 and a stored latitude of 1.5 set up both branches: the live fix while
        // GPS is on, the stored value once it is off.
        new AppPreferences(app).putString("GPSEnforcedVal", "2");
        new AppPreferences(app).putDouble("latMinuteLatitude", 1.5);
        locations.simulateLocation(fix(19.0760, 72.8777));
        RecordingBaseE12 activity = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        String xml = currentLatLong(activity);
        // The fix's 19.0760 is reported as 19.076, the shortest text form of the double.
        assertTrue(xml, xml.contains("<LATITUDE><![CDATA[19.076]]></LATITUDE>"));
        boolean broadcast = false;
        // The fix is also broadcast under the action getCurrentLatLong with its latitude as a
        // double extra; one matching broadcast is enough.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            broadcast |= "getCurrentLatLong".equals(sent.getAction()) && sent.getDoubleExtra("latitude", 0) == 19.076;
        }
        assertTrue(broadcast);
        // With GPS off the answer falls back to the latitude kept in preferences, 1.5.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        xml = currentLatLong(activity);
        assertTrue(xml, xml.contains("<LATITUDE><![CDATA[1.5]]></LATITUDE>"));
    }

    @Test
    public void aMockFixClosesTheAppAfterItsDialog() throws Exception {
        new AppPreferences(app).putString("GPSEnforcedVal", "2");
        Location mocked = fix(19.0760, 72.8777);
        // A fix flagged as mock must be reported with DATA_MODE mocked.
        mocked.setMock(true);
        locations.simulateLocation(mocked);
        RecordingBaseE12 activity = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        assertTrue(currentLatLong(activity).contains("<DATA_MODE><![CDATA[mocked]]></DATA_MODE>"));
        // Only the app itself can send the close.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            // Any receiver for EXIT_DATA must be registered as not exported, so other apps cannot
            // close this one.
            if (receiver.getIntentFilter().hasAction("EXIT_DATA")) {
                assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog raised after the mock fix explains the close; pressing its positive button,
        // index -1, must finish the activity.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Please disable mock GPS and try again,The app will now close.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(-1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gpsStatusFollowsTheProvider() {
        RecordingBaseE12 activity = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // getGPSStatus answers at once, so its result is in the results map right after exec and
        // follows each provider switch.
        assertEquals("\"false\"", activity.results.get(activity.exec("GpsTracking", "getGPSStatus", "[]")).getMessage());
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals("\"true\"", activity.results.get(activity.exec("GpsTracking", "getGPSStatus", "[]")).getMessage());
    }

    @Test
    public void bootWithAGpsUserSchedulesTheWorkAgain() throws Exception {
        // A stored userIdGps, as enableGeoFencing leaves it, is the state in which a completed
        // boot must enqueue TEST_TAG again.
        new AppPreferences(app).putString("userIdGps", "amit");
        new BootUpReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(work("TEST_TAG").isEmpty());
    }

    @Test
    public void gpsOffCheckAsksForAttention() throws Exception {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Hand-built parameters: a fresh id, no input or tags, run attempt 1 and a synchronous
        // executor, with the remaining collaborators null because doWork is called directly.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, Runnable::run, null, null, null, null);
        // With GPS off the check still succeeds and posts a notification titled App requires your
        // attention.
        assertEquals(ListenableWorker.Result.success(), new CheckGpsWorker(app, parameters).doWork());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals("App requires your attention",
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle().toString());
    }

    @Test
    public void leavingTheFenceStoresTheFixAndMovesTheFence() throws Exception {
        // Distances are worked out the same where "," is the decimal separator.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        // One widget item at 19.08, 72.88; the fix used below lies about 0.44 km south and 0.24 km
        // west of it, about 0.51 km away, and the list must then record distance 0.5.
        new AppPreferences(app).putString("userIdGps", "amit");
        app.getSharedPreferences("widgetdata", 0).edit().putString("widgetlist",
                "[{\"title\":\"Clinic\",\"latitude\":19.08,\"longitude\":72.88,\"buttonCount\":0}]").commit();
        // Transition 2 is the geofencing exit code; the fence id list names the fence that was
        // left.
        Intent exit = new Intent(app, GeofenceBroadcastReceiver.class)
                .putExtra("com.google.android.location.intent.extra.transition", 2)
                .putStringArrayListExtra("com.google.android.location.intent.extra.geofence_list",
                        new java.util.ArrayList<>(java.util.Collections.singletonList("Base Office")));
        new GeofenceBroadcastReceiver().onReceive(app, exit);
        // The receiver's work finishes off the main thread; settling lets it ask for a fix before
        // one is simulated, and the second settle lets that fix be handled.
        settle();
        locations.simulateLocation(fix(19.0760, 72.8777));
        settle();
        // The fix's latitude is kept in preferences, and the widget list gains each item's
        // distance from it.
        assertEquals(19.076, new AppPreferences(app).getDouble("latMinuteLatitude"), 0.0001);
        String list = app.getSharedPreferences("widgetdata", 0).getString("widgetlist", "");
        assertTrue(list, list.contains("\"distance\":0.5"));
        // Restoring the default locale keeps number formatting in later tests as before.
        java.util.Locale.setDefault(java.util.Locale.US);
    }

    @Test
    public void enforcedTrackingKeepsTheLatestFix() throws Exception {
        // GPSEnforcedVal 3 makes the activity track while shown; a fix then updates the stored
        // latitude and its time.
        new AppPreferences(app).putString("GPSEnforcedVal", "3");
        org.robolectric.android.controller.ActivityController<RecordingBaseE12> screen = Robolectric.buildActivity(RecordingBaseE12.class).setup();
        settle();
        locations.simulateLocation(fix(28.6139, 77.2090));
        settle();
        assertEquals(28.6139, new AppPreferences(app).getDouble("latMinuteLatitude"), 0.0001);
        assertNotNull(new AppPreferences(app).getString("latMinuteDateTime"));
        // Once the screen is away, after coming back once, no updates are kept.
        screen.pause().resume();
        settle();
        // After one pause and resume, stopping the screen must leave no GPS listener registered.
        screen.pause().stop();
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void trackingServiceKeepsOneListenerHoweverOftenItIsStarted() {
        // Two start commands on one service instance must register a single GPS listener, and
        // destroying the service must remove it.
        org.robolectric.android.controller.ServiceController<com.renvovia.plugins.gpstracking.GpsService> service =
                Robolectric.buildService(com.renvovia.plugins.gpstracking.GpsService.class).create().startCommand(0, 1).startCommand(0, 2);
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        service.destroy();
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void geofenceNotificationActionOpensTheApp() {
        // The tap carries a notification id and the fence data as JSON; handling it must start the
        // main activity.
        Intent tap = new Intent(app, ibase.android.sunpharmashine.NotificationAction.GeoFenceNotificationActionservice.class)
                .putExtra("notID", 7).putExtra("XMLData", "{\"GEOFENCE_REQUEST_ID\":\"42\"}");
        new ibase.android.sunpharmashine.NotificationAction.GeoFenceNotificationActionservice().onReceive(app, tap);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(BaseE12.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void geofencePushRegistersItsFenceAndWidgetItem() throws Exception {
        // The static launch intent is set before the activity is built so setup picks it up; it
        // carries the transpush category and fence data with point, radius, request id, message,
        // times and button XML.
        BaseE12.pendingLaunchIntent = new Intent().putExtra("category", "transpush").putExtra("XMLData",
                "{\"default\":\"x\",\"latitude\":\"19.08\",\"longitude\":\"72.88\",\"radius\":\"200\",\"GEOFENCE_REQUEST_ID\":\"42\","
                + "\"message\":\"Clinic visit\",\"start_time\":\"10:30:00\",\"end_time\":\"11:00:00\","
                + "\"actions\":\"[\\\"<BUTTON><BUTTON_NAME>Order<\\/BUTTON_NAME><\\/BUTTON>\\\"]\"}");
        Robolectric.buildActivity(RecordingBaseE12.class).setup();
        settle();
        // The fence point is stored under its request id as lat,lng text, and the widget list
        // gains the message, start time and button name.
        assertEquals("19.08,72.88", app.getSharedPreferences("Geofence_data", 0).getString("42", null));
        String list = app.getSharedPreferences("widgetdata", 0).getString("widgetlist", "");
        assertTrue(list, list.contains("Clinic visit") && list.contains("10:30") && list.contains("Order"));
    }

    @Test
    public void gpsSettingsAreReportedSatisfiedWhenGpsIsOn() throws Exception {
        RecordingBaseE12 activity = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        // With GPS on, the settings check must report true once settled.
        String callbackId = activity.exec("GpsTracking", "showGPSSettings", "[]");
        settle();
        assertEquals("\"true\"", activity.results.get(callbackId).getMessage());
    }

    @Test
    public void storedGeofencesAreRegisteredAgainAndReportEntry() throws Exception {
        // A stored fence at 19.08,72.88 and a last known fix 0.0001 degree off in each coordinate,
        // about 15 m away, so registering the fences again must report an entry.
        app.getSharedPreferences("Geofence_data", 0).edit().putString("42", "19.08,72.88").commit();
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(19.0801, 72.8801));
        Robolectric.buildService(ibase.android.sunpharmashine.Geofence.GeofenceRegistrationService.class, new Intent()).create().startCommand(0, 1);
        settle();
        boolean entered = false;
        // Entry is transition 1, sent explicitly to the transitions receiver; one such broadcast
        // is enough.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            entered |= sent.getComponent() != null
                    && sent.getComponent().getClassName().equals(ibase.android.sunpharmashine.Geofence.GeofenceTransitionsReceiver.class.getName())
                    && sent.getIntExtra("com.google.android.location.intent.extra.transition", 0) == 1;
        }
        assertTrue(entered);
    }

    @Test
    public void hourlyWorkFencesTheFixAndStoresIt() throws Exception {
        // The same comma-decimal locale and widget item as the exit test; the worker takes the
        // user id from BaseMobilePref.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        app.getSharedPreferences("widgetdata", 0).edit().putString("widgetlist",
                "[{\"title\":\"Clinic\",\"latitude\":19.08,\"longitude\":72.88,\"buttonCount\":0}]").commit();
        app.getSharedPreferences("BaseMobilePref", 0).edit().putString("userId", "amit").commit();
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, Runnable::run, null, null, null, null);
        // After doWork, the simulated fix must be kept as the latest longitude, stored once as a
        // row and turned into a 0.5 distance on the item.
        new ibase.android.sunpharmashine.geofenceWork.MyWorker(app, parameters).doWork();
        settle();
        locations.simulateLocation(fix(19.0760, 72.8777));
        settle();
        assertEquals(72.8777, new AppPreferences(app).getDouble("latMinuteLongitude"), 0.0001);
        // The row is looked up under the connection text "null".
        assertEquals(1, new EventUploader(app).getGpsDetails("amit", "null").getCount());
        assertTrue(app.getSharedPreferences("widgetdata", 0).getString("widgetlist", "").contains("\"distance\":0.5"));
        // Restoring the default locale keeps number formatting in later tests as before.
        java.util.Locale.setDefault(java.util.Locale.US);
    }
}
