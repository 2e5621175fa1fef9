/*
 * Cordova plugin that turns favourites sent from JavaScript into launcher shortcuts, and lets
 * JavaScript remove a shortcut or look one up by id. For "syncFavourite", a background task reads
 * each argument as JSON and takes its "XMLData" value as a JSON object with an "actions" array of
 * XML fragments. It builds one WidgetItem per argument into the shared widgets list, keyed by each
 * fragment's BUTTON_NAME text. When parsing ends, onPostExecute builds shortcuts from the first
 * WidgetItem, clears the list and answers the callback. The other two actions work on the dynamic
 * shortcuts directly, using the ShortcutManager that execute fetches on each call.
 */
package com.renvovia.plugins.SyncShortcuts;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.valvotix.prefs.AppPreferences;

import timber.log.Timber;

import ibase.android.sunpharmashine.AppWidget.WidgetItem;
import ibase.android.sunpharmashine.BaseE12;
import ibase.android.sunpharmashine.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SyncShortcuts extends CordovaPlugin {
    /**
     * Holds the most recently built shortcut; each build in createShortcuts overwrites it before
     * adding it to the list.
     */
    ShortcutInfo shortcutInfo;
    /**
     * Set in execute only on API 25 (N_MR1) and above, and left null below that; every method that
     * uses it checks the same level first.
     */
    ShortcutManager shortcutManager;
    /**
     * Created anew on each createShortcuts call to read the stored "startDateTimeGeoFence" value.
     */
    AppPreferences helper;
    /**
     * Filled on a worker thread by parseWidgetXml, then read and emptied on the UI thread in
     * onPostExecute. It belongs to the plugin instance, so every SyncTask started from it shares
     * the same list.
     */
    List<WidgetItem> widgets = new ArrayList<>();

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {


        Timber.d("Working");
        // The outer API 23 test adds nothing, because any level that passes the inner API 25 test
        // passes it too; ShortcutManager exists from API 25.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                shortcutManager = cordova.getActivity().getSystemService(ShortcutManager.class);
            }
        }

        // Runs off the calling thread and only starts a SyncTask, so the callback is answered
        // later from onPostExecute, not here.
        if (action.equals("syncFavourite")) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    syncFavourite(args, callbackContext);
                }
            });

        }if (action.equals("removeFavourite")) {
            removeFavourite(args,callbackContext);
        }

        if (action.equals("isExistfavorite")) {
            isExistFavourite(args,callbackContext);
        }


        // Returns true for every action; an action other than the three above gets no result.
        return true;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    /**
     * Copies args by writing them out and reading them back, so the task gets its own JSONArray.
     * THREAD_POOL_EXECUTOR lets several syncs run side by side instead of one after another, and
     * the three nulls fill doInBackground's unused parameters. A copy that fails to parse is
     * answered with JSON_EXCEPTION.
     */
    private void syncFavourite(JSONArray args, final CallbackContext callbackContext) {

        try {
            JSONArray actions = new JSONArray(args.toString());

            new SyncTask(actions, callbackContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
        } catch (JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(
                    PluginResult.Status.JSON_EXCEPTION));
        }
    }



    /**
     * Removes the one dynamic shortcut whose id is args[0], the same text that createShortcuts
     * uses as both id and label. Below API 25, or when args[0] can't be read, no result is sent.
     */
    private void removeFavourite(JSONArray args,final CallbackContext callbackContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            try {

                List<String> idsList = Arrays.asList(args.getString(0));
                shortcutManager.removeDynamicShortcuts(idsList);
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "success"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Scans the dynamic shortcuts for an id equal to args[0] and answers OK with the text "true"
     * or "false", not a boolean. With no dynamic shortcuts the loop body never runs, so args is
     * not read and "false" is sent. Below API 25, or when args[0] can't be read, no result is
     * sent.
     */
    private void isExistFavourite(JSONArray args,final CallbackContext callbackContext) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            try {

                boolean isExist=false;
                List<ShortcutInfo> existingInfo = shortcutManager.getDynamicShortcuts();

                for (int i=0;i<existingInfo.size();i++){
                    if (existingInfo.get(i).getId().equals(args.getString(0))){
                        isExist=true;
                        break;
                    }
                }
                if(isExist){
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "true"));
                }else{
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "false"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds launcher shortcuts from the first WidgetItem only, so the list must hold at least one
     * item; get(0) throws on an empty list. Each button becomes one shortcut whose id, short label
     * and long label are all its label, the map key. Its intent opens BaseE12 with the button's
     * XML fragment, the map value, as "Widget_button_click". Only counts 1 to 4 are handled; any
     * other count, including 0, builds nothing.
     */
    private void createShortcuts(List<WidgetItem> widgets) {
        WidgetItem widgetItem = widgets.get(0);

        // The map is a LinkedHashMap, so keySet().toArray() lists labels in the order their
        // fragments came in the "actions" array; for labels "Home" then "Orders", index 0 is
        // "Home".
        LinkedHashMap<String, String> buttonList = widgetItem.getButtons();
        Activity activity = cordova.getActivity();
        // Equals the size of the buttons map as set in parseWidgetXml, so indexes 0 to count-1
        // exist in keySet().
        int count = widgets.get(0).getButtonCount();
        helper = new AppPreferences(activity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            if (count == 1) {
                List<ShortcutInfo> list = new ArrayList<>();

                Intent favouriteIntent = new Intent(Intent.ACTION_VIEW, null, activity, BaseE12.class);
                // With CLEAR_TOP, if BaseE12 already runs in the task, the activities above it are
                // closed when the shortcut opens it.
                favouriteIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                favouriteIntent.putExtra("Widget_button_click",buttonList.get(buttonList.keySet().toArray()[0].toString()));
                favouriteIntent.putExtra("fromWidget","yes");
                // The distance is multiplied by 1000 and compared with 100, so any value up to 0.1
                // passes. A distance of 0.08 gives 80 and adds the stored "startDateTimeGeoFence"
                // value, while 0.25 gives 250 and adds an empty string. Every shortcut built from
                // one item gets the same choice, because each test reads the same item.
                if(widgetItem.getDistance()*1000<=100){
                    favouriteIntent.putExtra("arrival_time", helper.getString("startDateTimeGeoFence"));
                }
                else{
                    favouriteIntent.putExtra("arrival_time","");
                }
                Timber.d(buttonList.keySet().toArray()[0].toString());
                shortcutInfo = new ShortcutInfo.Builder(activity, buttonList.keySet().toArray()[0].toString())
                        .setShortLabel(buttonList.keySet().toArray()[0].toString())
                        .setLongLabel(buttonList.keySet().toArray()[0].toString())
                        .setIcon(Icon.createWithResource(activity, R.drawable.icon))
                        .setIntent(new Intent(favouriteIntent))
                        .build();
                list.add(shortcutInfo);
                // For example, if the limit were 4, two existing shortcuts plus this one make 3
                // and take the add path. Four existing plus this one make 5, so the set path drops
                // all four.
                List<ShortcutInfo> availableShortCuts = shortcutManager.getDynamicShortcuts();
                // Existing shortcuts are kept and the new ones added; an id already present is
                // replaced. Where they would pass the system limit, only the new ones are set.
                if (availableShortCuts.size() == 0 || availableShortCuts.size() + list.size() > shortcutManager.getMaxShortcutCountPerActivity()) {
                    shortcutManager.setDynamicShortcuts(list);
                } else {
                    // The merged list only feeds the log line below; addDynamicShortcuts alone
                    // changes what the launcher shows.
                    availableShortCuts.addAll(list);
                    Timber.d("After :" + String.valueOf(availableShortCuts.size()));
                    shortcutManager.addDynamicShortcuts(list);
                }
            } else if (count == 2) {

                List<ShortcutInfo> list = new ArrayList<>();

                Intent favouriteIntent = new Intent(Intent.ACTION_VIEW, null, activity, BaseE12.class);
                favouriteIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                favouriteIntent.putExtra("Widget_button_click",buttonList.get(buttonList.keySet().toArray()[0].toString()));
                favouriteIntent.putExtra("fromWidget","yes");
                if(widgetItem.getDistance()*1000<=100){
                    favouriteIntent.putExtra("arrival_time", helper.getString("startDateTimeGeoFence"));
                }
                else{
                    favouriteIntent.putExtra("arrival_time","");
                }
                shortcutInfo = new ShortcutInfo.Builder(activity, buttonList.keySet().toArray()[0].toString())
                        .setShortLabel(buttonList.keySet().toArray()[0].toString())
                        .setLongLabel(buttonList.keySet().toArray()[0].toString())
                        .setIcon(Icon.createWithResource(activity, R.drawable.icon))
                        .setIntent(favouriteIntent)
                        .build();
                list.add(shortcutInfo);


                Intent favouriteIntent2 = new Intent(Intent.ACTION_VIEW, null, activity, BaseE12.class);
                favouriteIntent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                favouriteIntent2.putExtra("Widget_button_click",buttonList.get(buttonList.keySet().toArray()[1].toString()));
                favouriteIntent2.putExtra("fromWidget","yes");
                if(widgetItem.getDistance()*1000<=100){
                    favouriteIntent2.putExtra("arrival_time", helper.getString("startDateTimeGeoFence"));
                }
                else{
                    favouriteIntent2.putExtra("arrival_time","");
                }
                shortcutInfo = new ShortcutInfo.Builder(activity, buttonList.keySet().toArray()[1].toString())
                        .setShortLabel(buttonList.keySet().toArray()[1].toString())
                        .setLongLabel(buttonList.keySet().toArray()[1].toString())
                        .setIcon(Icon.createWithResource(activity, R.drawable.icon))
                        .setIntent(favouriteIntent2)
                        .build();
                list.add(shortcutInfo);
                List<ShortcutInfo> availableShortCuts = shortcutManager.getDynamicShortcuts();
                // Two new shortcuts count toward the limit here, so one fewer existing shortcut
                // fits than in the one-button case.
                if (availableShortCuts.size() == 0 || availableShortCuts.size() + list.size() > shortcutManager.getMaxShortcutCountPerActivity()) {
                    shortcutManager.setDynamicShortcuts(list);
                } else {
                    availableShortCuts.addAll(list);
                    Timber.d("After :" + String.valueOf(availableShortCuts.size()));
                    shortcutManager.addDynamicShortcuts(list);
                }
            } else if (count == 3) {

                List<ShortcutInfo> list = new ArrayList<>();

                Intent favouriteIntent = new Intent(Intent.ACTION_VIEW, null, activity, BaseE12.class);
                favouriteIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                favouriteIntent.putExtra("Widget_button_click",buttonList.get(buttonList.keySet().toArray()[0].toString()));
                favouriteIntent.putExtra("fromWidget","yes");
                if(widgetItem.getDistance()*1000<=100){
                    favouriteIntent.putExtra("arrival_time", helper.getString("startDateTimeGeoFence"));
                }
                else{
                    favouriteIntent.putExtra("arrival_time","");
                }
                shortcutInfo = new ShortcutInfo.Builder(activity, buttonList.keySet().toArray()[0].toString())
                        .setShortLabel(buttonList.keySet().toArray()[0].toString())
                        .setLongLabel(buttonList.keySet().toArray()[0].toString())
                        .setIcon(Icon.createWithResource(activity, R.drawable.icon))
                        .setIntent(favouriteIntent)
                        .build();
                list.add(shortcutInfo);


                Intent favouriteIntent2 = new Intent(Intent.ACTION_VIEW, null, activity, BaseE12.class);
                favouriteIntent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                favouriteIntent2.putExtra("Widget_button_click",buttonList.get(buttonList.keySet().toArray()[1].toString()));
                favouriteIntent2.putExtra("fromWidget","yes");
                if(widgetItem.getDistance()*1000<=100){
                    favouriteIntent2.putExtra("arrival_time", helper.getString("startDateTimeGeoFence"));
                }
                else{
                    favouriteIntent2.putExtra("arrival_time","");
                }
                shortcutInfo = new ShortcutInfo.Builder(activity, buttonList.keySet().toArray()[1].toString())
                        .setShortLabel(buttonList.keySet().toArray()[1].toString())
                        .setLongLabel(buttonList.keySet().toArray()[1].toString())
                        .setIcon(Icon.createWithResource(activity, R.drawable.icon))
                        .setIntent(favouriteIntent2)
                        .build();
                list.add(shortcutInfo);

                Intent favouriteIntent3 = new Intent(Intent.ACTION_VIEW, null, activity, BaseE12.class);
                favouriteIntent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                favouriteIntent3.putExtra("Widget_button_click",buttonList.get(buttonList.keySet().toArray()[2].toString()));
                favouriteIntent3.putExtra("fromWidget","yes");
                if(widgetItem.getDistance()*1000<=100){
                    favouriteIntent3.putExtra("arrival_time", helper.getString("startDateTimeGeoFence"));
                }
                else{
                    favouriteIntent3.putExtra("arrival_time","");
                }
                shortcutInfo = new ShortcutInfo.Builder(activity, buttonList.keySet().toArray()[2].toString())
                        .setShortLabel(buttonList.keySet().toArray()[2].toString())
                        .setLongLabel(buttonList.keySet().toArray()[2].toString())
                        .setIcon(Icon.createWithResource(activity, R.drawable.icon))
                        .setIntent(favouriteIntent3)
                        .build();
                list.add(shortcutInfo);

                List<ShortcutInfo> availableShortCuts = shortcutManager.getDynamicShortcuts();
                if (availableShortCuts.size() == 0 || availableShortCuts.size() + list.size() > shortcutManager.getMaxShortcutCountPerActivity()) {
                    shortcutManager.setDynamicShortcuts(list);
                } else {
                    availableShortCuts.addAll(list);
                    Timber.d("After :" + String.valueOf(availableShortCuts.size()));
                    shortcutManager.addDynamicShortcuts(list);
                }
            } else if (count == 4) {

                List<ShortcutInfo> list = new ArrayList<>();

                Intent favouriteIntent = new Intent(Intent.ACTION_VIEW, null, activity, BaseE12.class);
                favouriteIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                favouriteIntent.putExtra("Widget_button_click",buttonList.get(buttonList.keySet().toArray()[0].toString()));
                favouriteIntent.putExtra("fromWidget","yes");
                if(widgetItem.getDistance()*1000<=100){
                    favouriteIntent.putExtra("arrival_time", helper.getString("startDateTimeGeoFence"));
                }
                else{
                    favouriteIntent.putExtra("arrival_time","");
                }
                shortcutInfo = new ShortcutInfo.Builder(activity, buttonList.keySet().toArray()[0].toString())
                        .setShortLabel(buttonList.keySet().toArray()[0].toString())
                        .setLongLabel(buttonList.keySet().toArray()[0].toString())
                        .setIcon(Icon.createWithResource(activity, R.drawable.icon))
                        .setIntent(favouriteIntent)
                        .build();
                list.add(shortcutInfo);


                Intent favouriteIntent2 = new Intent(Intent.ACTION_VIEW, null, activity, BaseE12.class);
                favouriteIntent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                favouriteIntent2.putExtra("Widget_button_click",buttonList.get(buttonList.keySet().toArray()[1].toString()));
                favouriteIntent2.putExtra("fromWidget","yes");
                if(widgetItem.getDistance()*1000<=100){
                    favouriteIntent2.putExtra("arrival_time", helper.getString("startDateTimeGeoFence"));
                }
                else{
                    favouriteIntent2.putExtra("arrival_time","");
                }
                shortcutInfo = new ShortcutInfo.Builder(activity, buttonList.keySet().toArray()[1].toString())
                        .setShortLabel(buttonList.keySet().toArray()[1].toString())
                        .setLongLabel(buttonList.keySet().toArray()[1].toString())
                        .setIcon(Icon.createWithResource(activity, R.drawable.icon))
                        .setIntent(favouriteIntent2)
                        .build();
                list.add(shortcutInfo);

                Intent favouriteIntent3 = new Intent(Intent.ACTION_VIEW, null, activity, BaseE12.class);
                favouriteIntent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                favouriteIntent3.putExtra("Widget_button_click",buttonList.get(buttonList.keySet().toArray()[2].toString()));
                favouriteIntent3.putExtra("fromWidget","yes");
                if(widgetItem.getDistance()*1000<=100){
                    favouriteIntent3.putExtra("arrival_time", helper.getString("startDateTimeGeoFence"));
                }
                else{
                    favouriteIntent3.putExtra("arrival_time","");
                }
                shortcutInfo = new ShortcutInfo.Builder(activity, buttonList.keySet().toArray()[2].toString())
                        .setShortLabel(buttonList.keySet().toArray()[2].toString())
                        .setLongLabel(buttonList.keySet().toArray()[2].toString())
                        .setIcon(Icon.createWithResource(activity, R.drawable.icon))
                        .setIntent(favouriteIntent3)
                        .build();
                list.add(shortcutInfo);

                Intent favouriteIntent4 = new Intent(Intent.ACTION_VIEW, null, activity, BaseE12.class);
                favouriteIntent4.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                favouriteIntent4.putExtra("Widget_button_click",buttonList.get(buttonList.keySet().toArray()[3].toString()));
                favouriteIntent4.putExtra("fromWidget","yes");
                if(widgetItem.getDistance()*1000<=100){
                    favouriteIntent4.putExtra("arrival_time", helper.getString("startDateTimeGeoFence"));
                }
                else{
                    favouriteIntent4.putExtra("arrival_time","");
                }
                shortcutInfo = new ShortcutInfo.Builder(activity, buttonList.keySet().toArray()[3].toString())
                        .setShortLabel(buttonList.keySet().toArray()[3].toString())
                        .setLongLabel(buttonList.keySet().toArray()[3].toString())
                        .setIcon(Icon.createWithResource(activity, R.drawable.icon))
                        .setIntent(favouriteIntent4)
                        .build();
                list.add(shortcutInfo);

                List<ShortcutInfo> availableShortCuts = shortcutManager.getDynamicShortcuts();
                if (availableShortCuts.size() == 0 || availableShortCuts.size() + list.size() > shortcutManager.getMaxShortcutCountPerActivity()) {
                    shortcutManager.setDynamicShortcuts(list);
                } else {
                    availableShortCuts.addAll(list);
                    Timber.d("After :" + String.valueOf(availableShortCuts.size()));
                    shortcutManager.addDynamicShortcuts(list);
                }
            }
        }
    }

    // Returns the text of the last BUTTON_NAME element in the document.
    public String parseButtonLabel(XmlPullParser parser) {
        // text keeps the last TEXT event seen, and an END_TAG named BUTTON_NAME copies it, so
        // "<A><BUTTON_NAME>Home</BUTTON_NAME></A>" yields "Home". With no BUTTON_NAME element the
        // result stays null.
        String button_label = null;
        String text = null;
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for TEXT and document events, but those never reach the inner
                // switch; an END_TAG always has a name.
                String name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.TEXT:
                        // An element with no text, such as <BUTTON_NAME/>, has no TEXT event of
                        // its own, so it takes whatever text came before it, or null.
                        text = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        switch (name) {
                            case "BUTTON_NAME":
                                button_label = text;
                                break;
                        }
                        break;
                }
                eventType = parser.next();
            }

        } catch (Exception e) {
            // A parse error partway through is logged, and the label found so far is returned;
            // that is null if no BUTTON_NAME has closed yet.
            Timber.e(e);
            return button_label;
        }
        return button_label;
    }

    /**
     * Parses the copied actions on a worker thread, then builds shortcuts and answers the callback
     * on the UI thread. It fills the outer widgets list rather than holding its own.
     */
    private class SyncTask extends AsyncTask<Void, Void, Void> {


        public JSONArray actions;
        CallbackContext callback;



        public SyncTask(JSONArray arr, CallbackContext callback) {
            this.actions = arr;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {


            // Any exception from parsing is dropped here, so onPostExecute still runs and builds
            // from whatever items were added.
            try {
                processXmlActions(actions);
            }catch (Exception e){
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Runs on the UI thread after parsing; the list is emptied for the next sync.
            createShortcuts(widgets);
            widgets.clear();
            // Answers "success" whenever createShortcuts returns, even when no shortcut was built,
            // such as for a button count above 4.
            callback.success("success");

        }


    }

    private void processXmlActions(JSONArray jsonObjects) {
        // Each element is read as text and parsed as a JSON object, so it may arrive as an object
        // or as a JSON string. An element that fails to parse, or lacks "XMLData", is logged and
        // skipped, and the loop goes on with the next.
        for (int i = 0; i < jsonObjects.length(); i++) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(jsonObjects.getString(i));
                Bundle extras = new Bundle();
                extras.putString("XMLData", jsonObject.getString("XMLData"));
                processXmlData(extras);
            } catch (JSONException e) {
                Timber.e(e);
            }
        }
    }

    public void processXmlData(Bundle extras) {
        // The "XMLData" value must itself be JSON text. It is parsed here only to check that; an
        // invalid value is logged and no item is added. parseWidgetXml then parses the same string
        // again.
        String xmlData = extras.getString("XMLData");
        JSONObject existingActions = null;
        try {
            existingActions = new JSONObject(xmlData);
            if (existingActions != null) {
                parseWidgetXml(xmlData);
            }

        } catch (JSONException e) {
            Timber.e(e);
        }
    }

    private void parseWidgetXml(String xml) {
        try {
            // Builds one WidgetItem from a JSON object whose "actions" value, read as text and
            // parsed again as an array, lists XML fragments. Each fragment's BUTTON_NAME label
            // becomes a button key, with the whole fragment as its value.
            WidgetItem item = new WidgetItem();

            JSONObject object = new JSONObject(xml);
            String actionsJsonArray = object.getString("actions");
            JSONArray array = new JSONArray(actionsJsonArray);
            for (int i = 0; i < array.length(); i++) {
                String xmlString = array.getString(i);
                if (xmlString == null) {
                    continue;
                }
                // The fragment is given to the parser as UTF-8 bytes; passing null as the encoding
                // in setInput leaves the parser to detect it.
                InputStream stream = new ByteArrayInputStream(xmlString.getBytes(StandardCharsets.UTF_8));
                try {
                    XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                    // With namespace processing off, a prefixed tag name keeps its prefix, so only
                    // a tag written exactly as BUTTON_NAME matches.
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(stream, null);
                    // The label is the map key, so two fragments with the same label keep only the
                    // last XML.
                    item.addButton(parseButtonLabel(parser), xmlString);
                } catch (XmlPullParserException e) {
                    Timber.e(e);
                }
            }
            // Counted from the buttons kept, so a fragment that fails to parse or repeats a label
            // adds none and createShortcuts indexes only real keys.
            item.setButtonCount(item.getButtons().size());
            // The item is added even when it has no buttons, and createShortcuts then builds
            // nothing from it. An error outside the per-fragment catch, such as a missing
            // "actions" key, is dropped and no item is added.
            widgets.add(item);
        } catch (Exception e) {
        }
    }
}
