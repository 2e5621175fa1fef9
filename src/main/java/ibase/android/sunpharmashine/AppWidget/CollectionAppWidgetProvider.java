/*
 * Runs the home-screen collection widget. onUpdate builds a RemoteViews for each placed instance
 * with three tap targets: the distance setting service, a refresh broadcast and the face-detect
 * screen. It also fills a list from MyWidgetRemoteViewsService, whose rows open BaseE12 through
 * one shared pending-intent template. requestUpdate lets other components ask for a redraw by
 * sending this provider an explicit update broadcast. onReceive turns any update broadcast into a
 * data-changed notice for the list of every placed instance, then hands the broadcast to the base
 * class.
 */
package ibase.android.sunpharmashine.AppWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import ibase.android.sunpharmashine.BaseE12;
import ibase.android.sunpharmashine.R;
import ibase.android.sunpharmashine.facedetect.FaceDetectActivity;

public class CollectionAppWidgetProvider extends AppWidgetProvider {

        /**
         * The explicit component sends the broadcast only to this provider. It carries no widget
         * ids, so onReceive looks them up itself.
         */
        public static void requestUpdate(Context context) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setComponent(new ComponentName(context, CollectionAppWidgetProvider.class));
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any update broadcast, the system's own included, marks the list data of every instance
        // of this provider as changed. That makes the list's RemoteViewsFactory run
        // onDataSetChanged and reload its rows.
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, CollectionAppWidgetProvider.class);
            mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.widgetListView);
        }
        // The base class routes the broadcast on to onUpdate or the other lifecycle callbacks.
        super.onReceive(context, intent);
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget id gets its own RemoteViews, built from scratch with the same click wiring.
        for (int i = 0; i < appWidgetIds.length; i++) {

            // Updating the widget with View Operations.
            // And the remote collection adapter view gets set next.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.collection_widget);

            // Tapping the distance limiter starts SettingOverLayService, which shows the floating
            // distance editor.
            Intent serviceIntent = new Intent(context, SettingOverLayService.class);
            PendingIntent distancePendingIntent = PendingIntent.getService(context, 0, serviceIntent, 1);
            views.setOnClickPendingIntent(R.id.widgitDistanceLimiter, distancePendingIntent);

            Intent intent = new Intent();
            intent.setAction("android.custom.refresh.widget");


            // From Android O, implicit broadcasts to manifest receivers are restricted, so the
            // refresh tap names WidgetRefreshBroadcast directly. Older versions send the custom
            // action string built above instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intentService = new Intent(context, WidgetRefreshBroadcast.class);
                PendingIntent pendingIntentService = PendingIntent.getBroadcast(context, 1001, intentService, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.refresh, pendingIntentService);

            } else {
                PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, 1001, intent,  PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.refresh, refreshPendingIntent);
            }

            // Tapping the face-detect icon opens FaceDetectActivity.
            Intent navigatetoFaceDetect = new Intent(context, FaceDetectActivity.class);
            PendingIntent faceDetectPendingIntent = PendingIntent.getActivity(context, 0, navigatetoFaceDetect, 0);
            views.setOnClickPendingIntent(R.id.faceDetect, faceDetectPendingIntent);


            appWidgetManager.updateAppWidget(appWidgetIds[i], views);

            // Here we setup the intent which points to the service which will
            // provide the views for this collection.
            Intent widgetService = new Intent(context, MyWidgetRemoteViewsService.class);

            // The list's rows come from MyWidgetRemoteViewsService, which hands out a
            // WidgetListFactory.
            views.setRemoteAdapter(R.id.widgetListView, widgetService);

            // Create an intent to launch Base Activity
            Intent viewIntent = new Intent(context, BaseE12.class);
            // CLEAR_TOP brings a running BaseE12 to the front and closes the activities above it,
            // instead of stacking a new copy.
            viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent viewPendingIntent = PendingIntent.getActivity(context, 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            appWidgetManager.updateAppWidget(appWidgetIds[i], views);
            // Rows in a collection cannot hold their own pending intents, so the list uses this
            // template. Each row's fill-in intent is merged into it when the row is tapped.
            views.setPendingIntentTemplate(R.id.widgetListView, viewPendingIntent);
            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetIds[i], views);
        }
    }

}
