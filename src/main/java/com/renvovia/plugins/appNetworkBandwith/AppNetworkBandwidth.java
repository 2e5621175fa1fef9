/*
 * Measures download bandwidth for JavaScript by downloading a test image while the
 * connection-class sampler records the traffic. It answers with a JSON array of [quality, kbps],
 * plus a third "false" element when the download fails. A 5-second timer answers POOR and 0.0 if
 * no result has arrived by then. The configuration is read once in initialize from the asset
 * privateInfo.json and decides whether a real test runs and which host it uses. The flags
 * lastTestSucceeded, testPending and withinTimeout are shared between the timer thread, the
 * background task and the main thread, and each execute call resets them. "setNetworkOptionVal"
 * only stores an integer preference.
 */
package com.renvovia.plugins.appNetworkBandwith;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.valvotix.prefs.AppPreferences;

import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;
import com.facebook.network.connectionclass.DeviceBandwidthSampler;

import timber.log.Timber;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppNetworkBandwidth extends CordovaPlugin {

    /**
     * Comes from the config; when false, "checkBandwidth" returns a fixed EXCELLENT result without
     * touching the network.
     */
    boolean checkBandwidth;
    private String baseUrl="https://www.speedtest-host.example";
    /**
     * Appended to baseUrl to form testUrl, for example the default host plus this path.
     */
    private String testImagePath ="/ibase/speedtest/testimage.png";
    boolean lastTestSucceeded =true;
    /**
     * True while a result is still owed; the timer answers only while it is set.
     */
    boolean testPending=true;
    /**
     * Cleared by the timer after 5 s so that a late task stops retrying.
     */
    boolean withinTimeout=true;
    private String testUrl;
    private ConnectionClassManager bandwidthSampler;
    private DeviceBandwidthSampler bandwidthMonitor;

    private ConnectionQuality connectionQuality;
    private QualityListener qualityListener;

    @SuppressLint("NewApi")
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Reset on every call; because they are fields, overlapping calls share and overwrite
        // them.
        lastTestSucceeded=true;
        testPending=true;
        withinTimeout=true;

        if(action.equals("setNetworkOptionVal")){
            try {
                AppPreferences appPreferences=new AppPreferences(cordova.getActivity());
                // args[0] arrives as a string and is parsed to an int; a non-numeric value throws
                // NumberFormatException and the caller receives ERROR.
                appPreferences.putInt("checkDataConnection",Integer.parseInt(args.getString(0)));
                callbackContext.success();
                return true;
            } catch (Exception e) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
            }
        }
        if (action.equals("checkBandwidth")) {
            try {
                bandwidthSampler=ConnectionClassManager.getInstance();
                bandwidthMonitor=DeviceBandwidthSampler.getInstance();
                qualityListener=new QualityListener();
                // The listener is registered and sampling is started before the download so the
                // sampler counts its bytes.
                bandwidthSampler.register(qualityListener);
                bandwidthMonitor.startSampling();
                // The timer is armed before the task starts, so the 5 s limit covers the entire
                // test, including retries.
                scheduleTimeout(callbackContext);
                if(checkBandwidth){
                    new SpeedTestTask(callbackContext).execute(testUrl);
                }else{
                    callbackContext.success("[\"EXCELLENT\",\"252.3751439568105\"]");
                }
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }
            return true;
        }
        return false;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {

        super.initialize(cordova, webView);

        // readPrivateInfo never returns null, but it returns an empty buffer when the asset cannot
        // be read; checkBandwidth then stays false and testUrl stays null.
        StringBuffer configBuffer = readPrivateInfo();


        if (configBuffer != null && configBuffer.length() != 0) {
            try {
                JSONObject config = new JSONObject(configBuffer.toString());
                // DETAILS is itself a string holding a JSON array, and its first element is read
                // with getString and parsed again as an object.
                checkBandwidth=config.getBoolean("checkBandwidth");

                if(checkBandwidth==true){
                    JSONArray details=new JSONArray(config.getString("DETAILS"));
                    JSONObject detailsObj=new JSONObject(details.getString(0));
                    if (detailsObj.getString("url").length() != 0) {
                        baseUrl = detailsObj.getString("url");
                        testUrl=baseUrl+testImagePath;
                    }else{
                        testUrl=baseUrl+testImagePath;
                    }
                }
            } catch (JSONException e) {
                Timber.e(e);
            }
        }
    }

    /**
     * Scheduled at a fixed rate but it cancels itself in its first run, so it fires once, 5000 ms
     * after being armed, on the Timer's own thread.
     */
    public void scheduleTimeout( final CallbackContext callBackResponses){
        final Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
                                      public void run() {
                                          // Cleared before the check, so a task finishing
                                          // afterwards with no reading answers instead of
                                          // retrying.
                                          withinTimeout=false;
                                          if(testPending==true){
                                              ArrayList<String>speedResultsArray=new ArrayList<>();
                                              speedResultsArray.add(ConnectionQuality.POOR.toString());
                                              speedResultsArray.add(String.valueOf(0.0));
                                             JSONArray speedResultsJsonArray=new JSONArray(speedResultsArray);
                                              callBackResponses.success(speedResultsJsonArray);
                                          }
                                          timer.cancel();
                                      }
                                  }
                , 5000, 5000);
    }
    /**
     * Receives quality changes from ConnectionClassManager and keeps the latest one.
     */
    private class QualityListener implements ConnectionClassManager.ConnectionClassStateChangeListener {
        @Override public void onBandwidthStateChange(ConnectionQuality quality) {
            connectionQuality=quality;
        }
    }

    private class SpeedTestTask extends AsyncTask<String, Void, Void> {

        CallbackContext callback;

        public SpeedTestTask(CallbackContext callback){
            this.callback=callback;
        }

        @Override
        protected Void doInBackground(String... params) {
            // Set again on each retry, which re-enables the timer's fallback answer.
            testPending=true;
            String urlStr = params[0];

            try {
                URL url = new URL(urlStr);
                URLConnection urlConnection = url.openConnection();
                urlConnection.setUseCaches(false);
                // The 15 s connect timeout is longer than the 5 s timer, so the timer can answer
                // before a slow connection fails.
                urlConnection.setConnectTimeout(15 * 1000);
                urlConnection.connect();


                InputStream inputStream = urlConnection.getInputStream();

                try {
                    int read;
                    byte[] buffer = new byte[1024];
                    //read bytes
                    while ((read = inputStream.read(buffer)) != -1) {

                    }
                } finally {
                    //close the inputStream
                    inputStream.close();
                }

                lastTestSucceeded = true;

            } catch (Exception e) {
                Timber.e(e);
                lastTestSucceeded = false;
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so sampling is active during the
            // download.
            bandwidthMonitor.startSampling();
        }

        @Override
        protected void onPostExecute(Void result)
        {


            // Cleared first, so the timer does not also answer while this method decides the
            // result.
            testPending=false;


            // A failed download answers three elements, for example ["POOR","0.0","false"], and
            // returns without a retry.
            if(lastTestSucceeded==false){
                ArrayList<String>speedResultsArray=new ArrayList<>();
                speedResultsArray.add(ConnectionQuality.POOR.toString());
                speedResultsArray.add(String.valueOf(0.0));
                speedResultsArray.add(String.valueOf(lastTestSucceeded));
                JSONArray speedResultsJsonArray=new JSONArray(speedResultsArray);
                Timber.d(String.valueOf(speedResultsJsonArray));
                callback.success(speedResultsJsonArray);
                return;
            }
            bandwidthMonitor.stopSampling();
            // A negative rate means the manager has no reading yet; while still inside the
            // timeout, a fresh download is started on the same callback.
            if(bandwidthSampler.getDownloadKBitsPerSecond()<0 && withinTimeout==true){
                testPending=true;
                if(checkBandwidth){
                    new SpeedTestTask(callback).execute(testUrl);
                }else{
                    callback.success("[\"EXCELLENT\",\"252.3751439568105\"]");
                }
            }else{
                // A positive reading answers, for example, ["GOOD","812.5"], with the quality name
                // and the kbps value as strings.
                if(bandwidthSampler.getDownloadKBitsPerSecond()>0 ){
                    ArrayList<String>speedResultsArray=new ArrayList<>();
                    speedResultsArray.add(bandwidthSampler.getCurrentBandwidthQuality().toString());
                    speedResultsArray.add(String.valueOf(bandwidthSampler.getDownloadKBitsPerSecond()));
                    JSONArray speedResultsJsonArray=new JSONArray(speedResultsArray);
                    callback.success(speedResultsJsonArray);
                    return;
                }else if(withinTimeout==false){

                    ArrayList<String>speedResultsArray=new ArrayList<>();
                    speedResultsArray.add(ConnectionQuality.POOR.toString());
                    speedResultsArray.add(String.valueOf(0.0));
                    JSONArray speedResultsJsonArray=new JSONArray(speedResultsArray);
                    callback.success(speedResultsJsonArray);
                }

            }
        }
    }
    /* Read file that contains the settings for the bandwidth check */
    private StringBuffer readPrivateInfo() {
        // Lines are joined without newlines, which JSON parsing tolerates; on an IOException,
        // whatever was read so far, possibly nothing, is returned.
        StringBuffer configBuffer = new StringBuffer();
        BufferedReader bufferReader = null;
        try {
            bufferReader = new BufferedReader(new InputStreamReader(cordova.getActivity().getAssets().open("privateInfo.json")));
            String line;
            while ((line = bufferReader.readLine()) != null) {
                configBuffer.append(line);
            }
        } catch (IOException ioException) {
            // ignored, whatever was read so far is returned
        } finally {
            if (bufferReader != null) {
                try {
                    bufferReader.close();
                } catch (IOException ioException) {
                    // ignored
                }
            }
        }
        return configBuffer;
    }


}
