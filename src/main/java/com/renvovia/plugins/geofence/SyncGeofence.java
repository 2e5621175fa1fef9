/*
 * Acts as a Cordova plugin that takes geofence and call-planning entries from the web layer, keeps
 * each kind as a Gson JSON list in SharedPreferences, and refreshes two home-screen widgets from
 * those lists. execute dispatches on the action name, and the two sync actions hand their
 * arguments to an AsyncTask. In the background the task either parses every entry into a fresh
 * list or merges a single entry into the stored list. Its onPostExecute then saves the list,
 * recomputes each item's distance from the last stored position and a time value, writes the list
 * again and asks the widget provider to redraw. The parsing helpers share the latitude and
 * longitude fields: each entry's coordinates are written there just before its JSON becomes an
 * item. Saving geofences also publishes the first item's buttons as dynamic launcher shortcuts on
 * API 25 and above.
 */
package com.renvovia.plugins.geofence;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.valvotix.prefs.AppPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.SphericalUtil;

import ibase.android.sunpharmashine.AppWidget.CollectionAppWidgetProvider;
import ibase.android.sunpharmashine.AppWidget.WidgetItem;
import ibase.android.sunpharmashine.BaseE12;
import ibase.android.sunpharmashine.R;
import ibase.android.sunpharmashine.callplanningappwidget.CallPlanningAppWidgetProvider;
import ibase.android.sunpharmashine.callplanningappwidget.CallPlanningWidgetItem;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import timber.log.Timber;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * @class SyncGeofence
 * <p>
 * This class implements geofence sync functionality
 */

public class SyncGeofence extends CordovaPlugin {

    private Context appContext;

    /**
     * Geofence items built by the current sync. execute clears it before each geofence sync, and
     * the merge path may replace it with the whole stored list; onPostExecute saves whatever it
     * holds at that point.
     */
    List<WidgetItem> geofenceList = new ArrayList<>();
    /**
     * Call-planning counterpart of geofenceList. It is cleared before each calendar sync and saved
     * by the calendar task's onPostExecute.
     */
    List<CallPlanningWidgetItem> callPlanningList = new ArrayList<>();
    /**
     * Stored geofence list that deleteGeofence loads and removeGeofence shortens before it is
     * saved back.
     */
    ArrayList<WidgetItem> widgetList;
    /**
     * Callback of the most recent execute call. The background tasks answer on this field when
     * they finish, so a later execute call changes which caller receives an earlier task's result.
     */
    CallbackContext callbackContext;




    /**
     * Coordinates of the entry being parsed. They are set by addGeofenceFromBundle or
     * addCallPlanningFromBundle and read when the new item's coordinates are set, so they carry
     * over from one entry to the next and must be set before each parse.
     */
    double latitude, longitude;




    /**
     * Created again in saveCallPlanningDates and saveGeofenceList just before those methods use
     * it.
     */
    AppPreferences preferences;
    /**
     * Obtained in saveGeofenceList only on API 25 (N_MR1) and above, which is the only place the
     * shortcut calls run.
     */
    ShortcutManager shortcutManager;
    /**
     * Holds the last shortcut built. Each builder result is also added to a local list, and that
     * list is what gets published.
     */
    ShortcutInfo shortcutInfo;


    /**
     * Always returns true, so Cordova never treats an action as unknown; an unrecognised name is
     * answered with an error on the callback instead. The sync actions return before their work is
     * done and answer later from the background task.
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        switch (action) {
            case "syncgeofence":
                // Cleared so that the paths that append parsed entries start from an empty list
                // rather than from the items of a previous call.
                geofenceList.clear();

                syncGeofence(action, data, callbackContext);
                break;
            case "deletegeofence":
                deleteGeofence(action,data,callbackContext);
                break;

            case "syncalendar":
                callPlanningList.clear();//clears data

                syncCalendar(action, data, callbackContext);
                break;
            // Answers at once with the stored start-time string; no background work is involved.
            case "getStartTime":
                getStartTime(callbackContext);
                break;
            case "deleteStartTime":

                break;


            default: {
                callbackContext.error("Invalid action");
            }
        }
        return true;
    }

    /**
     * Removes the first stored item whose location equals the id, ignoring case, and stops there.
     * Later duplicates stay, and an id with no match changes nothing. widgetList must already be
     * loaded, as deleteGeofence does first.
     */
    private void removeGeofence(String location) {
        for(int index=0;index<widgetList.size();index++){
            if(location.equalsIgnoreCase(widgetList.get(index).getLocation())){
                widgetList.remove(index);
                break;
            }
        }
    }

    // Geofence widget: recompute distance and time of each item and refresh the widget
    private void updateGeofenceWidget() {

        // Runs only when a last position is stored. A stored latitude or longitude of exactly 0.0
        // skips the distance update, the save and the widget refresh.
        try {
            AppPreferences prefs = new AppPreferences(cordova.getActivity());
            double currentLatitude = prefs.getLongAsDouble("latMinuteLatitude");
            double currentLongitude = prefs.getLongAsDouble("latMinuteLongitude");

            if (currentLatitude != 0.0 && currentLongitude != 0.0) {
                LatLng myPos = new LatLng(currentLatitude, currentLongitude);
                for (int i = 0; i < geofenceList.size(); i++) {
                    try {
                        LatLng geoFencePos = new LatLng(geofenceList.get(i).getLatitude(), geofenceList.get(i).getLongitude());
                        // SphericalUtil returns the great-circle distance in metres, which the
                        // next line turns into kilometres.
                        double distance = SphericalUtil.computeDistanceBetween(myPos, geoFencePos);
                        double preciseDistanceInKM = distance / 1000;
                        DecimalFormat df1= new DecimalFormat("##.#");
                        // Rounds kilometres to one decimal by formatting and reparsing. For
                        // example, 2345.6 m gives 2.3456 km, which is formatted as "2.3" and
                        // parsed back as 2.3.
                        double roundedDistance = Double.parseDouble(df1.format(preciseDistanceInKM));
                        Date c = Calendar.getInstance().getTime();
                        SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                        String formattedDate = df.format(c);
                        // Formatting to "HH:mm" and parsing back keeps only the hour and minute on
                        // the same base day, so now and the stored start time compare as times of
                        // day. For example, 14:05 now and a stored "15:30" give 85 minutes, that
                        // is 5100000 ms.
                        Date dateNow = df.parse(formattedDate);
                        long timeDiff;
                        Timber.d("stored start time: "+geofenceList.get(i).getStartTime());

                        // An item without a start time uses new Date(0). A start time that does
                        // not parse as "HH:mm" throws, and the inner catch skips that item.
                        Date stored = geofenceList.get(i).getStartTime()!=null ? df.parse(geofenceList.get(i).getStartTime()):new Date(0);
                        timeDiff = stored.getTime() - dateNow.getTime();

                        int timeDiffHrs = (int) timeDiff / 3600000;
                        if(timeDiff<0){
                            Random rn = new Random();
                            timeDiff = rn.nextInt(30000000);
                        }

                        Timber.i("timeDiff long :"+timeDiff+ " hrs:"+timeDiffHrs);
                        // Timestamp and distance are set only after every earlier step of this
                        // item succeeds, so an item that throws keeps the values it had before.
                        geofenceList.get(i).setTimestamp(timeDiff);
                        geofenceList.get(i).setDistance(roundedDistance);
                    } catch (Exception e) {
                    }
                }
                try {
                    Context ctx = cordova.getActivity();
                    SharedPreferences sp =
                            ctx.getSharedPreferences("widgetdata", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    Gson gson = new Gson();
                    String fliedList = gson.toJson(geofenceList);
                    // The key is removed and committed before the new JSON is written and
                    // committed, so the stored list is replaced whole. The other save methods
                    // follow the same pattern.
                    editor.remove("widgetlist").commit();
                    editor.putString("widgetlist", fliedList);
                    editor.commit();

                    // Asks the geofence widget provider to redraw from the list just written.
                    CollectionAppWidgetProvider.requestUpdate(cordova.getActivity());
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Reads the start-time string through AppPreferences and returns it as the success value.
     */
    private void getStartTime(CallbackContext callbackContext) {
        AppPreferences preferences = new AppPreferences(cordova.getActivity());
        String startTime = preferences.getString("startDateTimeGeoFence");
        callbackContext.success(startTime);
    }


    /**
     * The XMLData value is parsed as a JSON object. An entry without a latitude key is dropped
     * without any log. The coordinates go into the shared fields before parseGeofence runs,
     * because parseGeofence reads them from there.
     */
    public void addGeofenceFromBundle(Bundle bundle) {
        String XMLData = bundle.getString("XMLData");
        try {
            JSONObject obj = new JSONObject(XMLData);
            if (!obj.has("latitude"))
                return;
            // A missing longitude throws JSONException, which is logged here. A non-numeric value
            // throws NumberFormatException, which is not caught here and passes to the caller.
            latitude = Double.parseDouble(obj.getString("latitude"));
            longitude = Double.parseDouble(obj.getString("longitude"));

            // After single json parsing over, parse xml
            parseGeofence(XMLData);

        } catch (JSONException e) {
            Timber.e(e);
        }
    }


    /**
     * Copies the arguments into a new JSONArray and hands them to GeofenceSyncTask, which later
     * answers on the callback field.
     */
    private void syncGeofence(String action, JSONArray data, CallbackContext callbackContext) {


        Timber.d("geo_fence: " + data);

        try {
            JSONArray jsonArray = new JSONArray(data.toString());

            // Runs on AsyncTask's thread-pool executor rather than the default serial one. The
            // three null parameters are ignored by doInBackground.
            new GeofenceSyncTask(jsonArray)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null, (Void) null, (Void) null);

        } catch (JSONException e) {

            // Reached only if copying the array fails, in which case no task is started.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
    }

    /**
     * Takes a JSON array of location ids, removes the first matching stored item for each id, and
     * saves the shortened list through saveGeofenceList, which also rebuilds the shortcuts from
     * the new first item.
     */
    private void deleteGeofence(String action,JSONArray data,CallbackContext callbackContext) {
        // Loads the stored list into the field that removeGeofence works on.
        widgetList = loadGeofenceList();
        try {
            JSONArray reqIds = new JSONArray(data.toString());
            for(int index=0;index<reqIds.length();index++){
                removeGeofence(reqIds.getString(index));
            }
            saveGeofenceList(widgetList);
        }catch (Exception e){
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
        callbackContext.success("success");
    }



    /*
     * Parses a geofence JSON entry with its button actions and adds it to the geofence list
     */
    private void parseGeofence(String url) {
        // Any missing key or malformed JSON throws into the outer catch, and the entry is dropped
        // without adding an item.
        try {
            WidgetItem item = new WidgetItem();
            JSONObject jsonObject = new JSONObject(url);
            // The message becomes the item's title, and the request id becomes the location that
            // the merge and delete paths match on.
            String taskName = jsonObject.getString("message");
            String customerName = jsonObject.getString("GEOFENCE_REQUEST_ID");
            String encodedImage = jsonObject.getString("imgURL");
            // An empty time keeps the "00:00" default.
            String startTime = "00:00";
            String endTime = "00:00";
            if (!jsonObject.getString("start_time").equalsIgnoreCase("")) {
                // Drops everything after the last colon. For example, "09:30:00" becomes "09:30";
                // a value with no colon, such as epoch milliseconds, stays as it is.
                startTime = jsonObject.getString("start_time").replaceAll(":[^:]*$", "");
            }
            // The end time is cut at its last colon in the same way as the start time.
            if (!jsonObject.getString("end_time").equalsIgnoreCase("")) {
                endTime = jsonObject.getString("end_time").replaceAll(":[^:]*$", "");
            }
            item.setImage(encodedImage);
            item.setTitle(taskName);
            item.setLocation(customerName);
            item.setTimes(startTime, endTime);
            // Coordinates come from the shared fields that addGeofenceFromBundle set just before
            // this call.
            item.setCoordinates(latitude, longitude);
            String jsonString = jsonObject.getString("actions");
            JSONArray jsonActionsArray = new JSONArray(jsonString);
            // Each action is an XML string. Its BUTTON_NAME text becomes the button label, and the
            // whole XML string is stored with it as the button's action.
            for (int index = 0; index < jsonActionsArray.length(); index++) {
                String actionsXMLData = jsonActionsArray.getString(index);
                if (actionsXMLData != null) {
                    ByteArrayInputStream xmlByteArrayInputStream = new ByteArrayInputStream(
                            actionsXMLData.getBytes(Charset.forName("UTF-8")));
                    try {
                        // A new parser is made for each action, with namespace processing off, and
                        // reads the string's UTF-8 bytes. A null encoding lets the parser detect
                        // the encoding itself.
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        XmlPullParser xpp = factory.newPullParser();
                        xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                        xpp.setInput(xmlByteArrayInputStream, null);
                        String buttonLabel = parseButtonLabel(xpp);
                        item.addButton(buttonLabel, actionsXMLData);
                    } catch (XmlPullParserException e) {
                        Timber.e(e);
                    }
                }
            }
            // The button count is that of the buttons kept; an action whose XML fails to parse
            // adds none.
            item.setButtonCount(item.getButtons().size());
            geofenceList.add(item);

        } catch (Exception e) {
        }
    }

    //to fetch unique value of startTime of callPlanningList and updating count
    private void saveCallPlanningDates(List<CallPlanningWidgetItem> callPlanningDatelist) {
        // Reading each start time as epoch milliseconds throws for the "00:00" default or for any
        // non-numeric text, and only NumberFormatException is caught, so that entry adds no day.
        Set<String> startDate = new TreeSet<String>();
        for (int index = 0; index < callPlanningDatelist.size(); index++) {
            // Each start time is a string of epoch milliseconds. It is reduced to a "yyyyMMdd"
            // day in the default locale, and the set keeps one string per day, in date order. An
            // entry without one (the "00:00" default) has no day to list.
            try {
                startDate.add(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(Long.parseLong(callPlanningDatelist.get(index).getStartTime()))));
            } catch (NumberFormatException e) {
                Timber.e(e);
            }

        }

        Timber.d(startDate.toString());
        String json;
        Context ctx = cordova.getActivity();
        SharedPreferences sp =
                ctx.getSharedPreferences("callPlanningWidgetData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Gson gson = new Gson();
        // The sorted day strings are saved as a JSON array under their own key in the
        // call-planning preferences file.
        json =
                gson.toJson(startDate);
        editor.remove("callPlanningWidgetListStartTimeKey").commit();
        editor.putString("callPlanningWidgetListStartTimeKey", json);
        editor.commit();

        preferences = new AppPreferences(cordova.getActivity());
        ArrayList<String> lTreeSet = new ArrayList<String>(startDate);
        int index;
        String todayText = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(System.currentTimeMillis());
        // Today as the number read from its "yyyyMMdd" string. The comparisons below use the same
        // date order as the set.
        long today = Long.parseLong(todayText);
        int initialCounter = 0;
        // If today is listed, the counter ends at today's index in the sorted list: each earlier
        // day adds one, and reaching today sets it to that day's position. If today is not listed,
        // it ends at the number of days before today. For example, with days at indexes 0 to 3 and
        // today at index 2, the result is 2.
        for (index = 0; index < lTreeSet.size(); index++) {
            if (Long.parseLong(lTreeSet.get(index)) == today) {
                initialCounter = lTreeSet.indexOf(lTreeSet.get(index));
            } else if (Long.parseLong(lTreeSet.get(index)) < today) {
                initialCounter++;
            }
        }

        // When today is not listed, one is taken off so the counter points at the latest day
        // before today. For example, two past days give 1. With no earlier days the counter stays
        // 0.
        if (!lTreeSet.contains(String.valueOf(today)) && initialCounter > 0)
            initialCounter = initialCounter - 1;
        Timber.d("initialCounter : " + initialCounter);
        preferences.putBoolean("cp_is_sync_clicked_key", true);
        // Both view counters start from the same computed index, and the total holds the number of
        // distinct days.
        preferences.putInt("cp_view_more_intial_click_counter", initialCounter);
        preferences.putInt("ViewMoreClickCounter", initialCounter);

        preferences.putInt("TotalListItems", startDate.size());
    }


    /**
     * method to parse button label
     *
     * @param xpp
     * @return String xml value
     */
    public String parseButtonLabel(XmlPullParser xpp) {
        // Walks the whole document and returns the text seen last before the last BUTTON_NAME end
        // tag, or null if no such tag closes. text keeps only the latest TEXT event, so a
        // BUTTON_NAME with no text of its own yields the text that came before it. For example,
        // <A><BUTTON_NAME>Visit</BUTTON_NAME></A> gives "Visit".
        String buttonLabel = null, text = null, key;
        try {
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for TEXT events. Only END_TAG events switch on key, and those
                // always carry a name.
                key = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        switch (key) {
                            case "BUTTON_NAME":
                                buttonLabel = text;
                                break;
                            default:
                                break;
                        }
                        break;
                }
                eventType = xpp.next();
            }

        } catch (Exception e) {
            // A parse error ends the walk, and whatever label was found before it is still
            // returned.
            Timber.e(e);
        }
        return buttonLabel;
    }

    /**
     * With nothing stored, Gson receives an empty string and returns null, which the sync task
     * treats like an empty list.
     */
    private ArrayList<CallPlanningWidgetItem> loadCallPlanningList() {
        SharedPreferences pref =
                cordova.getActivity().getSharedPreferences("callPlanningWidgetData", Context.MODE_PRIVATE);
        ArrayList<CallPlanningWidgetItem> resumeIds = new Gson().fromJson(
                pref.getString("callPlanningWidgetList", ""),
                new TypeToken<List<CallPlanningWidgetItem>>() {
                }.getType());
        return resumeIds;
    }

    /**
     * Builds an item from each element's XMLData in order. An element that is not valid JSON or
     * lacks XMLData is logged and skipped while the rest continue. A non-numeric coordinate throws
     * NumberFormatException, which ends the loop.
     */
    private void addCallPlanningEntries(JSONArray jsonArray) {
        for (int index = 0; index < jsonArray.length(); index++) {
            try {
                JSONObject jsonObject = new JSONObject(jsonArray.getString(index));
                Bundle bundle = new Bundle();
                bundle.putString("XMLData", jsonObject.getString("XMLData"));
                addCallPlanningFromBundle(bundle);
            } catch (JSONException e) {
                Timber.e(e);
            }
        }
    }

    /**
     * Same steps as addGeofenceFromBundle, ending in parseCallPlanning, which appends to
     * callPlanningList instead.
     */
    public void addCallPlanningFromBundle(Bundle bundle) {
        String XMLData = bundle.getString("XMLData");
        try {
            JSONObject obj = new JSONObject(XMLData);
            if (!obj.has("latitude"))
                return;
            latitude = Double.parseDouble(obj.getString("latitude"));
            longitude = Double.parseDouble(obj.getString("longitude"));
            // After basic json parsing over, parse xml
            parseCallPlanning(XMLData);

        } catch (JSONException e) {
            Timber.e(e);
        }
    }

    //Call plannig widget udpate value
    private void updateCallPlanningWidget() {

        // Same flow as the geofence update, except that the time difference comes from an absolute
        // start time. The stored start string is read as epoch milliseconds, compared with the
        // current clock, and the result is stored as the item's sort key.
        try {
            Timber.d("Widget Gets Updated");
            AppPreferences prefs = new AppPreferences(cordova.getActivity());
            double currentLatitude = prefs.getLongAsDouble("latMinuteLatitude");
            double currentLongitude = prefs.getLongAsDouble("latMinuteLongitude");

            if (currentLatitude != 0.0 && currentLongitude != 0.0) {
                LatLng myPos = new LatLng(currentLatitude, currentLongitude);
                for (int i = 0; i < callPlanningList.size(); i++) {
                    try {
                        LatLng tuplePos = new LatLng(callPlanningList.get(i).getLatitude(), callPlanningList.get(i).getLongitude());
                        double distance = SphericalUtil.computeDistanceBetween(myPos, tuplePos);
                        double preciseDistanceInKM = distance / 1000;
                        DecimalFormat df1= new DecimalFormat("##.#");
                        double roundedDistance = Double.parseDouble(df1.format(preciseDistanceInKM));
                        String distanceText = "Distance "+callPlanningList.get(i).getTaskName() + ": " + roundedDistance;
                        Timber.d(distanceText);
                        long timeDiff;

                        Timber.d("stored startTime: %s",callPlanningList.get(i).getStartTime());
                        // The "00:00" default, or any start time that is not a plain number,
                        // throws NumberFormatException. The item is then logged and keeps its
                        // previous sort key and distance.
                        Long startTimeStored= Long.parseLong(callPlanningList.get(i).getStartTime());
                        long currentTime=System.currentTimeMillis();
                        Timber.d("android millis: "+currentTime);
                        Timber.d("startTimeStored: "+startTimeStored);
                        // Positive when the start lies ahead. For example, a start 1800000 ms
                        // after now gives 1800000, which is half an hour.
                        timeDiff = startTimeStored - System.currentTimeMillis();
                        int timeDiffHrs = (int) timeDiff/3600000;
                        if(timeDiff<0){
                            Random rn = new Random();
                            timeDiff = rn.nextInt(30000000);
                        }

                        Timber.i("timeDiff: long :"+timeDiff+ " hrs:"+timeDiffHrs);
                        callPlanningList.get(i).setSortKey(timeDiff);
                        callPlanningList.get(i).setDistance(roundedDistance);
                    } catch (Exception e) {
                        Timber.d("DateException: %s",e.getMessage());
                    }
                }
                try {

                    Context ctx = cordova.getActivity();
                    SharedPreferences sp =
                            ctx.getSharedPreferences("callPlanningWidgetData", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    Gson gson = new Gson();
                    String fliedList = gson.toJson(callPlanningList);
                    // Same remove-then-write replacement as the geofence save, under the
                    // call-planning list key.
                    editor.remove("callPlanningWidgetList").commit();
                    editor.putString("callPlanningWidgetList", fliedList);
                    editor.commit();

                    CallPlanningAppWidgetProvider.requestUpdate(cordova.getActivity());
                } catch (Exception e) {
                    Timber.d("Exception :%s",e.toString());
                }
            }
        } catch (Exception e) {
            Timber.d("Exception While : %s",e.toString());
        }

    }

    /*
     * Parses a call planning JSON entry with its button actions and adds it to the call planning list
     */
    private void parseCallPlanning(String url) {
        // Unlike parseGeofence, the times are stored exactly as received and are not cut at a
        // colon. The entry also needs a customer_srno key inside the XMLData object, or it is
        // dropped.
        try {
            CallPlanningWidgetItem item = new CallPlanningWidgetItem();
            JSONObject jsonObject = new JSONObject(url);
            String taskName = jsonObject.getString("message");
            String customerName = jsonObject.getString("GEOFENCE_REQUEST_ID");
            String customerSrNo = jsonObject.getString("customer_srno");
            String images = jsonObject.getString("imgURL");
            String start_time = "00:00";
            String end_time = "00:00";
            if (!jsonObject.getString("start_time").equalsIgnoreCase("")) {
                start_time = jsonObject.getString("start_time");
                Timber.d("start_time: "+start_time);
            }
            if (!jsonObject.getString("end_time").equalsIgnoreCase("")) {
                end_time = jsonObject.getString("end_time");
                Timber.d("end_time: "+end_time);
            }

            Timber.d("parseXmldata: %s", images);

            item.setImageBase64(images);
            item.setSrNo(customerSrNo);
            item.setTaskName(taskName);
            item.setCustomerName(customerName);
            item.setStartAndRemarks(start_time, end_time);
            // Coordinates come from the shared fields set by addCallPlanningFromBundle.
            item.setCoordinates(latitude, longitude);
            String jsonString = jsonObject.getString("actions");
            JSONArray jsonActionsArray = new JSONArray(jsonString);
            for (int index = 0; index < jsonActionsArray.length(); index++) {
                String actionsXMLData = jsonActionsArray.getString(index);

                if (actionsXMLData != null) {
                    ByteArrayInputStream xmlByteArrayInputStream = new ByteArrayInputStream(
                            actionsXMLData.getBytes(Charset.forName("UTF-8")));
                    try {
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        XmlPullParser xpp = factory.newPullParser();
                        xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                        xpp.setInput(xmlByteArrayInputStream, null);
                        String buttonLabel = parseButtonLabel(xpp);
                        item.addButton(buttonLabel, actionsXMLData);
                    } catch (XmlPullParserException e) {
                        Timber.e(e);
                    }
                }
            }
            // Counted from the buttons kept, as parseGeofence counts them.
            item.setButtonCount(item.getButtons().size());
            // Appended only after every button has been parsed; a failure anywhere above drops the
            // whole entry.
            callPlanningList.add(item);

        } catch (Exception e) {
            Timber.d("Exception Xmldata : %s",e.getMessage());
        }
    }

    /**
     * Same as loadCallPlanningList but for the geofence preferences file, so it returns null when
     * nothing is stored.
     */
    private ArrayList<WidgetItem> loadGeofenceList() {
        SharedPreferences pref =
                cordova.getActivity().getSharedPreferences("widgetdata", Context.MODE_PRIVATE);
        ArrayList<WidgetItem> resumeIds = new Gson().fromJson(
                pref.getString("widgetlist", ""),
                new TypeToken<List<WidgetItem>>() {
                }.getType());
        return resumeIds;
    }


    /**
     * Writes the whole list under widgetlist. When the list has items, it then builds one launcher
     * shortcut for each button of the first item only. Each shortcut opens the BaseE12 activity
     * with that button's action XML and, when that item is within 100 m, the stored start time as
     * arrival_time.
     */
    private void saveGeofenceList(List<WidgetItem> mWidgetList) {

        String s =":"+mWidgetList.size();
        Context ctx = cordova.getActivity();
        SharedPreferences sp =
                ctx.getSharedPreferences("widgetdata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Gson gson = new Gson();
        String fliedList = gson.toJson(mWidgetList);
        editor.remove("widgetlist").commit();
        editor.putString("widgetlist", fliedList);
        editor.commit();



        // An empty list is saved, and existing shortcuts are left as they are.
        int size  = mWidgetList.size();
        if(size>0){
            // Buttons are read in insertion order from the LinkedHashMap, and each key serves as
            // the shortcut's id, short label and long label.
            LinkedHashMap<String, String> btns = mWidgetList.get(0).getButtons();
            Context mContext = cordova.getActivity();
            // The branch is chosen by the stored button count rather than the map's size. A count
            // outside 1 to 4 adds no shortcuts.
            int button_size = mWidgetList.get(0).getButtonCount();
            preferences = new AppPreferences(mContext);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    shortcutManager= mContext.getSystemService(ShortcutManager.class);
                }
            }

            // Shortcuts need API 25; on older devices the method only saves the list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                if (button_size==1) {
                    List<ShortcutInfo> shortcutInfos= new ArrayList<>();
                    Intent intent = new Intent(Intent.ACTION_VIEW,null,mContext,BaseE12.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The extra carries the action XML stored under the first button's label.
                    intent.putExtra("Widget_button_click", btns.get(btns.keySet().toArray()[0].toString()));
                    intent.putExtra("fromWidget", "yes");
                    // The distance is kept in kilometres, so 0.1 km becomes 100 m and passes the
                    // check, while 0.2 km does not.
                    double distanceInMeters = (mWidgetList.get(0).getDistance())*1000;
                    if (distanceInMeters <= 100) {
                        intent.putExtra("arrival_time", preferences.getString("startDateTimeGeoFence"));
                    } else {
                        intent.putExtra("arrival_time", "");
                    }

                    Timber.d(btns.keySet().toArray()[0].toString());
                    shortcutInfo= new ShortcutInfo.Builder(mContext, btns.keySet().toArray()[0].toString())
                            .setShortLabel(btns.keySet().toArray()[0].toString())
                            .setLongLabel(btns.keySet().toArray()[0].toString())
                            .setIcon(Icon.createWithResource(mContext, R.drawable.icon))
                            .setIntent(new Intent(intent))
                            .build();


                    shortcutInfos.add(shortcutInfo);
                    // Existing dynamic shortcuts are kept, and the new ones are added; an id
                    // already present is replaced.
                    List<ShortcutInfo> shortcutInfoList= shortcutManager.getDynamicShortcuts();
                    // With no existing shortcuts, or too many to keep beside the new ones, only
                    // this item's shortcuts are set.
                    if(shortcutInfoList.size()==0 || shortcutInfoList.size()+shortcutInfos.size()>shortcutManager.getMaxShortcutCountPerActivity())
                    {
                        shortcutManager.setDynamicShortcuts(shortcutInfos);
                    }
                    else
                    {
                        shortcutInfoList.addAll(shortcutInfos);
                        Timber.d("After :"+String.valueOf(shortcutInfoList.size()));
                        shortcutManager.addDynamicShortcuts(shortcutInfos);
                    }

                } else if (button_size==2){
                    // Same as the one-button case plus a second shortcut for the next key. Both
                    // shortcuts use the first item's distance check.
                    List<ShortcutInfo> shortcutInfos= new ArrayList<>();
                    Intent intent = new Intent(Intent.ACTION_VIEW,null,mContext,BaseE12.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("Widget_button_click", btns.get(btns.keySet().toArray()[0].toString()));
                    intent.putExtra("fromWidget", "yes");
                    double distanceInMeters = (mWidgetList.get(0).getDistance())*1000;
                    if (distanceInMeters <= 100) {
                        intent.putExtra("arrival_time", preferences.getString("startDateTimeGeoFence"));
                    } else {
                        intent.putExtra("arrival_time", "");
                    }

                    shortcutInfo= new ShortcutInfo.Builder(mContext, btns.keySet().toArray()[0].toString())
                            .setShortLabel(btns.keySet().toArray()[0].toString())
                            .setLongLabel(btns.keySet().toArray()[0].toString())
                            .setIcon(Icon.createWithResource(mContext, R.drawable.icon))
                            .setIntent(intent)
                            .build();
                    shortcutInfos.add(shortcutInfo);
                    Intent intent1 = new Intent(Intent.ACTION_VIEW,null,mContext,BaseE12.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent1.putExtra("Widget_button_click", btns.get(btns.keySet().toArray()[1].toString()));
                    intent1.putExtra("fromWidget", "yes");

                    if (distanceInMeters <= 100) {
                        intent1.putExtra("arrival_time", preferences.getString("startDateTimeGeoFence"));
                    } else {
                        intent1.putExtra("arrival_time", "");
                    }


                    shortcutInfo = new ShortcutInfo.Builder(mContext, btns.keySet().toArray()[1].toString())
                            .setShortLabel(btns.keySet().toArray()[1].toString())
                            .setLongLabel(btns.keySet().toArray()[1].toString())
                            .setIcon(Icon.createWithResource(mContext, R.drawable.icon))
                            .setIntent(intent1)
                            .build();

                    shortcutInfos.add(shortcutInfo);
                    List<ShortcutInfo> shortcutInfoList= shortcutManager.getDynamicShortcuts();
                    // Same keep-or-replace rule as the one-button case, counting both new
                    // shortcuts against the limit. For example, if the limit were 4 and 3
                    // shortcuts existed, 3+2 exceeds 4, so these two replace all the others.
                    if(shortcutInfoList.size()==0 || shortcutInfoList.size()+shortcutInfos.size()>shortcutManager.getMaxShortcutCountPerActivity())
                    {
                        shortcutManager.setDynamicShortcuts(shortcutInfos);
                    }
                    else
                    {
                        shortcutInfoList.addAll(shortcutInfos);
                        Timber.d("After :"+String.valueOf(shortcutInfoList.size()));
                        shortcutManager.addDynamicShortcuts(shortcutInfos);
                    }
                } else if (button_size==3){
                    // Same pattern as above, with three shortcuts for the first three keys.
                    List<ShortcutInfo> shortcutInfos= new ArrayList<>();
                    Intent intent = new Intent(Intent.ACTION_VIEW,null,mContext,BaseE12.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("Widget_button_click", btns.get(btns.keySet().toArray()[0].toString()));
                    intent.putExtra("fromWidget", "yes");
                    double distanceInMeters = mWidgetList.get(0).getDistance()*1000;
                    if (distanceInMeters <= 100) {
                        intent.putExtra("arrival_time", preferences.getString("startDateTimeGeoFence"));
                    } else {
                        intent.putExtra("arrival_time", "");
                    }
                    shortcutInfo= new ShortcutInfo.Builder(mContext, btns.keySet().toArray()[0].toString())
                            .setShortLabel(btns.keySet().toArray()[0].toString())
                            .setLongLabel(btns.keySet().toArray()[0].toString())
                            .setIcon(Icon.createWithResource(mContext, R.drawable.icon))
                            .setIntent(intent)
                            .build();
                    shortcutInfos.add(shortcutInfo);
                    Intent intent1 = new Intent(Intent.ACTION_VIEW,null,mContext,BaseE12.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent1.putExtra("Widget_button_click", btns.get(btns.keySet().toArray()[1].toString()));
                    intent1.putExtra("fromWidget", "yes");
                    if (distanceInMeters <= 100) {
                        intent1.putExtra("arrival_time", preferences.getString("startDateTimeGeoFence"));
                    } else {
                        intent1.putExtra("arrival_time", "");
                    }
                    shortcutInfo = new ShortcutInfo.Builder(mContext, btns.keySet().toArray()[1].toString())
                            .setShortLabel(btns.keySet().toArray()[1].toString())
                            .setLongLabel(btns.keySet().toArray()[1].toString())
                            .setIcon(Icon.createWithResource(mContext, R.drawable.icon))
                            .setIntent(intent1)
                            .build();

                    shortcutInfos.add(shortcutInfo);
                    Intent intent2 = new Intent(Intent.ACTION_VIEW,null,mContext,BaseE12.class);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent2.putExtra("Widget_button_click", btns.get(btns.keySet().toArray()[2].toString()));
                    intent2.putExtra("fromWidget", "yes");

                    if (distanceInMeters <= 100) {
                        intent2.putExtra("arrival_time", preferences.getString("startDateTimeGeoFence"));
                    } else {
                        intent2.putExtra("arrival_time", "");
                    }

                    shortcutInfo = new ShortcutInfo.Builder(mContext, btns.keySet().toArray()[2].toString())
                            .setShortLabel(btns.keySet().toArray()[2].toString())
                            .setLongLabel(btns.keySet().toArray()[2].toString())
                            .setIcon(Icon.createWithResource(mContext, R.drawable.icon))
                            .setIntent(intent2)
                            .build();

                    shortcutInfos.add(shortcutInfo);
                    List<ShortcutInfo> shortcutInfoList= shortcutManager.getDynamicShortcuts();
                    if(shortcutInfoList.size()==0 || shortcutInfoList.size()+shortcutInfos.size()>shortcutManager.getMaxShortcutCountPerActivity())
                    {
                        shortcutManager.setDynamicShortcuts(shortcutInfos);
                    }
                    else
                    {
                        shortcutInfoList.addAll(shortcutInfos);
                        Timber.d("After :"+String.valueOf(shortcutInfoList.size()));
                        shortcutManager.addDynamicShortcuts(shortcutInfos);
                    }
                } else if (button_size==4){
                    // Same pattern, with four shortcuts for the first four keys.
                    List<ShortcutInfo> shortcutInfos= new ArrayList<>();
                    Intent intent = new Intent(Intent.ACTION_VIEW,null,mContext,BaseE12.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("Widget_button_click", btns.get(btns.keySet().toArray()[0].toString()));
                    intent.putExtra("fromWidget", "yes");
                    double distanceInMeters = mWidgetList.get(0).getDistance()*1000;
                    if (distanceInMeters <= 100) {
                        intent.putExtra("arrival_time", preferences.getString("startDateTimeGeoFence"));
                    } else {
                        intent.putExtra("arrival_time", "");
                    }
                    shortcutInfo= new ShortcutInfo.Builder(mContext, btns.keySet().toArray()[0].toString())
                            .setShortLabel(btns.keySet().toArray()[0].toString())
                            .setLongLabel(btns.keySet().toArray()[0].toString())
                            .setIcon(Icon.createWithResource(mContext, R.drawable.icon))
                            .setIntent(intent)
                            .build();
                    shortcutInfos.add(shortcutInfo);
                    Intent intent1 = new Intent(Intent.ACTION_VIEW,null,mContext,BaseE12.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent1.putExtra("Widget_button_click", btns.get(btns.keySet().toArray()[1].toString()));
                    intent1.putExtra("fromWidget", "yes");
                    if (distanceInMeters <= 100) {
                        intent1.putExtra("arrival_time", preferences.getString("startDateTimeGeoFence"));
                    } else {
                        intent1.putExtra("arrival_time", "");
                    }
                    shortcutInfo = new ShortcutInfo.Builder(mContext, btns.keySet().toArray()[1].toString())
                            .setShortLabel(btns.keySet().toArray()[1].toString())
                            .setLongLabel(btns.keySet().toArray()[1].toString())
                            .setIcon(Icon.createWithResource(mContext, R.drawable.icon))
                            .setIntent(intent1)
                            .build();

                    shortcutInfos.add(shortcutInfo);
                    Intent intent2 = new Intent(Intent.ACTION_VIEW,null,mContext,BaseE12.class);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent2.putExtra("Widget_button_click", btns.get(btns.keySet().toArray()[2].toString()));
                    intent2.putExtra("fromWidget", "yes");

                    if (distanceInMeters <= 100) {
                        intent2.putExtra("arrival_time", preferences.getString("startDateTimeGeoFence"));
                    } else {
                        intent2.putExtra("arrival_time", "");
                    }

                    shortcutInfo = new ShortcutInfo.Builder(mContext, btns.keySet().toArray()[2].toString())
                            .setShortLabel(btns.keySet().toArray()[2].toString())
                            .setLongLabel(btns.keySet().toArray()[2].toString())
                            .setIcon(Icon.createWithResource(mContext, R.drawable.icon))
                            .setIntent(intent2)
                            .build();

                    shortcutInfos.add(shortcutInfo);
                    Intent intent3 = new Intent(Intent.ACTION_VIEW,null,mContext,BaseE12.class);
                    intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent3.putExtra("Widget_button_click", btns.get(btns.keySet().toArray()[3].toString()));
                    intent3.putExtra("fromWidget", "yes");

                    if (distanceInMeters <= 100) {
                        intent3.putExtra("arrival_time", preferences.getString("startDateTimeGeoFence"));
                    } else {
                        intent3.putExtra("arrival_time", "");
                    }

                    shortcutInfo = new ShortcutInfo.Builder(mContext, btns.keySet().toArray()[3].toString())
                            .setShortLabel(btns.keySet().toArray()[3].toString())
                            .setLongLabel(btns.keySet().toArray()[3].toString())
                            .setIcon(Icon.createWithResource(mContext, R.drawable.icon))
                            .setIntent(intent3)
                            .build();

                    shortcutInfos.add(shortcutInfo);
                    List<ShortcutInfo> shortcutInfoList= shortcutManager.getDynamicShortcuts();
                    // With four new shortcuts, any existing count greater than the limit minus 4
                    // causes a full replacement.
                    if(shortcutInfoList.size()==0 || shortcutInfoList.size()+shortcutInfos.size()>shortcutManager.getMaxShortcutCountPerActivity())
                    {
                        shortcutManager.setDynamicShortcuts(shortcutInfos);
                    }
                    else
                    {
                        shortcutInfoList.addAll(shortcutInfos);
                        Timber.d("After :"+String.valueOf(shortcutInfoList.size()));
                        shortcutManager.addDynamicShortcuts(shortcutInfos);
                    }
                }
            }
        }
    }

    /**
     * Replaces the stored call-planning list, then derives the distinct days and view counters
     * from it and saves those in the same preferences file.
     */
    private void saveCallPlanningList(List<CallPlanningWidgetItem> callPlanningWidgetList) {

        Timber.d("ListSaving: "+callPlanningWidgetList.size());

        Context ctx = cordova.getActivity();
        SharedPreferences sp =
                ctx.getSharedPreferences("callPlanningWidgetData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Gson gson = new Gson();
        String fliedList = gson.toJson(callPlanningWidgetList);
        editor.remove("callPlanningWidgetList").commit();
        editor.putString("callPlanningWidgetList", fliedList);
        editor.commit();

        saveCallPlanningDates(callPlanningWidgetList);


    }


    /**
     * In the background, loads the stored geofence list and either parses all entries into a fresh
     * list or merges one entry into the stored one. The results then go through onPostExecute on
     * the main thread.
     */
    private class GeofenceSyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Copy of the arguments made by syncGeofence, holding one JSON element per entry.
         */
        public JSONArray arguments;


        public GeofenceSyncTask(JSONArray data) {

            arguments = data;

        }

        @Override
        protected Void doInBackground(Void... voids) {

            ArrayList<WidgetItem> geofence_array_list = loadGeofenceList();
            Timber.i("Json Length :%s",arguments.length());
                try {
                    // With nothing stored, every entry is parsed into the cleared geofenceList,
                    // and onPostExecute saves that list in place of the stored one.
                    if (geofence_array_list==null || geofence_array_list.size()==0) {
                        addGeofenceEntries(arguments);
                        return null;
                    }

                    // Exactly one entry is merged into the stored list by request id. Any other
                    // count takes the path at the end, which rebuilds the list from the arguments
                    // alone, so an empty array replaces the stored list with an empty one.
                    if(arguments.length()==1){
                        boolean isAlreadyContained = false;
                        // Request id, latitude, longitude, radius, times and actions come from the
                        // XMLData object, and each numeric field must parse, or the task is
                        // cancelled.
                        JSONObject res = new JSONObject(arguments.getString(0));
                        String XMLData = res.getString("XMLData");
                        JSONObject obj = new JSONObject(XMLData);

                        String tuple_id = obj.getString("GEOFENCE_REQUEST_ID");
                        Double mlatGet = Double.parseDouble(obj.getString("latitude"));
                        Double mlongGet = Double.parseDouble(obj.getString("longitude"));
                        Float mradGet = Float.parseFloat(obj.getString("radius"));
                        // The message is read from the outer element, whereas parseGeofence reads
                        // it from the XMLData object.
                        String messageGet = res.getString("message");

                        String start_time = "00:00";
                        String end_time = "00:00";
                        if (!obj.getString("start_time").equalsIgnoreCase("")) {
                            // Cut at the last colon, as parseGeofence does.
                            start_time = obj.getString("start_time").replaceAll(":[^:]*$", "");
                        }
                        if (!obj.getString("end_time").equalsIgnoreCase("")) {
                            end_time = obj.getString("end_time").replaceAll(":[^:]*$", "");
                        }

                        List<String> dummyButtonList = new ArrayList<>();
                        List<String> dummyActionsList = new ArrayList<>();
                        String jsonString = obj.getString("actions");
                        JSONArray jsonActionsArray = new JSONArray(jsonString);
                        // Counts every action in the array, including any whose XML fails to parse
                        // and so adds no button.
                        int dummy_buttonCount = jsonActionsArray.length();

                        for (int index = 0; index < jsonActionsArray.length(); index++) {
                            String actionsXMLData = jsonActionsArray.getString(index);
                            if (actionsXMLData != null) {
                                ByteArrayInputStream xmlByteArrayInputStream = new ByteArrayInputStream(
                                        actionsXMLData.getBytes(Charset.forName("UTF-8")));
                                try {
                                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                                    XmlPullParser xpp = factory.newPullParser();
                                    xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                                    xpp.setInput(xmlByteArrayInputStream, null);
                                    String buttonLabel = parseButtonLabel(xpp);
                                    dummyButtonList.add(buttonLabel);
                                    dummyActionsList.add(actionsXMLData);
                                } catch (XmlPullParserException e) {
                                    Timber.e(e);
                                }
                            }
                        }


                    for (int index = 0; index < geofence_array_list.size(); index++) {

                        String storedLatitude = ""+tuple_id;
                        String gottenLatitude=""+geofence_array_list.get(index).getLocation();
                        // The match ignores case, and only the first matching item is updated.
                        // addButton is called for each new label without first clearing the item's
                        // existing buttons, and the button count becomes the number of actions
                        // received.
                        if (geofence_array_list.get(index).getLocation().equalsIgnoreCase(tuple_id)){
                            geofence_array_list.get(index).setCoordinates(mlatGet, mlongGet);
                            geofence_array_list.get(index).setTitle(messageGet);
                            geofence_array_list.get(index).setButtonCount(dummy_buttonCount);
                            for(int i=0;i<dummyButtonList.size();i++){
                                geofence_array_list.get(index).addButton(dummyButtonList.get(i),dummyActionsList.get(i));
                            }
                            geofence_array_list.get(index).setTimes(start_time, end_time);
                            storedLatitude=""+tuple_id;
                            gottenLatitude=""+geofence_array_list.get(index).getLocation();
                            isAlreadyContained = true;
                            break;
                            }
                        }
                        // With no match, a new item is appended after the stored ones. It has no
                        // image, and its button count is taken from the buttons that were kept.
                        if (!isAlreadyContained){
                            WidgetItem item = new WidgetItem();
                            item.setLocation(tuple_id);
                            item.setCoordinates(mlatGet, mlongGet);
                            item.setTitle(messageGet);
                            item.setTimes(start_time, end_time);
                            for (int i = 0; i < dummyButtonList.size(); i++) {
                                item.addButton(dummyButtonList.get(i), dummyActionsList.get(i));
                            }
                            item.setButtonCount(item.getButtons().size());
                            geofence_array_list.add(item);
                        }
                        // The merged list replaces geofenceList, so onPostExecute saves the whole
                        // stored list including the change.
                        geofenceList=geofence_array_list;
                        return null;
                    }
                    addGeofenceEntries(arguments);
                    return null;

                } catch (Exception e) {
                    // On failure the task is cancelled, so the stored list stays and onCancelled
                    // reports the failure.
                    cancel(false);
                }

            return null;
        }


        /**
         * Runs on the main thread only when doInBackground was not cancelled.
         */
        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // The save runs first, so the shortcuts it builds use distances from before
            // updateGeofenceWidget recomputes them. The update then rewrites the same key with the
            // new distances and times.
            saveGeofenceList(geofenceList);
            updateGeofenceWidget();
            // Success is reported only after both writes and the widget refresh request.
            callbackContext.success("success");
        }

        @Override
        protected void onCancelled() {
            callbackContext.error("failed");
        }
    }


    /**
     * Same loop as addCallPlanningEntries but feeding addGeofenceFromBundle, so items are appended
     * to geofenceList in argument order.
     */
    private void addGeofenceEntries(JSONArray jsonArray) {
        for (int index = 0; index < jsonArray.length(); index++) {
            try {
                JSONObject jsonObject = new JSONObject(jsonArray.getString(index));
                Bundle bundle = new Bundle();
                bundle.putString("XMLData", jsonObject.getString("XMLData"));
                addGeofenceFromBundle(bundle);
            } catch (JSONException e) {
                Timber.e(e);
            }
        }
    }

    /**
     * Same as syncGeofence but starts CallPlanningSyncTask, which answers on the callback field
     * when done.
     */
    private void syncCalendar(String action, JSONArray data, CallbackContext callbackContext) {
        Timber.d("action:  "+action+" args "+data);

        try {
            JSONArray jsonArray = new JSONArray(data.toString());
            new CallPlanningSyncTask(jsonArray)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null, (Void) null, (Void) null);

        } catch (JSONException e) {

            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
    }



    /**
     * Mirrors GeofenceSyncTask for call-planning items. Entries are matched by customer name, and
     * the merge also sets the serial number.
     */
    private class CallPlanningSyncTask extends AsyncTask<Void, Void, Void> {

        public JSONArray arguments;


        public CallPlanningSyncTask(JSONArray data) {

            arguments = data;

        }

        @Override
        protected Void doInBackground(Void... voids) {

            ArrayList<CallPlanningWidgetItem> calendar_array_list = loadCallPlanningList();

            Timber.d("Json Length: %s",arguments.length());
            
            try {

                // With nothing stored, every entry is parsed into the cleared callPlanningList.
                if (calendar_array_list==null || calendar_array_list.size()==0) {
                    addCallPlanningEntries(arguments);
                    return null;
                }

                // Exactly one entry is merged. Any other count rebuilds the list from the
                // arguments alone, so an empty array with a stored list saves an empty list.
                if(arguments.length()==1){
                    boolean isAlreadyContained = false;
                    JSONObject res = new JSONObject(arguments.getString(0));
                    String XMLData = res.getString("XMLData");
                    JSONObject obj = new JSONObject(XMLData);

                    String tuple_id = obj.getString("GEOFENCE_REQUEST_ID");
                    Double mlatGet = Double.parseDouble(obj.getString("latitude"));
                    Double mlongGet = Double.parseDouble(obj.getString("longitude"));
                    Float mradGet = Float.parseFloat(obj.getString("radius"));
                    String messageGet = res.getString("message");
                    // Message and customer_srno are read from the outer element here, while
                    // parseCallPlanning reads both from the XMLData object.
                    String customer_srno = res.getString("customer_srno");


                    String start_time = "00:00";
                    String end_time = "00:00";
                    if (!obj.getString("start_time").equalsIgnoreCase("")) {
                        // This merge path cuts the start time at its last colon, if it has one,
                        // while parseCallPlanning stores the raw value. The value is later parsed
                        // as epoch milliseconds in both the widget update and
                        // saveCallPlanningDates.
                        start_time = obj.getString("start_time").replaceAll(":[^:]*$", "");
                        Timber.d("start_time: "+start_time);
                    }
                    if (!obj.getString("end_time").equalsIgnoreCase("")) {
                        end_time = obj.getString("end_time").replaceAll(":[^:]*$", "");
                        Timber.d("end_time: "+end_time);
                    }

                    List<String> dummyButtonList = new ArrayList<>();
                    List<String> dummyActionsList = new ArrayList<>();
                    String jsonString = obj.getString("actions");
                    JSONArray jsonActionsArray = new JSONArray(jsonString);
                    // Counts all actions, including any whose XML fails to parse, as in the
                    // geofence merge.
                    int dummy_buttonCount = jsonActionsArray.length();

                    for (int index = 0; index < jsonActionsArray.length(); index++) {
                        String actionsXMLData = jsonActionsArray.getString(index);
                        if (actionsXMLData != null) {
                            ByteArrayInputStream xmlByteArrayInputStream = new ByteArrayInputStream(
                                    actionsXMLData.getBytes(Charset.forName("UTF-8")));
                            try {
                                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                                XmlPullParser xpp = factory.newPullParser();
                                xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                                xpp.setInput(xmlByteArrayInputStream, null);
                                String buttonLabel = parseButtonLabel(xpp);
                                dummyButtonList.add(buttonLabel);
                                dummyActionsList.add(actionsXMLData);
                            } catch (XmlPullParserException e) {
                                Timber.e(e);
                            }
                        }
                    }


                    for (int index = 0; index < calendar_array_list.size(); index++) {

                        Timber.d("Coming: %s",tuple_id);
                        Timber.d("Stored: %s",calendar_array_list.get(index).getCustomerName());
                        // Only the first case-insensitive match on customer name is updated in
                        // place. New buttons are added without clearing the old ones.
                        if (calendar_array_list.get(index).getCustomerName().equalsIgnoreCase(tuple_id)){
                            calendar_array_list.get(index).setCoordinates(mlatGet, mlongGet);
                            calendar_array_list.get(index).setTaskName(messageGet);
                            calendar_array_list.get(index).setSrNo(customer_srno);
                            calendar_array_list.get(index).setButtonCount(dummy_buttonCount);
                            for(int i=0;i<dummyButtonList.size();i++){
                                calendar_array_list.get(index).addButton(dummyButtonList.get(i),dummyActionsList.get(i));
                            }
                            calendar_array_list.get(index).setStartAndRemarks(start_time, end_time);
                            String storedLatitude=""+tuple_id;
                            String gottenLatitude=""+calendar_array_list.get(index).getCustomerName();
                            isAlreadyContained = true;
                            break;
                        }
                    }
                    // An unmatched entry is appended after the stored items, with no image.
                    if (!isAlreadyContained){
                        CallPlanningWidgetItem item = new CallPlanningWidgetItem();
                        item.setCustomerName(tuple_id);
                        item.setCoordinates(mlatGet, mlongGet);
                        item.setTaskName(messageGet);
                        item.setSrNo(customer_srno);
                        item.setStartAndRemarks(start_time, end_time);
                        for (int i = 0; i < dummyButtonList.size(); i++) {
                            item.addButton(dummyButtonList.get(i), dummyActionsList.get(i));
                        }
                        item.setButtonCount(item.getButtons().size());
                        calendar_array_list.add(item);
                    }
                    // The merged list replaces callPlanningList so onPostExecute saves all stored
                    // items together with the change.
                    callPlanningList=calendar_array_list;

                }else{
                    addCallPlanningEntries(arguments);
                }

                return null;


            } catch (Exception e) {
                // On failure the task is cancelled, so the stored list stays and onCancelled
                // reports the failure.
                Timber.d("Exception in Parsing :%s",e.getMessage());
                cancel(false);
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            // saveCallPlanningList writes the list and its day counters before the widget update
            // rewrites the list with new distances and sort keys and asks for a redraw.
            saveCallPlanningList(callPlanningList);
            updateCallPlanningWidget();
            callbackContext.success("success");
        }

        @Override
        protected void onCancelled() {
            // Reached after the cancel in doInBackground, so neither the list nor the day counters
            // are written.
            callbackContext.error("failed");
        }
    }

}
