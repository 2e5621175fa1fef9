/*
 * Drives a home-screen expense widget with two layouts: a collection of items, and an amount-entry
 * screen with a numeric keypad and attach buttons. Every tap comes back as a broadcast to
 * onReceive, which branches on the intent action. TOAST_ACTION (a collection item tap) installs
 * the entry screen through updateWidget. The keypad actions go through handleCalcButton into
 * appendDigit or deleteDigit, and CLICK_ACTION saves the typed amount as a new ExpenseItem via
 * loadEntries and saveEntries, then restores the collection layout. The amount being typed lives
 * in the static input buffer, and keypad edits are partial updates that rely on updateWidget
 * having first sent the full entry layout with its click handlers.
 */
package com.valvotix.visioncomponent.Widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valvotix.ImageChooserActivity;
import com.valvotix.location.DrawableIds;
import com.valvotix.location.LayoutIds;
import com.valvotix.location.ViewIds;

import timber.log.Timber;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * App widget that shows a collection of expense entries and a keypad for
 * entering an amount. Entered expenses are stored as JSON in the default
 * shared preferences under "localdata".
 */
public class ExpenseAppWidgetProvider extends AppWidgetProvider {

    /**
     * Amount typed on the keypad, kept static so it outlives the receiver instance that handled
     * one tap. appendDigit caps it at 7 characters, and both TOAST_ACTION and updateWidget reset
     * it so each new entry starts empty.
     */
    static StringBuilder input = new StringBuilder();
    /**
     * Collection-layout views last built by onUpdate or the CLICK_ACTION branch; each of those
     * rebuilds it before use.
     */
    RemoteViews widgetViews;
    /**
     * Broadcast by a tap on a collection item through the template pending intent; onReceive
     * answers by showing the entry screen.
     */
    private final static String TOAST_ACTION = "com.example.android.stackwidget.TOAST_ACTION";
    /**
     * Broadcast by the Done button of the entry screen; onReceive answers by saving the typed
     * amount as a new entry.
     */
    private final static String CLICK_ACTION = "com.example.android.stackwidget.CLICK_ACTION";
    /**
     * Keypad actions, one per button so each button gets its own PendingIntent. handleCalcButton
     * picks the digit from the view id in EXTRA_ITEM_ID, not from the action.
     */
    private final static String CALC_ACTION_ONE = "com.example.android.stackwidget.CALC_ACTION_ONE";
    private final static String CALC_ACTION_TWO = "com.example.android.stackwidget.CALC_ACTION_TWO";
    private final static String CALC_ACTION_THREE = "com.example.android.stackwidget.CALC_ACTION_THREE";
    private final static String CALC_ACTION_FOUR = "com.example.android.stackwidget.CALC_ACTION_FOUR";
    private final static String CALC_ACTION_FIVE = "com.example.android.stackwidget.CALC_ACTION_FIVE";
    private final static String CALC_ACTION_SIX = "com.example.android.stackwidget.CALC_ACTION_SIX";
    private final static String CALC_ACTION_SEVEN = "com.example.android.stackwidget.CALC_ACTION_SEVEN";
    private final static String CALC_ACTION_EIGHT = "com.example.android.stackwidget.CALC_ACTION_EIGHT";
    private final static String CALC_ACTION_NINE = "com.example.android.stackwidget.CALC_ACTION_NINE";
    private final static String CALC_ACTION_ZERO = "com.example.android.stackwidget.CALC_ACTION_ZERO";
    private final static String CALC_ACTION_DOT = "com.example.android.stackwidget.CALC_ACTION_DOT";
    private final static String CALC_ACTION_BACKSAPCE = "com.example.android.stackwidget.CALC_ACTION_BACKSAPCE";
    /**
     * Action of the three attach-button intents that open ImageChooserActivity.
     */
    private final static String CHOOSE_IMAGE_ACTION = "choose_image_action";
    /**
     * Carries the chosen file path in the "images" extra; onReceive passes it to attachImage.
     */
    private final static String ACTION_IMAGE = "com.example.android.stackwidget.IMAGE_CHOOSER";
    /**
     * Set to "1", "2" or "3" on the ImageChooserActivity intents to tell which attach button was
     * pressed.
     */
    private final static String EXTRA_ITEM = "com.example.android.stackwidget.EXTRA_ITEM";
    /**
     * View id of the pressed keypad button, read by handleCalcButton to decide what to append or
     * delete.
     */
    private final static String EXTRA_ITEM_ID = "com.example.android.stackwidget.EXTRA_ITEM_ID";
    private final static String EXTRA_ITEM_NAME = "com.example.android.stackwidget.EXTRA_ITEM_NAME";
    /**
     * Item description; updateWidget shows it as the entry label and derives the initials from it.
     */
    private final static String EXTRA_ITEM_DESC = "com.example.android.stackwidget.EXTRA_ITEM_DESC";
    /**
     * Path of the last attached file, set by attachImage and written onto the newest entry by
     * saveEntries whenever it is not null.
     */
    String imagePath;

    /**
     * Starting at null means saveEntries leaves an entry's code alone unless attachImage has run
     * on this instance.
     */
    public ExpenseAppWidgetProvider() {
        imagePath = null;
    }

    @Override
    public void onDisabled(Context context) {
        // Called when the last instance of this widget is removed; it only shows a toast.
        Toast.makeText(context, "onDisabled", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEnabled(Context context) {
        // Called when the first instance of this widget is placed; it only shows a toast.
        Toast.makeText(context, "onEnabled", Toast.LENGTH_SHORT).show();
    }

    /**
     * Updates the widget when something changes, or when a button is tapped.
     *
     * @param context The application's environment.
     * @param intent  The Intent that triggered the broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Each branch below reads its own widget id from the intent and updates only that widget
        // through this manager.
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);

        Timber.d("ExpenseAppWidgetProvideonReceive: " + intent.getAction());
        if (intent.getAction().equals(TOAST_ACTION)) {
            // Unlike the other branches, a missing id falls back to 0 here rather than
            // INVALID_APPWIDGET_ID.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    0);
            // Cleared before switching screens so a half-typed amount from an earlier entry does
            // not carry over.
            input = new StringBuilder();
            updateWidget(context, mgr, appWidgetId, intent);
            Timber.d("updateAppWidget");

        } else if (intent.getAction().equals(CLICK_ACTION)) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            Timber.d("ExpenseAppWidgetProvideonReceive: " + intent.getIntExtra(EXTRA_ITEM_ID, 0));
            Timber.d("ExpenseAppWidgetProvideonReceive: " + input.toString());
            SharedPreferences localData = PreferenceManager.getDefaultSharedPreferences(context);
            if (intent != null) {
                // Each extra is null when absent; together with the typed amount they form the
                // saved ExpenseItem.
                String itemName = intent.hasExtra(EXTRA_ITEM_NAME) ? intent.getStringExtra(EXTRA_ITEM_NAME) : null;
                String itemDesc = intent.hasExtra(EXTRA_ITEM_DESC) ? intent.getStringExtra(EXTRA_ITEM_DESC) : null;
                String itemImage = intent.hasExtra("images") ? intent.getStringExtra("images") : null;
                // When the key already exists the new item is appended to the stored list;
                // loadEntries yields null if the stored JSON parses to null, so a fresh list is
                // started then.
                if (localData.contains("localdata")) {
                    List<ExpenseItem> data = loadEntries("localdata", context);
                    if (data == null)
                        data = new ArrayList<>();
                    // The amount is stored as the raw typed text, for example "12.5", not as a
                    // number.
                    data.add(new ExpenseItem(itemName, itemDesc, input.toString(), itemImage));
                    // saveEntries rewrites the whole list, so appending means load, add and store
                    // again.
                    saveEntries(data, "localdata", context);
                    Timber.d("ExpenseAppWidgetProvideonReceive: ARRAY EXIST");
                } else {
                    // First saved entry: a one-item list becomes the initial stored array.
                    List<ExpenseItem> itemList = new ArrayList<>();
                    itemList.add(new ExpenseItem(itemName, itemDesc, input.toString(), itemImage));
                    saveEntries(itemList, "localdata", context);
                    Timber.d("ExpenseAppWidgetProvideonReceive: ARRAY NOT EXIST");
                }
            }
            // Bind the collection to the remote views service that supplies its items
            Intent svcIntent = new Intent(context, ExpenseWidgetRemoteViewsService.class);
            svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // PendingIntent and adapter matching ignore extras, so putting the intent's URI form
            // in its data keeps each widget id's adapter intent distinct.
            svcIntent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            // A fresh collection layout, sent as a full update, replaces the entry screen that was
            // shown while typing.
            widgetViews = new RemoteViews(context.getPackageName(), LayoutIds.expense_app_widget_provider);
            widgetViews.setRemoteAdapter(ViewIds.gvExpWidget, svcIntent);

            Intent toastIntent = new Intent(context, ExpenseAppWidgetProvider.class);
            toastIntent.setAction(ExpenseAppWidgetProvider.TOAST_ACTION);
            toastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            // Shares request code 0 and TOAST_ACTION with the template from onUpdate, so the
            // system treats them as one PendingIntent and FLAG_UPDATE_CURRENT replaces its extras
            // with this widget id.
            PendingIntent toastPendingIntent = PendingIntent.getBroadcast(context, 0, toastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // A template lets every item in the collection broadcast TOAST_ACTION without a
            // separate PendingIntent per item.
            widgetViews.setPendingIntentTemplate(ViewIds.gvExpWidget, toastPendingIntent);
            mgr.updateAppWidget(appWidgetId, widgetViews);

        } else if (intent.getAction().equals(CALC_ACTION_ONE)) {
            // The keypad branches are identical; the action only selects the branch and
            // handleCalcButton works from EXTRA_ITEM_ID.
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            Timber.d("ExpenseAppWidgetProvideonReceive: " + intent.getIntExtra(EXTRA_ITEM_ID, 0));
            handleCalcButton(context, mgr, appWidgetId, intent);

        } else if (intent.getAction().equals(CALC_ACTION_TWO)) {
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            Timber.d("ExpenseAppWidgetProvideonReceive: " + intent.getIntExtra(EXTRA_ITEM_ID, 0));
            handleCalcButton(context, mgr, appWidgetId, intent);

        } else if (intent.getAction().equals(CALC_ACTION_THREE)) {
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            Timber.d("ExpenseAppWidgetProvideonReceive: " + intent.getIntExtra(EXTRA_ITEM_ID, 0));
            handleCalcButton(context, mgr, appWidgetId, intent);

        } else if (intent.getAction().equals(CALC_ACTION_FOUR)) {
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            Timber.d("ExpenseAppWidgetProvideonReceive: " + intent.getIntExtra(EXTRA_ITEM_ID, 0));
            handleCalcButton(context, mgr, appWidgetId, intent);

        } else if (intent.getAction().equals(CALC_ACTION_FIVE)) {
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            Timber.d("ExpenseAppWidgetProvideonReceive: " + intent.getIntExtra(EXTRA_ITEM_ID, 0));
            handleCalcButton(context, mgr, appWidgetId, intent);

        } else if (intent.getAction().equals(CALC_ACTION_SIX)) {
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            Timber.d("ExpenseAppWidgetProvideonReceive: " + intent.getIntExtra(EXTRA_ITEM_ID, 0));
            handleCalcButton(context, mgr, appWidgetId, intent);

        } else if (intent.getAction().equals(CALC_ACTION_SEVEN)) {
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            Timber.d("ExpenseAppWidgetProvideonReceive: " + intent.getIntExtra(EXTRA_ITEM_ID, 0));
            handleCalcButton(context, mgr, appWidgetId, intent);

        } else if (intent.getAction().equals(CALC_ACTION_EIGHT)) {
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            Timber.d("ExpenseAppWidgetProvideonReceive: " + intent.getIntExtra(EXTRA_ITEM_ID, 0));
            handleCalcButton(context, mgr, appWidgetId, intent);

        } else if (intent.getAction().equals(CALC_ACTION_NINE)) {
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            Timber.d("ExpenseAppWidgetProvideonReceive: " + intent.getIntExtra(EXTRA_ITEM_ID, 0));
            handleCalcButton(context, mgr, appWidgetId, intent);

        } else if (intent.getAction().equals(CALC_ACTION_ZERO)) {
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            Timber.d("ExpenseAppWidgetProvideonReceive: " + intent.getIntExtra(EXTRA_ITEM_ID, 0));
            handleCalcButton(context, mgr, appWidgetId, intent);

        } else if (intent.getAction().equals(CALC_ACTION_DOT)) {
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            Timber.d("ExpenseAppWidgetProvideonReceive: " + intent.getIntExtra(EXTRA_ITEM_ID, 0));
            handleCalcButton(context, mgr, appWidgetId, intent);

        } else if (intent.getAction().equals(CALC_ACTION_BACKSAPCE)) {
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            Timber.d("ExpenseAppWidgetProvideonReceive: " + intent.getIntExtra(EXTRA_ITEM_ID, 0));
            handleCalcButton(context, mgr, appWidgetId, intent);

        } else if (intent.getAction().equals(CHOOSE_IMAGE_ACTION)) {
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // The image path is forwarded to handleCalcButton only when imagePath is the empty
            // string; handleCalcButton attaches only if EXTRA_ITEM_ID names the attach button.
            if (imagePath.equals("")) {
                handleCalcButton(context, mgr, appWidgetId, intent);
            }

        } else if (intent.getAction().equals(ACTION_IMAGE)) {
            // The chosen path is shown as a toast, then applied to a fresh entry layout as a
            // partial update so the keypad state on screen stays.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

            Toast.makeText(context, intent.getStringExtra("images"), Toast.LENGTH_SHORT).show();
            attachImage(intent, mgr, appWidgetId, new RemoteViews(context.getPackageName(), LayoutIds.enter_expense), context);
        } else {
            // Framework broadcasts such as widget updates also arrive here and are logged as
            // "Error" before super handles them.
            Timber.d("Error");
        }

        // The base class turns framework widget broadcasts into calls to onUpdate, onEnabled and
        // onDisabled, so it must run for every action.
        super.onReceive(context, intent);
    }

    /**
     * Called in response to the ACTION_APPWIDGET_UPDATE and
     * ACTION_APPWIDGET_RESTORED broadcasts when this AppWidget provider is
     * being asked to provide RemoteViews for a set of AppWidgets.
     *
     * @param context          The application's environment.
     * @param appWidgetManager The AppWidgetManager that can be used to update
     *                         AppWidgets.
     * @param appWidgetIds     An array of the AppWidget identifiers that
     *                         should be updated.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // update each of the widgets with the remote adapter
        Timber.d("ExpenseAppWidgetProvideonUpdate: ");
        // Each widget gets three full updates; RemoteViews accumulates its actions, so the last
        // update carries the adapter, template, visibility and click handler together.
        for (int i = 0; i < appWidgetIds.length; ++i) {
            // This intent points to ExpenseWidgetRemoteViewsService, which
            // provides the views for this collection.
            Intent intent = new Intent(context, ExpenseWidgetRemoteViewsService.class);
            // The widget id goes both into an extra and, through the URI form, into the data so
            // the system keeps one adapter per widget.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            intent.setData(Uri.parse(intent
                    .toUri(Intent.URI_INTENT_SCHEME)));
            widgetViews = new RemoteViews(context.getPackageName(),
                    LayoutIds.expense_app_widget_provider);
            widgetViews.setRemoteAdapter(ViewIds.gvExpWidget, intent);
            // This first update installs only the remote adapter that feeds the collection.
            appWidgetManager.updateAppWidget(appWidgetIds[i], widgetViews);

            Intent toastIntent = new Intent(context,
                    ExpenseAppWidgetProvider.class);
            // Item taps in the collection come back as TOAST_ACTION broadcasts carrying this
            // widget id.
            toastIntent.setAction(ExpenseAppWidgetProvider.TOAST_ACTION);
            toastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    appWidgetIds[i]);
            intent.setData(Uri.parse(intent
                    .toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent toastPendingIntent = PendingIntent.getBroadcast(
                    context, 0, toastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            widgetViews.setPendingIntentTemplate(ViewIds.gvExpWidget,
                    toastPendingIntent);
            // Second update adds the item-tap template to the adapter already set.
            appWidgetManager.updateAppWidget(appWidgetIds[i], widgetViews);
            Timber.d("Toast Action");


            Intent openIntent = new Intent(context, ExpenseAppWidgetProvider.class);
            PendingIntent openPendingIntent = PendingIntent.getActivity(context, 11, openIntent, 0);

            // Makes the collection visible and wires the text view's tap before the final full
            // update.
            widgetViews.setViewVisibility(ViewIds.gvExpWidget, View.VISIBLE);
            widgetViews.setOnClickPendingIntent(ViewIds.textView, openPendingIntent);
            appWidgetManager.updateAppWidget(appWidgetIds[i], widgetViews);

        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Replaces a widget's layout with the entry screen and wires every button on it; must run
     * before any keypad broadcast, since the keypad sends only partial updates on top of this
     * layout.
     */
    void updateWidget(Context context, AppWidgetManager mgr, int appWidgetId, Intent intent) {
        RemoteViews rv = new RemoteViews(context.getPackageName(),
                LayoutIds.enter_expense);

        // Resets the amount for the new entry; the TOAST_ACTION branch also clears it before
        // calling here.
        input = new StringBuilder();

        Intent expSvcIntent = new Intent(context, ExpenseWidgetPlaceholder.class);
        expSvcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        expSvcIntent.setData(Uri.parse(expSvcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        // This overload binds the adapter to the given widget id, feeding the entry layout's
        // collection from ExpenseWidgetPlaceholder.
        rv.setRemoteAdapter(appWidgetId, ViewIds.gvExpWidget, expSvcIntent);

        Intent msgIntent = new Intent(context, ExpenseAppWidgetProvider.class);
        msgIntent.setAction(CLICK_ACTION);
        msgIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Name and description of the tapped item are copied onto the Done intent so the
        // CLICK_ACTION branch can build the saved ExpenseItem.
        msgIntent.putExtra(EXTRA_ITEM_NAME, intent.getStringExtra(EXTRA_ITEM_NAME));
        msgIntent.putExtra(EXTRA_ITEM_DESC, intent.getStringExtra(EXTRA_ITEM_DESC));
        // The CLICK_ACTION branch reads this id only to log it.
        msgIntent.putExtra(EXTRA_ITEM_ID, 24552);
        expSvcIntent.setData(Uri.parse(expSvcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        // Done and all keypad buttons share request code 1; their different actions keep them
        // separate PendingIntents, because matching compares actions.
        final PendingIntent msgPendingIntent = PendingIntent.getBroadcast(context, 1, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(ViewIds.tvEnterExpenseDone, msgPendingIntent);
        mgr.updateAppWidget(appWidgetId, rv);

        // The tapped item's description becomes the entry screen's label.
        rv.setTextViewText(ViewIds.tvEnterExpenseLabel, intent.getStringExtra(EXTRA_ITEM_DESC));
        mgr.updateAppWidget(appWidgetId, rv);
        String itemDesc = intent.getStringExtra(EXTRA_ITEM_DESC);
        String shortText = "";
        // Initials are the first character of each space-separated word, for example "Office
        // Supplies" gives "OS".
        for (String s : itemDesc.split(" ")) {
            shortText += s.charAt(0);
        }
        rv.setTextViewText(ViewIds.initials, shortText);
        Intent galleryIntent = new Intent(context, ImageChooserActivity.class);
        galleryIntent.setAction(CHOOSE_IMAGE_ACTION);
        galleryIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        galleryIntent.putExtra(EXTRA_ITEM, "1");
        // The three attach intents share one action and differ only in extras, which PendingIntent
        // matching ignores; the distinct request codes 9002, 9001 and 9003 keep
        // FLAG_UPDATE_CURRENT from giving all three buttons the last EXTRA_ITEM.
        PendingIntent galleryPendingIntent = PendingIntent.getActivity(context, 9002, galleryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(ViewIds.btnFileAttach, galleryPendingIntent);
        mgr.updateAppWidget(appWidgetId, rv);

        Intent cameraIntent = new Intent(context, ImageChooserActivity.class);
        cameraIntent.setAction(CHOOSE_IMAGE_ACTION);
        cameraIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        cameraIntent.putExtra(EXTRA_ITEM, "2");
        PendingIntent cameraPendingIntent = PendingIntent.getActivity(context, 9001, cameraIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(ViewIds.btnCamera, cameraPendingIntent);
        mgr.updateAppWidget(appWidgetId, rv);

        Intent pdfIntent = new Intent(context, ImageChooserActivity.class);
        pdfIntent.setAction(CHOOSE_IMAGE_ACTION);
        pdfIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        pdfIntent.putExtra(EXTRA_ITEM, "3");
        PendingIntent pdfPendingIntent = PendingIntent.getActivity(context, 9003, pdfIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(ViewIds.btnPdf, pdfPendingIntent);
        mgr.updateAppWidget(appWidgetId, rv);

        // Each keypad button follows this pattern: its own action, its own view id in
        // EXTRA_ITEM_ID, a broadcast back to this provider, and a full update that adds the
        // handler.
        Intent call_one = new Intent(context, ExpenseAppWidgetProvider.class);
        call_one.setAction(CALC_ACTION_ONE);
        call_one.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        call_one.putExtra(EXTRA_ITEM_ID, ViewIds.btnEnterExpenseOne);
        expSvcIntent.setData(Uri.parse(expSvcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        final PendingIntent calOnePendingIntent = PendingIntent.getBroadcast(context, 1, call_one,
                PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(ViewIds.btnEnterExpenseOne, calOnePendingIntent);
        mgr.updateAppWidget(appWidgetId, rv);

        Intent call_two = new Intent(context, ExpenseAppWidgetProvider.class);
        call_two.setAction(CALC_ACTION_TWO);
        call_two.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        call_two.putExtra(EXTRA_ITEM_ID, ViewIds.btnEnterExpenseTwo);
        expSvcIntent.setData(Uri.parse(expSvcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        final PendingIntent calTwoPendingIntent = PendingIntent.getBroadcast(context, 1, call_two,
                PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(ViewIds.btnEnterExpenseTwo, calTwoPendingIntent);
        mgr.updateAppWidget(appWidgetId, rv);

        Intent call_three = new Intent(context, ExpenseAppWidgetProvider.class);
        call_three.setAction(CALC_ACTION_THREE);
        call_three.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        call_three.putExtra(EXTRA_ITEM_ID, ViewIds.btnEnterExpenseThree);
        expSvcIntent.setData(Uri.parse(expSvcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        final PendingIntent calThreePendingIntent = PendingIntent.getBroadcast(context, 1, call_three,
                PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(ViewIds.btnEnterExpenseThree, calThreePendingIntent);
        mgr.updateAppWidget(appWidgetId, rv);

        Intent call_four = new Intent(context, ExpenseAppWidgetProvider.class);
        call_four.setAction(CALC_ACTION_FOUR);
        call_four.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        call_four.putExtra(EXTRA_ITEM_ID, ViewIds.btnEnterExpenseFour);
        expSvcIntent.setData(Uri.parse(expSvcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        final PendingIntent calFourPendingIntent = PendingIntent.getBroadcast(context, 1, call_four,
                PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(ViewIds.btnEnterExpenseFour, calFourPendingIntent);
        mgr.updateAppWidget(appWidgetId, rv);

        Intent call_five = new Intent(context, ExpenseAppWidgetProvider.class);
        call_five.setAction(CALC_ACTION_FIVE);
        call_five.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        call_five.putExtra(EXTRA_ITEM_ID, ViewIds.btnEnterExpenseFive);
        expSvcIntent.setData(Uri.parse(expSvcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        final PendingIntent calFivePendingIntent = PendingIntent.getBroadcast(context, 1, call_five,
                PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(ViewIds.btnEnterExpenseFive, calFivePendingIntent);
        mgr.updateAppWidget(appWidgetId, rv);

        Intent call_six = new Intent(context, ExpenseAppWidgetProvider.class);
        call_six.setAction(CALC_ACTION_SIX);
        call_six.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        call_six.putExtra(EXTRA_ITEM_ID, ViewIds.btnEnterExpenseSix);
        expSvcIntent.setData(Uri.parse(expSvcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        final PendingIntent calSixPendingIntent = PendingIntent.getBroadcast(context, 1, call_six,
                PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(ViewIds.btnEnterExpenseSix, calSixPendingIntent);
        mgr.updateAppWidget(appWidgetId, rv);

        Intent call_seven = new Intent(context, ExpenseAppWidgetProvider.class);
        call_seven.setAction(CALC_ACTION_SEVEN);
        call_seven.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        call_seven.putExtra(EXTRA_ITEM_ID, ViewIds.btnEnterExpenseSeven);
        expSvcIntent.setData(Uri.parse(expSvcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        final PendingIntent calSevenPendingIntent = PendingIntent.getBroadcast(context, 1, call_seven,
                PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(ViewIds.btnEnterExpenseSeven, calSevenPendingIntent);

        mgr.updateAppWidget(appWidgetId, rv);

        Intent call_eight = new Intent(context, ExpenseAppWidgetProvider.class);
        call_eight.setAction(CALC_ACTION_EIGHT);
        call_eight.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        call_eight.putExtra(EXTRA_ITEM_ID, ViewIds.btnEnterExpenseEight);
        expSvcIntent.setData(Uri.parse(expSvcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        final PendingIntent calEightPendingIntent = PendingIntent.getBroadcast(context, 1, call_eight,
                PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(ViewIds.btnEnterExpenseEight, calEightPendingIntent);
        mgr.updateAppWidget(appWidgetId, rv);

        Intent call_nine = new Intent(context, ExpenseAppWidgetProvider.class);
        call_nine.setAction(CALC_ACTION_NINE);
        call_nine.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        call_nine.putExtra(EXTRA_ITEM_ID, ViewIds.btnEnterExpenseNine);
        expSvcIntent.setData(Uri.parse(expSvcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        final PendingIntent calNinePendingIntent = PendingIntent.getBroadcast(context, 1, call_nine,
                PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(ViewIds.btnEnterExpenseNine, calNinePendingIntent);
        mgr.updateAppWidget(appWidgetId, rv);

        Intent call_zero = new Intent(context, ExpenseAppWidgetProvider.class);
        call_zero.setAction(CALC_ACTION_ZERO);
        call_zero.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        call_zero.putExtra(EXTRA_ITEM_ID, ViewIds.btnEnterExpenseZero);
        expSvcIntent.setData(Uri.parse(expSvcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        final PendingIntent calZeroPendingIntent = PendingIntent.getBroadcast(context, 1, call_zero,
                PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(ViewIds.btnEnterExpenseZero, calZeroPendingIntent);
        mgr.updateAppWidget(appWidgetId, rv);

        Intent call_dot = new Intent(context, ExpenseAppWidgetProvider.class);
        call_dot.setAction(CALC_ACTION_DOT);
        call_dot.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        call_dot.putExtra(EXTRA_ITEM_ID, ViewIds.btnEnterExpenseDot);
        expSvcIntent.setData(Uri.parse(expSvcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        final PendingIntent calDotPendingIntent = PendingIntent.getBroadcast(context, 1, call_dot,
                PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(ViewIds.btnEnterExpenseDot, calDotPendingIntent);
        mgr.updateAppWidget(appWidgetId, rv);

        // Backspace uses the same pattern; handleCalcButton sends its id to deleteDigit rather
        // than appendDigit.
        Intent call_back_space = new Intent(context, ExpenseAppWidgetProvider.class);
        call_back_space.setAction(CALC_ACTION_BACKSAPCE);
        call_back_space.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        call_back_space.putExtra(EXTRA_ITEM_ID, ViewIds.btnEnterExpenseBackSpace);
        expSvcIntent.setData(Uri.parse(expSvcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        final PendingIntent calBackSpacePendingIntent = PendingIntent.getBroadcast(context, 1, call_back_space,
                PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(ViewIds.btnEnterExpenseBackSpace, calBackSpacePendingIntent);
        // This last full update carries every handler set above, since rv accumulates all of them.
        mgr.updateAppWidget(appWidgetId, rv);
    }

    /**
     * Turns a keypad tap into an edit of input, using a fresh entry-layout RemoteViews that holds
     * only the change and is sent as a partial update.
     */
    private void handleCalcButton(Context context, AppWidgetManager mgr, int appWidgetId, Intent intent) {
        RemoteViews rv = new RemoteViews(context.getPackageName(),
                LayoutIds.enter_expense);
        // An id that matches none of the branches below does nothing.
        int viewId = intent.getIntExtra(EXTRA_ITEM_ID, 0);
        Timber.d("ExpenseAppWidgetProvideupdateCalcWidget: " + viewId);
        // Taps on the display, symbol, label and Done views are ignored here; Done is handled
        // through CLICK_ACTION.
        if (viewId == ViewIds.edtEnterExpense ||
                viewId == ViewIds.ivEnterExpenseSymbol ||
                viewId == ViewIds.tvEnterExpenseLabel ||
                viewId == ViewIds.tvEnterExpenseDone) {
            return;
        } else if (viewId == ViewIds.btnEnterExpenseOne) {
            String val = "1";
            appendDigit(val, mgr, appWidgetId, rv);
        } else if (viewId == ViewIds.btnEnterExpenseTwo) {
            String val = "2";
            appendDigit(val, mgr, appWidgetId, rv);
        } else if (viewId == ViewIds.btnEnterExpenseThree) {
            String val = "3";
            appendDigit(val, mgr, appWidgetId, rv);
        } else if (viewId == ViewIds.btnEnterExpenseFour) {
            String val = "4";
            appendDigit(val, mgr, appWidgetId, rv);
        } else if (viewId == ViewIds.btnEnterExpenseFive) {
            String val = "5";
            appendDigit(val, mgr, appWidgetId, rv);
        } else if (viewId == ViewIds.btnEnterExpenseSix) {
            String val = "6";
            appendDigit(val, mgr, appWidgetId, rv);
        } else if (viewId == ViewIds.btnEnterExpenseSeven) {
            String val = "7";
            appendDigit(val, mgr, appWidgetId, rv);
        } else if (viewId == ViewIds.btnEnterExpenseEight) {
            String val = "8";
            appendDigit(val, mgr, appWidgetId, rv);
        } else if (viewId == ViewIds.btnEnterExpenseNine) {
            String val = "9";
            appendDigit(val, mgr, appWidgetId, rv);
        } else if (viewId == ViewIds.btnEnterExpenseZero) {
            String val = "0";
            appendDigit(val, mgr, appWidgetId, rv);
        } else if (viewId == ViewIds.btnEnterExpenseDot) {
            // A dot is accepted only after at least one digit and only once: "" ignores it, "12"
            // becomes "12.", "12.5" stays as is.
            if (input.length() != 0 && !input.toString().contains(".")) {
                String val = ".";
                appendDigit(val, mgr, appWidgetId, rv);
            }
        } else if (viewId == ViewIds.btnEnterExpenseBackSpace) {
            deleteDigit(mgr, appWidgetId, rv);
        } else if (viewId == ViewIds.btnFileAttach) {
            // Reached when CHOOSE_IMAGE_ACTION forwards an intent carrying the attach button's id.
            attachImage(intent, mgr, appWidgetId, rv, context);
        }
    }

    /** The keypad's changes are partial updates, so the widget keeps its click handlers. */
    private void appendDigit(String val, AppWidgetManager mgr, int appWidgetId, RemoteViews rv) {
        // The 7-character cap counts the dot too: "1234567" takes no more digits, "12.34" can take
        // two more.
        if (input.length() < 7) {
            input.append(val);
            Timber.d("ExpenseAppWidgetProvideenterInEditText: " + val);
            rv.setTextViewText(ViewIds.edtEnterExpense, input.toString());

            // Only the text is in rv, so the partial update keeps the handlers installed by
            // updateWidget.
            mgr.partiallyUpdateAppWidget(appWidgetId, rv);
        }
    }

    /**
     * Shows the chosen file in the entry screen: a circular thumbnail when it decodes as an image,
     * otherwise a generic file icon. Nothing happens without an "images" extra.
     */
    private void attachImage(Intent intent, AppWidgetManager mgr, int appWidgetId, RemoteViews rv, Context context) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds only the size is read and no pixels are allocated; decodeFile
        // then returns null, so bitmap stays null.
        options.inJustDecodeBounds = true;
        if (intent.getStringExtra("images") != null) {
            // The path is recorded before the image check, so a non-image file is still saved with
            // the next entry.
            imagePath = intent.getStringExtra("images");
            Bitmap bitmap = BitmapFactory.decodeFile(intent.getStringExtra("images"), options);
            // BitmapFactory sets outWidth and outHeight to -1 when the file cannot be decoded,
            // which selects the file-icon branch.
            if (options.outWidth != -1 && options.outHeight != -1) {
                Timber.d("ExpenseAppWidgetProvideenterInEditText: " + intent);
                // Read access is granted to launcher packages, which host and draw the widget's
                // views.
                grantUriToHomeApps(context, Uri.parse(intent.getStringExtra("images")));
                // createCircleThumbnail decodes the file again, this time at full size.
                rv.setImageViewBitmap(ViewIds.image, createCircleThumbnail(intent.getStringExtra("images")));
            } else {
                // Not a decodable image: show a generic file icon
                rv.setImageViewResource(ViewIds.image, DrawableIds.ic_insert_drive_file_black_24dp);
            }
            // Partial update so only the image view changes and the keypad stays as it is.
            mgr.partiallyUpdateAppWidget(appWidgetId, rv);
        }
    }

    /**
     * Removes the last typed character, for example "12." becomes "12"; an empty buffer is left as
     * it is and no update is sent.
     */
    private void deleteDigit(AppWidgetManager mgr, int appWidgetId, RemoteViews rv) {
        if (input.length() != 0) {
            input.deleteCharAt(input.length() - 1);
            rv.setTextViewText(ViewIds.edtEnterExpense, input.toString());
            mgr.partiallyUpdateAppWidget(appWidgetId, rv);
        }
    }

    /**
     * Resolves every activity answering ACTION_MAIN with CATEGORY_HOME, the installed launchers,
     * and grants each package read permission on the uri.
     */
    protected void grantUriToHomeApps(Context context, Uri imageUri) {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolved = context.getPackageManager().queryIntentActivities(mainIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resolved) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    /**
     * Precondition: entries is non-empty, since the last element receives imagePath; both callers
     * add an item just before calling.
     */
    public void saveEntries(List<ExpenseItem> entries, String prefsKey, Context context) {
        if (imagePath != null) {
            entries.get(entries.size() - 1).setCode(imagePath);
        }
        // The list is written under "localdata", the key the CLICK_ACTION branch checks and loads
        // from.
        SharedPreferences localData = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = localData.edit();
        Gson gson = new Gson();
        String json = gson.toJson(entries);
        try {
            // The Gson output is parsed into a JSONArray and written back as a string; if parsing
            // throws, nothing is put and apply commits no change.
            JSONArray jsonArray = new JSONArray(json);
            editor.putString("localdata", jsonArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // apply writes in the background, so a loadEntries call right after still sees the new
        // value through the same SharedPreferences instance.
        editor.apply();
    }

    public List<ExpenseItem> loadEntries(String prefsKey, Context context) {
        SharedPreferences localData = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        // A missing key gives a null json string, for which Gson returns null rather than an empty
        // list.
        String json = localData.getString(prefsKey, null);
        // The TypeToken subclass keeps the List<ExpenseItem> type at runtime so Gson builds
        // ExpenseItem objects instead of generic maps.
        Type type = new TypeToken<List<ExpenseItem>>() {
        }.getType();
        List<ExpenseItem> arrayList = gson.fromJson(json, type);
        return arrayList;
    }

    /**
     * Decodes the file at full size, center-crops a square of its shorter side and masks it to a
     * circle. For example, 400x300 becomes a 300x300 crop with a circle of radius 150 at
     * (150,150).
     */
    public Bitmap createCircleThumbnail(String path) {
        Bitmap b = null;
        try {
            File f = new File(path);
            BitmapFactory.Options bitopt = new BitmapFactory.Options();
            bitopt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // ARGB_8888 keeps an alpha channel, which the transparent corners need.
            Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(f), null, bitopt);
            b = bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The shorter side sets the square, so extractThumbnail crops from the center without
        // scaling down.
        int dimension = minSide(b);

        Bitmap thumbnailBitmap = ThumbnailUtils.extractThumbnail(b, dimension, dimension);

        Bitmap bitmapRounded = Bitmap.createBitmap(thumbnailBitmap.getWidth(), thumbnailBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapRounded);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, thumbnailBitmap.getWidth(), thumbnailBitmap.getHeight());

        paint.setAntiAlias(true);
        // Fully transparent start, so every pixel outside the circle ends up transparent.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(thumbnailBitmap.getWidth() / 2, thumbnailBitmap.getHeight() / 2, thumbnailBitmap.getWidth() / 2, paint);
        // SRC_IN keeps the bitmap's pixels only where the circle was drawn and drops the rest.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(thumbnailBitmap, rect, rect, paint);

        return bitmapRounded;
    }

    /**
     * Shorter side of the bitmap, for example 300 for 400x300.
     */
    public int minSide(Bitmap mBitmap) {
        return Math.min(mBitmap.getWidth(), mBitmap.getHeight());
    }
}
