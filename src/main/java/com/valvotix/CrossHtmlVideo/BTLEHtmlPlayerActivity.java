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
    private String startPage;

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
            startPage = "index.html";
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
        showPage(startPage);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(remoteReceiver);
        super.onDestroy();
    }
}
