/*
 * Sends a form-encoded POST on a background thread and hands the result to a ResponseListener.
 * onPreExecute can show a ProgressDialog. doInBackground builds the body, attaches cookies from a
 * CookieManager shared by every instance, and posts. On HTTP 200 it stores the returned cookies
 * and returns the last line of the body; on codes 0, 404 and 500 it posts an alert to the main
 * thread and returns null. onPostExecute closes the dialog and passes the string, or null, to the
 * listener.
 */
package com.valvotix.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valvotix.dialog.AlertDialogHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PostRequestTask extends AsyncTask<Void, Void, String> {

    HttpURLConnection conn;
    URL url;
    HashMap<String ,String> params;
    Activity activity;
    /**
     * Static, so cookies saved from one response are sent with every later request made through
     * this class in the process.
     */
    static CookieManager cookieManager=new CookieManager();
    /**
     * requestCount counts only the 200 responses of this one instance.
     */
    int requestCount=0,responseCode;
    boolean showProgress,cancelable;
    ProgressDialog progressDialog;
    String response="",progressMessage,urlString;
    ResponseListener listener;


    public PostRequestTask(Activity activity, boolean showProgress, String progressMessage, boolean cancelable, String urlString, HashMap<String,String> params, ResponseListener listener) {
        this.listener=listener;
        this.showProgress=showProgress;
        this.activity=activity;
        this.progressMessage=progressMessage;
        this.cancelable=cancelable;
        this.urlString=urlString;
        this.params=params;
    }


    @Override
    protected String doInBackground(Void... voids) {
        try {
            url = null;
            try {
                // A malformed URL leaves url null, so the connection block is skipped and the task
                // returns null without any alert.
                url = new URL(urlString);
            } catch (MalformedURLException e) {
            }

            StringBuilder postData = new StringBuilder();
            // Keys and values are URL-encoded and joined in map iteration order; e.g. {a=1, b=2}
            // gives "a=1&b=2".
            Iterator iterator=params.entrySet().iterator();
            while ( iterator.hasNext()) {
                Map.Entry entry= (Map.Entry) iterator.next();
                postData.append(URLEncoder.encode((String) entry.getKey(), "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode((String) entry.getValue(), "UTF-8"));
                if(iterator.hasNext())
                    postData.append('&');
            }
            // The encoded form is plain ASCII; the byte count also sets the fixed streaming length
            // below.
            byte[] postDataBytes = postData.toString().getBytes();



            try {
                if(url!=null) {
                    conn = (HttpURLConnection) url.openConnection();
                    // Installs the shared manager as the process-wide default cookie handler
                    // before the stored cookies are copied into the header.
                    CookieHandler.setDefault(cookieManager);
                    if(cookieManager.getCookieStore().getCookies().size()>0 ) {
                        // Sends every stored cookie in one header, separated by "; ".
                        conn.setRequestProperty("Cookie",TextUtils.join("; ",cookieManager.getCookieStore().getCookies()));
                    }

                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(60000);
                    // Fixed-length streaming means exactly postDataBytes.length bytes must be
                    // written, which the single write below does.
                    conn.setFixedLengthStreamingMode(postDataBytes.length);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    conn.connect();

                    OutputStream os = conn.getOutputStream();
                    os.write(postDataBytes);
                    os.close();

                    responseCode = conn.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        // Looks up the header by the exact key "Set-Cookie" and may get null when
                        // the response sets none.
                        List<String> cookiesHeader = conn.getHeaderFields().get("Set-Cookie");

                        if (cookiesHeader != null) {
                            for (String cookie : cookiesHeader) {
                                // HttpCookie.parse can return several cookies, but only the first
                                // from each header is stored, under no URI.
                                cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                            }
                        }
                        requestCount++;

                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                        String line = null;
                        // Each line overwrites the previous one, so a body "a\nb" returns "b", and
                        // an empty body returns the initial "".
                        while ((line = br.readLine()) != null) {
                            response = line;
                        }
                        return response;

                    } else if (responseCode == 0) {

                        // Dialogs must be shown on the UI thread, so the alert is posted to the
                        // main looper's queue.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {       // to call handler from background thread
                            @Override
                            public void run() {
                                AlertDialogHelper.getInstance().showMessageDialog(activity, "Error", "Please check your internet connectivity", false, false);
                            }
                        });

                    } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {       // to call handler from background thread
                            @Override
                            public void run() {
                                AlertDialogHelper.getInstance().showMessageDialog(activity, "Error", "No resource found ,try later.", false, false);
                            }
                        });

                    } else if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {       // to call handler from background thread
                            @Override
                            public void run() {
                                AlertDialogHelper.getInstance().showMessageDialog(activity, "Error", "Something went wroung,try later.", false, false);
                            }
                        });

                    }
                }
            }
            finally {
                // Runs on return and on exception alike, so the connection is released before the
                // result reaches onPostExecute.
                if(conn!=null)
                conn.disconnect();
            }
        }
        catch (IOException e) {
            // Any I/O failure from encoding, connecting, writing or reading ends here, after which
            // the method returns null.
            AlertDialogHelper.getInstance().showMessageDialog(activity, "Error", "Technical Issue,try later", false, false);
        }

        // Reached for a missing URL, for codes 0, 404 and 500, for any other non-200 code (which
        // shows no alert), and after an I/O error.
        return null;
    }

    @Override
    protected void onPreExecute() {
        if(showProgress) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(progressMessage);
            progressDialog.setCancelable(cancelable);
            progressDialog.show();
        }

        super.onPreExecute();
    }
    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        // progressDialog exists only when showProgress is set, so that check must come first.
        if(showProgress && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog=null;
        }
        // The listener gets null for every outcome except a 200 response.
        listener.onResponse(response);
    }
}
