/*
 * Drives a home-screen widget that shows a call-planning list with refresh and view-more buttons.
 * updateWidget wires both buttons to broadcasts back to this provider, backs the list with
 * CallPlanningWidgetRemoteViewsService, and makes row clicks open BaseE12. onReceive handles those
 * broadcasts. A refresh or widget update shows view-more when a saved list exists and tells every
 * instance to reload its list. A view-more tap raises a click counter kept in AppPreferences,
 * capped by a stored total, and then requests the same reload. This class reads the saved JSON
 * list only to decide whether view-more shows.
 */
package ibase.android.sunpharmashine.callplanningappwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.valvotix.prefs.AppPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ibase.android.sunpharmashine.BaseE12;
import ibase.android.sunpharmashine.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import timber.log.Timber;

/**
 * Implementation of App Widget functionality.
 */
public class CallPlanningAppWidgetProvider extends AppWidgetProvider {

    /**
     * Partial update built in onReceive. It is assigned only when the saved list has items, and no
     * partial update is sent while it is null.
     */
    private RemoteViews remoteViews;

    AppPreferences prefs;

    /**
     * Counts the saved list items. A missing preference yields the default "", which Gson parses
     * to null, so the count is 0.
     */
    private int getListCount(Context context) {
        List<CallPlanningWidgetItem> callPlanningWidgetItems = loadSavedList(context);
        if (callPlanningWidgetItems == null)
            return 0;
        return callPlanningWidgetItems.size();
    }

    /**
     * Builds the full widget view for one instance. Both buttons use request code 1001 but
     * different actions, so they get separate PendingIntents, and FLAG_UPDATE_CURRENT refreshes
     * their extras on each call.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.call_planning_app_widget);

        //// xml click listener to refresh widget
        Intent onClickToRefreshIntent = new Intent(context, CallPlanningAppWidgetProvider.class);
        onClickToRefreshIntent.setAction("com.example.android.stackwidget.TOAST_ACTION");
        onClickToRefreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        onClickToRefreshIntent.putExtra("com.example.android.stackwidget.EXTRA_ITEM", R.id.ivCallPlanningWidgetRefresh);
        PendingIntent onClickPendingIntentToRefresh = PendingIntent.getBroadcast(context, 1001, onClickToRefreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ivCallPlanningWidgetRefresh, onClickPendingIntentToRefresh);

        //// xml click listener for viewmore
        Intent onClickIntentForViewMore = new Intent(context, CallPlanningAppWidgetProvider.class);
        onClickIntentForViewMore.setAction("com.example.android.stackwidget.VIEW_MORE");
        onClickIntentForViewMore.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        onClickIntentForViewMore.putExtra("com.example.android.stackwidget.EXTRA_ITEM", R.id.btnCallPlanningWidgetViewMore);
        PendingIntent onClickPendingIntentForViewMore = PendingIntent.getBroadcast(context, 1001, onClickIntentForViewMore,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btnCallPlanningWidgetViewMore, onClickPendingIntentForViewMore);

        appWidgetManager.updateAppWidget(appWidgetId, views);

        views.setRemoteAdapter(R.id.lvCallPlanningWidget, new Intent(context, CallPlanningWidgetRemoteViewsService.class));

        ////// Create an Intent to launch BaseE12
        Intent launchMainIntent = new Intent(context, BaseE12.class);
        // CLEAR_TOP closes any activities above an existing BaseE12 in its task.
        launchMainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent launchMainPendingIntent = PendingIntent.getActivity(context, 0, launchMainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        appWidgetManager.updateAppWidget(appWidgetId, views);

        //// Set the PendingIntent template for the list
        views.setPendingIntentTemplate(R.id.lvCallPlanningWidget, launchMainPendingIntent);

        // Each updateAppWidget pushes the views as they stand at that moment. This last call
        // carries both buttons, the list adapter and the row click template together.
        appWidgetManager.updateAppWidget(appWidgetId, views);

    }

    /**
     * Reads the list stored as JSON under callPlanningWidgetList and returns null when nothing is
     * stored.
     */
    private ArrayList<CallPlanningWidgetItem> loadSavedList(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("callPlanningWidgetData", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPreferences.getString("callPlanningWidgetList", "");
        Type type = new TypeToken<java.util.List<CallPlanningWidgetItem>>(){}.getType();
        ArrayList<CallPlanningWidgetItem> callPlanningWidgetItems = gson.fromJson(json, type);
        return callPlanningWidgetItems;
    }


    /**
     * Sends ACTION_APPWIDGET_UPDATE addressed only to this provider and without widget ids, so it
     * is handled in onReceive's update case.
     */
    private static void sendUpdateBroadcast(Context context) {
        Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ComponentName componentName = new ComponentName(context, CallPlanningAppWidgetProvider.class);
        updateIntent.setComponent(componentName);
        context.sendBroadcast(updateIntent);
    }

    public static void requestUpdate(Context context) {
        Timber.d("");
        sendUpdateBroadcast(context);
    }

    /**
     * Runs when the first instance is added. It resets ViewMoreClickCounter to the stored initial
     * value and clears the lists of a newly built factory, clearing items only when that list is
     * non-null.
     */
    @Override
    public void onEnabled(Context context) {
        AppPreferences prefs = new AppPreferences(context);

        CallPlanningWidgetFactory callPlanningWidgetFactory = new CallPlanningWidgetFactory(context);

        int defaultViewMoreClickCounter = (int) prefs.getInt("cp_view_more_intial_click_counter");
        prefs.putInt("ViewMoreClickCounter", defaultViewMoreClickCounter);
        if (callPlanningWidgetFactory.items != null)
            callPlanningWidgetFactory.items.clear();
        callPlanningWidgetFactory.todayItems.clear();
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("action: %s", intent.getAction());

        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case "com.example.android.stackwidget.TOAST_ACTION":

                    Toast.makeText(context, "Syncing finished", Toast.LENGTH_SHORT).show();

                    // This is the refresh button's broadcast. After the toast, a non-empty saved
                    // list makes view-more visible on every instance, and the list data is marked
                    // changed so each instance reloads its rows.
                    if (getListCount(context) > 0) {
                        Timber.d("TOAST_ACTION getListCount(context): %s", getListCount(context));
                        remoteViews = new RemoteViews(context.getPackageName(), R.layout.call_planning_app_widget);
                        remoteViews.setViewVisibility(R.id.btnCallPlanningWidgetViewMore, View.VISIBLE);
                        Timber.d("TOAST_ACTION remoteViews.setViewVisibility(R.id.btnCallPlanningWidgetViewMore, View.VISIBLE);");
                    }

                    ComponentName provider = new ComponentName(context, CallPlanningAppWidgetProvider.class);
                    // remoteViews is only assigned when the list has items. It carries only the
                    // view-more change, so it is applied over the widget's wired views.
                    if (remoteViews != null)
                        mgr.partiallyUpdateAppWidget(mgr.getAppWidgetIds(provider), remoteViews);

                    mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(provider), R.id.lvCallPlanningWidget);
                    break;

                case "com.example.android.stackwidget.VIEW_MORE":
                    Timber.d("com.example.android.stackwidget.VIEW_MORE");

                    // The field is set here. onEnabled uses a local of the same name, so this
                    // class assigns the field nowhere else.
                    prefs = new AppPreferences(context);
                    int viewMoreClickCounter = (int) prefs.getInt("ViewMoreClickCounter");
                    int totalListItems = (int) prefs.getInt("TotalListItems");

                    // The counter grows by one per tap until it reaches TotalListItems. With a
                    // counter of 2 and a total of 5 it becomes 3, and once it equals 5, taps
                    // change nothing.
                    if (viewMoreClickCounter < totalListItems) {
                        Timber.d("viewMoreClickCounter < totalListItems");

                        // The sum is computed as a double, cast back and stored. The local read
                        // above still holds the old value, so the log shows the count from before
                        // the tap.
                        prefs.putInt("ViewMoreClickCounter", (int) (prefs.getInt("ViewMoreClickCounter") + 1.0));

                        Timber.d("viewMoreClickCounter: " + viewMoreClickCounter + " totalListItems: " + totalListItems);

                        // The new counter is saved before the update broadcast and the
                        // data-changed notice, so it is already stored when instances reload.
                        sendUpdateBroadcast(context);

                        ComponentName componentName = new ComponentName(context, CallPlanningAppWidgetProvider.class);
                        mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(componentName), R.id.lvCallPlanningWidget);

                    }
                    break;

                case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
                    Timber.d("Inside: %s", AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    // Works like the refresh case without the toast: it shows view-more when the
                    // saved list has items and reloads every instance's list.
                    if (getListCount(context) > 0) {
                        Timber.d("ACTION_APPWIDGET_UPDATE getListCount(context): %s", getListCount(context));
                        remoteViews = new RemoteViews(context.getPackageName(), R.layout.call_planning_app_widget);
                        remoteViews.setViewVisibility(R.id.btnCallPlanningWidgetViewMore, View.VISIBLE);
                        Timber.d("ACTION_APPWIDGET_UPDATE remoteViews.setViewVisibility(R.id.btnCallPlanningWidgetViewMore, View.VISIBLE);");
                    }

                    ComponentName thisWidget = new ComponentName(context, CallPlanningAppWidgetProvider.class);
                    if (remoteViews != null)
                        mgr.partiallyUpdateAppWidget(mgr.getAppWidgetIds(thisWidget), remoteViews);

                    mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(thisWidget), R.id.lvCallPlanningWidget);

                    break;
                default:

                    break;
            }
        }
        // AppWidgetProvider.onReceive dispatches the standard widget broadcasts to onUpdate,
        // onEnabled, onDisabled and the other callbacks, so it runs after every case, including
        // the custom actions it ignores.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
            Timber.d("");
        }
    }
}
