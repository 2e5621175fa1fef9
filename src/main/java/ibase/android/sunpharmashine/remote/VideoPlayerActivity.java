package ibase.android.sunpharmashine.remote;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import ibase.android.sunpharmashine.R;

/**
 * Watch-side remote for the phone's video player: each button sends its command ("play",
 * "pause", "forward", "back") on "/message" to every connected node.
 */
public class VideoPlayerActivity extends Activity implements View.OnClickListener {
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
        mApiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
        mApiClient.connect();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play:
                sendMessage("play");
                break;
            case R.id.pause:
                sendMessage("pause");
                break;
            case R.id.forward:
                sendMessage("forward");
                break;
            case R.id.backward:
                sendMessage("back");
                break;
        }
    }

    private void sendMessage(final String command) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mApiClient).await();
                for (Node node : nodes.getNodes()) {
                    Wearable.MessageApi.sendMessage(mApiClient, node.getId(), WEAR_MESSAGE_PATH, command.getBytes()).await();
                }
            }
        }).start();
    }
}
