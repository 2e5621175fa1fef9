package ibase.android.sunpharmashine.presentationController;

import android.content.IntentFilter;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Host of the presentation deck (HTML, video and AR pages). So far it holds only the broadcast
 * names that BaseE12 and PresentationPlayer use; its pages are not written yet.
 */
public class ScreenSlideActivity extends AppCompatActivity {
    /** Broadcast with the web app's navigation data ("navigationPlayerData") for the open deck. */
    public static final String NAV_INDEX_DATA_ACTION = "navIndexData";
    /** A page's call back into the web app: extras "functionName" and "parameter". */
    public static final IntentFilter indexDataFilter = new IntentFilter("indexData");
}
