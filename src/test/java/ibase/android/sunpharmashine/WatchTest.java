/*
 * Robolectric tests that drive the watch screens and the phone side together through the Wearable
 * data layer, all in one process. A phone-side GoogleApiClient listens on a message path and
 * collects the payloads, and the tests send messages back through that client. The watch inbox
 * test also runs a local E12ExtService, calls the WatchConnectivity plug-in through
 * RecordingBaseE12.exec, and hands each message the data layer addresses to
 * FromWearMessageListenerService by hand. Work that other threads post to the main thread only
 * runs when the tests idle the main looper, so every step is followed by settle() or a polling
 * loop.
 */
package ibase.android.sunpharmashine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.renvovia.plugins.watchConnectivity.FromWearMessageListenerService;

import ibase.android.sunpharmashine.Ble.WearVideoPlayerActivity;
import ibase.android.sunpharmashine.remote.HtmlPlayerActivity;
import ibase.android.sunpharmashine.remote.RemoteMainActivity;
import ibase.android.sunpharmashine.remote.VideoPlayerActivity;
import ibase.android.sunpharmashine.workflow.WorkFlowActivity;
import ibase.rest.E12ExtService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the main looper's queued tasks 25 times with a 20 ms sleep between rounds, about half a
     * second in all, so callbacks that background threads post to the main thread get run.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A listener on the phone side of the link, as the phone's own screens register. */
    private final GoogleApiClient phone = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();

    /**
     * Returns a list that fills in later, as messages arrive on the phone client, so callers must
     * settle before reading it. Each payload is turned into text with the platform default
     * charset.
     */
    private List<String> phoneHears(String path) {
        final List<String> heard = new ArrayList<>();
        Wearable.MessageApi.addListener(phone, new MessageApi.MessageListener() {
            @Override
            public void onMessageReceived(MessageEvent event) {
                // Only an exact path match is kept; messages on other paths are dropped.
                if (event.getPath().equals(path)) {
                    heard.add(new String(event.getData()));
                }
            }
        });
        return heard;
    }

    @Test
    public void remoteMenuOpensThePlayers() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.findViewById(R.id.ble_remote).performClick();
        assertEquals(RemoteMainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // The controller is kept so the test can drive the rest of the lifecycle after the clicks.
        org.robolectric.android.controller.ActivityController<RemoteMainActivity> screen = Robolectric.buildActivity(RemoteMainActivity.class).setup();
        RemoteMainActivity remote = screen.get();
        remote.findViewById(R.id.video).performClick();
        assertEquals(VideoPlayerActivity.class.getName(), shadowOf(remote).getNextStartedActivity().getComponent().getClassName());
        remote.findViewById(R.id.html).performClick();
        assertEquals(HtmlPlayerActivity.class.getName(), shadowOf(remote).getNextStartedActivity().getComponent().getClassName());
        // The menu's connection to the phone goes with it.
        com.google.android.gms.common.api.GoogleApiClient client = org.robolectric.util.ReflectionHelpers.getField(remote, "mApiClient");
        assertTrue(client.isConnected());
        // Taking the screen through pause, stop and destroy must leave the client it opened
        // disconnected.
        screen.pause().stop().destroy();
        assertFalse(client.isConnected());
    }

    @Test
    public void htmlRemoteConnectsAndListsThePageThePhoneSends() throws Exception {
        // The listener is registered before the watch screen is built, so the "connect" message
        // the screen sends while starting is caught.
        List<String> heard = phoneHears("/message");
        HtmlPlayerActivity watch = Robolectric.buildActivity(HtmlPlayerActivity.class).setup().get();
        settle();
        assertTrue(heard.toString(), heard.contains("connect"));
        // The payload holds a header line ending in the page path, a plain text line and an
        // anchor. The test expects the list to show the text line and the anchor's link text as
        // its two rows.
        Wearable.MessageApi.sendMessage(phone, "peer", "/message",
                "htm;1;/deck/index.html\nWelcome\n<a href=\"page2.html\">Dosage</a>".getBytes());
        settle();
        ListView rows = watch.findViewById(R.id.list_view);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Welcome", rows.getAdapter().getItem(0));
        assertEquals("Dosage", rows.getAdapter().getItem(1));
        shadowOf(rows).performItemClick(1);
        settle();
        // Clicking row 1 sends the page path and the chosen row's text, joined by a newline, back
        // on the same path, for example "/deck/index.html\nDosage".
        assertEquals("/deck/index.html\nDosage", heard.get(heard.size() - 1));
    }

    @Test
    public void phoneVideoFollowsTheWatchRemote() throws Exception {
        // The adapter is reported as enabled before the phone player starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        WearVideoPlayerActivity phone = Robolectric.buildActivity(WearVideoPlayerActivity.class,
                new Intent().putExtra("uripath", "/sdcard/movie.mp4")).setup().get();
        VideoPlayerActivity watch = Robolectric.buildActivity(VideoPlayerActivity.class).setup().get();
        settle();
        ShadowVideoView video = shadowOf((VideoView) phone.findViewById(R.id.videoView));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // Each watch button travels through the data layer to the phone player, and settle lets
        // the delivery run before the video state is read.
        watch.findViewById(R.id.pause).performClick();
        settle();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        watch.findViewById(R.id.play).performClick();
        settle();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void watchInboxIsFetchedSignedAndEmptied() throws Exception {
        // Port 0 lets the server take any free port; url() gives the address actually bound.
        E12ExtService server = new E12ExtService(0);
        try {
            server.passwords.put("amit", "pw");
            List<JSONObject> documents = new ArrayList<>();
            // The server keys the sign status by oBJNAME/rEFSER/rEFID/lINENO, so this document
            // becomes "leave/LV/9/1" in the check at the end.
            documents.add(new JSONObject().put("cONTEXT1", "Leave: Ravi").put("cONTEXT2", "2 days").put("cREATEDATE", "18-12-2026")
                    .put("oBJNAME", "leave").put("rEFSER", "LV").put("rEFID", "9").put("lINENO", "1").put("sIGNSTATUS", "P").put("SIGNREMARKS", ""));
            server.inbox.put("amit", documents);
            RecordingBaseE12 phone = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
            // exec runs on its own thread so the test thread can keep running main-looper tasks
            // until the plug-in call returns.
            Thread bridge = new Thread(() -> phone.exec("WatchConnectivity", "cordovaGetFileContents", "[]"));
            bridge.start();
            while (bridge.isAlive()) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // results is keyed by callback id, and here it holds only the first call's result,
            // which must be OK.
            assertEquals(org.apache.cordova.PluginResult.Status.OK.ordinal(), phone.results.values().iterator().next().getStatus());
            String stored = phone.exec("WatchConnectivity", "cordovaGetFileContentsWithattachemnts", "[\"" + server.url() + "\",\"amit\",\"pw\"]");
            // The returned callback id has no result yet, so the fetched inbox is not answered to
            // the web side at once.
            assertFalse(phone.results.containsKey(stored));
            // The "sync" extra has the same value that the launcher's work-flow button puts in its
            // intent.
            WorkFlowActivity watch = Robolectric.buildActivity(WorkFlowActivity.class, new Intent().putExtra("sync", "sync")).setup().get();
            deliverToListenerService();
            // One pending document was stored, so the watch status reads "1 pending".
            awaitText(watch, "1 pending");
            ListView rows = watch.findViewById(R.id.list_view);
            shadowOf(rows).performItemClick(0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Confirming the dialog sends the sign request, which the next delivery passes on to
            // the phone.
            settle();
            deliverToListenerService();
            awaitText(watch, "success");
            assertEquals("S", server.signStatus.get("leave/LV/9/1"));
            assertTrue(server.inbox.get("amit").isEmpty());
        } finally {
            // The server is stopped even when an assertion fails, so its port and threads do not
            // outlive the test.
            server.stop();
        }
    }

    /** The system starts the listener service that the data layer addressed. */
    private void deliverToListenerService() throws InterruptedException {
        settle();
        // Robolectric records started services but does not run them, so the test builds the
        // service from the recorded intent itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FromWearMessageListenerService.class.getName(), started.getComponent().getClassName());
        // startCommand is called with flags 0 and start id 1, as the system would for a first
        // start.
        Robolectric.buildService(FromWearMessageListenerService.class, started).create().startCommand(0, 1);
    }

    /**
     * Polls the status text for up to 200 rounds of 20 ms, about four seconds. The final assert
     * reports the text actually shown if it never matched.
     */
    private static void awaitText(WorkFlowActivity watch, String expected) throws InterruptedException {
        TextView status = watch.findViewById(R.id.text);
        for (int i = 0; i < 200 && !expected.equals(status.getText().toString()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(expected, status.getText().toString());
    }
}
