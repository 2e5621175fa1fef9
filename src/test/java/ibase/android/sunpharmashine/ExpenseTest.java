/*
 * Drives the expense home-screen widget, its category list service, its image chooser, its overlay
 * keypad service and the hand-over of stored expenses to the web app under Robolectric, checking
 * visible text, stored preferences and evaluated scripts. Widget tests create a widget, pick a
 * category with TOAST_ACTION, then feed key presses through send, which calls the provider's
 * onReceive directly, and read the typed amount back through amount. The PartialUpdates shadow
 * makes partial updates land on the view that full updates drew, so key presses accumulate on one
 * view. The hand-over test runs two resume cycles through handOver and checks that the id list
 * grows across them.
 */
package ibase.android.sunpharmashine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.valvotix.ImageChooserActivity;
import com.valvotix.visioncomponent.Widget.ExpenseAppWidgetProvider;
import com.valvotix.visioncomponent.Widget.ExpenseWidgetRemoteViewsService;
import com.valvotix.visioncomponent.Widget.SettingOverLayService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Registering PartialUpdates here swaps in this widget manager shadow for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExpenseTest.PartialUpdates.class)
public class ExpenseTest {
    /**
     * Every action and extra name that send builds starts with this prefix, so it has to match the
     * names the provider reads.
     */
    private static final String PREFIX = "com.example.android.stackwidget.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's widget manager; createWidget gives each test a widget id and
     * getViewFor returns the views the provider last drew for it.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /** The home screen's partial updates, which Robolectric's manager lacks: they change the views shown. */
    @Implements(AppWidgetManager.class)
    public static class PartialUpdates extends ShadowAppWidgetManager {
        /**
         * Reapplies the partial RemoteViews onto the view already held for the widget, so a key
         * press changes only the fields it sets, such as the amount, and earlier labels and click
         * listeners stay.
         */
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    /**
     * Calls the provider's onReceive directly instead of broadcasting, so its effects are visible
     * as soon as send returns. Every call carries the same category code TRV and description Local
     * Travel, so label and initials stay fixed across presses; viewId is the id of the pressed
     * key.
     */
    private void send(int widgetId, String action, int viewId) {
        Intent intent = new Intent(app, ExpenseAppWidgetProvider.class).setAction(PREFIX + action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra(PREFIX + "EXTRA_ITEM_ID", viewId);
        intent.putExtra(PREFIX + "EXTRA_ITEM_NAME", "TRV");
        intent.putExtra(PREFIX + "EXTRA_ITEM_DESC", "Local Travel");
        new ExpenseAppWidgetProvider().onReceive(app, intent);
    }

    /**
     * Reads the amount field from the widget's current view; a partial update only reaches this
     * view because of PartialUpdates.
     */
    private String amount(int widgetId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.edtEnterExpense)).getText().toString();
    }

    @Test
    public void keypadEntryIsSavedForTheApp() {
        // TOAST_ACTION with item id 0 selects the category: the label shows its description and
        // the initials take the first letter of each word, Local Travel giving LT.
        int widgetId = widgets.createWidget(ExpenseAppWidgetProvider.class, R.layout.expense_app_widget_provider);
        send(widgetId, "TOAST_ACTION", 0);
        assertEquals("Local Travel", ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.tvEnterExpenseLabel)).getText().toString());
        assertEquals("LT", ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.initials)).getText().toString());
        // A home screen that builds the widget anew from each full update keeps the keys working.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // Keys one, two, dot and five build 12.5 one character at a time.
        send(widgetId, "CALC_ACTION_ONE", R.id.btnEnterExpenseOne);
        send(widgetId, "CALC_ACTION_TWO", R.id.btnEnterExpenseTwo);
        send(widgetId, "CALC_ACTION_DOT", R.id.btnEnterExpenseDot);
        send(widgetId, "CALC_ACTION_FIVE", R.id.btnEnterExpenseFive);
        assertEquals("12.5", amount(widgetId));
        // After the views are rebuilt from a full update the keys must still carry click handlers,
        // or further presses would do nothing on such a home screen.
        assertTrue(widgets.getViewFor(widgetId).findViewById(R.id.btnEnterExpenseOne).hasOnClickListeners());
        // The click saves the entry as JSON under localdata in the default preferences, with the
        // typed amount as code and the category code as label; the hand-over test below feeds that
        // same key to the web app.
        send(widgetId, "CLICK_ACTION", 24552);
        String stored = PreferenceManager.getDefaultSharedPreferences(app).getString("localdata", null);
        assertTrue(stored, stored.contains("\"code\":\"12.5\"") && stored.contains("\"label\":\"TRV\""));
    }

    @Test
    public void keypadKeepsOneDotAfterADigitAndSevenCharacters() {
        int widgetId = widgets.createWidget(ExpenseAppWidgetProvider.class, R.layout.expense_app_widget_provider);
        send(widgetId, "TOAST_ACTION", 0);
        // A dot on an empty amount is dropped, because no digit precedes it.
        send(widgetId, "CALC_ACTION_DOT", R.id.btnEnterExpenseDot);
        for (int i = 0; i < 4; i++) {
            send(widgetId, "CALC_ACTION_NINE", R.id.btnEnterExpenseNine);
        }
        // After 9999 the first dot is taken and the second ignored, since only one dot is kept.
        send(widgetId, "CALC_ACTION_DOT", R.id.btnEnterExpenseDot);
        send(widgetId, "CALC_ACTION_DOT", R.id.btnEnterExpenseDot);
        send(widgetId, "CALC_ACTION_ONE", R.id.btnEnterExpenseOne);
        send(widgetId, "CALC_ACTION_TWO", R.id.btnEnterExpenseTwo);
        // After 9999.12 the field holds seven characters, so the three is refused.
        send(widgetId, "CALC_ACTION_THREE", R.id.btnEnterExpenseThree);
        assertEquals("9999.12", amount(widgetId));
        // Backspace removes only the last character, turning 9999.12 into 9999.1.
        send(widgetId, "CALC_ACTION_BACKSAPCE", R.id.btnEnterExpenseBackSpace);
        assertEquals("9999.1", amount(widgetId));
    }

    @Test
    public void categoriesComeFromTheWebAppsScopeData() throws Exception {
        // The service takes the user id from BaseMobilePref and reads the category data from
        // base/scopeData/<userId> beside the app's files directory, so both are written before the
        // factory is made.
        app.getSharedPreferences("BaseMobilePref", 0).edit().putString("userId", "amit").commit();
        File scope = new File(app.getFilesDir().getParentFile(), "base/scopeData/amit");
        scope.mkdirs();
        // Four DETAILS entries, of which the two empty objects yield no row, so the count is 2
        // with TRV first.
        Files.write(new File(scope, "CATEGORY_CODE.json").toPath(), ("{\"DETAILS\":[{},{},"
                + "{\"Category_Code\":\"TRV\",\"Descr\":\"Local Travel\"},{\"Category_Code\":\"FD\",\"Descr\":\"Food\"}]}").getBytes());
        // The factory comes from a created service given a widget id extra; onCreate is called
        // before getCount, as the RemoteViewsFactory lifecycle runs it first.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(ExpenseWidgetRemoteViewsService.class).create().get()
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
        rows.onCreate();
        assertEquals(2, rows.getCount());
        // Each row's RemoteViews is inflated into a throwaway parent so the text it shows can be
        // read.
        View first = rows.getViewAt(0).apply(app, new android.widget.FrameLayout(app));
        assertEquals("Local Travel", ((TextView) first.findViewById(R.id.tv_widget_item)).getText().toString());
        assertEquals("LT", ((TextView) first.findViewById(R.id.initials)).getText().toString());
    }

    @Test
    public void chosenImageIsShownOnTheKeypad() throws Exception {
        int widgetId = widgets.createWidget(ExpenseAppWidgetProvider.class, R.layout.expense_app_widget_provider);
        send(widgetId, "TOAST_ACTION", 0);
        // The chooser gets the widget id and item 2; setup runs it up to resume, by which time it
        // has asked the camera for a picture.
        Intent choose = new Intent(app, ImageChooserActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .putExtra(PREFIX + "EXTRA_ITEM", "2");
        ImageChooserActivity chooser = Robolectric.buildActivity(ImageChooserActivity.class, choose).setup().get();
        Intent camera = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // An 8 by 8 bitmap in the data extra is the thumbnail form a camera returns for
        // ACTION_IMAGE_CAPTURE when no output file is given.
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        shadowOf(chooser).receiveResult(camera, android.app.Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // The chooser's answer is the latest broadcast; its images extra names a file the chooser
        // wrote, which must exist before the provider gets the intent.
        Intent chosen = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertTrue(new File(chosen.getStringExtra("images")).exists());
        // Delivering that broadcast to the provider must put the picture into the widget's image
        // view.
        new ExpenseAppWidgetProvider().onReceive(app, chosen);
        android.widget.ImageView image = widgets.getViewFor(widgetId).findViewById(R.id.image);
        assertTrue(image.getDrawable() != null);
    }

    @Test
    public void overlayKeypadTypesAnAmountAndCloses() {
        // With overlay permission granted the service adds its keypad window instead of opening
        // the setting.
        ShadowSettings.setCanDrawOverlays(true);
        Intent start = new Intent(app, SettingOverLayService.class).putExtra("WidgetItem", "Food");
        SettingOverLayService service = Robolectric.buildService(SettingOverLayService.class, start).create().startCommand(0, 1).get();
        // The first view added to the window manager is the keypad, whose label shows the
        // WidgetItem extra.
        View keypad = ((ShadowWindowManagerImpl) shadowOf(app.getSystemService(android.view.WindowManager.class))).getViews().get(0);
        assertEquals("Food", ((TextView) keypad.findViewById(R.id.tvEnterExpenseLabel)).getText().toString());
        // A restart by the system brings no intent; the keypad stays as it was.
        service.onStartCommand(null, 0, 2);
        assertEquals("Food", ((TextView) keypad.findViewById(R.id.tvEnterExpenseLabel)).getText().toString());
        // Keys four, dot and two give 4.2; Done shows it in a toast and the service stops itself.
        keypad.findViewById(R.id.btnEnterExpenseFour).performClick();
        keypad.findViewById(R.id.btnEnterExpenseDot).performClick();
        keypad.findViewById(R.id.btnEnterExpenseTwo).performClick();
        keypad.findViewById(R.id.tvEnterExpenseDone).performClick();
        assertEquals("Entered amount: 4.2", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void overlayKeypadWithoutThePermissionOpensItsSetting() {
        // Without overlay permission the service opens the system's overlay permission screen and
        // stops.
        ShadowSettings.setCanDrawOverlays(false);
        Intent start = new Intent(app, SettingOverLayService.class).putExtra("WidgetItem", "Food");
        SettingOverLayService service = Robolectric.buildService(SettingOverLayService.class, start).create().startCommand(0, 1).get();
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** Resumes the web app with the expenses stored offline and answers the id list it had; returns the list it is given. */
    private String handOver(ActivityController<RecordingBaseE12> controller, String expenses, String idList) {
        // Puts the expenses where the widget saves them; the pause and resume that follow start
        // the hand-over.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("localdata", expenses).commit();
        controller.pause().resume();
        // Idling 500 ms of main-looper time lets the activity send its next script before it is
        // answered; each answer is followed by the same wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The script reading window.idb.Val is answered with null, then the read of the stored id
        // list is answered with idList.
        controller.get().answer("window.idb.Val", "null");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        controller.get().answer("window.localStorage.getItem('offlineDataIDList');", idList);
        // The last evaluated script must be setItem('offlineDataIDList','...'); the prefix and the
        // three closing characters are cut off, so a script ending in ,'a,b'); yields a,b.
        String set = controller.get().evaluated.get(controller.get().evaluated.size() - 1);
        return set.substring("window.localStorage.setItem('offlineDataIDList','".length(), set.length() - 3);
    }

    @Test
    public void storedExpensesBecomeWebAppRecordsOnResume() {
        // After setup, the page-finished call makes the activity read the date format, host, user
        // name and connection from localStorage, and each read is answered in turn.
        ActivityController<RecordingBaseE12> controller = Robolectric.buildActivity(RecordingBaseE12.class).setup();
        RecordingBaseE12 activity = controller.get();
        WebView webView = (WebView) activity.appView().getView();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://localhost/index.html");
        activity.answer("window.localStorage.getItem('APPL_DATE_FORMAT');", "\"dd-MM-yyyy\"");
        activity.answer("window.localStorage.getItem('hostUrl');", "\"host1\"");
        activity.answer("window.localStorage.getItem('userName');", "\"amit\"");
        activity.answer("window.localStorage.getItem('curConnection')", "\"c1\"");
        // First cycle: two expenses and no earlier list; afterwards localdata is gone, so the same
        // expenses are not handed over twice.
        String first = handOver(controller, "[{\"code\":\"12.5\",\"label\":\"TRV\",\"description\":\"Local Travel\"},"
                + "{\"code\":\"40\",\"label\":\"FOOD\",\"description\":\"Meals\"}]", "null");
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("localdata", null));
        // Second cycle: the first list is answered back as a quoted JSON string and the one new
        // expense is appended to it, giving three ids.
        String[] ids = handOver(controller, "[{\"code\":\"7\",\"label\":\"PARK\",\"description\":\"Parking\"}]", JSONObject.quote(first)).split(",");
        assertEquals(3, ids.length);
        // Amounts in the order the expenses were handed over, which is the order the ids must
        // follow.
        String[] amounts = {"12.5", "40", "7"};
        for (int i = 0; i < ids.length; i++) {
            // Each id without its my_expense@~SEP~ prefix is the localStorage key of its record;
            // only one setItem per key is allowed, and the record's XML must carry the amount and
            // user id in CDATA.
            String key = ids[i].replace("my_expense@~SEP~", "");
            String record = null;
            for (String js : activity.evaluated) {
                if (js.startsWith("window.localStorage.setItem('" + key + "',")) {
                    assertNull(ids[i], record);
                    record = js;
                }
            }
            assertTrue(ids[i] + " " + record, record.contains("<![CDATA[" + amounts[i] + "]]></amount>") && record.contains("<![CDATA[amit]]></user_id>"));
        }
    }
}
