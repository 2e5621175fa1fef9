/*
 * Exercises GCMIntentService's push handling under Robolectric: each test builds an FCM
 * RemoteMessage from key/value pairs, hands it to the service, then inspects posted notifications,
 * broadcasts, the "url" shared preferences and BaseE12's static fields. Approval payloads carry a
 * SERVER_URL that points at a local E12ExtService, so pressing Approve or Reject reaches that
 * server, and awaitStatus polls the server's signStatus map until the result lands. setUp resets
 * BaseE12.resumed and pendingLaunchIntent because they are static and would otherwise leak from
 * one test into the next. Tests that need the web app build a RecordingBaseE12 and call plug-ins
 * through its exec.
 */
package ibase.android.sunpharmashine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.RemoteInput;

import com.google.firebase.messaging.RemoteMessage;
import com.valvotix.visioncomponent.Document_Sacanner.DocumentSacannerActivity;

import ibase.android.sunpharmashine.NotificationAction.AcceptNotification;
import ibase.android.sunpharmashine.NotificationAction.RejectNotification;
import ibase.rest.E12ExtService;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private E12ExtService server;
    private GCMIntentService service;

    @Before
    public void setUp() throws Exception {
        // Constructed with port 0; the retry test reads the port actually in use back from url()
        // so it can restart a server on the same one.
        server = new E12ExtService(0);
        service = Robolectric.setupService(GCMIntentService.class);
        BaseE12.resumed = false;
        BaseE12.pendingLaunchIntent = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * keyValues alternate key and value, so push("message", "x", "category", "S") adds two data
     * entries; an odd count makes the last key read past the array end.
     */
    private void push(String... keyValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keyValues.length; i += 2) {
            message.addData(keyValues[i], keyValues[i + 1]);
        }
        service.onMessageReceived(message.build());
    }

    /**
     * The tests look results up under "leave/LV/<refId>/1", which matches this payload's OBJ_NAME,
     * REF_SER, REF_ID and LINE_NO; each test passes its own refId so entries never collide.
     */
    private String approval(String refId) {
        return "<Root><OBJ_NAME>leave</OBJ_NAME><REF_SER>LV</REF_SER><REF_ID>" + refId + "</REF_ID><LINE_NO>1</LINE_NO>"
                + "<USER_ID>amit</USER_ID><SERVER_URL>" + server.url() + "</SERVER_URL><SITE_CODE>S1</SITE_CODE><status>P</status></Root>";
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
    }

    /**
     * Fails the test unless exactly one notification is posted, so callers rely on earlier ones
     * having been cancelled or replaced.
     */
    private Notification onlyNotification() {
        List<Notification> all = notifications().getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 s, for the key; if it never appears the loop ends
     * quietly and the caller's assertion fails. The extra sleep and main-looper idle let work the
     * app posts back to the main thread after the reply, such as cancelling the notification, run
     * before anything is asserted.
     */
    private void awaitStatus(String key) throws InterruptedException {
        for (int i = 0; i < 100 && !server.signStatus.containsKey(key); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void approvalPushPostsApproveAndRejectActionsAndKeepsItsExtras() {
        push("message", "Leave request", "category", "approvals", "XMLData", approval("10"), "UUID", "u-1");
        Notification notification = onlyNotification();
        assertEquals(2, notification.actions.length);
        assertEquals("Approve", notification.actions[0].title.toString());
        assertEquals("Reject", notification.actions[1].title.toString());
        // The Reject action collects typed text under "remark", the key the reject tests fill in
        // before calling RejectNotification.
        assertEquals("remark", notification.actions[1].getRemoteInputs()[0].getResultKey());
        // An approval push stores one record in the "url" preferences; a transpush stores none, as
        // the geofence test checks.
        assertEquals(1, app.getSharedPreferences("url", 0).getAll().size());
        assertNotNull(BaseE12.pendingLaunchIntent);
    }

    @Test
    public void approveFromTheNotificationSignsTheDocument() throws Exception {
        push("message", "Approve me", "category", "approvals", "XMLData", approval("11"), "UUID", "u-2");
        // getSavedIntent returns the intent wrapped in the action's PendingIntent, so the receiver
        // can be called directly instead of through a broadcast.
        Intent approve = shadowOf(onlyNotification().actions[0].actionIntent).getSavedIntent();
        assertEquals(AcceptNotification.class.getName(), approve.getComponent().getClassName());
        new AcceptNotification().onReceive(app, approve);
        awaitStatus("leave/LV/11/1");
        assertEquals("S", server.signStatus.get("leave/LV/11/1"));
        assertEquals("update status - approve", server.remarks.get("leave/LV/11/1"));
        // After a successful sign the approval notification is gone.
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void rejectWithARemarkSendsTheRemark() throws Exception {
        push("message", "Reject me", "category", "approvals", "XMLData", approval("12"), "UUID", "u-3");
        Notification.Action reject = onlyNotification().actions[1];
        Intent intent = shadowOf(reject.actionIntent).getSavedIntent();
        assertEquals(RejectNotification.class.getName(), intent.getComponent().getClassName());
        Bundle typed = new Bundle();
        typed.putCharSequence("remark", "not now & <later>");
        // Fills the intent as the system does when the user types a reply; the "&" and angle
        // brackets check that the remark reaches the server unchanged even though the request
        // payload is XML.
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("remark").build()}, intent, typed);
        new RejectNotification().onReceive(app, intent);
        awaitStatus("leave/LV/12/1");
        assertEquals("R", server.signStatus.get("leave/LV/12/1"));
        assertEquals("not now & <later>", server.remarks.get("leave/LV/12/1"));
    }

    @Test
    public void aRejectThatCouldNotBeSentCanBeSentAgain() throws Exception {
        push("message", "Reject me", "category", "approvals", "XMLData", approval("14"), "UUID", "u-5");
        Intent intent = shadowOf(onlyNotification().actions[1].actionIntent).getSavedIntent();
        Bundle typed = new Bundle();
        typed.putCharSequence("remark", "later");
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("remark").build()}, intent, typed);
        int port = Integer.parseInt(server.url().substring(server.url().lastIndexOf(':') + 1));
        // With the server down the first reject cannot be delivered.
        server.stop();
        new RejectNotification().onReceive(app, intent);
        // Waits up to about 5 s for a notification to reappear after the reject is handled, idling
        // the main looper each round because that notification is posted from it.
        for (int i = 0; i < 100 && notifications().getAllNotifications().isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Restarting on the same port keeps the SERVER_URL stored in the saved intent valid.
        server = new E12ExtService(port);
        // The very same intent, remark included, is handed in again to resend the reject.
        new RejectNotification().onReceive(app, intent);
        awaitStatus("leave/LV/14/1");
        assertEquals("R", server.signStatus.get("leave/LV/14/1"));
    }

    @Test
    public void approvalThatTheServerCannotTakePostsTransactionFailed() throws Exception {
        push("message", "Server gone", "category", "approvals", "XMLData", approval("13"), "UUID", "u-4");
        Intent approve = shadowOf(onlyNotification().actions[0].actionIntent).getSavedIntent();
        server.stop();
        new AcceptNotification().onReceive(app, approve);
        for (int i = 0; i < 100 && notifications().getAllNotifications().isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The notification left after the failed approve has a title that starts with "Transaction
        // Failed:".
        assertTrue(shadowOf(onlyNotification()).getContentTitle().toString().startsWith("Transaction Failed:"));
    }

    @Test
    public void silentPushShowsNothingAndWaitsForTheWebApp() throws Exception {
        // Category "S" posts nothing; the message waits until the web app asks for it.
        push("message", "quiet", "category", "S", "XMLData", "<Root><OPEN_TARGET>S</OPEN_TARGET></Root>");
        assertTrue(notifications().getAllNotifications().isEmpty());
        RecordingBaseE12 activity = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        // getSilentData answers from the plug-in's thread pool, hence awaitResult instead of a
        // direct lookup.
        PluginResult read = activity.awaitResult(activity.exec("SilentNotificationSync", "getSilentData", "[]"));
        assertEquals(PluginResult.Status.OK.ordinal(), read.getStatus());
        assertTrue(read.getMessage().contains("quiet"));
    }

    @Test
    public void geofencePushTakesItsIdFromThePayload() {
        // A transpush payload is JSON, and its GEOFENCE_REQUEST_ID "42" becomes the notification
        // id, tagged with the app name.
        push("message", "Near the office", "category", "transpush", "XMLData", "{\"GEOFENCE_REQUEST_ID\":\"42\",\"default\":\"x\"}");
        assertEquals(1, notifications().getAllNotifications().size());
        assertNotNull(notifications().getNotification(app.getString(R.string.app_name), 42));
        assertTrue(app.getSharedPreferences("url", 0).getAll().isEmpty());
        // An id that is no number keeps the last one.
        push("message", "At the north gate", "category", "transpush", "XMLData", "{\"GEOFENCE_REQUEST_ID\":\"north-gate\",\"default\":\"x\"}");
        // Found under the same tag and id 42 with the second message's text, so the second push
        // replaced the first notification instead of adding another.
        assertEquals("At the north gate", shadowOf(notifications().getNotification(app.getString(R.string.app_name), 42)).getContentText().toString());
    }

    @Test
    public void eachScannerPushOpensTheDocumentScannerWithItsOwnServerDetails() {
        // A first push without data still shows the scanner's notification.
        push("message", "Attach the bill", "category", "doc", "openTarget", "C");
        assertEquals(DocumentSacannerActivity.class.getName(), shadowOf(onlyNotification().contentIntent).getSavedIntent().getComponent().getClassName());
        // Clearing the first notification means the count below covers only the two pushes that
        // carry data.
        app.getSystemService(NotificationManager.class).cancelAll();
        // The set check at the end fails if one notification replaced the other or if both taps
        // carried the same REF_ID.
        for (String refId : new String[] {"77", "78"}) {
            push("message", "Attach the bill", "category", "doc", "openTarget", "C",
                    "XMLData", "<ROOT><SERVER_URL>" + server.url() + "</SERVER_URL><USER_ID>amit</USER_ID><REF_ID>" + refId + "</REF_ID></ROOT>");
        }
        List<Notification> all = notifications().getAllNotifications();
        assertEquals(2, all.size());
        java.util.Set<String> opened = new java.util.HashSet<>();
        for (Notification notification : all) {
            Intent onTap = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(DocumentSacannerActivity.class.getName(), onTap.getComponent().getClassName());
            assertEquals(server.url(), onTap.getStringExtra("SERVER_URL"));
            opened.add(onTap.getStringExtra("REF_ID"));
        }
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("77", "78")), opened);
    }

    @Test
    public void dataModelPushWhileTheAppIsOpenRefreshesTheWebApp() {
        // Setting the activity up runs it through onResume, which is what sets BaseE12.resumed.
        RecordingBaseE12 activity = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        assertTrue(BaseE12.resumed);
        // While the app is open a data push posts nothing and instead asks the web app to refresh.
        push("message", "New data", "category", "data", "openTarget", "V", "XMLData", "<Root><OPEN_TARGET>V</OPEN_TARGET></Root>");
        // The refresh JavaScript goes out through the main looper, so it must be idled before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notifications().getAllNotifications().isEmpty());
        assertTrue(activity.sentJavascript("refreshDatamodelViaNotification("));
    }

    @Test
    public void dataModelPushWithSyncFlagOneAlwaysBroadcasts() {
        // SYNC_DATA_MODEL 1 makes the push broadcast a refresh even with no activity open.
        push("message", "Sync", "category", "data", "openTarget", "X",
                "XMLData", "<Root><OPEN_TARGET>D</OPEN_TARGET><SYNC_DATA_MODEL>1</SYNC_DATA_MODEL></Root>");
        assertTrue(notifications().getAllNotifications().isEmpty());
        boolean refreshed = false;
        // Any broadcast with the refresh action counts, wherever it sits in the list.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            refreshed |= "refreshDatamodelViaNotificationAction".equals(sent.getAction());
        }
        assertTrue(refreshed);
        // The next plain message is shown: the flag belonged to the last one.
        push("message", "Plain news", "category", "info", "XMLData", "<Root><OPEN_TARGET>A</OPEN_TARGET></Root>");
        assertEquals("Plain news", shadowOf(onlyNotification()).getContentText().toString());
    }

    @Test
    public void tappingANotificationHandsItsExtrasToTheWebApp() {
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        chrome.versionName = "120.0";
        shadowOf(app.getPackageManager()).installPackage(chrome);
        push("message", "Open me", "category", "info", "XMLData", "<Root><OPEN_TARGET>A</OPEN_TARGET></Root>");
        PendingIntent contentIntent = onlyNotification().contentIntent;
        Intent tap = shadowOf(contentIntent).getSavedIntent();
        // The tap carries the notification id, and the "url" preferences hold the stored record
        // under that id as key; 0 is read if the extra is missing.
        int id = tap.getIntExtra("notificationId", 0);
        String stored = app.getSharedPreferences("url", 0).getString(String.valueOf(id), null);
        // Starting the activity with the tap intent consumes it: the redirect JavaScript is sent,
        // pendingLaunchIntent is cleared and notificationId is set.
        RecordingBaseE12 activity = Robolectric.buildActivity(RecordingBaseE12.class, tap).setup().get();
        assertTrue(activity.sentJavascript("redirectApplicationGWT("));
        assertEquals(null, BaseE12.pendingLaunchIntent);
        assertEquals(id, BaseE12.notificationId);
        // appResumeRedirect answers at once, so results.get needs no waiting; its message is the
        // stored record as a JSON string literal.
        PluginResult redirect = activity.results.get(activity.exec("LoginRedirect", "appResumeRedirect", "[]"));
        assertEquals(JSONObject.quote(stored), redirect.getMessage());
    }

    @Test
    public void pushTokenJoinsTheInstanceTokenAndTheDeviceId() {
        // Gives the device the id "d42".
        android.provider.Settings.System.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "d42");
        RecordingBaseE12 activity = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        PluginResult token = activity.results.get(activity.exec("PushToken", "getToken", "[\"sender\"]"));
        // The expected token is the instance token, then "SEPARATOR", then the device id, quoted
        // as JSON the way the plug-in returns it.
        assertEquals(JSONObject.quote(com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken() + "SEPARATORd42"), token.getMessage());
    }
}
