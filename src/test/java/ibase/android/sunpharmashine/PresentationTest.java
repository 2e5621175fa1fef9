/*
 * Plays a presentation deck through the PresentationPlayer plugin and checks how the opened
 * ScreenSlideActivity and its page fragments respond to the web app, to menu items, to remote
 * commands and to touches. deck() writes a zipped HTML deck into the downloads folder and returns
 * a three-page list (html, video, ar). play() sends that list, builds the slide activity from the
 * intent the phone started and waits for the first page to load. Remote commands arrive as
 * REC_DATA or WEAR_REC_DATA broadcasts, as watch messages or as BLE connections. What goes back
 * out is read from VideoPlayer's static chunks field or from NotifyingGattServer's list. Most
 * steps idle the main looper so that posted work runs before the checks.
 */
package ibase.android.sunpharmashine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.renvovia.plugins.videoPlayer.VideoPlayer;
import com.valvotix.CrossHtmlVideo.EventUploader;

import ibase.android.sunpharmashine.arcore.SceneformActivity;
import ibase.android.sunpharmashine.presentationController.ScreenSlideActivity;
import ibase.android.sunpharmashine.presentationController.fragments.ArObjectFragment;
import ibase.android.sunpharmashine.presentationController.fragments.VideoPlayerFragment;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PresentationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The pages' filePath values name this folder relative to the app's data folder; play's first
     * check shows deck.zip opened as downloads/deck/index.html.
     */
    private final File downloads = new File(app.getFilesDir().getParent(), "base/cache/downloads/files");

    /** A deck of an HTML page (zipped as the downloader leaves it), a video page and an AR page. */
    private String deck() throws Exception {
        downloads.mkdirs();
        // Entries carry the folder prefix "deck/", and the index links dose.html and an in-page
        // "#top" anchor; only dose.html later appears in the remote's link list.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(downloads, "deck.zip")))) {
            out.putNextEntry(new ZipEntry("deck/index.html"));
            out.write("<html><body><a href=\"dose.html\">Dosage</a><a href=\"#top\">Top</a></body></html>".getBytes());
            out.putNextEntry(new ZipEntry("deck/dose.html"));
            out.write("<html><body>Dosage</body></html>".getBytes());
        }
        // Page p1's fileId f1 becomes the search query, p2's name "Intro" becomes the annotation's
        // content_id, and p3 is the AR page.
        return new JSONArray()
                .put(new JSONObject().put("type", "html").put("pageKey", "p1").put("fileId", "f1").put("fileName", "deck.zip")
                        .put("filePath", "/base/cache/downloads/files/deck.zip"))
                .put(new JSONObject().put("type", "video").put("pageKey", "p2").put("name", "Intro").put("fileName", "intro.mp4")
                        .put("filePath", "/base/cache/downloads/files/intro.mp4"))
                .put(new JSONObject().put("type", "ar").put("pageKey", "p3").put("fileName", "heart.sfb")
                        .put("filePath", "/base/cache/downloads/files/heart.sfb")).toString();
    }

    /** The web app's play call, and the deck it opens, with its first page shown. */
    private ScreenSlideActivity play(RecordingBaseE12 phone) throws Exception {
        // The inner array is the pages, the instance key "inst1" that session logs are read by,
        // and the callback name onPlayerDone; the whole array goes to exec as a single JSON string
        // inside the argument array.
        String args = new JSONArray().put(new JSONArray(deck())).put("inst1").put("onPlayerDone").toString();
        String callbackId = phone.exec("PresentationPlayer", "play", new JSONArray().put(args).toString());
        assertEquals(PluginResult.Status.OK.ordinal(), phone.results.get(callbackId).getStatus());
        // The plugin starts ScreenSlideActivity with startActivity, and the test builds it from
        // that recorded intent.
        ScreenSlideActivity slides = Robolectric.buildActivity(ScreenSlideActivity.class, shadowOf(phone).getNextStartedActivity()).setup().get();
        WebView web = slides.findViewById(R.id.customwebview);
        // Loading the first page can come after setup returns, so this polls up to 100 times at 20
        // ms until the web view has a loaded URL.
        for (int i = 0; i < 100 && shadowOf(web).getLastLoadedUrl() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return slides;
    }

    /** The web app's getIndexData for a page key, as the deck receives it. */
    private static void showPage(RecordingBaseE12 phone, String pageKey) {
        // The answer reaches the web app as onIndex("true") or onIndex("false") in the recorded
        // JavaScript, and idling lets the deck act on the page change.
        phone.exec("PresentationPlayer", "getIndexData", "[\"" + pageKey + "\",\"onIndex\"]");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first fragment of the given type that the slide activity holds, or null.
     */
    private static Fragment page(ScreenSlideActivity slides, Class<?> type) {
        for (Fragment page : slides.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(page)) {
                return page;
            }
        }
        return null;
    }

    /** What went out to the remote last, once the sending thread is done. */
    private static String sent(String start) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            // chunks is VideoPlayer's static field holding the last outgoing message in pieces;
            // joining them and removing NUL characters gives the text.
            String[] chunks = ReflectionHelpers.getStaticField(VideoPlayer.class, "chunks");
            if (chunks != null && String.join("", chunks).replace("\0", "").startsWith(start)) {
                // Resetting the field to null makes the next call wait for a new send instead of
                // matching the old one; after about 5 seconds without a match the method returns
                // null.
                ReflectionHelpers.setStaticField(VideoPlayer.class, "chunks", null);
                return String.join("", chunks).replace("\0", "");
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void playOpensTheDeckAndTheWebAppsIndexDataMovesIt() throws Exception {
        RecordingBaseE12 phone = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        ScreenSlideActivity slides = play(phone);
        WebView web = slides.findViewById(R.id.customwebview);
        assertEquals("file://" + new File(downloads, "deck/index.html").getAbsolutePath(), shadowOf(web).getLastLoadedUrl());
        // The title is the zip's folder name, "deck".
        assertEquals("deck", slides.getTitle().toString());

        showPage(phone, "p2");
        // The known key p2 answers "true", and the title changes to the video page's title.
        assertTrue(phone.javascript.contains("onIndex(\"true\");"));
        assertEquals("intro", slides.getTitle().toString());
        assertTrue(page(slides, VideoPlayerFragment.class) != null && page(slides, ArObjectFragment.class) != null);

        showPage(phone, "p9");
        // The unknown key p9 answers "false" and leaves the deck on the video page.
        assertTrue(phone.javascript.contains("onIndex(\"false\");"));
        assertEquals("intro", slides.getTitle().toString());
    }

    @Test
    public void arPageWithoutArSupportShowsWhyAndAPlayerDataThatIsNoListIsRefused() throws Exception {
        RecordingBaseE12 phone = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        ScreenSlideActivity slides = play(phone);
        showPage(phone, "p3");
        TextView why = (TextView) page(slides, ArObjectFragment.class).getView();
        // Without AR support the AR fragment's whole view is a text view giving the
        // ar_not_supported string.
        assertEquals(app.getString(R.string.ar_not_supported), why.getText().toString());

        // An object such as {"pages":1} in place of a page list is answered with IO_EXCEPTION.
        String callbackId = phone.exec("PresentationPlayer", "play", "[\"{\\\"pages\\\":1}\"]");
        assertEquals(PluginResult.Status.IO_EXCEPTION.ordinal(), phone.results.get(callbackId).getStatus());
    }

    @Test
    public void pageMenusReachTheHostAndTheWebApp() throws Exception {
        RecordingBaseE12 phone = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        ScreenSlideActivity slides = play(phone);
        ShadowActivity deck = shadowOf(slides);

        deck.clickMenuItem(R.id.fullScreen);
        assertFalse(slides.getSupportActionBar().isShowing());
        // Full screen hides the action bar and sets FLAG_FULLSCREEN, and a touch-up on the web
        // view clears the flag again.
        assertTrue((slides.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        WebView web = slides.findViewById(R.id.customwebview);
        shadowOf(web).getOnTouchListener().onTouch(web, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(0, slides.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        deck.clickMenuItem(R.id.search);
        Intent search = deck.getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        // Search starts ACTION_WEB_SEARCH with the html page's fileId, f1, as the query.
        assertEquals("f1", search.getStringExtra(SearchManager.QUERY));

        showPage(phone, "p2");
        deck.clickMenuItem(R.id.annotation);
        shadowOf(Looper.getMainLooper()).idle();
        String annotation = phone.evaluated.get(phone.evaluated.size() - 1);
        assertTrue(annotation, annotation.startsWith("setAnnotationData(\"save\","));
        // The JSON is cut from the first "{" to two characters before the end, which drops the
        // closing ");" of the call.
        JSONObject place = new JSONObject(annotation.substring(annotation.indexOf('{'), annotation.length() - 2));
        // On the video page the annotation names the page's "Intro" and carries a time of 1.
        assertEquals("Intro", place.getString("content_id"));
        assertEquals(1, place.getInt("time"));

        deck.clickMenuItem(R.id.done);
        shadowOf(Looper.getMainLooper()).idle();
        // Done calls onPlayerDone("done"), finishes the deck and stores one session log row under
        // "inst1".
        assertTrue(phone.javascript.contains("onPlayerDone(\"done\");"));
        assertTrue(slides.isFinishing());
        assertEquals(1, new EventUploader(app).getSessionLogsByContent("inst1").getCount());
    }

    @Test
    public void remoteCommandsDriveTheOpenHtmlPage() throws Exception {
        ScreenSlideActivity slides = play(Robolectric.buildActivity(RecordingBaseE12.class).setup().get());
        WebView web = slides.findViewById(R.id.customwebview);
        String index = new File(downloads, "deck/index.html").getAbsolutePath();

        app.sendBroadcast(new Intent("WEAR_REC_DATA").setPackage(app.getPackageName()).putExtra("wear_data", "sync_data"));
        shadowOf(Looper.getMainLooper()).idle();
        // sync_data makes the page send "htm;" and its URL, then the title "Dosage", an empty line
        // and the link list, where "#top" is left out so only "[dose.html]" remains.
        assertEquals("htm;file://" + index + "\nDosage\n\n[dose.html]", sent("htm;"));
        // Asked again, the page's links are listed once.
        app.sendBroadcast(new Intent("WEAR_REC_DATA").setPackage(app.getPackageName()).putExtra("wear_data", "sync_data"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("htm;file://" + index + "\nDosage\n\n[dose.html]", sent("htm;"));

        app.sendBroadcast(new Intent("REC_DATA").setPackage(app.getPackageName())
                .putExtra("data", "/base/cache/downloads/files/deck/dose.html"));
        shadowOf(Looper.getMainLooper()).idle();
        // A REC_DATA path relative to the app's data folder is loaded from the downloads folder.
        assertEquals("file:///" + new File(downloads, "deck/dose.html").getAbsolutePath(), shadowOf(web).getLastLoadedUrl());
        // The web view must report a history entry, otherwise the goBack command that follows
        // would have nothing to go back to.
        shadowOf(web).setCanGoBack(true);
        // Back from the background, the page still takes each command once.
        Fragment html = page(slides, ibase.android.sunpharmashine.presentationController.fragments.HtmlPlayerFragment.class);
        html.onStop();
        html.onResume();
        app.sendBroadcast(new Intent("WEAR_REC_DATA").setPackage(app.getPackageName()).putExtra("wear_data", "goBack"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        app.sendBroadcast(new Intent("WEAR_REC_DATA").setPackage(app.getPackageName()).putExtra("wear_data", "home"));
        shadowOf(Looper.getMainLooper()).idle();
        // home reloads the deck's index page.
        assertEquals("file://" + index, shadowOf(web).getLastLoadedUrl());
    }

    /** The device's BLE stack as the central sees it: the values notified to it, in order. */
    @org.robolectric.annotation.Implements(android.bluetooth.BluetoothGattServer.class)
    public static class NotifyingGattServer extends org.robolectric.shadows.ShadowBluetoothGattServer {
        /**
         * Static so that the shadow and the test share it; values are added on whichever thread
         * notifies while the test thread polls, hence the copy-on-write list.
         */
        static final java.util.List<String> notified = new java.util.concurrent.CopyOnWriteArrayList<>();

        @org.robolectric.annotation.Implementation
        protected boolean notifyCharacteristicChanged(android.bluetooth.BluetoothDevice device,
                android.bluetooth.BluetoothGattCharacteristic characteristic, boolean confirm) {
            // NUL padding is removed from each value, and true reports the notification as sent.
            notified.add(new String(characteristic.getValue()).replace("\0", ""));
            return true;
        }
    }

    /** The next message the central got whole (its chunks up to "AEOM"), once it has come. */
    private static String centralGets() throws InterruptedException {
        // Waits up to 400 times 25 ms, about 10 seconds, for the end marker "AEOM".
        for (int i = 0; i < 400 && !NotifyingGattServer.notified.contains("AEOM"); i++) {
            Thread.sleep(25);
        }
        java.util.List<String> chunks = NotifyingGattServer.notified.subList(0, NotifyingGattServer.notified.indexOf("AEOM"));
        String message = String.join("", chunks);
        // Removes the message's chunks and its marker, so the next call reads the message that
        // follows.
        NotifyingGattServer.notified.subList(0, chunks.size() + 1).clear();
        return message;
    }

    @Test
    @org.robolectric.annotation.Config(shadows = NotifyingGattServer.class)
    public void aConnectedCentralGetsTheSessionAndWhatTheDeckPagesHandOn() throws Exception {
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        // Bluetooth is enabled with multiple advertisement support so GattService can start;
        // binding to it is wired to this instance's binder, so the plugin's bind reaches it.
        com.valvotix.BLEAdvertise.GattService gatt = Robolectric.buildService(com.valvotix.BLEAdvertise.GattService.class).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, com.valvotix.BLEAdvertise.GattService.class), gatt.onBind(null));
        RecordingBaseE12 phone = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        // Of the last argument "keys/x/player7" only "player7" reaches the central, giving
        // "IDs=d1/c1/u1/s1/player7".
        phone.exec("VideoPlayer", "connect", "[\"d1\",\"c1\",\"u1\",\"s1\",\"keys/x/player7\"]");
        shadowOf(Looper.getMainLooper()).idle();
        android.bluetooth.BluetoothDevice central = adapter.getRemoteDevice("00:11:22:33:44:77");
        shadowOf(com.valvotix.BLEAdvertise.GattService.gattServer).notifyConnection(central);
        try {
            assertEquals("IDs=d1/c1/u1/s1/player7", centralGets());

            ScreenSlideActivity slides = play(phone);
            WebView web = slides.findViewById(R.id.customwebview);
            android.webkit.WebViewClient pages = shadowOf(web).getWebViewClient();
            // A finished first page, a link to dose.html and that page finishing make the central
            // receive "htm;" ending with dose.html's path relative to the data folder.
            pages.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
            pages.shouldOverrideUrlLoading(web, "file://" + new File(downloads, "deck/dose.html").getAbsolutePath());
            pages.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
            String pageChange = centralGets();
            assertTrue(pageChange, pageChange.startsWith("htm;") && pageChange.endsWith("/base/cache/downloads/files/deck/dose.html"));

            showPage(phone, "p2");
            slides.findViewById(R.id.play).performClick();
            // A press on play on the video page goes to the central as a "vid;" message.
            assertTrue(centralGets().startsWith("vid;"));
        } finally {
            // Disconnecting in finally ends the central's connection even when a check fails.
            shadowOf(com.valvotix.BLEAdvertise.GattService.gattServer).notifyDisconnection(central);
        }
    }

    /** The system starts the phone's listener service for each watch message the data layer addressed to it. */
    private void watchMessagesReachThePhone() throws InterruptedException {
        // Ten rounds of 20 ms with idling let the sending work finish before the recorded service
        // starts are read.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Robolectric only records the service starts, so each one is run as
        // FromWearMessageListenerService with a single start command.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            Robolectric.buildService(com.renvovia.plugins.watchConnectivity.FromWearMessageListenerService.class, started).create().startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theWatchHtmlRemoteDrivesTheOpenHtmlPage() throws Exception {
        ScreenSlideActivity slides = play(Robolectric.buildActivity(RecordingBaseE12.class).setup().get());
        WebView web = slides.findViewById(R.id.customwebview);
        String index = "file://" + new File(downloads, "deck/index.html").getAbsolutePath();
        org.robolectric.android.controller.ActivityController<ibase.android.sunpharmashine.remote.HtmlPlayerActivity> remote =
                Robolectric.buildActivity(ibase.android.sunpharmashine.remote.HtmlPlayerActivity.class).setup();
        ibase.android.sunpharmashine.remote.HtmlPlayerActivity watch = remote.get();
        // The phone's side of the data layer, used to send the current page to the watch's remote.
        com.google.android.gms.common.api.GoogleApiClient phone = new com.google.android.gms.common.api.GoogleApiClient.Builder(app)
                .addApi(com.google.android.gms.wearable.Wearable.API).build();
        shadowOf(Looper.getMainLooper()).idle();
        // The page goes to the watch; the stand-in also addresses it to this app's own listener
        // service, which on a real phone only the watch's messages reach.
        com.google.android.gms.wearable.Wearable.MessageApi.sendMessage(phone, "peer", "/message", ("url;;" + index + "\n<a href=\"dose.html\">dose.html</a>").getBytes());
        shadowOf(Looper.getMainLooper()).idle();
        // Discards the service starts caused by the send above, so only the messages from the
        // watch's buttons are handed to the phone.
        shadowOf(app).clearStartedServices();

        // The first list item is dose.html from the sent link, and picking it makes the phone's
        // web view load that page.
        shadowOf((android.widget.ListView) watch.findViewById(R.id.list_view)).performItemClick(0);
        watchMessagesReachThePhone();
        assertEquals("file://" + new File(downloads, "deck/dose.html").getAbsolutePath(), shadowOf(web).getLastLoadedUrl());
        // The shadow keeps no history of its own loads: the page's two steps, as a WebView has them.
        shadowOf(web).pushEntryToHistory(index);
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        watch.findViewById(R.id.backButtonImage).performClick();
        watchMessagesReachThePhone();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        watch.findViewById(R.id.forwardButtonImage).performClick();
        watchMessagesReachThePhone();
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        watch.findViewById(R.id.homeButtonImage).performClick();
        watchMessagesReachThePhone();
        assertEquals(index, shadowOf(web).getLastLoadedUrl());
        // Pauses and stops the watch activity after its last command.
        remote.pause().stop();
    }

    @Test
    public void remoteCommandsDriveTheOpenVideoAndItsTimeLabel() throws Exception {
        RecordingBaseE12 phone = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        ScreenSlideActivity slides = play(phone);
        showPage(phone, "p2");
        VideoView video = slides.findViewById(R.id.videoView);
        // The video page starts playing on its own once it is shown.
        assertTrue(video.isPlaying());

        app.sendBroadcast(new Intent("REC_DATA").setPackage(app.getPackageName()).putExtra("data", "vid;45000"));
        shadowOf(Looper.getMainLooper()).idle();
        // "vid;45000" seeks to 45000 ms.
        assertEquals(45000, video.getCurrentPosition());
        for (String ignored : new String[]{"vid;null", "vid;4s"}) {
            app.sendBroadcast(new Intent("REC_DATA").setPackage(app.getPackageName()).putExtra("data", ignored));
        }
        app.sendBroadcast(new Intent("REC_DATA").setPackage(app.getPackageName()).putExtra("data", "fwd"));
        shadowOf(Looper.getMainLooper()).idle();
        // "vid;null" and "vid;4s" leave the position unchanged, and "fwd" then moves it from 45000
        // to 50000, so one step is 5000 ms; "bwd" brings it back to 45000.
        assertEquals(50000, video.getCurrentPosition());
        app.sendBroadcast(new Intent("WEAR_REC_DATA").setPackage(app.getPackageName()).putExtra("wear_data", "bwd"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(45000, video.getCurrentPosition());
        app.sendBroadcast(new Intent("REC_DATA").setPackage(app.getPackageName()).putExtra("data", "pus"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(video.isPlaying());

        // A remote's command is not echoed back; a press on the phone goes out to the remote.
        slides.findViewById(R.id.play).performClick();
        assertTrue(video.isPlaying());
        assertEquals("vid;ply", sent("vid;ply"));
        app.sendBroadcast(new Intent("REC_DATA").setPackage(app.getPackageName()).putExtra("data", "sync_data"));
        shadowOf(Looper.getMainLooper()).idle();
        // The remote's sync request is answered with "vid;ck" followed by the position in
        // milliseconds.
        assertEquals("vid;ck46000", sent("vid;ck"));
        // After the remote's sync request, the next press on the phone goes out again.
        slides.findViewById(R.id.play).performClick();
        assertEquals("vid;pus", sent("vid;pus"));
        // Back from the background, the video goes on where it was.
        Fragment player = page(slides, VideoPlayerFragment.class);
        int position = video.getCurrentPosition();
        player.onStop();
        player.onResume();
        // After onStop and onResume the position is the same as before.
        assertEquals(position, video.getCurrentPosition());

        SeekBar seekBar = slides.findViewById(R.id.seekBar);
        // With progress 65000 ms out of 200000, the start-time label reads 65 seconds as "01:05".
        seekBar.setMax(200000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        assertEquals("01:05", ((TextView) slides.findViewById(R.id.startTime)).getText().toString());
    }

    @Test
    public void longPressOnTheRightOfTheVideoLikesAtTheTopAndDislikesAtTheBottom() throws Exception {
        RecordingBaseE12 phone = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        ScreenSlideActivity slides = play(phone);
        showPage(phone, "p2");
        ViewGroup overlay = slides.findViewById(R.id.videoMultipleViewParentView);
        DisplayMetrics screen = slides.getResources().getDisplayMetrics();
        int views = overlay.getChildCount();
        // Three presses held for 2 seconds each: the centre, the top right and the bottom right.
        for (float[] press : new float[][]{{screen.widthPixels / 2f, screen.heightPixels / 2f},
                {screen.widthPixels - 5, 5}, {screen.widthPixels - 5, screen.heightPixels - 5}}) {
            long now = SystemClock.uptimeMillis();
            overlay.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, press[0], press[1], 0));
            // Moving the clock 2 seconds past the down event lets the long-press timeout fire
            // before the up event.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            overlay.onTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, press[0], press[1], 0));
        }
        // The centre press adds nothing; the top-right press adds a like view and the bottom-right
        // press adds a dislike view, in that order.
        assertEquals(views + 2, overlay.getChildCount());
        assertEquals(R.drawable.like, shadowOf(overlay.getChildAt(views).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.dislike, shadowOf(overlay.getChildAt(views + 1).getBackground()).getCreatedFromResId());
        // onDone writes the session log, whose logs column must name both actions.
        slides.onDone();
        Cursor log = new EventUploader(app).getSessionLogsByContent("inst1");
        String actions = log.getString(log.getColumnIndexOrThrow("logs"));
        assertTrue(actions, actions.contains("\"like\"") && actions.contains("\"dislike\""));
    }

    @Test
    public void openArObjectAnswersTheCapturedScenesPath() throws Exception {
        RecordingBaseE12 phone = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        String callbackId = phone.exec("OpenARObject", "open",
                "[{\"fileName\":\"heart.sfb\",\"id\":\"m1\",\"source\":\"/base/cache/downloads/files/heart.sfb\"}]");
        // The open action starts SceneformActivity for a result, and the test builds that activity
        // from the started intent.
        ShadowActivity.IntentForResult open = phone.awaitStartedForResult();
        assertEquals(SceneformActivity.class.getName(), open.intent.getComponent().getClassName());
        SceneformActivity scene = Robolectric.buildActivity(SceneformActivity.class, open.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        scene.findViewById(R.id.btn_capture).performClick();
        // A press on capture ends the scene with RESULT_OK and an intent whose filePath names a
        // picture that is not empty.
        Intent result = shadowOf(scene).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(scene).getResultCode());
        File picture = new File(result.getStringExtra("filePath"));
        assertTrue(picture.exists() && picture.length() > 0);
        phone.deliverResult(open.requestCode, Activity.RESULT_OK, result);
        // Handing the scene's result back to the phone answers the open call with the picture's
        // absolute path.
        assertEquals(picture.getAbsolutePath(), phone.text(callbackId));
    }
}
