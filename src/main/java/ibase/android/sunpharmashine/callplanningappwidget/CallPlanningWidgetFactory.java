/*
 * Supplies the rows of a home-screen widget list, where each row shows a call's task name,
 * distance, optional photo, start time and up to five action buttons. The list is stored as JSON
 * under "callPlanningWidgetList" in the "callPlanningWidgetData" shared preferences. onCreate
 * parses it as is. onDataSetChanged parses it again and sorts it, and when "defaultDistance" is 0
 * it keeps only today's calls plus those on the day picked through "ViewMoreClickCounter".
 * getCount and getViewAt then read whatever items onDataSetChanged last left, and a null list
 * becomes a single placeholder row shown as "No Record Found".
 */
package ibase.android.sunpharmashine.callplanningappwidget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Binder;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valvotix.prefs.AppPreferences;

import timber.log.Timber;

import ibase.android.sunpharmashine.R;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * The host calls onCreate, then onDataSetChanged, then getCount and getViewAt, so the working
 * lists below carry state from one refresh to the next within this instance.
 */
class CallPlanningWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context context;
    /**
     * Overwritten by every getViewAt call and returned from it; it holds nothing between rows.
     */
    private RemoteViews remoteViews;
    /**
     * The rows the host reads; null until a list parses, then replaced or rebuilt in place by
     * onDataSetChanged.
     */
    List<CallPlanningWidgetItem> items;
    /**
     * The JSON last read in onDataSetChanged; when it is empty, items keeps whatever it held
     * before that refresh.
     */
    String listJson;
    private SharedPreferences prefs;
    private Gson gson;
    AppPreferences appPrefs;
    /**
     * Items matched in the current pass, in match order; emptied by clearLists and by a sync
     * click.
     */
    List<CallPlanningWidgetItem> todayItems = new ArrayList<>();
    /**
     * Ordered only by CallPlanningWidgetItem.compareTo, which never returns 0, so adding an item
     * that is already present inserts it a second time.
     */
    Set<CallPlanningWidgetItem> uniqueItems = new TreeSet<>();
    /**
     * Gathers every state of uniqueItems during a pass; clearLists empties it, but a sync click
     * does not.
     */
    List<CallPlanningWidgetItem> accumulatedItems = new ArrayList<>();
    /**
     * The source that items is rebuilt from when defaultDistance is 0; it keeps growing over
     * refreshes until a sync click empties it.
     */
    List<CallPlanningWidgetItem> finalItems = new ArrayList<>();
    /**
     * This list and finalItems are not emptied by clearLists, so they keep their contents across
     * refreshes until a sync starts a new collection. A serial number seen since then is not
     * added again.
     */
    List<String> seenSrNos = new ArrayList<>();

    /**
     * Runs first in onDataSetChanged, so only finalItems and seenSrNos survive from an earlier
     * refresh.
     */
    private void clearLists() {
        todayItems.clear();
        uniqueItems.clear();
        accumulatedItems.clear();
    }

    /**
     * Returns the day the view-more selection points at, as a yyyyMMdd number, for comparison with
     * item days in onDataSetChanged.
     */
    private long getSelectedDate() {
        ArrayList<String> dt = new ArrayList<>();
        // Resets the shared prefs, gson and appPrefs fields as a side effect, and rereads the
        // stored array on every call.
        prefs = context.getSharedPreferences("callPlanningWidgetData", Context.MODE_PRIVATE);
        gson = new Gson();
        appPrefs = new AppPreferences(context);
        String ven = prefs.getString("callPlanningWidgetListStartTimeKey", "");
        Type type = new TypeToken<List<String>>() {
        }.getType();
        // "ViewMoreClickCounter" is used as the index into this array, so a counter of 2 selects
        // the third string, which is then parsed as a long.
        dt = gson.fromJson(ven, type);
        // The list holds numbers as strings. It is compared against the yyyyMMdd-as-long values
        // built in onDataSetChanged.
        return Long.parseLong(dt.get((int) appPrefs.getInt("ViewMoreClickCounter")));
    }

    /**
     * Keeps only the context and a preference handle; onCreate and onDataSetChanged load the list
     * itself.
     */
    public CallPlanningWidgetFactory(Context context) {
        this.context = context;
        appPrefs = new AppPreferences(context);
    }

    @Override
    public int getCount() {
        // Reports 0 while items is null. That happens after onCreate when the stored list is
        // empty, until onDataSetChanged installs the placeholder.
        if(items == null)
            Timber.d("getCount: 0");
        else
            Timber.d("getCount: %s", items.size());
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, and since hasStableIds returns true, the host treats the
        // same position as the same row across refreshes.
        Timber.d("");
        return position;
    }

    @Override
    public RemoteViews getLoadingView() {
        Timber.d("");
        // Null lets the host show its default loading view while rows are built.
        return null;
    }

    @Override
    public RemoteViews getViewAt(final int position) {
        Timber.d("");
        Timber.d("getViewAt: %s", position);
        // Gives no view for an invalid position, or before any list has been loaded.
        if(position == AdapterView.INVALID_POSITION || items == null)
            return null;
        // Each row gets its own RemoteViews, so nothing of a previously built row shows in it.
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.call_planning_widget_list_item);
        // Recognises a lone item with hasRecord false, such as the placeholder that
        // onDataSetChanged adds when items is null.
        if (items.size() == 1 && items.get(position).getHasRecord() == false) {
            Timber.d(":Size is one");
            remoteViews.setTextViewText(R.id.tvCallPlanningWidgetItemTaskNameLabel, "No Record Found");
            remoteViews.setViewVisibility(R.id.layCallPlanningWidgetItemLayout, View.GONE);
            RemoteViews rvButtonMore = new RemoteViews(context.getPackageName(), R.layout.call_planning_app_widget);
            rvButtonMore.setViewVisibility(R.id.btnCallPlanningWidgetViewMore, View.INVISIBLE);
            return remoteViews;
        } else {
            // Shows the item layout, which only the placeholder row hides.
            remoteViews.setViewVisibility(R.id.layCallPlanningWidgetItemLayout, View.VISIBLE);
        }
        if (position < items.size()) {
            String callPlanningName = items.get(position).getTaskName();
            String startTime = items.get(position).getStartTime();
            remoteViews.setTextViewText(R.id.tvCallPlanningWidgetItemTaskNameLabel, callPlanningName);

            // The distance is shown as stored, so 1.5 reads "1.5 km away"; the arrival checks
            // below treat the same value as kilometres.
            remoteViews.setTextViewText(R.id.widgetItemDistance, items.get(position).getDistance() + " km away");
            // A row without an image keeps whatever the layout defines for the preview.
            if (items.get(position).getImageBase64() != null)
                remoteViews.setImageViewBitmap(R.id.ivCallPlanningWidgetItemPersonPreview, decodeBase64Bitmap(items.get(position).getImageBase64()));
            // startTime must be non-null here. It holds epoch milliseconds as text; an empty one,
            // or the "00:00" default, shows no time.
            if (startTime.matches("\\d+")) {
                SimpleDateFormat dateformat = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
                // A start exactly at midnight loses its time part and shows only the date followed
                // by a space; any other time shows as hours and minutes.
                String startDate = dateformat.format(new Date(Long.parseLong(startTime))).replace("00:00", "");
                Timber.d("startDate: " + startDate);
                remoteViews.setTextViewText(R.id.tvCallPlanningWidgetStartTime, startDate);
            }
            // Keys are the button labels and values are the payloads sent on click; the code reads
            // them by insertion position, with index 0 for button1, index 1 for button2 and so on.
            LinkedHashMap<String, String> buttons = items.get(position).getButtons();
            if (!buttons.isEmpty()) {
                // The branch is chosen by getButtonCount, not by the size of the map, and labels
                // are read by index, so the count must not exceed the number of keys. A count of
                // 0, or of more than 5, sets no button text or visibility.
                if (items.get(position).getButtonCount() == 1) {
                    remoteViews.setViewVisibility(R.id.button1, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.button2, View.GONE);
                    remoteViews.setViewVisibility(R.id.button3, View.GONE);
                    remoteViews.setViewVisibility(R.id.button4, View.GONE);
                    remoteViews.setViewVisibility(R.id.button5, View.GONE);
                    remoteViews.setTextViewText(R.id.button1, buttons.keySet().toArray()[0].toString());

                    Intent intent1 = new Intent();
                    intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent1.putExtra("Widget_button_click", buttons.get(buttons.keySet().toArray()[0].toString()));
                    // In the one-button case fromWidget carries the task name; every multi-button
                    // branch sends "yes" instead.
                    intent1.putExtra("fromWidget", items.get(position).getTaskName());
                    // Multiplying by 1000 turns kilometres into metres. A distance of 0.08 gives
                    // 80 and attaches the arrival time saved under "startDateTimeGeoFence"; 0.2
                    // gives 200 and sends an empty string. Every button in every branch applies
                    // this same test.
                    if (items.get(position).getDistance() * 1000 <= 100)
                        intent1.putExtra("arrival_time", appPrefs.getString("startDateTimeGeoFence"));
                    else
                        intent1.putExtra("arrival_time", "");
                    // A fill-in intent only adds extras. The host merges it into the list's
                    // pending-intent template, flags included, before anything is launched.
                    remoteViews.setOnClickFillInIntent(R.id.button1, intent1);
                } else if (items.get(position).getButtonCount() == 2) {
                    // Two buttons: button1 and button2 take keys 0 and 1 and their values, and the
                    // other three are hidden.
                    remoteViews.setViewVisibility(R.id.button1, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.button2, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.button3, View.GONE);
                    remoteViews.setViewVisibility(R.id.button4, View.GONE);
                    remoteViews.setViewVisibility(R.id.button5, View.GONE);
                    for (Object itemKey : buttons.keySet()) {
                        remoteViews.setTextViewText(R.id.button1, buttons.keySet().toArray()[0].toString());
                        remoteViews.setTextViewText(R.id.button2, buttons.keySet().toArray()[1].toString());
                    }

                    // Same extras as in the one-button case except fromWidget; each button's
                    // intent carries the value of the key at its own index.
                    Intent intent1View = new Intent();
                    intent1View.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent1View.putExtra("Widget_button_click", buttons.get(buttons.keySet().toArray()[0].toString()));
                    intent1View.putExtra("fromWidget", "yes");
                    if (items.get(position).getDistance() * 1000 <= 100)
                        intent1View.putExtra("arrival_time", appPrefs.getString("startDateTimeGeoFence"));
                    else
                        intent1View.putExtra("arrival_time", "");
                    remoteViews.setOnClickFillInIntent(R.id.button1, intent1View);

                    Intent intent1View1 = new Intent();
                    intent1View1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent1View1.putExtra("Widget_button_click", buttons.get(buttons.keySet().toArray()[1].toString()));
                    intent1View1.putExtra("fromWidget", "yes");
                    if (items.get(position).getDistance() * 1000 <= 100)
                        intent1View1.putExtra("arrival_time", appPrefs.getString("startDateTimeGeoFence"));
                    else
                        intent1View1.putExtra("arrival_time", "");
                    remoteViews.setOnClickFillInIntent(R.id.button2, intent1View1);

                } else if (items.get(position).getButtonCount() == 3) {
                    // Three buttons: button1 to button3 take keys 0 to 2 with their values, and
                    // button4 and button5 are hidden.
                    remoteViews.setViewVisibility(R.id.button1, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.button2, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.button3, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.button4, View.GONE);
                    remoteViews.setViewVisibility(R.id.button5, View.GONE);
                    remoteViews.setTextViewText(R.id.button1, buttons.keySet().toArray()[0].toString());
                    remoteViews.setTextViewText(R.id.button2, buttons.keySet().toArray()[1].toString());
                    remoteViews.setTextViewText(R.id.button3, buttons.keySet().toArray()[2].toString());

                    Intent intent2View = new Intent();
                    intent2View.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent2View.putExtra("Widget_button_click", buttons.get(buttons.keySet().toArray()[0].toString()));
                    intent2View.putExtra("fromWidget", "yes");
                    if (items.get(position).getDistance() * 1000 <= 100)
                        intent2View.putExtra("arrival_time", appPrefs.getString("startDateTimeGeoFence"));
                    else
                        intent2View.putExtra("arrival_time", "");
                    remoteViews.setOnClickFillInIntent(R.id.button1, intent2View);

                    Intent intent1View1 = new Intent();
                    intent1View1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent1View1.putExtra("Widget_button_click", buttons.get(buttons.keySet().toArray()[1].toString()));
                    intent1View1.putExtra("fromWidget", "yes");
                    if (items.get(position).getDistance() * 1000 <= 100)
                        intent1View1.putExtra("arrival_time", appPrefs.getString("startDateTimeGeoFence"));
                    else
                        intent1View1.putExtra("arrival_time", "");
                    remoteViews.setOnClickFillInIntent(R.id.button2, intent1View1);

                    Intent intent2View2 = new Intent();
                    intent2View2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent2View2.putExtra("Widget_button_click", buttons.get(buttons.keySet().toArray()[2].toString()));
                    intent2View2.putExtra("fromWidget", "yes");
                    if (items.get(position).getDistance() * 1000 <= 100)
                        intent2View2.putExtra("arrival_time", appPrefs.getString("startDateTimeGeoFence"));
                    else
                        intent2View2.putExtra("arrival_time", "");
                    remoteViews.setOnClickFillInIntent(R.id.button3, intent2View2);
                } else if (items.get(position).getButtonCount() == 4) {
                    // Four buttons: button1 to button4 take keys 0 to 3, and only button5 is
                    // hidden.
                    remoteViews.setViewVisibility(R.id.button1, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.button2, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.button3, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.button4, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.button5, View.GONE);
                    remoteViews.setTextViewText(R.id.button1, buttons.keySet().toArray()[0].toString());
                    remoteViews.setTextViewText(R.id.button2, buttons.keySet().toArray()[1].toString());
                    remoteViews.setTextViewText(R.id.button3, buttons.keySet().toArray()[2].toString());
                    remoteViews.setTextViewText(R.id.button4, buttons.keySet().toArray()[3].toString());

                    Intent intent2View = new Intent();
                    intent2View.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent2View.putExtra("Widget_button_click", buttons.get(buttons.keySet().toArray()[0].toString()));
                    intent2View.putExtra("fromWidget", "yes");
                    if (items.get(position).getDistance() * 1000 <= 100)
                        intent2View.putExtra("arrival_time", appPrefs.getString("startDateTimeGeoFence"));
                    else
                        intent2View.putExtra("arrival_time", "");
                    remoteViews.setOnClickFillInIntent(R.id.button1, intent2View);

                    Intent intent1View1 = new Intent();
                    intent1View1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent1View1.putExtra("Widget_button_click", buttons.get(buttons.keySet().toArray()[1].toString()));
                    intent1View1.putExtra("fromWidget", "yes");
                    if (items.get(position).getDistance() * 1000 <= 100)
                        intent1View1.putExtra("arrival_time", appPrefs.getString("startDateTimeGeoFence"));
                    else
                        intent1View1.putExtra("arrival_time", "");
                    remoteViews.setOnClickFillInIntent(R.id.button2, intent1View1);

                    Intent intent2View2 = new Intent();
                    intent2View2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent2View2.putExtra("Widget_button_click", buttons.get(buttons.keySet().toArray()[2].toString()));
                    intent2View2.putExtra("fromWidget", "yes");
                    if (items.get(position).getDistance() * 1000 <= 100)
                        intent2View2.putExtra("arrival_time", appPrefs.getString("startDateTimeGeoFence"));
                    else
                        intent2View2.putExtra("arrival_time", "");
                    remoteViews.setOnClickFillInIntent(R.id.button3, intent2View2);

                    Intent intent3View2 = new Intent();
                    intent3View2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent3View2.putExtra("Widget_button_click", buttons.get(buttons.keySet().toArray()[3].toString()));
                    intent3View2.putExtra("fromWidget", "yes");
                    if (items.get(position).getDistance() * 1000 <= 100)
                        intent3View2.putExtra("arrival_time", appPrefs.getString("startDateTimeGeoFence"));
                    else
                        intent3View2.putExtra("arrival_time", "");
                    remoteViews.setOnClickFillInIntent(R.id.button4, intent3View2);
                } else if (items.get(position).getButtonCount() == 5) {
                    // Five buttons: every button is shown, with keys 0 to 4 in insertion order.
                    remoteViews.setViewVisibility(R.id.button1, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.button2, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.button3, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.button4, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.button5, View.VISIBLE);
                    remoteViews.setTextViewText(R.id.button1, buttons.keySet().toArray()[0].toString());
                    remoteViews.setTextViewText(R.id.button2, buttons.keySet().toArray()[1].toString());
                    remoteViews.setTextViewText(R.id.button3, buttons.keySet().toArray()[2].toString());
                    remoteViews.setTextViewText(R.id.button4, buttons.keySet().toArray()[3].toString());
                    remoteViews.setTextViewText(R.id.button5, buttons.keySet().toArray()[4].toString());

                    Intent intent2View = new Intent();
                    intent2View.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent2View.putExtra("Widget_button_click", buttons.get(buttons.keySet().toArray()[0].toString()));
                    intent2View.putExtra("fromWidget", "yes");
                    if (items.get(position).getDistance() * 1000 <= 100)
                        intent2View.putExtra("arrival_time", appPrefs.getString("startDateTimeGeoFence"));
                    else
                        intent2View.putExtra("arrival_time", "");
                    remoteViews.setOnClickFillInIntent(R.id.button1, intent2View);

                    Intent intent1View1 = new Intent();
                    intent1View1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent1View1.putExtra("Widget_button_click", buttons.get(buttons.keySet().toArray()[1].toString()));
                    intent1View1.putExtra("fromWidget", "yes");
                    if (items.get(position).getDistance() * 1000 <= 100)
                        intent1View1.putExtra("arrival_time", appPrefs.getString("startDateTimeGeoFence"));
                    else
                        intent1View1.putExtra("arrival_time", "");
                    remoteViews.setOnClickFillInIntent(R.id.button2, intent1View1);

                    Intent intent2View2 = new Intent();
                    intent2View2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent2View2.putExtra("Widget_button_click", buttons.get(buttons.keySet().toArray()[2].toString()));
                    intent2View2.putExtra("fromWidget", "yes");
                    if (items.get(position).getDistance() * 1000 <= 100)
                        intent2View2.putExtra("arrival_time", appPrefs.getString("startDateTimeGeoFence"));
                    else
                        intent2View2.putExtra("arrival_time", "");
                    remoteViews.setOnClickFillInIntent(R.id.button3, intent2View2);

                    Intent intent3View2 = new Intent();
                    intent3View2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent3View2.putExtra("Widget_button_click", buttons.get(buttons.keySet().toArray()[3].toString()));
                    intent3View2.putExtra("fromWidget", "yes");
                    if (items.get(position).getDistance() * 1000 <= 100)
                        intent3View2.putExtra("arrival_time", appPrefs.getString("startDateTimeGeoFence"));
                    else
                        intent3View2.putExtra("arrival_time", "");
                    remoteViews.setOnClickFillInIntent(R.id.button4, intent3View2);

                    Intent intent4View2 = new Intent();
                    intent4View2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent4View2.putExtra("Widget_button_click", buttons.get(buttons.keySet().toArray()[4].toString()));
                    intent4View2.putExtra("fromWidget", "yes");
                    if (items.get(position).getDistance() * 1000 <= 100)
                        intent4View2.putExtra("arrival_time", appPrefs.getString("startDateTimeGeoFence"));
                    else
                        intent4View2.putExtra("arrival_time", "");
                    remoteViews.setOnClickFillInIntent(R.id.button5, intent4View2);
                }
            }

            // A tap on the task name uses the extra key "widget_list_clicks" rather than the
            // buttons' "Widget_button_click", and it carries no arrival_time.
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Tapping the task name sends the first button's value, if there is one.
            intent.putExtra("widget_list_clicks", buttons.isEmpty() ? null : buttons.get(buttons.keySet().toArray()[0].toString()));
            intent.putExtra("fromWidget", "yes");
            remoteViews.setOnClickFillInIntent(R.id.tvCallPlanningWidgetItemTaskNameLabel, intent);
        } else {
            Timber.d("position : " + position + " callPlanningWidgetListDataModelList.size() : " + items.size());
            return null;
        }

        return remoteViews;
    }

    @Override
    public int getViewTypeCount() {
        Timber.d("");
        // Every row, the placeholder included, uses call_planning_widget_list_item.
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        Timber.d("");
        return true;
    }

    @Override
    public void onCreate() {
        Timber.d("Gets Created");
        // Parses the stored list without sorting or filtering; onDataSetChanged reshapes it before
        // rows are read. An empty stored value parses to null, which leaves items null.
        prefs = context.getSharedPreferences("callPlanningWidgetData", Context.MODE_PRIVATE);
        gson = new Gson();
        appPrefs = new AppPreferences(context);
        String ven = prefs.getString("callPlanningWidgetList", "");
        Type type = new TypeToken<List<CallPlanningWidgetItem>>() {
        }.getType();
        items = gson.fromJson(ven, type);
    }

    @Override
    public void onDataSetChanged() {
        Timber.d("Inside: onDataSetChanged");
        // Empties the per-pass lists before anything else, leaving finalItems and seenSrNos
        // intact.
        clearLists();
        // The reads below run under this process's own identity rather than the caller's, until
        // the saved identity is restored at the end.
        final long identityToken = Binder.clearCallingIdentity();
        appPrefs = new AppPreferences(context);
        prefs = context.getSharedPreferences("callPlanningWidgetData", Context.MODE_PRIVATE);
        gson = new Gson();
        Timber.d("Widget:Gets Updated");
        // An empty value skips parsing, sorting and filtering altogether, so items keeps its
        // earlier contents.
        listJson = prefs.getString("callPlanningWidgetList", "");
        if (!"".equalsIgnoreCase(listJson)) {
            Type typeImageFilePath = new TypeToken<List<CallPlanningWidgetItem>>() {
            }.getType();
            // Gson builds new item objects on every refresh, so none of them is the same instance
            // as an object already in finalItems from an earlier pass.
            items = gson.fromJson(listJson, typeImageFilePath);
            // Sort by distance, then by sort key
            Collections.sort(items, new Comparator<CallPlanningWidgetItem>() {
                @Override
                public int compare(CallPlanningWidgetItem lhs, CallPlanningWidgetItem rhs) {
                    // Nearest first, with equal distances ordered by ascending sort key. For two
                    // items at 0.5 with keys 7 and 3, the key-3 item comes first.
                    Double L = lhs.getDistance();
                    Double R = rhs.getDistance();
                    Long sortKeyL = lhs.getSortKey();
                    Long sortKeyR = rhs.getSortKey();
                    if (L.compareTo(R) < 0)
                        return -1;
                    else if (L.compareTo(R) > 0)
                        return 1;
                    else if(sortKeyL.compareTo(sortKeyR) < 0)
                        return -1;
                    else if (sortKeyL.compareTo(sortKeyR) > 0)
                        return 1;
                    else
                        return 0;
                }
            });
            double distance = 0;
            // A non-zero defaultDistance skips the day filter below, so the whole sorted list is
            // shown.
            distance = appPrefs.getLongAsDouble("defaultDistance");
            // Both values are read once per refresh; a later-day item is taken only while the
            // counter is below TotalListItems.
            int viewmoreClickcounter = (int) appPrefs.getInt("ViewMoreClickCounter");
            int totItems = (int) appPrefs.getInt("TotalListItems");
            int i;
            if (distance == 0) {
                for (i = 0; i < items.size(); i++) {
                    CallPlanningWidgetItem itemAt = items.get(i);
                    // Formatting as yyyyMMdd and parsing the digits gives a number per calendar
                    // day in the default time zone, in date order. For example, the 5th of March
                    // 2024 formats as 20240305. An item without a start time has no day and is
                    // left out.
                    SimpleDateFormat currentdate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                    long date;
                    try {
                        // Text that is not a whole number of milliseconds, such as "00:00", also
                        // throws here, and that item is skipped.
                        date = Long.parseLong(currentdate.format(Long.parseLong(itemAt.getStartTime())));
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    Timber.d("storedDate " + date);
                    // Recomputed for each item, so items checked after midnight during a pass are
                    // compared against the new day.
                    long currentdtaetime = Long.parseLong(currentdate.format(System.currentTimeMillis()));
                    Timber.d("currentDate : " + currentdtaetime);
                    // A sync click drops the rows collected so far, from this pass and earlier
                    // ones, and resets the flag. It is checked once per item but only fires once.
                    if (appPrefs.getBoolean("cp_is_sync_clicked_key", false)) {
                        todayItems.clear();
                        finalItems.clear();
                        seenSrNos.clear();
                        appPrefs.putBoolean("cp_is_sync_clicked_key", false);
                    }

                    Timber.d("SRNo: " + items.get(i).getSrNo());
                    // Items dated today are kept whatever the view-more counter holds.
                    if (date == currentdtaetime) {

                        // Serial numbers are compared by value, so an item collected since the
                        // last sync, even in an earlier refresh, is not collected again.
                        if (!seenSrNos.contains(items.get(i).getSrNo())) {
                            seenSrNos.add(items.get(i).getSrNo());
                            todayItems.add(itemAt);
                            Timber.d("if %s", String.valueOf(seenSrNos.size()));
                            // Each match pushes all of todayItems down the chain again, so
                            // finalItems gathers the same objects several times. After matches a
                            // then b it holds a, a, a, a, b, and the rebuild after the loop keeps
                            // one of each.
                            uniqueItems.addAll(todayItems);
                            accumulatedItems.addAll(uniqueItems);
                            finalItems.addAll(accumulatedItems);
                        }


                    } else if (viewmoreClickcounter < totItems && date > currentdtaetime && (date == getSelectedDate())
                            && !seenSrNos.contains(items.get(i).getSrNo())) {
                        // Reached for an item on a later day that equals getSelectedDate, with the
                        // counter below TotalListItems and its serial number not yet seen.
                        // getSelectedDate runs only when the earlier conditions hold, because &&
                        // stops at the first false one.
                        seenSrNos.add(items.get(i).getSrNo());
                        Timber.d("else if %s", String.valueOf(seenSrNos.size()));
                        Timber.d("viewMoreClickCounter < totalListItems && storedDate > currentDate && storedDate == getSelectedDate()");
                        // This log line calls getSelectedDate a second time.
                        Timber.d(viewmoreClickcounter + " < " + totItems + " && " + date + " > " + currentdtaetime + " && " + date + " == " + getSelectedDate());
                        todayItems.add(itemAt);
                        uniqueItems.addAll(todayItems);
                        accumulatedItems.addAll(uniqueItems);
                        finalItems.addAll(accumulatedItems);
                    }

                }
                // items is rebuilt from finalItems, keeping first occurrences in order. Rows from
                // earlier refreshes since the last sync stay in this result.
                items.clear();
                // contains compares by identity because CallPlanningWidgetItem has no equals, so
                // this drops repeated instances only, not separate objects with equal data.
                for (int p = 0; p < finalItems.size(); p++) {
                    if (!items.contains(finalItems.get(p)))
                        items.add(finalItems.get(p));
                }
                // Sorts by sort key alone. Collections.sort is stable, so items with equal keys
                // keep their relative order from finalItems.
                Collections.sort(items, new Comparator<CallPlanningWidgetItem>() {
                    @Override
                    public int compare(CallPlanningWidgetItem lhs, CallPlanningWidgetItem rhs) {

                        Long sortKeyL = lhs.getSortKey();
                        Long sortKeyR = rhs.getSortKey();
                        if (sortKeyL.compareTo(sortKeyR) < 0)
                            return -1;
                        else if (sortKeyL.compareTo(sortKeyR) > 0)
                            return 1;
                        else
                            return 0;
                    }
                });


            }
        }
        // Reached when items is still null, for example when the stored list has been empty since
        // onCreate. The lone item with hasRecord false is what getViewAt shows as "No Record
        // Found".
        if(items == null){
            items = new ArrayList<CallPlanningWidgetItem>();
            CallPlanningWidgetItem callPlanningWidgetItem = new CallPlanningWidgetItem();
            callPlanningWidgetItem.setHasRecord(false);
            items.add(callPlanningWidgetItem);
        }
        // Puts back the caller identity that was saved at the start of the method.
        Binder.restoreCallingIdentity(identityToken);
    }

    @Override
    public void onDestroy() {
        // Nothing is released here; the lists are simply dropped along with the instance.
        Timber.d("");
    }

    /**
     * Decodes an item's Base64 image and scales it to 120 by 120 pixels for the row preview.
     */
    public Bitmap decodeBase64Bitmap(String image_base64) {
        Timber.d("getBitmapImageFromString: ");
        // If decoding throws, the empty array remains, BitmapFactory yields null for it, and
        // resizeBitmap passes that null through.
        byte[] decodedString=new byte[0];
        try {
            decodedString = Base64.decode(image_base64.getBytes(), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        // resize
        Bitmap resizedDecodedByte = resizeBitmap(decodedByte, 120, 120);
        return resizedDecodedByte;
    }
    /**
     * Resizes bitmap
     *
     * @param bm        bitmap to resize
     * @param newWidth  new width of the bitmap
     * @param newHeight new height of the bitmap
     * @return rezized bitmap
     */

    public Bitmap resizeBitmap(Bitmap bm, int newWidth, int newHeight) {
        Timber.d("getResizedBitmap: ");
        Bitmap resizedBitmap = null;
        if(bm != null) {
            int width = bm.getWidth();
            int height = bm.getHeight();
            // Each axis scales on its own: a 240 by 60 bitmap gets factors 0.5 and 2.0 and comes
            // out 120 by 120.
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;
            // CREATE A MATRIX FOR THE MANIPULATION
            Matrix matrix = new Matrix();
            // RESIZE THE BIT MAP
            matrix.postScale(scaleWidth, scaleHeight);

            // "RECREATE" THE NEW BITMAP
            resizedBitmap = Bitmap.createBitmap(
                    bm, 0, 0, width, height, matrix, false);
            bm.recycle();
        }
        return resizedBitmap;
    }
}
