/*
 * Robolectric tests of the geofence widget, the call-planning widget, app shortcuts and the
 * widget's location refresh, all fed through plug-in calls made with RecordingBaseE12.exec. exec
 * returns a callback id, and results collects each reply under its id, so settle polls that map
 * before a test reads stored state. Synced fences land in the "widgetdata" preferences under
 * "widgetlist" and call plans in "callPlanningWidgetData", and the widget factories read those
 * stores when their data set changes. Several tests write the stores directly to check how rows
 * are rendered, and others send the location broadcasts or start the overlay service to check how
 * distances and the distance limit are updated.
 */
package ibase.android.sunpharmashine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import ibase.android.sunpharmashine.AppWidget.MyWidgetRemoteViewsService;
import ibase.android.sunpharmashine.callplanningappwidget.CallPlanningWidgetRemoteViewsService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** One pushed geofence entry as the web app hands it to the plug-ins. */
    private static String entry(String id, String message, String startTime, String... buttons) throws Exception {
        JSONArray actions = new JSONArray();
        for (String button : buttons) {
            actions.put("<ACTION><BUTTON_NAME>" + button + "</BUTTON_NAME><OBJ>" + button + "</OBJ></ACTION>");
        }
        JSONObject xml = new JSONObject().put("GEOFENCE_REQUEST_ID", id).put("latitude", "19.08").put("longitude", "72.88")
                .put("radius", "100").put("message", message).put("imgURL", "").put("start_time", startTime)
                .put("end_time", "11:00:00").put("customer_srno", "7").put("actions", actions.toString());
        // XMLData is embedded as a string, so its quotes appear escaped in the returned text,
        // which is why a later test edits it with \" sequences.
        return new JSONObject().put("XMLData", xml.toString()).put("message", message).toString();
    }

    /**
     * Polls up to 100 times at 20 ms, about two seconds, until a reply for the callback id is
     * recorded. It does not fail on its own; a missing reply shows up as a null in the caller's
     * next read.
     */
    private static void settle(RecordingBaseE12 activity, String callbackId) throws InterruptedException {
        for (int i = 0; i < 100 && !activity.results.containsKey(callbackId); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private RemoteViewsService.RemoteViewsFactory rows(Class<? extends RemoteViewsService> service) {
        // The factory reads the stored list only when onDataSetChanged runs, so it must be built
        // after the sync it is meant to show.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(service).create().get().onGetViewFactory(new Intent());
        // onCreate then onDataSetChanged is the order the home screen uses before asking for rows.
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void syncedGeofencesFillTheWidgetAndTheShortcuts() throws Exception {
        RecordingBaseE12 activity = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        String args = new JSONArray().put(entry("42", "Clinic visit", "10:30:00", "Order", "Detail")).toString();
        String callbackId = activity.exec("SyncGeofence", "syncgeofence", args);
        settle(activity, callbackId);
        // The reply message is JSON-encoded, so the expected text keeps its quotes.
        assertEquals("\"success\"", activity.results.get(callbackId).getMessage());
        RemoteViewsService.RemoteViewsFactory rows = rows(MyWidgetRemoteViewsService.class);
        assertEquals(1, rows.getCount());
        View row = rows.getViewAt(0).apply(app, new FrameLayout(app));
        assertEquals("Clinic visit", text(row, R.id.widgetItemTaskNameLabel));
        // A start time of "10:30:00" is shown cut to hours and minutes, with " to" appended.
        assertEquals("10:30 to", text(row, R.id.start_time));
        assertEquals("Order", text(row, R.id.button1));
        assertEquals(View.VISIBLE, row.findViewById(R.id.button3).getVisibility());
        // The synced buttons are also registered as dynamic shortcuts.
        assertFalse(app.getSystemService(ShortcutManager.class).getDynamicShortcuts().isEmpty());
        // An entry that cannot be read is refused, and the stored fences stay.
        JSONObject unreadable = new JSONObject(entry("46", "Lab", "10:30:00", "Order"));
        // A non-numeric radius makes the entry unreadable. The call answers "failed", and the next
        // check shows the fence stored before is kept.
        unreadable.put("XMLData", new JSONObject(unreadable.getString("XMLData")).put("radius", "wide").toString());
        callbackId = activity.exec("SyncGeofence", "syncgeofence", new JSONArray().put(unreadable.toString()).toString());
        settle(activity, callbackId);
        assertEquals("\"failed\"", activity.results.get(callbackId).getMessage());
        assertTrue(app.getSharedPreferences("widgetdata", 0).getString("widgetlist", "").contains("Clinic visit"));
        // Deleting fence "42", the only stored one, leaves an empty JSON array rather than
        // removing the key.
        activity.exec("SyncGeofence", "deletegeofence", "[\"42\"]");
        assertEquals("[]", app.getSharedPreferences("widgetdata", 0).getString("widgetlist", null));
    }

    @Test
    public void oneButtonRowHidesTheOthers() throws Exception {
        RecordingBaseE12 activity = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        // Builds a single-button entry; the checks below read the first row's visibility of
        // button1 and button2.
        settle(activity, activity.exec("SyncGeofence", "syncgeofence", new JSONArray().put(entry("43", "Pharmacy", "10:30:00", "Order")).toString()));
        View row = rows(MyWidgetRemoteViewsService.class).getViewAt(0).apply(app, new FrameLayout(app));
        assertEquals(View.VISIBLE, row.findViewById(R.id.button1).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.button2).getVisibility());
    }

    @Test
    public void callPlanShowsItsRows() throws Exception {
        RecordingBaseE12 activity = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        // For syncalendar the start time is passed as epoch milliseconds, so "now" falls on today.
        String callbackId = activity.exec("SyncGeofence", "syncalendar", new JSONArray().put(entry("7", "Dr. Rao", String.valueOf(System.currentTimeMillis()), "Call")).toString());
        settle(activity, callbackId);
        RemoteViewsService.RemoteViewsFactory rows = rows(CallPlanningWidgetRemoteViewsService.class);
        assertEquals(1, rows.getCount());
        View row = rows.getViewAt(0).apply(app, new FrameLayout(app));
        assertTrue(text(row, R.id.tvCallPlanningWidgetItemTaskNameLabel).contains("Dr. Rao"));
        // The distance label is built from a computed distance and always ends in " km away".
        assertTrue(text(row, R.id.widgetItemDistance).endsWith(" km away"));
        // A single entry is merged into the stored plan, with or without a start time.
        String single = new JSONObject(entry("8", "Dr. Sen", String.valueOf(System.currentTimeMillis()), "Call")).put("customer_srno", "8").toString();
        // The callback id is reassigned inside the call so the next assert reads this reply and
        // not the first one.
        settle(activity, callbackId = activity.exec("SyncGeofence", "syncalendar", new JSONArray().put(single).toString()));
        assertEquals("\"success\"", activity.results.get(callbackId).getMessage());
        // An empty start time is still accepted and merged into the plan.
        single = new JSONObject(entry("9", "Dr. Das", "", "Call")).put("customer_srno", "9").toString();
        settle(activity, callbackId = activity.exec("SyncGeofence", "syncalendar", new JSONArray().put(single).toString()));
        assertEquals("\"success\"", activity.results.get(callbackId).getMessage());
        String plan = app.getSharedPreferences("callPlanningWidgetData", 0).getString("callPlanningWidgetList", "");
        assertTrue(plan, plan.contains("Dr. Rao") && plan.contains("Dr. Sen") && plan.contains("Dr. Das"));
        // No button labels are passed, so this call has no actions at all.
        single = new JSONObject(entry("10", "Dr. Roy", String.valueOf(System.currentTimeMillis()))).put("customer_srno", "10").toString();
        settle(activity, activity.exec("SyncGeofence", "syncalendar", new JSONArray().put(single).toString()));
        // Today's calls show, one without buttons too; the one without a start time has no day.
        rows = rows(CallPlanningWidgetRemoteViewsService.class);
        // Four calls are stored: three for today (with one and no buttons) and one with no start
        // time, which has no day, so three rows show.
        assertEquals(3, rows.getCount());
        String shown = "";
        for (int i = 0; i < rows.getCount(); i++) {
            shown += text(rows.getViewAt(i).apply(app, new FrameLayout(app)), R.id.tvCallPlanningWidgetItemTaskNameLabel);
        }
        assertTrue(shown, shown.contains("Dr. Roy"));
    }

    @Test
    public void callPlanViewMoreShowsTheNextDayWithCalls() throws Exception {
        // The first day of next month is always a later day than today, so this call never shows
        // among today's rows.
        java.util.Calendar nextMonth = java.util.Calendar.getInstance();
        nextMonth.add(java.util.Calendar.MONTH, 1);
        nextMonth.set(java.util.Calendar.DAY_OF_MONTH, 1);
        // customer_srno lives inside the escaped XMLData string, so the replace has to match the
        // escaped quotes; it changes "7" to "8" so the two calls differ.
        String later = entry("8", "Dr. Sen", String.valueOf(nextMonth.getTimeInMillis()), "Call").replace("\\\"customer_srno\\\":\\\"7\\\"", "\\\"customer_srno\\\":\\\"8\\\"");
        RecordingBaseE12 activity = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        settle(activity, activity.exec("SyncGeofence", "syncalendar",
                new JSONArray().put(entry("7", "Dr. Rao", String.valueOf(System.currentTimeMillis()), "Call")).put(later).toString()));
        // The home screen keeps one factory and refreshes it after each press; a second press keeps the day the first added.
        RemoteViewsService.RemoteViewsFactory rows = rows(CallPlanningWidgetRemoteViewsService.class);
        for (int press = 0; press < 2; press++) {
            // The provider handles the VIEW_MORE broadcast directly; onDataSetChanged then
            // rebuilds the rows it decided to show.
            new ibase.android.sunpharmashine.callplanningappwidget.CallPlanningAppWidgetProvider().onReceive(app, new Intent("com.example.android.stackwidget.VIEW_MORE"));
            rows.onDataSetChanged();
            String shown = "";
            for (int i = 0; i < rows.getCount(); i++) {
                shown += text(rows.getViewAt(i).apply(app, new FrameLayout(app)), R.id.tvCallPlanningWidgetItemTaskNameLabel);
            }
            // After each press the rows hold today's call and the call on the next day that has
            // calls.
            assertTrue(shown, shown.contains("Dr. Rao") && shown.contains("Dr. Sen"));
        }
    }

    @Test
    public void eachRowShowsOnlyItsOwnItem() {
        android.graphics.Bitmap square = android.graphics.Bitmap.createBitmap(120, 120, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        square.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP keeps the Base64 text on one line so it sits inside the JSON string without line
        // breaks.
        String image = android.util.Base64.encodeToString(png.toByteArray(), android.util.Base64.NO_WRAP);
        // Writes the stored list directly: the first row has an image and one button, the second
        // has neither.
        app.getSharedPreferences("widgetdata", 0).edit().putString("widgetlist", "[{\"title\":\"Clinic\",\"image\":\"" + image
                + "\",\"timestamp\":1,\"buttons\":{\"Order\":\"<A/>\"},\"buttonCount\":1,\"startTime\":\"\",\"endTime\":\"\"},"
                + "{\"title\":\"Depot\",\"timestamp\":2,\"buttonCount\":0,\"startTime\":\"\",\"endTime\":\"\"}]").commit();
        RemoteViewsService.RemoteViewsFactory rows = rows(MyWidgetRemoteViewsService.class);
        android.widget.ImageView picture = rows.getViewAt(0).apply(app, new FrameLayout(app)).findViewById(R.id.iv_widget);
        // The bitmap shown in the first row must still be usable after the view is applied.
        assertFalse(((android.graphics.drawable.BitmapDrawable) picture.getDrawable()).getBitmap().isRecycled());
        View second = rows.getViewAt(1).apply(app, new FrameLayout(app));
        assertEquals("Depot", text(second, R.id.widgetItemTaskNameLabel));
        // The second row has no image of its own and must not show the first row's.
        assertEquals(null, ((android.widget.ImageView) second.findViewById(R.id.iv_widget)).getDrawable());
    }

    @Test
    public void startTimeIsAnsweredFromTheLastFenceEntry() {
        // The value is stored through AppPreferences before the activity starts, and getStartTime
        // returns it as a JSON string.
        new com.valvotix.prefs.AppPreferences(app).putString("startDateTimeGeoFence", "18-12-2026 10:31:00");
        RecordingBaseE12 activity = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        assertEquals("\"18-12-2026 10:31:00\"", activity.results.get(activity.exec("SyncGeofence", "getStartTime", "[]")).getMessage());
    }

    @Test
    public void favouritesBecomeShortcutsThatCanBeFoundAndRemoved() throws Exception {
        RecordingBaseE12 activity = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        settle(activity, activity.exec("SyncShortcuts", "syncFavourite", new JSONArray().put(entry("44", "Order book", "10:30:00", "Order")).toString()));
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        // The shortcut id is taken from the shortcut manager, so isExistfavorite is asked with the
        // id the sync actually used.
        String id = shortcuts.getDynamicShortcuts().get(0).getId();
        assertEquals("\"true\"", activity.results.get(activity.exec("SyncShortcuts", "isExistfavorite", "[\"" + id + "\"]")).getMessage());
        activity.exec("SyncShortcuts", "removeFavourite", "[\"" + id + "\"]");
        assertEquals("\"false\"", activity.results.get(activity.exec("SyncShortcuts", "isExistfavorite", "[\"" + id + "\"]")).getMessage());
    }

    @Test
    public void rowButtonHandsItsActionToTheWebApp() {
        // The extras mark the launch as a widget tap and carry the button's ACTION text.
        Intent tap = new Intent(app, RecordingBaseE12.class).putExtra("fromWidget", "yes")
                .putExtra("Widget_button_click", "<ACTION><BUTTON_NAME>Order</BUTTON_NAME></ACTION>");
        RecordingBaseE12 activity = Robolectric.buildActivity(RecordingBaseE12.class, tap).setup().get();
        String redirect = null;
        // The last redirectApplicationGWT call is kept, since the activity may send other script
        // first.
        for (String js : activity.javascript) {
            if (js.startsWith("redirectApplicationGWT(")) {
                redirect = js;
            }
        }
        assertTrue(redirect, redirect.contains("openTarget") && redirect.contains("BUTTON_NAME"));
    }

    @Test
    public void rowTitleHandsTheFirstButtonToTheWebApp() throws Exception {
        RecordingBaseE12 activity = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        settle(activity, activity.exec("SyncGeofence", "syncgeofence", new JSONArray().put(entry("47", "Clinic", "10:30:00", "Order", "Detail")).toString()));
        Intent fillIn = null;
        // Reads the RemoteViews' internal actions by reflection to find the click response set on
        // the title label and its fill-in intent. This depends on the platform's private class and
        // field names in the Robolectric SDK.
        for (Object action : (java.util.List<?>) ReflectionHelpers.getField(rows(MyWidgetRemoteViewsService.class).getViewAt(0), "mActions")) {
            if ((int) ReflectionHelpers.getField(action, "mViewId") == R.id.widgetItemTaskNameLabel && action.getClass().getSimpleName().equals("SetOnClickResponse")) {
                fillIn = ReflectionHelpers.getField(ReflectionHelpers.getField(action, "mResponse"), "mFillIntent");
            }
        }
        Intent tap = new Intent(app, RecordingBaseE12.class);
        // With flags 0, fillIn copies only fields that tap leaves unset, so the component stays
        // RecordingBaseE12 and the extras come from the widget row.
        tap.fillIn(fillIn, 0);
        RecordingBaseE12 opened = Robolectric.buildActivity(RecordingBaseE12.class, tap).setup().get();
        // The redirect script is URL-encoded, so it is decoded before matching; the title tap is
        // expected to carry openTarget "G" and the first button's OBJ.
        String redirect = java.net.URLDecoder.decode(opened.javascript.get(opened.javascript.size() - 1), "UTF-8");
        assertTrue(redirect, redirect.contains("\"openTarget\":\"G\"") && redirect.contains("<OBJ>Order<"));
    }

    @Test
    public void eachButtonOfASyncedItemBecomesAShortcutToBaseE12() throws Exception {
        RecordingBaseE12 activity = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        // Shortcuts add up across syncs; where the next would pass the count, only its own stay.
        shadowOf(shortcuts).setMaxShortcutCountPerActivity(4);
        // With a limit of 4, each plug-in first makes 2 shortcuts. Three more would give 5, so
        // only the new 3 stay. The next plug-in's 2 would give 5 again, leaving 2, and its 3 would
        // give 5, leaving 3, so each pass ends with exactly buttons.length shortcuts.
        for (String[] plugin : new String[][] {{"SyncGeofence", "syncgeofence"}, {"SyncShortcuts", "syncFavourite"}}) {
            for (String[] buttons : new String[][] {{"Order", "Detail"}, {"Stock", "Visit", "Note"}}) {
                settle(activity, activity.exec(plugin[0], plugin[1], new JSONArray().put(entry("48", "Chemist", "10:30:00", buttons)).toString()));
                java.util.List<android.content.pm.ShortcutInfo> made = shortcuts.getDynamicShortcuts();
                assertEquals(plugin[0], buttons.length, made.size());
                for (android.content.pm.ShortcutInfo shortcut : made) {
                    // Every shortcut opens BaseE12 even though the sync ran through
                    // RecordingBaseE12.
                    assertEquals(BaseE12.class.getName(), shortcut.getIntent().getComponent().getClassName());
                    // Each shortcut id equals its button's OBJ value, so the id can be found
                    // inside the intent's ACTION text.
                    assertTrue(shortcut.getIntent().getStringExtra("Widget_button_click").contains("<OBJ>" + shortcut.getId() + "</OBJ>"));
                }
            }
        }
        // Two buttons of one label make one shortcut.
        shortcuts.removeAllDynamicShortcuts();
        // The shortcuts are cleared first so the count reflects only this sync, in which the two
        // "Order" buttons share one id.
        settle(activity, activity.exec("SyncShortcuts", "syncFavourite", new JSONArray().put(entry("49", "Chemist", "10:30:00", "Order", "Order")).toString()));
        assertEquals(1, shortcuts.getDynamicShortcuts().size());
    }

    @Test
    public void navigationWithoutAMapsAppSaysSo() {
        // The position is passed as latitude and longitude joined by "~:~". The test environment
        // has no app to handle the navigation request, so the activity shows the toast.
        Intent tap = new Intent(app, RecordingBaseE12.class).putExtra("fromWidgetNavigation", "yes").putExtra("navigationLatLong", "19.08~:~72.88");
        Robolectric.buildActivity(RecordingBaseE12.class, tap).setup();
        assertEquals("Please Enable Map Application to Start Navigation", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void currentPositionRecomputesEveryDistance() {
        // The stored row is at 19.08, 72.88 with no distance yet.
        app.getSharedPreferences("widgetdata", 0).edit().putString("widgetlist",
                "[{\"title\":\"Clinic\",\"latitude\":19.08,\"longitude\":72.88,\"startTime\":\"10:30\",\"buttonCount\":0}]").commit();
        Robolectric.buildActivity(RecordingBaseE12.class).setup();
        // The activity's receiver is registered during setup, and idling the main looper delivers
        // the broadcast to it.
        app.sendBroadcast(new Intent("getCurrentLatLong").putExtra("latitude", 19.0760).putExtra("longitude", 72.8777));
        shadowOf(Looper.getMainLooper()).idle();
        String list = app.getSharedPreferences("widgetdata", 0).getString("widgetlist", "");
        // From 19.0760, 72.8777 to 19.08, 72.88 is about 0.45 km north and 0.24 km east, about
        // 0.51 km in all, so the stored distance begins with 0.5.
        assertTrue(list, list.contains("\"distance\":0.5"));
    }

    @Test
    public void refreshButtonTakesAFixAndUpdatesDistances() throws Exception {
        // Fine location is granted and GpsService is listed as running in the activity manager
        // before the refresh runs.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.app.ActivityManager.RunningServiceInfo tracking = new android.app.ActivityManager.RunningServiceInfo();
        tracking.service = new android.content.ComponentName(app, com.renvovia.plugins.gpstracking.GpsService.class);
        shadowOf(app.getSystemService(android.app.ActivityManager.class)).setServices(java.util.Collections.singletonList(tracking));
        app.getSharedPreferences("widgetdata", 0).edit().putString("widgetlist",
                "[{\"title\":\"Clinic\",\"latitude\":19.08,\"longitude\":72.88,\"startTime\":\"10:30\",\"buttonCount\":0}]").commit();
        new ibase.android.sunpharmashine.AppWidget.WidgetRefreshBroadcast().onReceive(app, new Intent());
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(19.0760);
        here.setLongitude(72.8777);
        // Idling first lets the refresh register its location request before the fix is simulated;
        // otherwise the simulated fix has no listener.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The simulated fix goes to listeners registered with the location manager; the distance
        // is then recomputed as in the previous test, about 0.51 km.
        shadowOf(app.getSystemService(android.location.LocationManager.class)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        String list = app.getSharedPreferences("widgetdata", 0).getString("widgetlist", "");
        assertTrue(list, list.contains("\"distance\":0.5"));
    }

    @Test
    public void refreshWithGpsOffOpensTheLocationSettings() {
        org.robolectric.shadows.ShadowLocationManager gps = shadowOf(app.getSystemService(android.location.LocationManager.class));
        // With GPS reported off, the refresh opens the location settings screen rather than asking
        // for a fix.
        gps.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        try {
            new ibase.android.sunpharmashine.AppWidget.WidgetRefreshBroadcast().onReceive(app, new Intent());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        } finally {
            // The provider is turned back on in finally so the change does not last past this test
            // even if the assertion fails.
            gps.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
            // The refresh takes no other request for 5 s.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        }
    }

    @Test
    public void distanceLimitKeypadStoresTheLimit() {
        // Overlay drawing is allowed so the service can add its keypad view to the window manager.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildService(ibase.android.sunpharmashine.AppWidget.SettingOverLayService.class).create();
        // The first opening stores the default of 1 km.
        assertEquals(1.0, new com.valvotix.prefs.AppPreferences(app).getDouble("defaultDistance"), 0.0001);
        // The keypad is the first view the service added to the window manager.
        View keypad = ((org.robolectric.shadows.ShadowWindowManagerImpl) shadowOf(app.getSystemService(android.view.WindowManager.class))).getViews().get(0);
        // The field takes typing.
        assertEquals(0, ((android.view.WindowManager.LayoutParams) keypad.getLayoutParams()).flags & android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        TextView field = keypad.findViewById(R.id.inputMeter);
        field.setText("");
        // An empty field leaves the stored limit at its 1 km default.
        keypad.findViewById(R.id.submitWithDistance).performClick();
        assertEquals(1.0, new com.valvotix.prefs.AppPreferences(app).getDouble("defaultDistance"), 0.0001);
        // A symbol typed on the kilometres keypad reads as 0 when going back to metres.
        android.widget.CheckBox kilometres = keypad.findViewById(R.id.selectInMeters);
        // Checking selectInMeters and then clearing it converts the typed text; "+" cannot be read
        // as a number and becomes "0".
        kilometres.setChecked(true);
        field.setText("+");
        kilometres.setChecked(false);
        assertEquals("0", field.getText().toString());
        field.setText("2500");
        keypad.findViewById(R.id.submitWithDistance).performClick();
        // With selectInMeters unchecked, "2500" is stored as 2.5.
        assertEquals(2.5, new com.valvotix.prefs.AppPreferences(app).getDouble("defaultDistance"), 0.0001);
    }
}
