/*
 * Shows pages that another Wearable node sends as text messages, either as a tappable list or as a
 * decoded image, and sends navigation commands back. onCreate keeps the screen on and builds a
 * GoogleApiClient. Once the client connects, onConnected registers this activity for messages.
 * onMessageReceived then parses each "/message" payload into subHeading, which callListView binds
 * to the list. Item taps and the back, home and forward handlers each send a command string on the
 * same path through sendMessage, which runs on its own thread. State shared between these steps
 * lives in fields (getUrlPath, count, imageClick) and in two SharedPreferences files,
 * "forward_link" and "image_path".
 */
package ibase.android.sunpharmashine.remote;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import ibase.android.sunpharmashine.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlPlayerActivity extends Activity implements AdapterView.OnItemClickListener, MessageApi.MessageListener, GoogleApiClient.ConnectionCallbacks, CapabilityApi.CapabilityListener {
    private static final String TAG = "WatchActivity";
    /**
     * Path for outgoing commands; incoming payloads are handled only when their path matches it,
     * ignoring case.
     */
    private static final String WEAR_MESSAGE_PATH = "/message";

    /**
     * Third ';'-separated field of the latest payload's first line. Item taps prefix it to the
     * chosen heading, and forwardButton may replace it with the stored image path.
     */
    public String getUrlPath;
    /**
     * linkArray collects the full HTML of each anchor kept from a payload.
     */
    public ArrayList<String> htmlFileList, linkArray;
    public ArrayList<String> anchorTagArray;
    /**
     * subString holds the body lines of the payload being parsed. subHeading holds the texts shown
     * in the list, so a list position indexes it directly.
     */
    public ArrayList<String> subHeading, subString;
    /**
     * Number of "/message" payloads handled so far; getVisibility maps it to button states.
     */
    public int count = 0;
    private GoogleApiClient mApiClient;
    private static final String SMART_WEAR_CAPABILITY_NAME = "android_wear";
    private TextView mTextView;
    private ListView mListView;
    private ArrayAdapter<String> mAdapter;
    private ImageView mImageView;
    /**
     * Number of image payloads received; once it is above zero, forwardButton reads the stored
     * image path.
     */
    public int imageClick = 0;
    public ImageButton backButton, homeButton, forwardButton;
    private static final String SET_PREVIOUS_LINK = "previousLink";
    protected ArrayList<String> results;
    private int notificationId = 1;
    private Button goButton;
    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html_player);
        // The lists, buttons and list view are assigned only when the stub has inflated its
        // layout, so message handling and the button handlers depend on onLayoutInflated having
        // run first.
        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                mTextView = (TextView) stub.findViewById(R.id.text);
                subString = new ArrayList<String>();
                subHeading = new ArrayList<String>();
                anchorTagArray = new ArrayList<String>();
                htmlFileList = new ArrayList<String>();
                linkArray = new ArrayList<String>();

                backButton = (ImageButton) findViewById(R.id.backButtonImage);
                homeButton = (ImageButton) findViewById(R.id.homeButtonImage);
                forwardButton = (ImageButton) findViewById(R.id.forwardButtonImage);
                mListView = (ListView) findViewById(R.id.list_view);
                mListView.setOnItemClickListener(HtmlPlayerActivity.this);
                mImageView = (ImageView) findViewById(R.id.imageView);
            }
        });
        // Keeps the display on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initGoogleApiClient();
    }

    private void sendNotification() {
        // Posting needs a client that is connected or connecting; otherwise only an error is
        // logged.
        if (!mApiClient.isConnected() && !mApiClient.isConnecting()) {
            Log.e(TAG, "No connection to wearable available!");
        } else {
            PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/notification");
            // The current time gives each posted item different contents from the previous one.
            dataMapRequest.getDataMap().putDouble("timestamp", System.currentTimeMillis());
            dataMapRequest.getDataMap().putString("title", "WatchHandlerApplication");
            dataMapRequest.getDataMap().putString("content", "Tap here to wakeup the application");
            PutDataRequest putDataRequest = dataMapRequest.asPutDataRequest();
            Wearable.DataApi.putDataItem(mApiClient, putDataRequest);
        }
    }

    /**
     * connect returns at once, and onConnected follows later when the link is up.
     */
    private void initGoogleApiClient() {
        mApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .build();
        if (!mApiClient.isConnected() && !mApiClient.isConnecting()) {
            mApiClient.connect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onStop disconnects the client, so coming back to the foreground reconnects it here
        // before the "connect" command and the notification are sent.
        if (mApiClient != null && !(mApiClient.isConnected() || mApiClient.isConnecting())) {
            mApiClient.connect();
        }
        // Sends "connect" to every node connected at the time sendMessage's thread runs.
        sendMessage(mApiClient, WEAR_MESSAGE_PATH, "connect");
        sendNotification();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        Log.d(TAG, "onCapabilityChanged: " + capabilityInfo);
        Toast.makeText(this, "onCapabilityChanged: " + capabilityInfo, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onMessageReceived(final MessageEvent messageEvent) {
        // All parsing and view changes go through runOnUiThread, so the lists and views are
        // touched only on the main thread.
        HtmlPlayerActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (messageEvent.getPath().equalsIgnoreCase(WEAR_MESSAGE_PATH)) {
                    String message = new String(messageEvent.getData());
                    System.out.println("String messageEvent : " + message);
                    // Payload layout as read below: line one is a header whose third ';' field is
                    // the page path. Each later line is HTML holding anchors, an image marker, or
                    // a plain heading.
                    String[] stringItems = message.split("\n");
                    System.out.println("items : " + stringItems.length);
                    if (!subString.isEmpty()) {
                        subString.clear();
                    }
                    for (String item : stringItems) {
                        subString.add(item);
                        System.out.println("item = " + item);
                    }
                    System.out.println("item array = " + subString);
                    // String.split always returns at least one element, so index 0 exists. The
                    // header needs at least three ';' fields; for example "x;y;/pages/home" sets
                    // getUrlPath to "/pages/home".
                    String baseString = subString.get(0);
                    if (!subHeading.isEmpty()) {
                        subHeading.clear();
                    }
                    if (!linkArray.isEmpty()) {
                        linkArray.clear();
                    }
                    String mainArray[] = baseString.split(";");
                    getUrlPath = mainArray[2];
                    // Dropping the header leaves only body lines, so loop index 0 is the first
                    // body line.
                    subString.remove(0);
                    for (int i = 0; i < subString.size(); i++) {
                        String temArray = subString.get(i);
                        // Lines are tested in this order, so a line containing both "href" and
                        // "Image" is parsed as HTML.
                        if (temArray.contains("href")) {
                            Document doc = Jsoup.parse(temArray);
                            Elements links = doc.select("a");
                            for (Element link : links) {
                                String allLink = String.valueOf(link);
                                System.out.println("kkkk Link : " + allLink);
                                String linkText = link.text();
                                String hrefName = link.attr("href");
                                System.out.println("kkkk " + hrefName);
                                System.out.println("kkkk aaaa " + link.absUrl("href"));
                                System.out.println("kkkk href name " + link.attr("abs:href"));
                                System.out.println("kkkk Link text : " + linkText);
                                // Anchors with no text are kept only when the href names a .png,
                                // .jpg or .jpeg file, and they are listed by that href. Anchors
                                // with text are listed by their text. For example, <a
                                // href="x.png"></a> lists "x.png", <a href="p.html">Intro</a>
                                // lists "Intro", and <a href="p.html"></a> is dropped.
                                if (linkText.equals("")) {
                                    if (hrefName.contains(".png") || hrefName.contains(".jpg") || hrefName.contains(".jpeg")) {
                                        linkArray.add(allLink);
                                        subHeading.add(hrefName);
                                    }
                                } else {
                                    linkArray.add(allLink);
                                    subHeading.add(linkText);
                                }
                            }
                            System.out.println("Link : " + subString);
                            // A link line brings the list back if an image was being shown.
                            if (mListView.getVisibility() != View.VISIBLE) {
                                mListView.setVisibility(View.VISIBLE);
                                mImageView.setVisibility(View.GONE);
                            }
                        } else if (temArray.contains("Image")) {
                            imageClick++;
                            ArrayList<String> imageArray;
                            Log.e("Image in Bitmap", Arrays.toString(stringItems));
                            // The path is rebuilt from the raw header line, not from getUrlPath,
                            // and needs at least two '/' characters. For example, "a/b/c/img.png"
                            // gives the name "/img.png" and folder "a/b/c", which is trimmed to
                            // "a/b", so finalPath is "a/b/img.png".
                            int permissionTag = stringItems[0].lastIndexOf('.');
                            int fileNameIndex = stringItems[0].lastIndexOf('/');
                            String imageNameWithTag = stringItems[0].substring(fileNameIndex);
                            String imagePath = stringItems[0].substring(0, fileNameIndex);
                            int folderIndex = imagePath.lastIndexOf('/');
                            String imagePathWithTag = imagePath.substring(0, folderIndex);
                            String finalPath = imagePathWithTag + imageNameWithTag;
                            Log.e("Image Path", finalPath);
                            // Saved under "imagePath" so forwardButton can restore it later;
                            // commit writes synchronously.
                            SharedPreferences sharedImagePath = getSharedPreferences("image_path", Context.MODE_PRIVATE);
                            SharedPreferences.Editor imagePrefsEditor = sharedImagePath.edit();
                            imagePrefsEditor.putString("imagePath", finalPath);
                            imagePrefsEditor.commit();
                            // Takes off the first remaining body line; what is left is
                            // Base64-decoded from the text that subString.toString() produces.
                            subString.remove(0);
                            imageArray = new ArrayList<String>();
                            byte[] byteArray = Base64.decode(subString.toString(), Base64.DEFAULT);
                            Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                            mListView.setVisibility(View.GONE);
                            mImageView.setVisibility(View.VISIBLE);
                            mImageView.setImageBitmap(bmp);
                            // Leaves the line loop, so no later lines become headings. Even so,
                            // count, the button states and the list adapter are still updated
                            // below.
                            break;
                        } else {
                            // Any other line is listed as it is, with no entry in linkArray, so
                            // linkArray's indices can fall behind subHeading's.
                            subHeading.add(temArray);
                        }
                    }
                    System.out.println("SubHeading : " + subHeading);
                    System.out.println("LinkArray : " + linkArray);
                    // Incremented once per handled payload, before getVisibility reads it.
                    count++;
                    getVisibility();
                    callListView(subHeading);
                }
            }
        });
    }

    /**
     * Builds and attaches a new adapter over the given list on every call, replacing the previous
     * one, with each row drawn from the list_item layout.
     */
    public void callListView(ArrayList<String> subHeading) {
        mListView.clearAnimation();
        // Loading the items using ArrayAdapter
        mAdapter = new ArrayAdapter<String>(this, R.layout.list_item, subHeading);
        mAdapter.notifyDataSetChanged();
        mListView.setAdapter(mAdapter);
    }

    /**
     * Static, so the client is passed in. On a new thread it blocks until the connected nodes are
     * known, then sends the text's bytes on the path to each node in turn, awaiting each send. The
     * bytes use the platform default charset, as does new String(...) when a payload is received.
     */
    public static void sendMessage(final GoogleApiClient mApiClient, final String path, final String text) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mApiClient).await();
                for (Node node : nodes.getNodes()) {
                    MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(
                            mApiClient,
                            node.getId(),
                            path,
                            text.getBytes()
                    ).await();

                }

            }

        }).start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        parent.getItemAtPosition(position).toString();
        // The command is the current page path and the tapped heading, joined by a newline, e.g.
        // "/pages/home\nIntro". The heading is also saved under "link" in "forward_link".
        String clickedLink = getUrlPath + "\n" + subHeading.get(position);
        SharedPreferences sharedPref = getSharedPreferences("forward_link",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("link", subHeading.get(position));
        editor.commit();
        sendMessage(mApiClient, WEAR_MESSAGE_PATH, clickedLink);
    }

    @Override
    public void onConnected(Bundle bundle) {
        Wearable.MessageApi.addListener(mApiClient, this);
        Wearable.CapabilityApi.addListener(mApiClient, this, Uri.parse("wear://"), CapabilityApi.FILTER_REACHABLE);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    protected void onStop() {
        if (null != mApiClient) {
            // The message listener is removed before disconnecting, so no payloads arrive while
            // stopped. onResume reconnects, and onConnected registers the listener again.
            Wearable.MessageApi.removeListener(mApiClient, this);
            if (mApiClient.isConnected()) {
                mApiClient.disconnect();
            }
        }

        super.onStop();
    }

    /**
     * Sends "goBack", brings the list back if it was hidden, and makes the forward button visible.
     */
    public void backButton(View view) {
        sendMessage(mApiClient, WEAR_MESSAGE_PATH, "goBack");
        if (mListView.getVisibility() == View.GONE) {
            mListView.setVisibility(View.VISIBLE);
            mImageView.setVisibility(View.GONE);
        }
        forwardButton.setVisibility(View.VISIBLE);

    }

    /**
     * Hides forward, sends "home", and swaps a shown image back for the list.
     */
    public void homeButton(View view) {
        forwardButton.setVisibility(View.INVISIBLE);
        sendMessage(mApiClient, WEAR_MESSAGE_PATH, "home");
        if (mImageView.getVisibility() == View.VISIBLE) {
            mListView.setVisibility(View.VISIBLE);
            mImageView.setVisibility(View.GONE);
        }
    }

    public void forwardButton(View view) {
        // After any image payload, getUrlPath becomes the stored image path, which is null if none
        // was saved.
        if (imageClick > 0) {
            SharedPreferences sharedImagePath = getSharedPreferences("image_path", Context.MODE_PRIVATE);
            String restoredImagePath = sharedImagePath.getString("imagePath", null);
            System.out.println("imagePath : " + restoredImagePath);
            if (restoredImagePath != null) {
                String name = sharedImagePath.getString("link", "No name defined");//"No name defined" is the default value.
            }
            getUrlPath = restoredImagePath;
        }
        // The saved link is read and printed, but the only thing sent is the "forward" command.
        SharedPreferences sharedPref = getSharedPreferences("forward_link",Context.MODE_PRIVATE);
        String text = sharedPref.getString("link", null);
        System.out.println("restoredText : " + text);
        if (text != null) {
            String name = sharedPref.getString("link", "No name defined");//"No name defined" is the default value.
        }
        sendMessage(mApiClient, WEAR_MESSAGE_PATH, "forward");
    }

    @Override
    protected void onDestroy() {
        if (mApiClient != null) {
            // Undoes the callback registration from initGoogleApiClient.
            mApiClient.unregisterConnectionCallbacks(this);
        }
        super.onDestroy();
    }

    /**
     * A count of 1 shows only home, 2 shows back and home, and 999 hides all three. Any other
     * value leaves the buttons as they were, so from the third payload on they keep whatever state
     * the handlers last set.
     */
    public void getVisibility() {
        if (count == 1) {
            homeButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.INVISIBLE);
            forwardButton.setVisibility(View.INVISIBLE);
        } else if (count == 2) {
            backButton.setVisibility(View.VISIBLE);
            homeButton.setVisibility(View.VISIBLE);
            forwardButton.setVisibility(View.INVISIBLE);
        } else if (count == 999) {
            backButton.setVisibility(View.GONE);
            homeButton.setVisibility(View.GONE);
            forwardButton.setVisibility(View.GONE);
        }
    }
}
