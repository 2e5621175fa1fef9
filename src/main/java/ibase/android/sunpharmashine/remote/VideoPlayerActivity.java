/*
 * Wear remote with four buttons, each sending a fixed command string on the "/message" path
 * through HtmlPlayerActivity.sendMessage. The API client is built and connected once in onCreate
 * and shared by every click. No connection callbacks are registered here.
 */
package ibase.android.sunpharmashine.remote;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import ibase.android.sunpharmashine.R;

/**
 * Watch-side remote for the phone's video player: each button sends its command ("play",
 * "pause", "forward", "back") on "/message" to every connected node.
 */
public class VideoPlayerActivity extends Activity implements View.OnClickListener {
    /**
     * Every command uses this one path, so the receiving side can tell commands apart only by the
     * payload.
     */
    private static final String WEAR_MESSAGE_PATH = "/message";
    private GoogleApiClient mApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        findViewById(R.id.play).setOnClickListener(this);
        findViewById(R.id.pause).setOnClickListener(this);
        findViewById(R.id.forward).setOnClickListener(this);
        findViewById(R.id.backward).setOnClickListener(this);
        // connect returns at once and the connection completes in the background, so a very early
        // click may happen before the client is connected.
        mApiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
        mApiClient.connect();
    }

    @Override
    public void onClick(View v) {
        // The backward button sends "back", not "backward". A view id with no matching case sends
        // nothing.
        switch (v.getId()) {
            case R.id.play:
                HtmlPlayerActivity.sendMessage(mApiClient, WEAR_MESSAGE_PATH, "play");
                break;
            case R.id.pause:
                HtmlPlayerActivity.sendMessage(mApiClient, WEAR_MESSAGE_PATH, "pause");
                break;
            case R.id.forward:
                HtmlPlayerActivity.sendMessage(mApiClient, WEAR_MESSAGE_PATH, "forward");
                break;
            case R.id.backward:
                HtmlPlayerActivity.sendMessage(mApiClient, WEAR_MESSAGE_PATH, "back");
                break;
        }
    }
}
