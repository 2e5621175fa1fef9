package ibase.android.sunpharmashine;

import static org.junit.Assert.assertEquals;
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
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothAdapter.getDefaultAdapter().setName("Tab");
    }

    private static String play(String path) {
        return "[\"" + path + "\",\"c1\",\"onVideoDone\",[\"https://host/dl\",\"\",\"\",\"intro.mp4\",\"/img/intro.png\"]]";
    }

    @Test
    public void playVideoOpensThePlayerTheLinkCallsFor() {
        RecordingBaseE12 phone = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        phone.exec("VideoPlayer", "playVideo", play("https://www.youtube.com/watch?v=abc123"));
        assertEquals("vnd.youtube:abc123", shadowOf(phone).getNextStartedActivity().getData().toString());
        phone.exec("VideoPlayer", "playVideo", play("/sdcard/decks/brand.zip"));
        Intent html = shadowOf(phone).getNextStartedActivity();
        assertEquals(BTLEHtmlPlayerActivity.class.getName(), html.getComponent().getClassName());
        assertEquals("onVideoDone", html.getStringExtra("functionname"));
        phone.exec("VideoPlayer", "playVideo", play("/sdcard/videos/brand.mp4"));
        Intent video = shadowOf(phone).getNextStartedActivity();
        assertEquals(WearVideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("/sdcard/videos/brand.mp4", video.getStringExtra("uripath"));
    }

    @Test
    public void connectWithBluetoothOffAsksToTurnItOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        RecordingBaseE12 phone = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        phone.exec("VideoPlayer", "connect", "[\"d1\",\"c1\",\"u1\",\"s1\",\"keys/x/player7\"]");
        ShadowActivity.IntentForResult ask = shadowOf(phone).getNextStartedActivityForResult();
        while (ask != null && !BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(ask.intent.getAction())) {
            ask = shadowOf(phone).getNextStartedActivityForResult();
        }
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
    }

    @Test
    public void sessionInfoGoesOutInFifteenByteChunks() throws Exception {
        VideoPlayer.sendChunks("IDs=d1/c1/u1/s1/player7", 15, ",");
        String[] chunks = ReflectionHelpers.getStaticField(VideoPlayer.class, "chunks");
        assertEquals("IDs=d1/c1/u1/s1", chunks[0]);
        assertEquals("/player7", chunks[1].replace("\0", ""));
        assertEquals(2, chunks.length);
    }

    @Test
    public void gattServiceAdvertisesAndReportsAConnectedCentral() throws Exception {
        RecordingBaseE12 phone = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        Robolectric.buildService(GattService.class).create().startCommand(0, 1);
        assertTrue(GattService.advertising);
        BluetoothDevice central = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(GattService.gattServer).notifyConnection(central);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new EventUploader(app).isDevicePaired("00:11:22:33:44:55"));
        String paired = null;
        for (String js : phone.evaluated) {
            if (js.startsWith("getAdvertiseDevices('")) {
                paired = js;
            }
        }
        assertTrue(paired, paired.contains("00:11:22:33:44:55") && paired.contains("Connected"));
        String details = phone.text(phone.exec("AdvertiseDetails", "getAdvertisingDetails", "[]"));
        assertEquals("00:11:22:33:44:55", new JSONObject(details).getJSONArray("pairedDevices").getJSONObject(0).getString("deviceName"));
    }

    @Test
    public void advertisingSettingIsStoredAndStartsTheService() {
        RecordingBaseE12 phone = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        assertEquals("\"true\"", phone.results.get(phone.exec("AdvertiseDetails", "updateToggleValue", "[true]")).getMessage());
        assertEquals(GattService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("\"false\"", phone.results.get(phone.exec("AdvertiseDetails", "updateToggleValue", "[false]")).getMessage());
    }

    @Test
    public void htmlDeckIsUnzippedShownAndFollowsTheRemote() throws Exception {
        File zip = new File(app.getFilesDir(), "brand.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("brand/index.html"));
            out.write("<html><body>Brand</body></html>".getBytes());
            out.putNextEntry(new ZipEntry("brand/page2.html"));
            out.write("<html><body>Dosage</body></html>".getBytes());
        }
        Intent open = new Intent(app, BTLEHtmlPlayerActivity.class).putExtra("zipFileName", "file://" + zip.getAbsolutePath())
                .putExtra("functionname", "onDeckDone");
        BTLEHtmlPlayerActivity deck = Robolectric.buildActivity(BTLEHtmlPlayerActivity.class, open).setup().get();
        WebView web = deck.findViewById(R.id.webView);
        for (int i = 0; i < 100 && shadowOf(web).getLastLoadedUrl() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        File unzipped = new File(app.getFilesDir(), "brand/brand/index.html");
        assertTrue(unzipped.exists());
        assertEquals("file://" + unzipped.getAbsolutePath(), shadowOf(web).getLastLoadedUrl());
        app.sendBroadcast(new Intent("REC_DATA").setPackage(app.getPackageName()).putExtra("data", "page2.html"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("brand/brand/page2.html"));
        deck.findViewById(R.id.done).performClick();
        Intent done = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("doneclick", done.getAction());
        assertEquals("onDeckDone", done.getStringExtra("functionname"));
    }

    @Test
    public void remoteCommandWrittenByTheCentralReachesTheVideoPlayer() throws Exception {
        WearVideoPlayerActivity phone = Robolectric.buildActivity(WearVideoPlayerActivity.class,
                new Intent().putExtra("uripath", "/sdcard/movie.mp4")).setup().get();
        android.widget.VideoView video = phone.findViewById(R.id.videoView);
        Robolectric.buildService(GattService.class).create().startCommand(0, 1);
        BluetoothDevice central = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(GattService.gattServer).notifyOnCharacteristicWriteRequest(central, 1, GattService.writeCharacteristic, false, false, 0, "Remote;fw".getBytes());
        shadowOf(GattService.gattServer).notifyOnCharacteristicWriteRequest(central, 2, GattService.writeCharacteristic, false, false, 0, "dAEOM".getBytes());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, video.getCurrentPosition());
    }

    @Test
    public void bleConnectionStartsTheGattServiceWhereAdvertisingWorks() {
        RecordingBaseE12 phone = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsMultipleAdvertisementSupported(true);
        phone.exec("BLEConnection", "connect", "[\"d1\",\"c1\",\"u1\",\"s1\"]");
        assertEquals(GattService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsMultipleAdvertisementSupported(false);
        phone.exec("BLEConnection", "connect", "[\"d1\",\"c1\",\"u1\",\"s1\"]");
        android.widget.TextView message = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Return true if the multi advertisement is supported by the chipset", message.getText().toString());
    }
}
