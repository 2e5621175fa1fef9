/*
 * Shows an unpacked HTML presentation in a CustomWebView. If the package's folder is missing it
 * unzips the archive first, then loads the first index.html or index.htm it finds. Two app-local
 * broadcast receivers take remote commands: "REC_DATA" carries a "data" extra that opens local
 * pages or asks for a sync, and "WEAR_REC_DATA" carries a "wear_data" extra for navigation and
 * link scans. Page changes and link summaries go back out through HtmlPlayerListener.sendToDevice
 * with an "htm;" prefix. Navigations and long-press likes or dislikes are stored as timestamped
 * JSON in pendingJson.
 */
package ibase.android.sunpharmashine.presentationController.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import timber.log.Timber;

import com.valvotix.CrossHtmlVideo.CustomWebView;
import com.valvotix.unzip.UnzipListener;
import com.valvotix.unzip.UnzipTask;

import ibase.android.sunpharmashine.Ble.ExternalStorageInit;
import ibase.android.sunpharmashine.R;
import ibase.android.sunpharmashine.presentationController.ArPresenter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Implements UnzipListener so UnzipTask can call onUnzipFinished, and OnTouchListener so touches
 * on the web view reach the host activity.
 */
@SuppressLint("ValidFragment")
@TargetApi(23)
public class HtmlPlayerFragment extends Fragment implements UnzipListener, View.OnTouchListener {
    /**
     * Static results of the latest searchLinks run, shared by every instance. onCreateView resets
     * the lists and tagText, but currentUrl, pageInfo and htmlSource keep their last values.
     */
    public static String currentUrl;
    public static String pageInfo;
    public static String htmlSource;
    /**
     * Static and never reset here, so pendingJson keys keep rising across fragment instances in
     * the same process: "1", "2", "3" and so on.
     */
    static int mapKeyCounter;
    public static ArrayList<String> hrefList;
    public static StringBuilder tagText;
    public static ArrayList<String> tagList;
    public static ArrayList<String> linkList;
    /**
     * showPage runs only when this flag and visibleToUser are both true. Whichever of onResume or
     * setUserVisibleHint comes second triggers it.
     */
    private boolean resumed;
    private boolean visibleToUser;
    boolean urlLoading;
    private File extractedDir;
    /**
     * Limits the storage-ready branch of onPageFinished to a single searchLinks call for each
     * fragment instance.
     */
    private boolean linkSearched;
    /**
     * Set by loadIndex. The next navigation caught by shouldOverrideUrlLoading is then recorded as
     * "start" instead of its file name, and the flag clears.
     */
    boolean startRequested = false;
    /**
     * Stays 0 until the first onPageFinished gets past the loading check, so the first page is
     * never synced to the device.
     */
    public int pageCount = 0;
    private ArPresenter presenter;
    private HtmlPlayerListener listener;
    public ProgressDialog progressDialog;
    public CustomWebView webView;
    /**
     * Set before loads that come from a receiver. The next onPageFinished clears it and returns
     * early, so a page opened by remote command is not echoed back or counted.
     */
    private boolean loadingInProgress;
    private int screenHeight;
    String filePath;
    /**
     * Each value is a one-entry object mapping an event name to its millisecond timestamp, keyed
     * by the string form of mapKeyCounter.
     */
    HashMap<String, JSONObject> pendingJson;
    boolean recordEnabled;
    private String linkPrefix;
    /**
     * Becomes true after the first counted page finish. Both device-sync paths check it before
     * calling sendToDevice.
     */
    private boolean hasLoadedPage;
    String lastUrlSegment;
    private boolean receiversRegistered;
    private DataReceiver dataReceiver;
    private WearReceiver wearReceiver;
    private IntentFilter dataFilter;
    private IntentFilter wearFilter;
    private float pageScale;
    private boolean wearConnected;

    /**
     * The presenter supplies every path and file identifier this fragment uses.
     */
    public HtmlPlayerFragment(ArPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Creates fresh receiver instances unless a pair is still registered. RECEIVER_NOT_EXPORTED
     * limits them to broadcasts from this app. The flag is set even when there is no activity to
     * register with.
     */
    private void registerReceivers() {
        if (receiversRegistered) {
            return;
        }
        dataReceiver = new DataReceiver();
        dataFilter = new IntentFilter("REC_DATA");

        wearReceiver = new WearReceiver();
        wearFilter = new IntentFilter("WEAR_REC_DATA");

        if (getActivity() != null) {
            ContextCompat.registerReceiver(getActivity(), dataReceiver, dataFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(getActivity(), wearReceiver, wearFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        receiversRegistered = true;
    }

    /**
     * Drops the last four characters of the base path before handing it to the host, so
     * "/files/deck.zip" becomes "/files/deck". The base path must be at least four characters
     * long.
     */
    private void showPage() {
        registerReceivers();
        String basePath = presenter.getBasePath();

        String neededPath = basePath.substring(0, basePath.length() - 4); // without the extension
        listener.openFile(neededPath);
    }

    private void sendCurrentPage() {
        if (webView != null) {
            String webPageUrl = webView.getUrl().split(getActivity().getPackageName())[1];
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (hasLoadedPage) listener.sendToDevice("htm;" + webPageUrl);
        }
    }

    @Override
    public void onUnzipStarted() {
    }

    /**
     * Assumes the archive unpacked into extractedDir. If that folder does not exist, listFiles
     * returns null and loadIndex loads nothing.
     */
    @Override
    public void onUnzipFinished() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        loadIndex(extractedDir);
    }

    /**
     * The cast makes implementing HtmlPlayerListener a requirement for the host. Any other context
     * throws ClassCastException here.
     */
    @Override
    public void onAttach(Context context) {
        listener = (HtmlPlayerListener) context;
        super.onAttach(context);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.html_player_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.ble_html_player, container, false);

        // A fresh event map for each view, while the key counter keeps running.
        pendingJson = new HashMap<>();

        filePath = presenter.getFilePath();

        webView = view.findViewById(R.id.customwebview);
        hrefList = new ArrayList<String>();
        tagList = new ArrayList<String>();
        linkList = new ArrayList<String>();
        tagText = new StringBuilder();

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Extracting file. Please wait...");
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        Timber.d("getFilePath: " + filePath);

        // Combines the app data directory with filePath minus its four-character extension. With a
        // parent of "/data/user/0/app" and a filePath of "/base/cache/downloads/files/deck.zip",
        // this gives "/data/user/0/app/base/cache/downloads/files/deck".
        extractedDir = new File(getActivity().getFilesDir().getParent() + filePath.substring(0, filePath.length() - 4));
        Timber.d("fileDirectory: " + extractedDir);
        // Extraction runs only when the folder is missing. The load then waits for
        // onUnzipFinished; otherwise loadIndex runs at once, before setupWebView below applies the
        // settings and clients.
        if (extractedDir.exists() == false) {
            String zipPathDir = getActivity().getFilesDir().getParent() + filePath;
            Timber.d("zipDestDir: " + zipPathDir);

            String unZipDir = getActivity().getFilesDir().getParent() + "/base/cache/downloads/files/";
            Timber.d("unZipDir: " + unZipDir);

            UnzipTask task = new UnzipTask(zipPathDir, unZipDir, getActivity(), this);
            task.execute();
        } else {
            loadIndex(extractedDir);
        }

        // Get the screen parameters

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Stored in screenHeight. The long-press regions below use fixed pixel values and do not
        // depend on it.
        screenHeight = displayMetrics.heightPixels;

        setupWebView();

        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);
        webView.setOnTouchListener(this);
        return view;
    }// onCreateView

    /**
     * Clearing webView makes onPageFinished, sendCurrentPage, loadLocalUrl and searchLinks skip
     * their web view work. Receivers are unregistered only if the flag shows they are still
     * registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        webView = null;
        if (getActivity() != null && receiversRegistered) {
            getActivity().unregisterReceiver(dataReceiver);
            getActivity().unregisterReceiver(wearReceiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.done:
                listener.onDone();
                break;
            case R.id.search:
                listener.onSearch(presenter.getFileId());
                break;
            case R.id.fullScreen:
                listener.onFullScreen();
                break;
            case R.id.annotation:
                // Passes the file id and the current URL after the package name, in the parameter
                // the interface calls fileVersion.
                listener.annotate(presenter.getFileId(), webView.getUrl().split(getActivity().getPackageName())[1]);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Only the order matters here: if the fragment is already visible, resuming completes the
        // pair and registers receivers.
        super.onResume();
        resumed = true;
        if (visibleToUser) {
            showPage();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the flag so a visibility change while stopped does not call showPage.
        resumed = false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();

        if (id == R.id.customwebview) {
            handleTouchUp(event);
        }
        // Returning false leaves the touch unconsumed, so the web view still scrolls, zooms and
        // follows links.
        return false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visibleToUser = isVisibleToUser;
        if (visibleToUser && resumed) {
            showPage();
        }

        // Unregistering on hide and clearing the flag keeps onDestroy from unregistering the same
        // receivers again.
        if (!isVisibleToUser) {
            if (receiversRegistered) {
                getContext().unregisterReceiver(dataReceiver);
                getContext().unregisterReceiver(wearReceiver);
                receiversRegistered = false;
            }
        }
    }


    public boolean isLoading() {
        return loadingInProgress;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setupWebView() {
        // Wide viewport, overview mode and an initial scale of 1 make pages open zoomed out to fit
        // the screen width. Built-in pinch zoom stays on while the on-screen zoom buttons are
        // hidden.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setInitialScale(1);

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // chromium, enable hardware acceleration
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            // older android version, disable hardware acceleration
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.setGestureDetector(new GestureDetector(new GestureListener()));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);

                int urlStart = url.lastIndexOf('/');
                lastUrlSegment = url.substring(urlStart + 1).trim();
                urlLoading = true;
                if (!startRequested) recordEvent(lastUrlSegment);
                else {
                    recordEvent("start");
                    startRequested = false;
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Command-driven loads stop here. Otherwise pages after the first are either
                // scanned for links (when storage is ready) or reported to the device, and then
                // the page is counted.
                if (isLoading()) {
                    setLoading(false);
                    return;
                }
                if (webView != null && pageCount != 0) {
                    String webPageUrl = webView.getUrl().split(getActivity().getPackageName())[1];
                    Timber.d("webPageUrl " + webPageUrl);

                    // This branch returns before the counting below, so once storage is ready
                    // pageCount and hasLoadedPage stop changing on later finishes.
                    if (ExternalStorageInit.storageReady) {
                        if (!linkSearched) {
                            searchLinks();
                            linkSearched = true;
                        }
                        return;
                    }
                    if (hasLoadedPage) listener.sendToDevice("htm;" + webPageUrl);
                }
                // On the first finish pageCount goes from 0 to 1 and hasLoadedPage becomes true,
                // which turns on device sync for later pages.
                pageCount++;
                hasLoadedPage = true;

                int fileNameStart = url.lastIndexOf('/');
                String neededUrl = url.substring(fileNameStart + 1).trim();
                if (recordEnabled) recordEvent(neededUrl);
                urlLoading = false;
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
                pageScale = newScale;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                super.onReceivedError(view, request, error);
            }
        });
    }

    /**
     * The url is appended straight after the data-directory path, so it must begin with "/" and be
     * relative to that directory. Loading is flagged first so onPageFinished treats the result as
     * a remote command.
     */
    private void loadLocalUrl(String url) {
        if (getActivity() != null) {
            String rootPath = "file:///" + getActivity().getFilesDir().getParent();

            setLoading(true);
            if (webView != null)
                webView.loadUrl(rootPath + url);
        }
    }

    /**
     * Searches depth-first: it checks the files in the directory itself, and only if none is an
     * index file does it recurse into each subdirectory. Each subdirectory is searched on its own,
     * so every one that holds an index file starts its own load. A missing or unreadable directory
     * yields null and nothing is loaded.
     */
    public void loadIndex(File extractedDir) {
        File[] listFile = extractedDir.listFiles();
        if (listFile != null) {
            boolean indexFileFound = false;
            for (File indexFile : listFile) {
                if (indexFile != null) {
                    if (!indexFile.isDirectory() && indexFile.isFile()) {
                        if (indexFile.getName().equals("index.html") || indexFile.getName().equals("index.htm")) {
                            progressDialog.dismiss();

                            String filePath = "file://" + indexFile.getAbsolutePath().toString();

                            indexFileFound = true;
                            // Marks the next intercepted navigation to be recorded as "start".
                            startRequested = true;

                            webView.loadUrl(filePath);
                            break;
                        }
                    }
                }
            }

            if (!indexFileFound) {
                if (listFile != null) {
                    for (File listedFile : listFile) {
                        if (listedFile != null) {
                            if (listedFile.isDirectory()) {
                                loadIndex(listedFile);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For example, with the counter at 4, recordEvent("like") stores key "5" mapped to {"like":
     * current milliseconds as a string}.
     */
    private void recordEvent(String eventName) {
        HashMap<String, String> map = new HashMap<>();
        map.put(eventName, String.valueOf(System.currentTimeMillis()));
        JSONObject x = new JSONObject(map);
        mapKeyCounter++;
        pendingJson.put(String.valueOf(mapKeyCounter), x);
    }

    private void handleTouchUp(MotionEvent event) {
        // ACTION_UP is the release of the last pointer, so the host is told once per gesture, not
        // once for every move.
        if (event.getActionMasked() == MotionEvent.ACTION_UP)
            listener.onTouchReleased();
    }

    public void setLoading(boolean loading) {
        loadingInProgress = loading;
    }

    /**
     * Reads the current page's HTML from disk and collects entries whose text contains ".html". It
     * sends the URL, their texts and their hrefs to the device, then leaves a "url;" summary in
     * pageInfo.
     */
    public void searchLinks() {
        Timber.d("searchForLink");
        if (webView == null)
            return;
        currentUrl = webView.getUrl();
        Timber.d("WebViewUrl path : " + currentUrl);
        if (currentUrl == null)
            return;
        // The check matches these extensions anywhere in the URL, not only at the end.
        if (currentUrl.contains(".png") || currentUrl.contains(".jpg") || currentUrl.contains(".jpeg")) {
            pageInfo = webView.getUrl() + "\nImage is shown on Device";
            Timber.d("path.contains(\".png\") || path.contains(\".jpg\") || path.contains(\".jpeg\")");
        } else {
            Timber.d("inside else");
            try {
                // Removing the scheme turns the URL into a filesystem path that File and
                // FileInputStream can open.
                if (currentUrl.contains("file://")) {
                    currentUrl = currentUrl.replace("file://", "");
                }
                Uri mUri = Uri.fromFile(new File(currentUrl));

                InputStream htmlStream = new FileInputStream(currentUrl);
                htmlSource = readStream(htmlStream);
                Timber.d("htmlContentInStringFormat : " + htmlSource);
                htmlStream.close();

                if (!htmlSource.equals("")) {
                    Document oDoc = Jsoup.parse(htmlSource);
                    oDoc.outputSettings();
                    Elements oLinks = oDoc.select("a");
                    pageInfo = String.valueOf(oLinks);

                    // tagText, hrefList and linkList restart on each run, so only this page's
                    // links are sent.
                    hrefList.clear();
                    linkList.clear();
                    if (tagText.length() > 0 || tagText.equals("")) {
                        tagText = new StringBuilder();
                    }

                    for (Element oLink : oLinks) {
                        String toFind = String.valueOf(oLink);

                        // Only entries whose string form contains ".html" are kept. Every kept
                        // entry goes into hrefList, and its text is added to tagText only when
                        // that text is not empty.
                        if (toFind.contains(".html")) {
                            Timber.d("kkkk Link : " + oLink);

                            String tagTextValue = oLink.text();

                            String hrefValue = oLink.attr("href");
                            Timber.d("hrefValue: " + hrefValue);

                            hrefList.add(toFind);

                            // linkList gets an href only when both the text and the href are
                            // non-empty.
                            if (!TextUtils.isEmpty(tagTextValue) && !TextUtils.isEmpty(hrefValue))
                                linkList.add(hrefValue);

                            if (!tagTextValue.equals("")) {
                                tagText.append(tagTextValue + "\n");
                            }
                            Timber.d("kkkk " + oLink.attr("href"));
                            Timber.d("kkkk aaaa " + oLink.absUrl("href"));
                        }
                    }
                    Timber.d("Link : " + hrefList);
                    Timber.d("TagString : " + tagText);
                    Timber.d("TagArray : " + tagList);
                    Timber.d("LinkArray : " + linkList);
                    // Produces the URL, a newline, each text followed by a newline, another
                    // newline, and the list's bracketed form, such as "[a.html, b.html]".
                    pageInfo = webView.getUrl() + "\n" + tagText + "\n" + linkList;

                    listener.sendToDevice("htm;" + pageInfo);
                    // pageInfo is replaced after sending, so the static value afterwards holds the
                    // "url;" form rather than what was sent.
                    pageInfo = "url;" + linkPrefix + ";" + webView.getUrl() + "\n" + tagText;
                }
            } catch (IOException ex) {
            }

        }
    }

    /**
     * Decodes the stream as UTF-8 in 1024-character chunks. A null stream gives "", and if an
     * IOException occurs the text read so far is returned. Closing the stream is left to the
     * caller.
     */
    public static String readStream(InputStream stream) {
        Writer writer;

        if (stream != null) {
            writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(stream, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } catch (IOException ex) {
            }
            return writer.toString();
        }
        return "";
    }

    /**
     * Implemented by the host activity; onAttach casts the context to it.
     */
    public interface HtmlPlayerListener {
        void onFullScreen();

        void onDone();

        void onSearch(String fileId);

        void openFile(String path);

        void onTouchReleased();

        void sendToDevice(String key);

        void annotate(String fileId, String fileVersion);
    }

    private class DataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("data");
            if (data != null) {
                // The loading flag is set for every command, including "sync_data", so the next
                // page finish is skipped whichever branch runs.
                setLoading(true);
                // check the type of data
                switch (data) {
                    case "sync_data":
                        sendCurrentPage();
                        break;
                    default:
                        // Any other value is taken as a path relative to the app data directory.
                        loadLocalUrl(data);
                        break;
                }
            }
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Consumes single-pointer flings that move more than 100 px along their main axis at
            // over 100 px/s on that axis. For example, diffX 150, diffY 40 and velocityX 300
            // return true, while diffX 80 returns false.
            if (e1 != null && e2 != null && e1.getPointerCount() <= 1 && e2.getPointerCount() <= 1) {
                try {
                    float diffY = e2.getY() - e1.getY();
                    float diffX = e2.getX() - e1.getX();
                    if (Math.abs(diffX) > Math.abs(diffY)) {
                        if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                            return true;
                        }
                    } else if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
                        return true;
                    }
                } catch (Exception ex) {
                    Timber.e(ex);
                }
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

            // Uses fixed pixel regions relative to the view. A press at (600, 80) records "like",
            // and (500, 900) records "dislike". A press at (600, 900) fails the first test on y
            // and so records "dislike".
            if (e.getX() > 500 && e.getY() < 120) {

                Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

                // Vibrate for 500 milliseconds
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                else
                    v.vibrate(500);

                recordEvent("like");
            } else if (e.getX() > 445 && e.getY() > 750) {
                Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

                // Vibrate for 500 milliseconds
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                else
                    v.vibrate(500);

                recordEvent("dislike");
            }
            super.onLongPress(e);

        }
    }// end of Listener

    private class WearReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("wear_data");
            Timber.d("wear_data %s", data);
            if (data != null) {
                // Set on every non-null command.
                wearConnected = true;
                switch (data) {
                    case "forward":
                        if (webView.canGoForward())
                            webView.goForward();
                        break;
                    case "home":
                        // Reloads the first index file again, which also sets startRequested.
                        loadIndex(extractedDir);
                        break;
                    case "goBack":
                        Timber.d("goBack under else-if");
                        webView.goBack();
                        break;
                    case "sync_data":
                        searchLinks();
                        break;
                    default: {
                        String fileName = data.substring(data.lastIndexOf("/") + 1, data.lastIndexOf(".")) + ".html";

                        Timber.d(fileName);

                        String relativePath = data.split("\n")[1];
                        Timber.d(relativePath);

                        String neededUrl = data.replace(fileName, relativePath.trim()).trim();
                        neededUrl = neededUrl.replace("%20", " ");
                        Timber.d("final url : " + neededUrl);
                        webView.loadUrl(neededUrl);
                    }
                }
            }
        }
    }


}// HtmlPlayerFragment class
