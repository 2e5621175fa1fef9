/*
 * Builds a ViewPager over the pages in "playerData", choosing a fragment for each record by its
 * type. It then acts as the host for all three page kinds: it keeps the timestamped action log,
 * sets the title, toggles full screen and page locking, and relays annotations and done events to
 * the web app by package-limited broadcast. The navigation receiver is registered only after the
 * player data parses, and onDestroy unregisters it under the same condition. Each message for the
 * device is sent on its own new thread.
 */
package ibase.android.sunpharmashine.presentationController;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import timber.log.Timber;

import com.renvovia.plugins.videoPlayer.VideoPlayer;
import com.valvotix.CrossHtmlVideo.EventUploader;

import ibase.android.sunpharmashine.R;
import ibase.android.sunpharmashine.presentationController.fragments.ArObjectFragment;
import ibase.android.sunpharmashine.presentationController.fragments.HtmlPlayerFragment;
import ibase.android.sunpharmashine.presentationController.fragments.VideoPlayerFragment;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pages through a deck: "playerData" is a JSON array with one record per page (see ArPresenter),
 * and each record's "type" gives an HTML, video or AR page. Done records the session's actions
 * under "instanceID" and calls the web app's "functionForDoneClick" through BaseE12's "doneclick"
 * receiver; annotations go the same way. Messages for the remote go out over BLE.
 */
public class ScreenSlideActivity extends AppCompatActivity implements HtmlPlayerFragment.HtmlPlayerListener,
        VideoPlayerFragment.PlayerListener, ArObjectFragment.ArHost {
    /** Broadcast with the web app's navigation data ("navigationPlayerData": [pageKey, functionName]). */
    public static final String NAV_INDEX_DATA_ACTION = "navIndexData";
    /** A page's call back into the web app: extras "functionName" and "parameter". */
    public static final IntentFilter indexDataFilter = new IntentFilter("indexData");
    /**
     * This stays null only when the player data fails to parse. In that case onCreate finishes
     * before registering the receiver, which is how onDestroy knows whether to unregister.
     */
    private JSONArray pages;
    private ViewPager pager;
    /**
     * Returning true from the pager's touch listener consumes every touch, so the pages cannot be
     * swiped while locked.
     */
    private boolean locked;
    /**
     * Holds one object per sendAction call, mapping the action name to its time in milliseconds.
     * finishScreen uploads the whole array at once.
     */
    private final JSONArray actions = new JSONArray();

    /** Goes to the page with the given key and tells the web app's function whether it was found. */
    private final BroadcastReceiver navigationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The data is read as a two-element array: the target pageKey first, then the web
                // app's function name.
                JSONArray navigation = new JSONArray(intent.getStringExtra("navigationPlayerData"));
                int found = -1;
                // The loop has no break, so if several pages share a key, the last one wins.
                for (int i = 0; i < pages.length(); i++) {
                    if (pages.getJSONObject(i).optString("pageKey").equals(navigation.getString(0))) {
                        found = i;
                    }
                }
                // An unknown key leaves the current page where it is.
                if (found >= 0) {
                    pager.setCurrentItem(found);
                }
                // The reply goes only to this package. It carries a boolean "parameter" that tells
                // the named function whether the page was found.
                sendBroadcast(new Intent(indexDataFilter.getAction(0)).setPackage(getPackageName())
                        .putExtra("functionName", navigation.getString(1)).putExtra("parameter", found >= 0));
            } catch (JSONException e) {
                // Malformed data, or an array with fewer than two entries, is only logged and no
                // reply is sent. The pager may already have moved before the second entry is read.
                Timber.e(e);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_slide);
        try {
            // Without valid player data there is nothing to page through, so the activity closes.
            // Returning early skips the receiver registration.
            pages = new JSONArray(getIntent().getStringExtra("playerData"));
        } catch (JSONException e) {
            Timber.e(e);
            finish();
            return;
        }
        pager = findViewById(R.id.pager);
        // The adapter asks getItem for fragments as pages come near the screen, and may rebuild
        // them later.
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pageFor(pages.optJSONObject(position));
            }

            @Override
            public int getCount() {
                return pages.length();
            }
        });
        // A locked deck keeps its page while the AR model is moved.
        pager.setOnTouchListener((v, event) -> locked);
        // The receiver is not exported, so only broadcasts sent from within the app reach it.
        ContextCompat.registerReceiver(this, navigationReceiver, new IntentFilter(NAV_INDEX_DATA_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /** The page that a record of the player data makes. */
    static Fragment pageFor(JSONObject record) {
        ArPresenter presenter = new ArPresenter(record);
        // Any type other than "video" or "ar", including a missing one, produces an HTML page.
        switch (record.optString("type")) {
            case "video":
                return new VideoPlayerFragment(presenter);
            case "ar":
                return new ArObjectFragment(presenter);
            default:
                return new HtmlPlayerFragment(presenter);
        }
    }

    @Override
    protected void onDestroy() {
        // This mirrors the registration condition in onCreate. Unregistering a receiver that was
        // never registered would throw.
        if (pages != null) {
            unregisterReceiver(navigationReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onDone() {
        // Done from an HTML page ends the session through the same path as a direct finishScreen
        // call.
        finishScreen();
    }

    @Override
    public void finishScreen() {
        // The action log is stored under the caller's "instanceID" before the done broadcast. The
        // web function's name travels under the lowercase key "functionname".
        new EventUploader(this).insertSessionLog(getIntent().getStringExtra("instanceID"), actions.toString());
        sendBroadcast(new Intent("doneclick").setPackage(getPackageName())
                .putExtra("functionname", getIntent().getStringExtra("functionForDoneClick")));
        finish();
    }

    @Override
    public void sendAction(String action) {
        // For example, sendAction("next") at time 1234 appends {"next":"1234"}. Repeating an
        // action adds a new entry rather than replacing the earlier one.
        actions.put(new JSONObject(Collections.singletonMap(action, String.valueOf(System.currentTimeMillis()))));
    }

    @Override
    public void annotate(String fileId, String fileVersion) {
        // A page annotation holds the content id and the file version under "page".
        annotation(fileId, "page", fileVersion);
    }

    @Override
    public void addAnnotation(String pageName, int timeStamp) {
        // A time annotation holds the page name under "content_id" and the integer time under
        // "time". For example, ("intro", 42) gives content_id "intro" and time 42.
        annotation(pageName, "time", timeStamp);
    }

    /** Keeps the annotated place and hands it to the web app's setAnnotationData. */
    private void annotation(String contentId, String key, Object place) {
        Map<String, Object> note = new HashMap<>();
        note.put("content_id", contentId);
        note.put(key, place);
        String data = new JSONObject(note).toString();
        // The annotation is stored locally first, then the same JSON text is broadcast.
        new EventUploader(this).insertDocumentAnnotation(contentId, data);
        // This uses the same "doneclick" action as finishScreen, but carries "actionName" and
        // "annotationData" in place of "functionname".
        sendBroadcast(new Intent("doneclick").setPackage(getPackageName())
                .putExtra("actionName", "annotation").putExtra("annotationData", data));
    }

    @Override
    public void onSearch(String search) {
        // Hands the query to whichever app handles web searches.
        startActivity(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, search));
    }

    /** Full screen lasts until the page is touched. */
    @Override
    public void onFullScreen() {
        // Only the action bar and the window's full-screen flag change here. The page view keeps
        // its layout.
        enterFullScreen();
    }

    @Override
    public void onTouchReleased() {
        // Releasing a touch undoes onFullScreen.
        exitFullScreen();
    }

    @Override
    public void enterFullScreen() {
        getSupportActionBar().hide();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void exitFullScreen() {
        getSupportActionBar().show();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void openFile(String path) {
        // Only the file's last path segment becomes the title.
        setTitle(new File(path).getName());
    }

    @Override
    public void setVideoTitle(String title) {
        setTitle(title);
    }

    @Override
    public void openModel(String model) {
        setTitle(model);
    }

    @Override
    public boolean setLocked(boolean locked) {
        // The new state is returned so the caller can use it directly.
        this.locked = locked;
        return locked;
    }

    @Override
    public void sendToDevice(String key) {
        dispatchMessage(key);
    }

    @Override
    public void dispatchMessage(String message) {
        // Each message gets a new thread, so messages sent close together may go out in any order.
        new Thread(() -> {
            try {
                VideoPlayer.sendChunks(message, 15, ",");
            } catch (IOException e) {
                // A failed send is only logged and the caller is not told.
                Timber.e(e);
            }
        }).start();
    }
}
