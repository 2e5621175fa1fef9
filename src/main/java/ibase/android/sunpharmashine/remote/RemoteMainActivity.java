/*
 * Start screen with two buttons that open the video or the HTML player screen, while a Wearable
 * API client is kept connected. onCreate builds and connects the client and wires the buttons once
 * the stub inflates. onConnected registers this activity for messages and capability changes. Each
 * onResume reconnects if needed and posts a "/notification" data item. Incoming messages are
 * accepted here but not acted on.
 */
package ibase.android.sunpharmashine.remote;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import ibase.android.sunpharmashine.R;

public class RemoteMainActivity extends Activity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, CapabilityApi.CapabilityListener, MessageApi.MessageListener {
    WatchViewStub stub;
    private TextView mTextView;
    private Button video;
    private Button html;
    private GoogleApiClient mApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remotemain);
        // The buttons exist only after the stub inflates its layout, so click wiring happens
        // inside the callback.
        WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                mTextView = (TextView) stub.findViewById(R.id.text);
                video = (Button) stub.findViewById(R.id.video);
                html = (Button) stub.findViewById(R.id.html);
                video.setOnClickListener(RemoteMainActivity.this);
                html.setOnClickListener(RemoteMainActivity.this);
            }
        });
        initGoogleApiClient();
    }

    private void initGoogleApiClient() {
        // Registers both connection callbacks and a failure listener; connect is asynchronous, so
        // onConnected runs later.
        mApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Connects only when the client is neither connected nor connecting, so repeated calls do
        // nothing extra.
        if (mApiClient != null && !(mApiClient.isConnected() || mApiClient.isConnecting())) {
            mApiClient.connect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the connection if it has dropped while this activity was away.
        if (mApiClient != null && !(mApiClient.isConnected() || mApiClient.isConnecting())) {
            mApiClient.connect();
        }
        // The notification is posted even while still connecting, because sendNotification accepts
        // either state.
        sendNotification();
    }

    @Override
    protected void onDestroy() {
        // Each creation builds its own client, so this one is let go with the activity.
        mApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.e("onConnected", "Connected !!!");
        Wearable.MessageApi.addListener(mApiClient, this);

        Wearable.CapabilityApi.addListener(mApiClient, this, Uri.parse("wear://"), CapabilityApi.FILTER_REACHABLE);

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        Log.d("MobileActivity", "capabilityInfo :" + capabilityInfo);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    private void sendNotification() {
        // Posts only when the client is connected or connecting; the timestamp gives each item
        // different contents from the last.
        if (!mApiClient.isConnected() && !mApiClient.isConnecting()) {
            Log.e(RemoteMainActivity.class.getSimpleName(), "No connection to wearable available!");
        } else {
            PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/notification");
            dataMapRequest.getDataMap().putDouble("timestamp", System.currentTimeMillis());
            dataMapRequest.getDataMap().putString("title", "WatchHandlerApplication");
            dataMapRequest.getDataMap().putString("content", "Tap here to wakeup the application");
            PutDataRequest putDataRequest = dataMapRequest.asPutDataRequest();
            Wearable.DataApi.putDataItem(mApiClient, putDataRequest);
        }
    }

    @Override
    public void onClick(View v) {
        Intent i;
        // Each button opens its player as a new activity, and this screen stays beneath it on the
        // back stack.
        switch (v.getId()) {
            case R.id.video:
                i = new Intent(getApplicationContext(), VideoPlayerActivity.class);
                startActivity(i);
                break;
            case R.id.html:
                i = new Intent(getApplicationContext(), HtmlPlayerActivity.class);
                startActivity(i);
                break;
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {

    }
}
