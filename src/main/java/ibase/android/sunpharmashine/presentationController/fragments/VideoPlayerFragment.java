/*
 * Plays one video file in a VideoView with play/pause, five-second skip buttons and a seek bar,
 * and reports each control action to the host activity through PlayerListener. Playback starts
 * only once the fragment is both resumed and visible to the user. At that point two broadcast
 * receivers are registered: one for "REC_DATA" remote commands and one for "WEAR_REC_DATA" watch
 * commands. Both are unregistered when the fragment is hidden. Commands from either source call
 * the same toggle, forward and rewind methods as the buttons, and the remoteMode and fromWear
 * flags keep such a command from being sent back out as a "vid;..." message. Long presses in the
 * right-hand screen corners become like and dislike reactions.
 */
package ibase.android.sunpharmashine.presentationController.fragments;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.valvotix.CrossHtmlVideo.CustomRelativeView;

import timber.log.Timber;

import ibase.android.sunpharmashine.Ble.ExternalStorageInit;
import ibase.android.sunpharmashine.R;
import ibase.android.sunpharmashine.GpsStatusChecker;
import ibase.android.sunpharmashine.presentationController.ArPresenter;


/**
 * The presenter comes in through a constructor that takes an argument, so the framework cannot
 * recreate the fragment with a no-argument constructor; the lint suppression silences that check.
 */
@SuppressLint("ValidFragment")
public class VideoPlayerFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    public static final String TAG = VideoPlayerFragment.class.getSimpleName();
    VideoView videoView;
    private ImageButton playButton;
    private SeekBar seekBar;
    private ImageButton forwardButton;
    private ImageButton backwardButton;
    private TextView startTimeText;
    private TextView endTimeText;
    /**
     * Supplies formatDuration for both time labels; it is created in bindViews, so it is null
     * until the view exists.
     */
    private GpsStatusChecker durationFormatter;
    private ArPresenter presenter;
    /**
     * Set true by DataReceiver before it runs a remote command, then reset by that command's
     * handler in place of sending a message, so a command that arrived remotely is not echoed
     * back.
     */
    private boolean remoteMode;
    /**
     * visibleToUser and resumed together gate startPlayback: whichever of onResume or
     * setUserVisibleHint makes the pair true second is the one that starts playback.
     */
    private boolean visibleToUser;
    PlayerListener listener;
    private boolean resumed;
    /**
     * Set by WearDataReceiver; when ExternalStorageInit.storageReady is true, togglePlayPause
     * reads it to skip one outgoing message and then clears it.
     */
    private boolean fromWear;

    /**
     * Playback position in milliseconds, captured by savePosition when the fragment is hidden;
     * startPlayback resumes from it whenever it is positive.
     */
    private int pausedPosition = 0;
    CustomRelativeView overlayView;
    /**
     * Records which call toggleFullScreen made last; enterFullScreen and exitFullScreen calls from
     * the menu or setUserVisibleHint do not update it.
     */
    boolean fullScreen;
    /**
     * Hit regions in display pixels for long-press reactions, computed once in bindViews from the
     * display metrics.
     */
    private Rect likeArea;
    private Rect dislikeArea;
    /**
     * Cleared at the start of a long-press reaction and set back by the delayed runnable one
     * second after a reaction image is shown, so long presses within that window are ignored.
     */
    boolean canReact = true;
    private ImageView reactionImage;//overlay Image set on phone for reaction

    //remote message receiver
    private DataReceiver dataReceiver;
    private IntentFilter dataFilter;
    /**
     * True only while both receivers are registered; registerReceivers, setUserVisibleHint and
     * onDestroy check it so every unregister matches a register.
     */
    private boolean receiversRegistered;

    //smart watch message receiver
    private IntentFilter wearFilter;
    private WearDataReceiver wearReceiver;

    /**
     * Stores the presenter that supplies the video name, file name and path used by startPlayback
     * and the menu actions.
     */
    public VideoPlayerFragment(ArPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Callbacks the host activity must implement; onAttach casts the context to this type, and
     * every control, menu and gesture path reports through it.
     */
    public interface PlayerListener {
        void dispatchMessage(String message);

        void setVideoTitle(String title);

        void addAnnotation(String pageName, int timeStamp);

        void onDone();

        void sendAction(String action);

        void enterFullScreen();

        void exitFullScreen();

        void onSearch(String search);
    }

    /**
     * Reposts itself every second only while the video is playing, so once playback pauses it
     * stops; each path that resumes playback (togglePlayPause, rewind, onPrepared) posts it again.
     * Progress is in milliseconds because the seek bar's maximum is set to the duration.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (videoView.isPlaying()) {
                seekBar.setProgress(videoView.getCurrentPosition());
                seekBar.postDelayed(progressUpdater, 1000);
                startTimeText.setText(durationFormatter.formatDuration(videoView.getCurrentPosition()));
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        // The cast throws ClassCastException if the host activity does not implement
        // PlayerListener.
        listener = (PlayerListener) context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        // Without this, the framework never calls onCreateOptionsMenu and the annotation,
        // full-screen, done and search items do not appear.
        setHasOptionsMenu(true);
        bindViews(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.video_player_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only while the flag shows the pair is still registered; setUserVisibleHint
        // may already have removed them.
        if (getActivity() != null && receiversRegistered) {
            getActivity().unregisterReceiver(dataReceiver);
            getActivity().unregisterReceiver(wearReceiver);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.annotation:
                // Playback is paused first so the timestamp sent to addAnnotation, in
                // milliseconds, matches the frame left on screen.
                pauseForAnnotation();
                int seek = videoView.getCurrentPosition();
                listener.addAnnotation(presenter.getVideoName(), seek);
                listener.sendAction("annotation_start");

                break;

            case R.id.fullScreen:
                listener.enterFullScreen();
                break;
            case R.id.done:
                listener.onDone();
                break;
            case R.id.search:
                listener.onSearch(presenter.getVideoName());
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setProgress calls from progressUpdater also reach this callback with fromUser false;
        // without the check, playback would seek to its own position every second.
        if (fromUser) {
            videoView.seekTo(progress);
            progress /= 1000;
            startTimeText.setText(durationFormatter.formatDuration(progress * 1000L));
        }
        Timber.d("fromUser: " + fromUser);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // When the fragment is resumed but not yet visible, playback waits for
        // setUserVisibleHint(true).
        if (visibleToUser) {
            startPlayback();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        int playTime = videoView.getCurrentPosition();
        // Stores the position in milliseconds under "play_time".
        outState.putInt("play_time", playTime);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Timber.d("onStartTrackingTouch");
    }

    @Override
    public void onStop() {
        // Cleared before pausing so that a visibility change arriving while stopped does not start
        // playback. The position is kept so that onResume continues from it.
        resumed = false;
        savePosition();
        pauseVideo();
        super.onStop();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Timber.d("onStopTrackingTouch");
        // Once the user releases the thumb, the bar is realigned with the position the VideoView
        // actually reached.
        syncSeekBar();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visibleToUser = isVisibleToUser;
        // Starts playback only if onResume has already run; otherwise onResume starts it later.
        if (visibleToUser && resumed) {
            startPlayback();
        }
        if (!isVisibleToUser) {
            // Captures the position before anything else; savePosition pauses the video itself if
            // it is playing.
            savePosition();
            if(getActivity()!=null){
                listener.exitFullScreen();
                pauseVideo();
            }

            // The flag is cleared here so onDestroy does not unregister a second time and the next
            // startPlayback registers a fresh pair.
            if(receiversRegistered){
                getContext().unregisterReceiver(dataReceiver);
                getContext().unregisterReceiver(wearReceiver);
                receiversRegistered = false;
            }

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.play:
                togglePlayPause();
                break;
            case R.id.forward:
                fastForward();
                break;
            case R.id.backward:
                rewind();
                break;
        }
    }

    /**
     * Reports "forward", then posts a 5000 ms jump to the main looper; for example, a position of
     * 12000 becomes 17000 on both the seek bar and the video. The "vid;fwd" message goes out only
     * for local presses; a remote or watch command just clears remoteMode or fromWear.
     */
    private void fastForward() {
        listener.sendAction("forward");
        if (videoView != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    int seek = videoView.getCurrentPosition() + 5000;
                    seekBar.setProgress(seek);
                    videoView.seekTo(seek);
                }
            });
            if (fromWear) {
                fromWear = false;
            } else if (!remoteMode) {
                sendMessage("vid;fwd");
            } else {
                setRemoteMode(false);
            }
        }
    }

    /**
     * Chooses pause or play from the current playing state, not from the command that triggered
     * it. When storageReady is true, fromWear decides whether to send the message. For example, a
     * watch "pus" sets fromWear, the video pauses, no "vid;pus" is sent, and fromWear is cleared.
     * Otherwise remoteMode decides in the same way.
     */
    private void togglePlayPause() {
        listener.sendAction("play");
        if (videoView.isPlaying()) {
            playButton.setImageResource(R.drawable.ic_play_arrow);
            if (videoView != null) {
                videoView.pause();
            }

            if (ExternalStorageInit.storageReady) {
                Timber.d("isConnectedWithWear PAUSE: " + ExternalStorageInit.storageReady);
                if (!fromWear)
                    sendMessage("vid;pus");
                else if (fromWear)
                    fromWear = false;
            } else if (!remoteMode) {
                sendMessage("vid;pus");
                Timber.d("message " + "vid;pus");
            } else {
                setRemoteMode(false);
            }
        } else {
            if (videoView != null) {
                playButton.setImageResource(R.drawable.ic_pause);
                videoView.start();
                syncSeekBar();
                // Restarts the progress loop, which stopped rescheduling itself while the video
                // was paused.
                seekBar.postDelayed(progressUpdater, 1000);

                if (ExternalStorageInit.storageReady) {
                    Timber.d("isConnectedWithWear PLAY: " + ExternalStorageInit.storageReady);
                    if (!fromWear)
                        sendMessage("vid;ply");
                    else if (fromWear)
                        fromWear = false;
                } else if (!remoteMode) {
                    sendMessage("vid;ply");
                    Timber.d("message " + "vid;ply");
                } else {
                    setRemoteMode(false);
                }
            }
        }
    }

    /**
     * Pauses without reporting an action or sending a message, because the annotation menu reports
     * its own "annotation_start" action.
     */
    private void pauseForAnnotation() {
        if (videoView.isPlaying()) {
            playButton.setImageResource(R.drawable.ic_play_arrow);
            if (videoView != null) {
                videoView.pause();
            }
        }
    }

    private void registerReceivers() {
        // avoid registering a second pair while the first is still registered
        if (receiversRegistered) {
            return;
        }
        // A new receiver and filter pair is created each time, so a pair that was unregistered
        // earlier is never reused.
        dataReceiver = new DataReceiver();
        dataFilter = new IntentFilter("REC_DATA");

        wearReceiver = new WearDataReceiver();
        wearFilter = new IntentFilter("WEAR_REC_DATA");

        registerAppReceiver(dataReceiver, dataFilter);
        registerAppReceiver(wearReceiver, wearFilter);
        receiversRegistered = true;

    }

    /**
     * On Android 13 and later, a runtime-registered receiver must declare whether it is exported;
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, filter);
        }
    }

    /**
     * Pauses silently, with no action or message; used by the lifecycle paths.
     */
    private void pauseVideo() {
        videoView.pause();
    }

    /**
     * Records the position whether or not the video is playing, pausing it first if it is; a null
     * VideoView leaves pausedPosition unchanged.
     */
    private void savePosition() {
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
            pausedPosition = videoView.getCurrentPosition();
        } else if (videoView != null) {
            pausedPosition = videoView.getCurrentPosition();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void startPlayback() {
        listener.sendAction("start");
        registerReceivers();
        // Drops the last four characters of the file name to form the title, e.g. "intro.mp4"
        // becomes "intro"; a name shorter than four characters would throw.
        listener.setVideoTitle(presenter.getVideoFileName().substring(0, presenter.getVideoFileName().length() - 4));
        // The URI is the parent of the app's files directory with the presenter's path appended
        // directly, so that path must begin with a separator.
        Uri uri = Uri.parse(getActivity().getFilesDir().getParent() + presenter.getVideoPath());
        Timber.d("uri: " + uri);
        videoView.setVideoURI(uri);
        // Resumes from the saved position and shows the pause icon; a fresh start seeks to 1 ms
        // instead and leaves the icon as it is.
        if (pausedPosition > 0) {
            videoView.seekTo(pausedPosition);
            videoView.start();
            playButton.setImageResource(R.drawable.ic_pause);
        } else {
            videoView.seekTo(1);
            videoView.start();
        }
        // Every touch event delivered to the VideoView flips full-screen; returning false leaves
        // the event unconsumed.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                toggleFullScreen();
                return false;
            }
        });
    }

    /**
     * Adds 1000 ms to the current position, matching the one-second sleep before sending; for
     * example, a position of 42000 is sent as "vid;ck43000". The sleep runs on the calling thread.
     */
    private void sendCurrentTime() {
        if (videoView != null) {
            String time = String.valueOf(videoView.getCurrentPosition() + 1000);
            String message = "vid;ck" + time;
            Timber.d("message%s", message);
            if (getActivity() != null) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sendMessage(message);

            }
        }
    }

    /**
     * Alternates between the two listener calls, tracking the state in fullScreen.
     */
    private void toggleFullScreen() {
        if (fullScreen) {
            listener.exitFullScreen();
            fullScreen = false;
        } else {
            listener.enterFullScreen();
            fullScreen = true;
        }
    }

    /**
     * Reports "backward" and posts a 5000 ms step back to the main looper; for example, 20000
     * becomes 15000. It also restarts the progress loop, because a rewind may follow a pause.
     */
    private void rewind() {
        listener.sendAction("backward");
        if (videoView != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    int seek = videoView.getCurrentPosition();
                    videoView.seekTo(seek - 5000);
                    seekBar.setProgress(seek - 5000);
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            });
            if (fromWear) {
                fromWear = false;
            } else if (!remoteMode) {
                sendMessage("vid;bwd");
            } else {
                setRemoteMode(false);
            }

        }
    }

    /**
     * Sets the bar to the VideoView's position in milliseconds.
     */
    public void syncSeekBar() {
        seekBar.setProgress(videoView.getCurrentPosition());
    }

    /**
     * Parses a millisecond position; input that is not a number is logged and ignored. The seek is
     * posted to the main looper because broadcast commands call this.
     */
    private void seekToPosition(String position) {
        final int p;
        try {
            p = Integer.parseInt(position.trim());
        } catch (NumberFormatException e) {
            Timber.d("position not a number: " + position);
            return;
        }
        Timber.d("position: " + p);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                videoView.seekTo(p);
            }
        });
    }

    /**
     * Called from onCreateView; it binds the controls, computes the reaction regions and installs
     * the player listeners, so it must run before any playback method touches the views.
     */
    private void bindViews(View view) {
        videoView = (VideoView) view.findViewById(R.id.videoView);
        playButton = (ImageButton) view.findViewById(R.id.play);
        forwardButton = (ImageButton) view.findViewById(R.id.forward);
        backwardButton = (ImageButton) view.findViewById(R.id.backward);
        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        startTimeText = (TextView) view.findViewById(R.id.startTime);
        endTimeText = (TextView) view.findViewById(R.id.endTime);
        playButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        backwardButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        durationFormatter = new GpsStatusChecker();

        overlayView = (CustomRelativeView) view.findViewById(R.id.videoMultipleViewParentView);
        GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureListener());

        // Long presses and flings on the overlay reach GestureListener through this detector.
        overlayView.setGestureDetector(gestureDetector);


        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        // For example, on a 1080x1920 display oX is 648 and oY is 1152, so likeArea spans
        // (648,0)-(1080,480) and dislikeArea spans (648,1152)-(1080,1920); the two never overlap
        // because height/4 is below 60% of the height.
        int oX = width * 60 / 100;
        int oY = height * 60 / 100;

        // top-right region reacts with a like, bottom-right region with a dislike
        likeArea = new Rect(oX, 0, width, height / 4);
        dislikeArea = new Rect(oX, oY, width, height);

        // The seek bar's range is the duration in milliseconds, so every progress value in this
        // class is in milliseconds; the progress loop first starts once the media is prepared.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                seekBar.setMax(videoView.getDuration());
                seekBar.postDelayed(progressUpdater, 1000);
                endTimeText.setText(durationFormatter.formatDuration(videoView.getDuration()));
                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        Timber.d("onSeekComplete");
                        Timber.d("onSeekComplete : " + mp.getCurrentPosition());
                    }
                });
            }
        });

        // At the end of the video only the icon returns to play; no action or message is sent.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                playButton.setImageResource(R.drawable.ic_play_arrow);

            }
        });
    }

    /**
     * pass a message to the listener for dispatch
     */
    private void sendMessage(String message) {
        // Every outgoing "vid;..." command goes through the listener's dispatchMessage.
        listener.dispatchMessage(message);
    }

    private void setRemoteMode(boolean remote) {
        remoteMode = remote;
    }

    /**
     * Handles "wear_data" commands, setting fromWear before each so togglePlayPause can skip the
     * echo. "ply" also reports a "pause" action before toggling. Unknown values are ignored.
     */
    private class WearDataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("wear_data");
            Timber.d("wear_data %s", data);

            if (data != null) {
                fromWear = true;
                switch (data) {
                    case "ply":
                        listener.sendAction("pause");
                        togglePlayPause();
                        break;
                    case "pus":
                        togglePlayPause();
                        break;
                    case "fwd":
                        fastForward();
                        break;
                    case "bwd":
                        rewind();
                        break;
                    default:
                }
            }
        }
    }

    /**
     * Handles "data" commands and sets remoteMode for every non-null payload. Besides the fixed
     * commands, any payload containing "vid" is split on "vid;", and the part after it is used as
     * a seek position unless it contains "null". For example, "vid;45000" seeks to 45000 ms.
     */
    private class DataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("data");

            if (data != null) {
                setRemoteMode(true);

                switch (data) {
                    case "pus":
                        togglePlayPause();
                        break;
                    case "ply":
                        togglePlayPause();
                        break;
                    case "fwd":
                        fastForward();
                        break;
                    case "bwd":
                        rewind();
                        break;
                    case "sync_data":
                        sendCurrentTime();
                        setRemoteMode(false);
                        break;
                    default:
                }
                Timber.d(data);
                if (data.contains("vid") && data.split("vid;").length > 1) {
                    if (!data.split("vid;")[1].contains("null")) {
                        Timber.d("video pause time: %s", data.split("vid;")[1]);
                        seekToPosition(data.split("vid;")[1]);
                    }
                    setRemoteMode(false);
                }
            }
        }
    }

    /**
     * Receives the overlay's gestures; only long presses have an effect on playback or reactions.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            return super.onDoubleTap(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float distanceX = 0.0f;
            float distanceY = 0.0f;

            // only single-finger flings are measured
            if (null != e1 && null != e2 && e1.getPointerCount() <= 1 &&
                    e2.getPointerCount() <= 1) {
                // Reads the fling coordinates, logging any failure; the method always returns
                // false, so flings are never consumed.
                try {
                    distanceY = e2.getY() - e1.getY();
                    distanceX = e2.getX() - e1.getX();
                } catch (Exception exception) {
                    Timber.e(exception);
                }
            }
            return false;
        }

        @Override
        public void onLongPress(final MotionEvent e) {



            if (canReact) {

                if (likeArea.contains((int) e.getX(), (int) e.getY())) {
                    canReact = false;
                    // The 100x100 params passed to addView replace the 80x60 params set on the
                    // image, and their margins place its corner at the press point.
                    RelativeLayout.LayoutParams imageLayout = new RelativeLayout.LayoutParams(100, 100);

                    reactionImage = new ImageView(getActivity());
                    reactionImage.setLayoutParams(new ViewGroup.LayoutParams(80, 60));
                    reactionImage.setMaxHeight(100);
                    reactionImage.setMaxWidth(100);

                    imageLayout.leftMargin = (int) e.getX();
                    imageLayout.topMargin = (int) e.getY();

                    overlayView.addView(reactionImage, imageLayout);
                    reactionImage.setBackground(getResources().getDrawable(R.drawable.like));
                    reactionImage.setVisibility(View.VISIBLE);

                    // Fades in from 0.2 to full opacity over 800 ms; the image is hidden at 1000
                    // ms, shortly after the fade ends.
                    ObjectAnimator alphaAni = ObjectAnimator.ofFloat(reactionImage, View.ALPHA, 0.2f, 1.0f);
                    alphaAni.setDuration(800);
                    alphaAni.start();

                    // The reaction that set reactionImage is the one hidden here, since canReact
                    // blocks a second reaction within this second.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reactionImage.setVisibility(View.GONE);
                            canReact = true;
                        }
                    }, 1000);
                    // On API 26 and later a one-shot VibrationEffect is used; older versions fall
                    // back to the millisecond overload.
                    Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

                    // Vibrate for 500 milliseconds
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        //deprecated in API 26
                        v.vibrate(500);
                    }

                    listener.sendAction("like");

                }

                if (dislikeArea.contains((int) e.getX(), (int) e.getY())) {
                    canReact = false;

                    RelativeLayout.LayoutParams imageLayout = new RelativeLayout.LayoutParams(100, 100);

                    // Builds the dislike image the same way as the like image, with only the
                    // drawable and the reported action differing.
                    reactionImage = new ImageView(getActivity());
                    reactionImage.setLayoutParams(new ViewGroup.LayoutParams(80, 60));
                    reactionImage.setMaxHeight(100);
                    reactionImage.setMaxWidth(100);

                    imageLayout.leftMargin = (int) e.getX();
                    imageLayout.topMargin = (int) e.getY();

                    overlayView.addView(reactionImage, imageLayout);
                    reactionImage.setBackground(getResources().getDrawable(R.drawable.dislike));
                    reactionImage.setVisibility(View.VISIBLE);


                    ObjectAnimator alphaAni = ObjectAnimator.ofFloat(reactionImage, View.ALPHA, 0.2f, 1.0f);
                    alphaAni.setDuration(800);
                    alphaAni.start();


                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reactionImage.setVisibility(View.GONE);
                            canReact = true;
                        }
                    }, 1000);

                    Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

                    // Vibrate for 500 milliseconds
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        //deprecated in API 26
                        v.vibrate(500);
                    }
                    listener.sendAction("dislike");

                }
                // Reached only when a reaction was allowed; while canReact is false, the whole
                // press is ignored.
                super.onLongPress(e);


            }

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            return super.onSingleTapUp(e);

        }
    }
}
