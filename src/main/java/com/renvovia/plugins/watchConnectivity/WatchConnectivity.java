/*
 * Cordova plugin linking the web app, the Wear message API and the backend REST service.
 * "cordovaGetFileContents" connects a GoogleApiClient; "cordovaGetFileContentsWithattachemnts"
 * stores the host URL and user in preferences and keeps the password in memory. Sync requests
 * broadcast by FromWearMessageListenerService run LoginTask, which saves TOKEN_ID and then starts
 * InboxTask, whose inbox values go to the watch; status and no-internet broadcasts are forwarded
 * as text. Every message to the watch goes through sendToWatch, and the receiver acts only while
 * the API client is connected, so the connect action and the credentials action must both run
 * before a sync.
 */
package com.renvovia.plugins.watchConnectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

public class WatchConnectivity extends CordovaPlugin implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        MessageApi.MessageListener {

    RestClient restClient;
    String prefName = "server_url";
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;


    /**
     * Same action string FromWearMessageListenerService broadcasts.
     */
    IntentFilter syncFilter = new IntentFilter("syncwatch");

    /**
     * Set only by the credentials action. Before it they are null, so the login URL becomes
     * "null/ibase/...", RestClient returns "Invalid URL: ...", and the watch gets "auth error".
     */
    String userName,password,hostUrl;
    /**
     * Holds the callback of the most recent execute call; LoginTask receives this one.
     */
    CallbackContext callbackContext;
    private LoginTask loginTask;
    private InboxTask inboxTask;
    private String tokenId;

    // Handles sync requests and sign status results coming from the wear listener service
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            Bundle bundle = intent.getExtras();
            for (String key : bundle.keySet()) {
                Log.i(key, " : " + bundle.get(key));
                Timber.d(key, " : " + bundle.get(key));
            }
            Timber.d("SyncWtachReceiver" + intent.getDataString()
                    + " intent string " + intent.toString());

            // Moves the work off the thread that delivered the broadcast.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // Set by the GoogleApiClient callbacks; while it is false every sync, status
                    // and no-internet intent is dropped.
                    if (connected) {


                        // Checked in this order; each intent from the service carries one of these
                        // extras.
                        if (intent.hasExtra("sync")) {

                            if (isOnline()) {


                                loginTask = new LoginTask(userName,password,hostUrl, callbackContext);
                                loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);

                            } else {
                                sendToWatch("no internet");

                            }
                        } else if (intent.hasExtra("status")) {

                            sendToWatch(
                                    intent.getStringExtra("status"));
                        } else if (intent.hasExtra("no_internet")) {

                            sendToWatch("no internet");
                        }
                    }
                }
            });
        }

    };

    /**
     * Does nothing; messages from the watch are handled in FromWearMessageListenerService.
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {

    }

    @Override
    protected void pluginInitialize() {
        // Registered once: a second registration would deliver each sync request twice.
        cordova.getActivity().registerReceiver(syncReceiver, syncFilter);
    }

    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) {

        // A new client per call; cookies still carry over through RestClient's static manager.
        restClient = new RestClient();
        this.callbackContext = callbackContext;

        // connectApi returns before the connection is made; the three-second wait gives
        // onConnected time to fire. If it has not, no result is sent, and the wait blocks the
        // calling thread.
        if (action.equals("cordovaGetFileContents")) {
            connectApi();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Timber.d(e);
            }
            if (connected) {
                this.callbackContext.sendPluginResult(okResult());
            }

        } else if (action.equals("cordovaGetFileContentsWithattachemnts")) {


            if (isOnline()) {
                try {
                    // Arguments are host URL, user name, password in that order; only the first
                    // two are written to preferences.
                    hostUrl = args.getString(0);
                    userName = args.getString(1);

                    password = args.getString(2);

                    // prefsEditor is assigned only here and LoginTask uses it to store TOKEN_ID,
                    // so this action must run before a sync.
                    prefs = cordova.getActivity().getSharedPreferences(prefName, Context.MODE_PRIVATE);
                    prefsEditor = prefs.edit();
                    prefsEditor.putString("hostUrl", hostUrl);
                    prefsEditor.putString("userid", userName);
                    // commit writes synchronously, so the listener service sees the values at
                    // once.
                    prefsEditor.commit();

                } catch (JSONException e) {
                    Timber.d(e);
                }

            } else {
                // When offline nothing is stored and no plugin result is sent.
                Toast.makeText(cordova.getActivity(), "Opps! Phone is not connected to internet", Toast.LENGTH_SHORT).show();

            }

        } else {
            callbackContext.sendPluginResult(new PluginResult(
                    PluginResult.Status.INVALID_ACTION));
        }
        // Handled actions answer through their callbacks; an unknown one was answered above.
        return true;
    }

    /**
     * Written by the connection callbacks and read from the receiver's pool thread and InboxTask.
     */
    private boolean connected;

    @Override
    public void onConnected(Bundle bundle) {
        connected = true;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        connected = false;

    }

    @Override
    public void onConnectionSuspended(int i) {
        connected = false;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in pluginInitialize.
        cordova.getActivity().unregisterReceiver(syncReceiver);

        // Null when the connect action never ran.
        if (apiClient != null) apiClient.disconnect();
    }

    private GoogleApiClient apiClient;

    /**
     * Each call builds a new client and replaces the previous reference without disconnecting it.
     */
    private void connectApi() {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(cordova
                .getActivity().getApplicationContext());
        builder.addApi(Wearable.API);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        apiClient = builder.build();
        apiClient.connect();

    }

    private PluginResult okResult() {
        return new PluginResult(PluginResult.Status.OK);
    }

    // Splits the message into 2000-character chunks; the chunks are not printed
    public static void logLong(String TAG, String message) {
        int maxLogSize = 2000;
        // Runs length/2000 + 1 times: 4500 characters give slices 0–2000, 2000–4000 and 4000–4500,
        // while exactly 4000 ends with an empty 4000–4000 slice.
        for (int i = 0; i <= message.length() / maxLogSize; i++) {
            int start = i * maxLogSize;
            int end = (i + 1) * maxLogSize;
            end = end > message.length() ? message.length() : end;
            String s1 = message.substring(start, end);
        }
    }

    // Sends the data to every connected node on the "/start_activity" path
    private void sendToWatch(final String data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // await blocks, which is why this runs on its own thread; nodes are messaged one
                // after another with the same bytes.
                NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(apiClient).await();
                for (Node node : nodes.getNodes()) {
                    Wearable.MessageApi.sendMessage(apiClient, node.getId(), "/start_activity", data.getBytes()).await();


                }
            }
        }).start();
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Inner class so it can use the plugin's restClient, prefsEditor, tokenId and sendToWatch.
     */
    private class LoginTask extends AsyncTask<Void, Void, String> {
        HashMap<String, String> params;
        private String userCode;
        private String password;
        private String hostUrl;
        String result = null;
        String url = null;
        CallbackContext callback;

        @Override
        protected String doInBackground(Void... voids) {

            params = new HashMap<String, String>();
            params.put("USER_CODE", userCode);
            params.put("PASSWORD", password);
            params.put("IS_PWD_ENCRYPT","true");
            params.put("DATA_FORMAT", "JSON");

            url = hostUrl + "/ibase/rest/E12ExtService/login";
            Timber.d("watch_path_login%s", url);
            result = restClient.sendRequest(url, params);

            return result;
        }

        private LoginTask(String username, String password, String hostUrl, CallbackContext callback) {
            Timber.d("username: "+username +" hostUrl: "+hostUrl);
            this.userCode = username;
            this.password = password;
            this.hostUrl = hostUrl;
            this.callback = callback;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Timber.d("WatchAutenticate: onPostExecute : "+result);

            // The reply nests JSON text: "Response" holds an object with "status" and "results",
            // and "results" holds TOKEN_ID. If status is not "success" or TOKEN_ID is absent,
            // nothing is sent to the watch.
            if (result.contains("success")) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("Response")) {
                        String data = jsonObject.getString("Response");
                        JSONObject object1 = new JSONObject(data);
                        if (object1.has("status")) {
                            String status = object1.getString("status");
                            String results = object1.getString("results");

                            if (status.equalsIgnoreCase("success")) {

                                JSONObject object2 = new JSONObject(results);
                                if (object2.has("TOKEN_ID")) {
                                    tokenId = object2.getString("TOKEN_ID");
                                    // Saved for FromWearMessageListenerService, which sends it
                                    // with sign status updates.
                                    prefsEditor.putString("TOKEN_ID", tokenId);
                                    prefsEditor.commit();
                                    // Checked again because the network may have dropped during
                                    // the login call.
                                    if (isOnline()) {
                                        inboxTask = new InboxTask(tokenId, hostUrl, callback);
                                        inboxTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);

                                    } else {
                                        sendToWatch("no internet");

                                    }

                                }
                            }
                        }

                    }

                } catch (JSONException e) {
                    Timber.d(e);
                }
            } else {
                // Any reply without "success", including "error" and "Invalid URL" messages, is
                // reported as an authentication error.
                sendToWatch("auth error");

            }
        }
    }

    private class InboxTask extends AsyncTask<Void, Void, String> {
        HashMap<String, String> params;
        private String token;
        private String hostUrl;
        String result = null;
        String url = null;

        public InboxTask(String token, String hostUrl, CallbackContext callback) {
            this.token = token;
            this.hostUrl = hostUrl;
        }

        @Override
        protected String doInBackground(Void... voids) {
            params = new HashMap<String, String>();
            params.put("TOKEN_ID", token);
            params.put("DATA_FORMAT", "JSON");

            url = hostUrl + "/ibase/rest/E12ExtService/getInbox";
            result = restClient.sendRequest(url, params);

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);


            // Same nesting as the login reply, with the payload one level deeper at
            // results.root.VALUES; the VALUES text is sent to the watch as is.
            if (result.contains("success")) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("Response")) {
                        String data = jsonObject.getString("Response");
                        JSONObject object1 = new JSONObject(data);
                        if (object1.has("status")) {

                            String status = object1.getString("status");
                            String results = object1.getString("results");

                            if (status.equalsIgnoreCase("success")) {
                                JSONObject object2 = new JSONObject(results);
                                if (object2.has("root")) {

                                    String root_item = object2.getString("root");

                                    JSONObject object3 = new JSONObject(root_item);
                                    if (object3.has("VALUES")) {

                                        String values = object3.getString("VALUES");
                                        logLong("GetValues", data);
                                        Timber.d(values);
                                        // Skipped without notice when the API client is no longer
                                        // connected.
                                        if (connected) {
                                            sendToWatch(values);
                                        }

                                    }
                                } else {
                                    // Sent only when "root" is missing; a root without "VALUES"
                                    // sends nothing.
                                    sendToWatch("no data");
                                }

                            }
                        }
                    }

                } catch (JSONException e) {
                    Timber.d(e);
                }
            } else {
                // Any reply without "success" is reported to the watch as "server error".
                sendToWatch("server error");
            }
        }
    }

}
