package com.valvotix.CrossHtmlVideo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.valvotix.unzip.UnzipListener;
import com.valvotix.unzip.UnzipTask;

import ibase.android.sunpharmashine.R;

import java.io.File;

/**
 * Plays an HTML deck (a zip, unzipped into the app's files, or an HTML file) and follows the page
 * a remote asks for on "REC_DATA"; done hands the web app's done function to BaseE12 through the
 * "doneclick" broadcast.
 */
public class BTLEHtmlPlayerActivity extends Activity implements UnzipListener {
    private WebView webView;
    private File deckDir;

    private final BroadcastReceiver remoteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String page = intent.getStringExtra("data");
            if (page != null && page.contains(".htm")) {
                showPage(page);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_btle_html_player);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        findViewById(R.id.done).setOnClickListener(v -> {
            sendBroadcast(new Intent("doneclick").setPackage(getPackageName())
                    .putExtra("functionname", getIntent().getStringExtra("functionname")));
            finish();
        });
        ContextCompat.registerReceiver(this, remoteReceiver, new IntentFilter("REC_DATA"), ContextCompat.RECEIVER_NOT_EXPORTED);
        File deck = new File(Uri.parse(getIntent().getStringExtra("zipFileName")).getPath());
        if (deck.getName().endsWith(".zip")) {
            deckDir = new File(getFilesDir(), deck.getName().substring(0, deck.getName().length() - 4));
            new UnzipTask(deck.getPath(), deckDir.getPath() + "/", this, this).execute();
        } else {
            deckDir = deck.getParentFile();
            showPage(deck.getName());
        }
    }

    /** A page of the deck, by its path in the deck or from the device's root. */
    private void showPage(String page) {
        File file = page.startsWith("/") ? new File(page) : new File(deckDir, page);
        webView.loadUrl(Uri.fromFile(file).toString());
    }

    @Override
    public void onUnzipStarted() {
    }

    @Override
    public void onUnzipFinished() {
        File index = findIndex(deckDir);
        if (index != null) {
            // The remote's pages are named from the index's folder.
            deckDir = index.getParentFile();
            showPage(index.getName());
        }
    }

    /**
     * The deck's start page, found as HtmlPlayerFragment.loadIndex finds it: an index file in the
     * folder itself, else the first one in its subfolders (a deck's zip holds a folder named like
     * it).
     */
    private static File findIndex(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        for (File file : files) {
            if (file.isFile() && (file.getName().equals("index.html") || file.getName().equals("index.htm"))) {
                return file;
            }
        }
        for (File file : files) {
            File index = file.isDirectory() ? findIndex(file) : null;
            if (index != null) {
                return index;
            }
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(remoteReceiver);
        super.onDestroy();
    }
}
