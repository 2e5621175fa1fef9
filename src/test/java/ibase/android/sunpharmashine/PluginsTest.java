/*
 * Drives the app's Cordova plugins through a Robolectric host activity and checks what each one
 * answers. A call to exec names a service, an action and a JSON argument string, and returns a
 * callback id; the activity's results map holds the PluginResult under that id. Before each test,
 * setUp builds a new E12ExtService and a new host activity, and tearDown stops the server. The
 * survey and auto-sync tests point the app at server.url() and then read what the server recorded.
 * Work posted to the main looper or done on other threads is waited for by idling the looper,
 * often in polling loops of up to 100 steps of 50 ms, before dialogs, permission requests, results
 * or files are checked.
 */
package ibase.android.sunpharmashine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.credentials.Credential;

import com.valvotix.prefs.AppPreferences;

import ibase.android.sunpharmashine.autoSyncing.AutoSyncService;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    /**
     * The Robolectric application, used here to grant permissions, reach system services, send
     * broadcasts and read started services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private E12ExtService server;
    private RecordingBaseE12 activity;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, so one test's recorded surveys and uploads never reach the
        // next; the failing auto-sync test stops it early, and tearDown then calls stop a second
        // time.
        server = new E12ExtService(0);
        // setup() takes the activity through create, start and resume, so the web view and plugin
        // manager exist before any exec.
        activity = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Dialog latestDialog() {
        // Dialogs appear through work posted to the main looper, so it is idled first; without
        // this the call could return an older dialog or null.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void exitConfirmationYesClosesTheApp() {
        // openView answers OK straight away, while the dialog it shows is only reachable after the
        // looper is idled.
        PluginResult shown = activity.results.get(activity.exec("ExitApp", "openView", "[false]"));
        assertEquals(PluginResult.Status.OK.ordinal(), shown.getStatus());
        AlertDialog confirm = (AlertDialog) latestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the click lets work posted by the button's handler run before isFinishing
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitConfirmationNoKeepsTheAppOpen() {
        // With false as the only argument openView shows just the exit confirmation; the survey
        // tests pass true with a user name and the server address.
        activity.exec("ExitApp", "openView", "[false]");
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
    }

    /** The newest shown dialog that holds the view. */
    private Dialog shownWith(int viewId) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The walk goes from the end because getShownDialogs lists dialogs in the order they were
        // shown, so a survey opened over the exit dialog is found before it.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).findViewById(viewId) != null) {
                return shown.get(i);
            }
        }
        return null;
    }

    private Dialog openSurvey() {
        // The arguments are true, the user "amit" and the local server's address, which the survey
        // posts to.
        activity.exec("ExitApp", "openView", "[true, \"amit\", \"" + server.url() + "\"]");
        // The survey is reached from the exit dialog's R.id.servey view, and the returned dialog
        // is the one holding the rating bars.
        shownWith(R.id.servey).findViewById(R.id.servey).performClick();
        return shownWith(R.id.easeRating);
    }

    /** Submits the survey and waits for a dialog that answers with the message. */
    private boolean submit(Dialog survey, String message) throws InterruptedException {
        survey.findViewById(R.id.submitServey).performClick();
        // Polls up to 100 times at 50 ms, about 5 seconds, idling the looper each time so a reply
        // that is posted back can show its dialog; it returns false once that time is used up.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                TextView text = shown.findViewById(android.R.id.message);
                // isShowing leaves out dialogs that are still listed but already dismissed.
                if (shown.isShowing() && text != null && message.equals(text.getText().toString())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void surveyIsPostedAndThanked() throws Exception {
        Dialog survey = openSurvey();
        ((RatingBar) survey.findViewById(R.id.easeRating)).setRating(4.5f);
        ((RatingBar) survey.findViewById(R.id.funtionalityRating)).setRating(3f);
        ((RatingBar) survey.findViewById(R.id.performanceRating)).setRating(5f);
        ((EditText) survey.findViewById(R.id.feedbackText)).setText("fast & clear = 5/5");
        assertTrue(submit(survey, "Thanks for your feedback"));
        // The rating 4.5f reaches the server as the text "4.5" under EASE_USE for user amit, and
        // the feedback's "&", "=" and "/" arrive unchanged.
        assertEquals("4.5", server.surveys.get("amit").get("EASE_USE"));
        assertEquals("fast & clear = 5/5", server.surveys.get("amit").get("FEEDBACK"));
    }

    @Test
    public void refusedSurveyShowsTheServersMessage() throws Exception {
        // An empty user name makes the server refuse the survey, and the server's own message is
        // what the dialog must show.
        activity.exec("ExitApp", "openView", "[true, \"\", \"" + server.url() + "\"]");
        shownWith(R.id.servey).findViewById(R.id.servey).performClick();
        assertTrue(submit(shownWith(R.id.easeRating), "Invalid survey: USER_ID"));
    }

    @Test
    public void visionSenseCameraSaysItIsNotInThisVersion() {
        activity.exec("VisionSenseCamera", "openVisionSenseCamera", "[]");
        TextView message = latestDialog().findViewById(android.R.id.message);
        assertEquals("This feature is not available in this version", message.getText().toString());
    }

    @Test
    public void privateInfoAnswersTheBundledSettings() throws Exception {
        PluginResult info = activity.results.get(activity.exec("PrivateInfo", "getPrivateInfo", "[]"));
        // nextValue accepts the message either as an object or as a quoted string that holds one,
        // and its text is then parsed again as an object.
        JSONObject settings = new JSONObject(new org.json.JSONTokener(info.getMessage()).nextValue().toString());
        assertTrue(settings.getBoolean("checkBandwidth"));
        assertEquals(10, settings.getJSONArray("DETAILS").getJSONObject(0).getInt("max_distance"));
    }

    @Test
    public void storagePermissionHeldAnswersSuccess() throws Exception {
        // With the permission already granted, the plugin answers without asking; the answer is
        // the JSON-quoted string "Success".
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PluginResult result = activity.awaitResult(activity.exec("StoragePermission", "openStoragePermission", "[]"));
        assertEquals("\"Success\"", result.getMessage());
    }

    @Test
    public void storagePermissionRefusedByTheUserAnswersFail() throws Exception {
        String callbackId = activity.exec("StoragePermission", "openStoragePermission", "[]");
        // No permission is granted here, so the plugin must request it; the loop waits up to about
        // 5 seconds for a request with code 1001, since the request need not be made before exec
        // returns.
        for (int i = 0; i < 100 && shadowOf(activity).getLastRequestedPermission().requestCode != 1001; i++) {
            Thread.sleep(50);
        }
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The denial is handed to the activity as the system would deliver the user's refusal, and
        // the pending callback then answers "Fail".
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("\"Fail\"", activity.results.get(callbackId).getMessage());
    }

    @Test
    public void deviceIdIsAnsweredOnceThePhoneStatePermissionIsHeld() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With the permission held, the telephony device ID is what the plugin reports under
        // "imei".
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        PluginResult result = activity.awaitResult(activity.exec("DeviceDetails", "getDeviceIMEI", "[]"));
        assertEquals("356938035643809", new JSONObject(result.getMessage()).getString("imei"));
        // Where the platform keeps the telephony ID from apps, the device's ANDROID_ID answers.
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3");
        result = activity.awaitResult(activity.exec("DeviceDetails", "getDeviceIMEI", "[]"));
        assertEquals("a1b2c3", new JSONObject(result.getMessage()).getString("imei"));
    }

    @Test
    public void pluginsWithoutAnswersAreRegisteredAndCallable() {
        // Each of these five services must resolve to a plugin even though no test checks an
        // answer from it.
        for (String service : new String[]{"Safe", "SyncDataAction", "Downloader", "FileExistsCheck", "LogReader"}) {
            assertTrue(service, activity.appView().getPluginManager().getPlugin(service) != null);
        }
        String encrypt = activity.exec("Safe", "encrypt", "[]");
        // Under the callback id of encrypt no result is recorded at all, while the unknown action
        // shred is answered with INVALID_ACTION.
        assertFalse(activity.results.containsKey(encrypt));
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), activity.results.get(activity.exec("Safe", "shred", "[]")).getStatus());
    }

    @Test
    public void networkChangesReachTheWebApp() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // A null active network stands for no connection, so the connectivity broadcast must lead
        // to networkConnected("false") in the JavaScript the activity records.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.javascript.contains("networkConnected(\"false\");"));
    }

    @Test
    public void chosenFilesAreAnsweredAsTheirPaths() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        String callbackId = activity.exec("ChooseFiles", "select", "[\"image\"]");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        Intent picked = new Intent();
        // Two URIs in the ClipData stand for a multiple pick; the answer is a JSON array of their
        // paths, with each "/" written as "\/" in the JSON text.
        picked.setClipData(ClipData.newRawUri("", Uri.parse("file:///sdcard/a.jpg")));
        picked.getClipData().addItem(new ClipData.Item(Uri.parse("file:///sdcard/b.jpg")));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked);
        assertEquals("[\"\\/sdcard\\/a.jpg\",\"\\/sdcard\\/b.jpg\"]", activity.results.get(callbackId).getMessage());
    }

    @Test
    public void filesRefusedTheStoragePermissionAnswerTheDenial() throws Exception {
        // Activity refuses a new permission request while this flag is set, and the activity's
        // start leaves its own request open; clearing the flag lets the chooser's request go
        // through.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        String callbackId = activity.exec("ChooseFiles", "select", "[\"image\"]");
        // The request code is read back from the shadow rather than fixed, and the denial answers
        // the callback with the quoted denial message.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("\"Permission denied By user.\"", activity.results.get(callbackId).getMessage());
    }

    @Test
    public void aDocumentPickerPickIsAnsweredAsAReadableCopy() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/12");
        // The resolver serves these bytes for the document URI, so the plugin's copy can be
        // checked byte for byte.
        shadowOf(app.getContentResolver()).registerInputStream(document, new java.io.ByteArrayInputStream("%PDF-1.4 order".getBytes()));
        String callbackId = activity.exec("ChooseFiles", "select", "[\"pdf\"]");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(document));
        // The answer is a JSON array whose first entry is the path of the readable copy.
        String path = new org.json.JSONArray(activity.results.get(callbackId).getMessage()).getString(0);
        assertEquals("%PDF-1.4 order", new String(java.nio.file.Files.readAllBytes(new java.io.File(path).toPath())));
    }

    @Test
    public void userDetailsAnswersTheNumberChosenInTheHintPicker() {
        String callbackId = activity.exec("UserDetails", "number", "[]");
        // The number action opens the hint picker through an intent sender with request code 11.
        assertEquals(11, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        Credential chosen = new Credential.Builder("+919812345678").build();
        // The chosen credential's id is the phone number, and it comes back as a JSON-quoted
        // string.
        activity.deliverResult(11, Activity.RESULT_OK, new Intent().putExtra(Credential.EXTRA_KEY, chosen));
        assertEquals("\"+919812345678\"", activity.results.get(callbackId).getMessage());
        // Dismissing the picker answers too.
        callbackId = activity.exec("UserDetails", "number", "[]");
        activity.deliverResult(11, Activity.RESULT_CANCELED, null);
        assertEquals("\"nulldata\"", activity.results.get(callbackId).getMessage());
    }

    @Test
    public void networkOptionIsKeptForTheDataConnectionCheck() {
        activity.exec("AppNetworkBandwidth", "setNetworkOptionVal", "[\"1\"]");
        // The string argument "1" is stored as the int 1 under checkDataConnection; the final 0 is
        // the delta of assertEquals on doubles.
        assertEquals(1, new AppPreferences(activity).getInt("checkDataConnection"), 0);
    }

    @Test
    public void bandwidthTestThatCannotReachItsServerAnswersPoor() throws Exception {
        // privateInfo.json names http://127.0.0.1:8080, where nothing listens in the tests.
        String callbackId = activity.exec("AppNetworkBandwidth", "checkBandwidth", "[]");
        // Polls up to about 5 seconds, idling the looper, until a result is recorded under the
        // callback id.
        for (int i = 0; i < 100 && !activity.results.containsKey(callbackId); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        PluginResult result = activity.results.get(callbackId);
        // When the bandwidth server cannot be reached, the answer is the three strings POOR, 0.0
        // and false.
        assertEquals("[\"POOR\",\"0.0\",\"false\"]", result.getMessage());
    }

    /** A file in the sync folder, and the test server as the auto sync's address; returns the folder. */
    private File queueVisitForSync() throws java.io.IOException {
        File folder = new File(Environment.getExternalStorageDirectory(), "sync");
        folder.mkdirs();
        Files.write(new File(folder, "visit.jpg").toPath(), new byte[]{1, 2, 3, 4});
        // The address is the local server's URL with "/user" added, and visit.jpg holds the four
        // bytes 1 to 4.
        new AppPreferences(app).putString("autoSyncUrl", server.url() + "/user");
        return folder;
    }

    @Test
    public void autoSyncUploadsTheQueuedFiles() throws Exception {
        File folder = queueVisitForSync();
        activity.exec("AutoSyncWakeUp", "startService", "[]");
        // Robolectric records started services without running them, so the service is built from
        // the recorded intent and given one start command.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AutoSyncService.class.getName(), started.getComponent().getClassName());
        AutoSyncService service = Robolectric.buildService(AutoSyncService.class, started).create().startCommand(0, 1).get();
        // The service's pendingFiles list is read by reflection, and the loop waits up to about 5
        // seconds for it to drain.
        List<?> queue = ReflectionHelpers.getField(service, "pendingFiles");
        for (int i = 0; i < 100 && !queue.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The four bytes arrive under the file's name, the queue is empty and the local copy is
        // removed once it is uploaded.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, server.uploads.get("visit.jpg"));
        assertTrue(queue.isEmpty());
        assertFalse(new File(folder, "visit.jpg").exists());
    }

    @Test
    public void autoSyncThatCannotReachTheServerKeepsTheFileAndStops() throws Exception {
        File folder = queueVisitForSync();
        // With the server stopped the upload cannot succeed; this time the service is built
        // without an intent.
        server.stop();
        AutoSyncService service = Robolectric.buildService(AutoSyncService.class).create().startCommand(0, 1).get();
        // Waits up to about 5 seconds for the service to call stopSelf, then checks that visit.jpg
        // is still in the sync folder.
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(new File(folder, "visit.jpg").exists());
    }

    @Test
    public void deviceIdRefusedByTheUserAnswersTheDenial() throws Exception {
        // The user has answered the phone-state request that the start makes; the platform takes
        // one permission request at a time.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        String callbackId = activity.exec("DeviceDetails", "getDeviceIMEI", "[]");
        // Waits until the last request's code is no longer 9119, that is, until the plugin's own
        // request has replaced the one from the start.
        for (int i = 0; i < 100 && shadowOf(activity).getLastRequestedPermission().requestCode == 9119; i++) {
            Thread.sleep(50);
        }
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("\"Permission denied By user.\"", activity.results.get(callbackId).getMessage());
    }
}
