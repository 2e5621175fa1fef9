/*
 * Plays a video named by the intent's "uripath" extra in a VideoView and lets on-screen buttons, a
 * seek bar, a paired wearable and local "REC_DATA" broadcasts control it. onCreate binds the
 * views, copies an asset video into internal storage and starts connecting a Wearable API client.
 * onStart then either asks for Bluetooth to be enabled (request code 2) or starts playback, and
 * onActivityResult starts it once the user agrees. Watch messages and broadcasts both go through
 * handleCommand, while progressUpdater polls the position every second to move the seek bar. When
 * playback completes, or the stop button is pressed, the activity finishes.
 */
package ibase.android.sunpharmashine.Ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import ibase.android.sunpharmashine.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import timber.log.Timber;

public class WearVideoPlayerActivity extends AppCompatActivity implements MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener, View.OnTouchListener,
        CapabilityApi.CapabilityListener, MessageApi.MessageListener {
    /**
     * Source to play, read from the "uripath" extra. onCreate rewrites an android_asset URL into a
     * plain internal-storage path before playback reads it.
     */
    String mediaPath;
    private SeekBar seekBar;
    /**
     * Static, so every instance of this activity shares one view, and the runnable built in the
     * constructor reads it through the class.
     */
    public static VideoView videoView;
    private LinearLayout controlLayout;
    private ImageButton playButton;
    private ImageButton stopButton;
    private ImageButton backwardButton;
    private ImageButton forwardButton;
    /**
     * Path last handed to the loader in startPlayback. When it equals mediaPath, a later start
     * resumes instead of reloading; the stop button clears it.
     */
    private String loadedPath;
    Date startTime = new Date();
    GoogleApiClient apiClient;
    /**
     * Set in onCreate. onStart reads it to choose between requesting Bluetooth and starting
     * playback.
     */
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Copies the position in milliseconds into the seek bar and re-posts itself every 1000 ms
     * while the video plays. Once playback stops it stops re-posting, so it must be posted again
     * after a resume.
     */
    private final Runnable progressUpdater;

    public WearVideoPlayerActivity() {
        DateFormat.format("hh:mm:ss ", startTime.getTime());
        progressUpdater = new Runnable() {
            @Override
            public void run() {

                if (videoView.isPlaying()) {
                    seekBar.setProgress(videoView.getCurrentPosition());
                    seekBar.postDelayed(this, 1000);
                }
            }
        };
    }

    // Applies a playback command received from the watch
    private void handleCommand(String string) {
        // "play" and "pause" also swap the play button's icon to show the opposite action. Any
        // other string falls to default and does nothing.
        switch (string) {
            case "play":
                playButton.setImageResource(R.drawable.pauseicon);
                videoView.start();
                break;
            case "pause":
                playButton.setImageResource(R.drawable.playicon);
                videoView.pause();
                break;
            case "forward": {
                // Jumps 5000 ms ahead. For example, at 12000 ms the view seeks to 17000 and the
                // seek bar shows 17000.
                int position = videoView.getCurrentPosition() + 5000;
                videoView.seekTo(position);
                seekBar.setProgress(position);
                break;
            }
            case "back": {
                // Steps back 5000 ms. The computed value goes to seekTo and to the seek bar as is;
                // from 3000 ms that is -2000.
                int position = videoView.getCurrentPosition() - 5000;
                videoView.seekTo(position);
                seekBar.setProgress(position);
                break;
            }
            default:
                break;
        }

    }

    /**
     * Returns a non-http(s) source unchanged. A network URL is downloaded in full into a temp file
     * that is deleted when the VM exits, and that file's absolute path is returned. This blocks on
     * the network, so it must run off the main thread.
     */
    private String resolveMediaPath(String source) throws IOException {
        if (!URLUtil.isNetworkUrl(source)) {
            return source;
        } else {
            URL url = new URL(source);
            URLConnection cn = url.openConnection();
            cn.connect();
            InputStream stream = cn.getInputStream();
            if (stream == null) {
                throw new RuntimeException("stream is null");
            }
            File temp = File.createTempFile("mediaplayertmp", "dat");
            temp.deleteOnExit();
            String tempPath = temp.getAbsolutePath();
            FileOutputStream out = new FileOutputStream(temp);
            // Copies in 128-byte chunks until read returns -1 at end of stream.
            byte[] buf = new byte[128];

            int len;
            while ((len = stream.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            // A failure closing the input is swallowed, and the temp path is returned regardless.
            try {
                stream.close();
            } catch (IOException ex) {
            }
            return tempPath;
        }
    }

    /**
     * Builds the client and starts connecting asynchronously. Only in onConnected are this
     * activity's message and capability listeners registered and "connect" sent to the watch.
     * Suspension and connection failure are ignored.
     */
    private void connectWearApi() {
        GoogleApiClient.Builder job = new GoogleApiClient.Builder(this);
        job.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle connectionHint) {
                Wearable.MessageApi.addListener(apiClient, WearVideoPlayerActivity.this);
                Wearable.CapabilityApi.addListener(apiClient, WearVideoPlayerActivity.this, Uri.parse("wear://"), 1);
                sendMessage("/message", "connect");
            }

            @Override
            public void onConnectionSuspended(int cause) {
            }


        });
        job.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult result) {
            }
        });
        job.addApi(Wearable.API);
        apiClient = job.build();
        apiClient.connect();
    }

    /**
     * Runs from onStart and from onActivityResult. A null or empty path only shows a toast. The
     * path already loaded just restarts the view. Any other path is resolved on a worker thread
     * and then set on the view on the UI thread. An exception thrown synchronously stops playback
     * and finishes the activity.
     */
    private void startPlayback() {
        try {

            // Start playing the video
            if ((mediaPath != null) && (mediaPath.length() != 0)) {

                // A repeated onStart, for instance on returning to this screen, lands here and
                // resumes without downloading again.
                if ((mediaPath.equals(loadedPath)) && (videoView != null)) {
                    // already loading/loaded

                    playButton.setImageResource(R.drawable.pause_icon);
                    videoView.start();
                    sendMessage("/message", "play");
                    videoView.requestFocus();
                    return;
                }
                // Recorded before the load starts, so a later call treats this path as already
                // loading.
                loadedPath = mediaPath;

                playButton.setImageResource(R.drawable.pause_icon);
                // A network video downloads off the main thread, where the platform forbids
                // network access; a failed download stops playback and closes the activity.
                final String path = mediaPath;
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            final String localPath = resolveMediaPath(path);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    videoView.setVideoPath(localPath);
                                    videoView.start();
                                }
                            });
                        } catch (final IOException e) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    videoView.stopPlayback();
                                    finish();
                                }
                            });
                        }
                    }
                }).start();
                // Runs right after the worker starts, so the watch hears "play" and the seek bar
                // resets before the path is set on the view.
                sendMessage("/message", "play");
                seekBar.setProgress(0);
                videoView.requestFocus();

            } else {
                // show a toast to notify the user that the url/path is empty
                Toast.makeText(this, "File URL/path is empty", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            if (videoView != null) {
                // if an Exception occurs while streaming, release the the resources and
                // finish the current activity
                videoView.stopPlayback();
                this.finish();
            }
        }
    }

    /**
     * The end of playback closes the activity. The catch still finishes if stopPlayback throws.
     */
    public void onCompletion(MediaPlayer mediaPlayer) {
        try {
            synchronized (this) {
                videoView.stopPlayback();
                finish();
            }
        } catch (Exception e) {
            Timber.e(e);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wear_video_player);
        // Connection is asynchronous; its callback sends "connect" only once the client is up.
        connectWearApi();
        videoView = (VideoView) findViewById(R.id.videoView);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        playButton = (ImageButton) findViewById(R.id.play);
        stopButton = (ImageButton) findViewById(R.id.stop);
        backwardButton = (ImageButton) findViewById(R.id.backward);
        forwardButton = (ImageButton) findViewById(R.id.forward);
        controlLayout = (LinearLayout) findViewById(R.id.linearLayout1);
        if (getIntent() != null) {
            mediaPath = getIntent().getStringExtra("uripath");
        }
        seekBar.setVisibility(View.VISIBLE);
        seekBar.setOnSeekBarChangeListener(this);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        final String path = mediaPath;
        if (path.contains("file:///android_asset/")) {
            String pathAssets = path.replace("file:///android_asset/", "");
            final String fileNameInStorage = pathAssets.substring(pathAssets.lastIndexOf("/") + 1, pathAssets.length());
            File tmp = new File(getFilesDir() + "/" + fileNameInStorage);
            if (!tmp.exists()) { //file not present in internal directory then copy it
                try {
                    copyAssetToFile(pathAssets, fileNameInStorage);
                } catch (IOException e1) {
                    Timber.e(e1);
                }
            }
            // Playback uses the copy, which the video view can open.
            Uri uri = Uri.parse("file://" + getFilesDir() + "/" + fileNameInStorage);
            mediaPath = uri.getPath();
        }


        // When the video file ready for playback.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            public void onPrepared(MediaPlayer mediaPlayer) {

                // Duration in milliseconds becomes the seek bar maximum, matching the units
                // progressUpdater writes.
                seekBar.setMax(videoView.getDuration());
                seekBar.postDelayed(progressUpdater, 1000);

            }
        });
        // Consumes every touch on the video by returning true, and makes the controls focusable on
        // press.
        videoView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    controlLayout.setFocusable(true);
                    seekBar.setFocusable(true);
                }

                return true;
            }

        });
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Toggles on the actual playing state. Only the resume branch restarts progress
                // updates, since progressUpdater stopped posting itself when playback paused.
                if (videoView.isPlaying()) {
                    //To pause the currently playing video
                    playButton.setImageResource(R.drawable.play_icon);
                    if (videoView != null) {

                        videoView.pause();

                    }
                } else {
                    //To continue playing a paused video
                    if (videoView != null) {
                        playButton.setImageResource(R.drawable.pause_icon);
                        videoView.start();
                        startProgressUpdates();
                    }
                }
            }
        });
        stopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (videoView != null) {
                    // Cleared so that a later start reloads the source instead of resuming.
                    loadedPath = null;
                    videoView.stopPlayback();
                    finish();
                }
            }
        });
        backwardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (videoView != null) {
                    // Posted to the main looper, so the seek runs after the click handler returns.
                    // Unlike forward, this also re-posts progressUpdater.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            //To backward the video by 5000 milliseconds
                            int position = videoView.getCurrentPosition() - 5000;
                            videoView.seekTo(position);
                            seekBar.setProgress(position);
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    });
                }
            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (videoView != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            //To forward the video by 5000 milliseconds
                            int position = videoView.getCurrentPosition() + 5000;
                            videoView.seekTo(position);
                            seekBar.setProgress(position);
                        }
                    });
                }
            }
        });

        videoView.setOnCompletionListener(this);
        // RECEIVER_NOT_EXPORTED limits "REC_DATA" broadcasts to this app.
        ContextCompat.registerReceiver(this, remoteReceiver, new IntentFilter("REC_DATA"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /** Remote commands from a BLE central, as the presentation's video page takes them. */
    private final BroadcastReceiver remoteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // String.valueOf turns a missing extra into "null", so the checks below never see a
            // null.
            String data = String.valueOf(intent.getStringExtra("data"));
            // Both codes toggle on the current state, so either one pauses a playing video and
            // starts a paused one.
            if (data.equals("ply") || data.equals("pus")) {
                handleCommand(videoView.isPlaying() ? "pause" : "play");
            } else if (data.equals("fwd")) {
                handleCommand("forward");
            } else if (data.equals("bwd")) {
                handleCommand("back");
            } else if (data.startsWith("vid;") && !data.contains("null")) {
                videoView.seekTo(Integer.parseInt(data.substring(4)));
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Pairs with the registration at the end of onCreate.
        unregisterReceiver(remoteReceiver);
        if (apiClient != null) {
            apiClient.disconnect();
        }
        super.onDestroy();
    }

    public boolean onTouch(View view, MotionEvent motionEvent) {
        return false;
    }

    /**
     * Seeks only for user drags. setProgress calls from progressUpdater and handleCommand arrive
     * with fromUser false, so they do not trigger a seek back into the video.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
        if (b) {
            videoView.seekTo(progress);
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (apiClient != null) {
            // Reconnects a client that dropped while the activity was away, without starting a
            // second connect while one is in progress.
            if (!apiClient.isConnected() && !apiClient.isConnecting()) {
                apiClient.connect();
            }
        }
    }


    /** Playback starts once the user has turned Bluetooth on from the request that onStart makes. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2 matches the request code onStart passes with ACTION_REQUEST_ENABLE. If the user
        // declines, the activity stays open without playing.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            startPlayback();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // If BT is not on, request that it be enabled.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 2);
        } else {
            startPlayback();
        }
    }

    /**
     * Used by the play button on resume: it syncs the bar immediately, then polling continues
     * every second.
     */
    public void startProgressUpdates() {
        seekBar.setProgress(videoView.getCurrentPosition());
        seekBar.postDelayed(progressUpdater, 1000);
    }

    /**
     * Runs on a new thread because await() blocks. Each connected node is sent the message in
     * turn, each send waiting for the previous one. The text is encoded with the platform default
     * charset.
     */
    private void sendMessage(final String path, final String message) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                final NodeApi.GetConnectedNodesResult result = (NodeApi.GetConnectedNodesResult) Wearable.NodeApi.getConnectedNodes(apiClient).await();
                for (Node node : result.getNodes()) {
                    Wearable.MessageApi.sendMessage(apiClient, node.getId(), path, message.getBytes()).await();
                }
            }
        }).start();
    }


    /**
     * Opens or overwrites the named file in the app's internal files directory and copies the
     * asset into it in 1024-byte chunks.
     */
    private void copyAssetToFile(String assetFilePath, String entryFileNameToWritePathTo) throws IOException {
        InputStream istr;

        istr = getAssets().open(assetFilePath); //open asset file
        // This opens or overwrites the file in the app's internal files directory with
        // MODE_PRIVATE, as the app's own video view reads it. Streams are not closed if a read or
        // write throws.
        FileOutputStream ostr = openFileOutput(entryFileNameToWritePathTo, Context.MODE_PRIVATE); //write to internal directory

        // transfer bytes from the input file to the output file
        byte[] buffer = new byte[1024];
        int length;
        while ((length = istr.read(buffer)) > 0) {
            ostr.write(buffer, 0, length);
        }
        // Close the streams
        istr.close();
        ostr.close();
    }


    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
    }

    @Override
    public void onMessageReceived(final MessageEvent messageEvent) {
        // runOnUiThread keeps the view and button updates on the UI thread, whichever thread
        // delivers the callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the "/message" path is handled, compared case-insensitively. The payload is
                // decoded with the default charset and takes effect only if it is exactly play,
                // pause, forward or back.
                if (messageEvent.getPath().equalsIgnoreCase("/message")) {
                    System.out.println("Result : " + new String(messageEvent.getData()));

                    handleCommand(new String(messageEvent.getData()));
                }


            }
        });
    }
}
