/*
 * Robolectric tests that drive the Bluetooth and video plugins through RecordingBaseE12.exec,
 * which takes a plugin name, an action and a JSON argument array. They then check the activities,
 * services, dialogs and evaluated JavaScript that follow. setUp turns on the shared default
 * adapter and names it before every test, and tests that need Bluetooth off switch it off on the
 * shadow themselves. Tests read GattService's static server and characteristics directly. Where
 * work finishes off the main thread, a test polls by sleeping and idling the main looper.
 */
package ibase.android.sunpharmashine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.renvovia.plugins.videoPlayer.VideoPlayer;
import com.valvotix.BLEAdvertise.GattService;
import com.valvotix.CrossHtmlVideo.BTLEHtmlPlayerActivity;
import com.valvotix.CrossHtmlVideo.EventUploader;

import ibase.android.sunpharmashine.Ble.WearVideoPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
    /**
     * The same Application the activities run in, so files they copy or unzip are looked for under
     * its files directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Every test starts with Bluetooth on; tests that need it off disable it before building
        // the screen under test.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The short name matters to the advertising test, which needs a name that fits beside the
        // service UUID.
        BluetoothAdapter.getDefaultAdapter().setName("Tab");
    }

    /**
     * Builds playVideo's argument array: the path, content id c1, callback onVideoDone and a fixed
     * nested array, so only the path decides which player opens.
     */
    private static String play(String path) {
        return "[\"" + path + "\",\"c1\",\"onVideoDone\",[\"https://host/dl\",\"\",\"\",\"intro.mp4\",\"/img/intro.png\"]]";
    }

    /**
     * Each playVideo call starts exactly one activity, read back in order with
     * getNextStartedActivity.
     */
    @Test
    public void playVideoOpensThePlayerTheLinkCallsFor() {
        RecordingBaseE12 phone = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        phone.exec("VideoPlayer", "playVideo", play("https://www.youtube.com/watch?v=abc123"));
        // A watch link is turned into a vnd.youtube URI carrying the v parameter, so v=abc123
        // becomes vnd.youtube:abc123.
        assertEquals("vnd.youtube:abc123", shadowOf(phone).getNextStartedActivity().getData().toString());
        // A zip path opens the HTML deck player, which is handed the callback name as its
        // functionname extra.
        phone.exec("VideoPlayer", "playVideo", play("/sdcard/decks/brand.zip"));
        Intent html = shadowOf(phone).getNextStartedActivity();
        assertEquals(BTLEHtmlPlayerActivity.class.getName(), html.getComponent().getClassName());
        assertEquals("onVideoDone", html.getStringExtra("functionname"));
        // Any other local path goes to the watch video player, with the path passed unchanged as
        // uripath.
        phone.exec("VideoPlayer", "playVideo", play("/sdcard/videos/brand.mp4"));
        Intent video = shadowOf(phone).getNextStartedActivity();
        assertEquals(WearVideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("/sdcard/videos/brand.mp4", video.getStringExtra("uripath"));
        // A bundled video is copied and handed to the player app through the file provider.
        phone.exec("VideoPlayer", "playVideo", play("file:///android_asset/www/index.html"));
        Intent asset = shadowOf(phone).getNextStartedActivity();
        // The copy is shared through a content URI rather than the asset URL, and it lands in the
        // files directory under the asset's base name.
        assertEquals("content", asset.getData().getScheme());
        assertTrue(new File(app.getFilesDir(), "index.html").exists());
    }

    @Test
    public void watchVideoPlayerPlaysTheBundledCopyOnceBluetoothIsTurnedOn() throws Exception {
        // Bluetooth is off before the player is built, so creating it asks for Bluetooth to be
        // turned on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        WearVideoPlayerActivity player = Robolectric.buildActivity(WearVideoPlayerActivity.class,
                new Intent().putExtra("uripath", "file:///android_asset/www/index.html")).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        // The adapter is switched on before RESULT_OK is delivered, as when a user accepts the
        // prompt.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(player).receiveResult(ask.intent, android.app.Activity.RESULT_OK, null);
        android.widget.VideoView video = player.findViewById(R.id.videoView);
        // Polls at most 100 times with 20 ms sleeps, about two seconds, idling the main looper
        // each round so background copying can post the path; it stops once a path is set.
        for (int i = 0; i < 100 && shadowOf(video).getVideoPath() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The player is given the copied file's path in the files directory, not the asset URL it
        // was started with.
        assertEquals(new File(app.getFilesDir(), "index.html").getPath(), shadowOf(video).getVideoPath());
    }

    /** The request to turn Bluetooth on among the screens the phone started for a result. */
    private static ShadowActivity.IntentForResult enableRequest(RecordingBaseE12 phone) {
        // Skips other screens started for a result and returns null when there is no enable
        // request, which makes a caller fail when it reads ask.intent.
        ShadowActivity.IntentForResult ask = shadowOf(phone).getNextStartedActivityForResult();
        while (ask != null && !BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(ask.intent.getAction())) {
            ask = shadowOf(phone).getNextStartedActivityForResult();
        }
        return ask;
    }

    @Test
    public void connectWithBluetoothOffAsksToTurnItOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        RecordingBaseE12 phone = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        // The last argument is a path-like value that VideoPlayer.connect takes beyond
        // BLEConnection's four arguments.
        phone.exec("VideoPlayer", "connect", "[\"d1\",\"c1\",\"u1\",\"s1\",\"keys/x/player7\"]");
        ShadowActivity.IntentForResult ask = enableRequest(phone);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
    }

    @Test
    public void gattServiceAdvertisesWithinTheLimitAndReplacesItsServerOnEachStart() {
        // "Tab" fits beside the 128-bit service UUID in the 31 bytes; ten characters do not.
        GattService service = Robolectric.buildService(GattService.class).create().startCommand(0, 1).get();
        // With the name Tab, the advertisement includes the device name.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getLastAdvertisingData().getIncludeDeviceName());
        // The first server is kept so the test can check that a later start closes it.
        android.bluetooth.BluetoothGattServer first = GattService.gattServer;
        BluetoothAdapter.getDefaultAdapter().setName("TabletTen1");
        // A second start command, after renaming to ten characters, drops the name from the
        // advertisement and replaces the earlier server.
        service.onStartCommand(null, 0, 2);
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getLastAdvertisingData().getIncludeDeviceName());
        assertTrue(shadowOf(first).isClosed());
        // Destroying the service closes whichever server is current.
        service.onDestroy();
        assertTrue(shadowOf(GattService.gattServer).isClosed());
    }

    @Test
    public void gattServiceStartedWithBluetoothOffStillServes() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Robolectric.buildService(GattService.class).create().startCommand(0, 1);
        // With Bluetooth off, the service still creates a server and leaves it open.
        assertFalse(shadowOf(GattService.gattServer).isClosed());
    }

    @Test
    public void bleConnectionStartsTheGattServiceOnceBluetoothIsTurnedOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Multiple advertisement support is turned on, because without it connect shows a dialog
        // instead of starting the service, as the last test shows.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsMultipleAdvertisementSupported(true);
        RecordingBaseE12 phone = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        phone.exec("BLEConnection", "connect", "[\"d1\",\"c1\",\"u1\",\"s1\"]");
        ShadowActivity.IntentForResult ask = enableRequest(phone);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(phone).receiveResult(ask.intent, android.app.Activity.RESULT_OK, null);
        // The service is started through the application only after the enable request comes back
        // OK.
        assertEquals(GattService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bleConnectionOnAPhoneWithoutBluetoothSaysSo() {
        RecordingBaseE12 phone = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        // The support flag is turned off only after the screen is built and is restored in
        // finally, so a failing exec cannot leave it off for the rest of the test.
        org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        try {
            phone.exec("BLEConnection", "connect", "[\"d1\",\"c1\",\"u1\",\"s1\"]");
            // Idling lets the dialog that connect posts to the main looper be shown.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        }
        android.widget.TextView message = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Bluetooth not supported", message.getText().toString());
    }

    @Test
    public void sessionInfoGoesOutInFifteenByteChunks() throws Exception {
        // The 23-character text is cut at 15 characters: IDs=d1/c1/u1/s1 fills the first chunk and
        // /player7 the second. Any NUL padding in the last chunk is stripped before comparing.
        VideoPlayer.sendChunks("IDs=d1/c1/u1/s1/player7", 15, ",");
        // The chunks are read back by reflection from VideoPlayer's static field.
        String[] chunks = ReflectionHelpers.getStaticField(VideoPlayer.class, "chunks");
        assertEquals("IDs=d1/c1/u1/s1", chunks[0]);
        assertEquals("/player7", chunks[1].replace("\0", ""));
        assertEquals(2, chunks.length);
    }

    @Test
    public void gattServiceAdvertisesAndReportsAConnectedCentral() throws Exception {
        RecordingBaseE12 phone = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        Robolectric.buildService(GattService.class).create().startCommand(0, 1);
        // Starting the service sets its static advertising flag.
        assertTrue(GattService.advertising);
        // Each characteristic has its own notification descriptor.
        assertSame(GattService.readCharacteristic, GattService.readCharacteristic.getDescriptor(GattService.clientConfigDescriptorUuid).getCharacteristic());
        assertSame(GattService.writeCharacteristic, GattService.writeCharacteristic.getDescriptor(GattService.clientConfigDescriptorUuid).getCharacteristic());
        // A fixed address lets the pairing store and the JavaScript be matched against it.
        BluetoothDevice central = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // Simulates a central connecting; idling then runs the callbacks the service posts to the
        // main looper.
        shadowOf(GattService.gattServer).notifyConnection(central);
        shadowOf(Looper.getMainLooper()).idle();
        // The connection is recorded as a paired device in the EventUploader store.
        assertTrue(new EventUploader(app).isDevicePaired("00:11:22:33:44:55"));
        String paired = null;
        // Keeps the last getAdvertiseDevices call the page evaluated, which must name the address
        // and the Connected state.
        for (String js : phone.evaluated) {
            if (js.startsWith("getAdvertiseDevices('")) {
                paired = js;
            }
        }
        assertTrue(paired, paired.contains("00:11:22:33:44:55") && paired.contains("Connected"));
        // getAdvertisingDetails answers JSON whose pairedDevices array lists the connected address
        // as deviceName.
        String details = phone.text(phone.exec("AdvertiseDetails", "getAdvertisingDetails", "[]"));
        assertEquals("00:11:22:33:44:55", new JSONObject(details).getJSONArray("pairedDevices").getJSONObject(0).getString("deviceName"));
        // Bluetooth is on, so nothing asks to turn it on.
        for (ShadowActivity.IntentForResult asked = shadowOf(phone).getNextStartedActivityForResult(); asked != null;
                asked = shadowOf(phone).getNextStartedActivityForResult()) {
            // Every started-for-result intent is drained, and none may be the enable request.
            assertFalse(BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(asked.intent.getAction()));
        }
    }

    @Test
    public void advertisingSettingIsStoredAndStartsTheService() {
        RecordingBaseE12 phone = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        // updateToggleValue answers its value as a JSON string, hence the quoted "true", and
        // turning it on starts the service.
        assertEquals("\"true\"", phone.results.get(phone.exec("AdvertiseDetails", "updateToggleValue", "[true]")).getMessage());
        assertEquals(GattService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Turning it off is answered the same way; the test does not check that the service stops.
        assertEquals("\"false\"", phone.results.get(phone.exec("AdvertiseDetails", "updateToggleValue", "[false]")).getMessage());
    }

    @Test
    public void htmlDeckIsUnzippedShownAndFollowsTheRemote() throws Exception {
        // Writes a zip whose two pages sit in a brand folder inside the archive.
        File zip = new File(app.getFilesDir(), "brand.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("brand/index.html"));
            out.write("<html><body>Brand</body></html>".getBytes());
            out.putNextEntry(new ZipEntry("brand/page2.html"));
            out.write("<html><body>Dosage</body></html>".getBytes());
        }
        // The deck is given the zip as a file URL, with the callback to report when it is done.
        Intent open = new Intent(app, BTLEHtmlPlayerActivity.class).putExtra("zipFileName", "file://" + zip.getAbsolutePath())
                .putExtra("functionname", "onDeckDone");
        BTLEHtmlPlayerActivity deck = Robolectric.buildActivity(BTLEHtmlPlayerActivity.class, open).setup().get();
        WebView web = deck.findViewById(R.id.webView);
        // Polls the same way as above until background unzipping has loaded a page into the
        // WebView.
        for (int i = 0; i < 100 && shadowOf(web).getLastLoadedUrl() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The zip is unzipped into a folder named after its base name, and the entry's own brand
        // folder is kept, hence brand/brand/index.html.
        File unzipped = new File(app.getFilesDir(), "brand/brand/index.html");
        assertTrue(unzipped.exists());
        assertEquals("file://" + unzipped.getAbsolutePath(), shadowOf(web).getLastLoadedUrl());
        // A REC_DATA broadcast carries a page name, and the deck loads that page from the same
        // unzipped folder.
        app.sendBroadcast(new Intent("REC_DATA").setPackage(app.getPackageName()).putExtra("data", "page2.html"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("brand/brand/page2.html"));
        // Done broadcasts doneclick with the deck's callback name; the last broadcast sent is the
        // one checked.
        deck.findViewById(R.id.done).performClick();
        Intent done = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("doneclick", done.getAction());
        assertEquals("onDeckDone", done.getStringExtra("functionname"));
    }

    @Test
    public void remoteCommandWrittenByTheCentralReachesTheVideoPlayer() throws Exception {
        // Despite its name, phone is the watch video player, built before the GATT service so it
        // is already listening when the writes arrive.
        WearVideoPlayerActivity phone = Robolectric.buildActivity(WearVideoPlayerActivity.class,
                new Intent().putExtra("uripath", "/sdcard/movie.mp4")).setup().get();
        android.widget.VideoView video = phone.findViewById(R.id.videoView);
        Robolectric.buildService(GattService.class).create().startCommand(0, 1);
        BluetoothDevice central = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        // Two write requests with consecutive request ids reach the write characteristic; after
        // the looper runs, the player has moved to 5000 ms.
        shadowOf(GattService.gattServer).notifyOnCharacteristicWriteRequest(central, 1, GattService.writeCharacteristic, false, false, 0, "Remote;fw".getBytes());
        shadowOf(GattService.gattServer).notifyOnCharacteristicWriteRequest(central, 2, GattService.writeCharacteristic, false, false, 0, "dAEOM".getBytes());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, video.getCurrentPosition());
    }

    @Test
    public void bleConnectionStartsTheGattServiceWhereAdvertisingWorks() {
        RecordingBaseE12 phone = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        // With support turned on after the screen is built, the first connect starts the service.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsMultipleAdvertisementSupported(true);
        phone.exec("BLEConnection", "connect", "[\"d1\",\"c1\",\"u1\",\"s1\"]");
        assertEquals(GattService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // With support turned off, the second connect shows a dialog with this message instead of
        // starting the service.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsMultipleAdvertisementSupported(false);
        phone.exec("BLEConnection", "connect", "[\"d1\",\"c1\",\"u1\",\"s1\"]");
        android.widget.TextView message = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Return true if the multi advertisement is supported by the chipset", message.getText().toString());
    }
}
