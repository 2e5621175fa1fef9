/*
 * Turns wear messages into work on the phone side; the sync and status broadcasts it sends are
 * handled by the receiver in WatchConnectivity. For a sign update it reads the host URL, user id
 * and token that WatchConnectivity stored in the "server_url" preferences, turns the watch's JSON
 * into an XML body, and posts it on a background task through RestClient. The task then broadcasts
 * "success" or "error" back on "syncwatch" so the plugin can forward it to the watch. A login must
 * have stored TOKEN_ID before a sign update can authenticate.
 */
package com.renvovia.plugins.watchConnectivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

/**
 * Handles messages arriving from the wear side; "/send_data" with "sync" triggers a broadcast, any
 * other "/send_data" payload is a sign status update, and the HTML remote's "/message" commands
 * reach the open deck.
 */
public class FromWearMessageListenerService extends WearableListenerService {

    /**
     * Rebuilt for each sign update and read by the task on its background thread.
     */
    private RestClient restClient;

    SharedPreferences prefs;
    /**
     * Same preferences file WatchConnectivity writes: "hostUrl" and "userid" from the credentials
     * action, "TOKEN_ID" after a login.
     */
    String prefName = "server_url";


    /**
     * These start as key-like text but are overwritten with the parsed values on each sign update.
     */
    String objName = "OBJ_NAME";
    String refSer = "REF_SER";
    String refId = "REF_ID";
    String lineNo = "LINE_NO";
    String userId = "USER_ID";
    String serverUrl = "SERVER_URL";
    String tokenId = "TOKEN_ID";
    /**
     * Set when a sign task starts and cleared to null when it finishes.
     */
    private UpdateSignStatusTask signTask = null;
    String signStatus = "SIGNSTATUS";
    String signRemarks = "SIGNREMARKS";




    /**
     * False both when no network is active (null info) and when the active one is not connected.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }


    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
        Timber.d("data: %s", new String(messageEvent.getData()));
        Timber.d("path: %s", messageEvent.getPath());


        // Compared ignoring case, so "/SEND_DATA" takes this branch too.
        if (messageEvent.getPath().equalsIgnoreCase("/send_data")) {
            // Matching is by substring, so any payload whose text includes "sync" anywhere is
            // treated as a sync request.
            if (new String(messageEvent.getData()).contains("sync")) {

                // The "sync" extra makes WatchConnectivity's receiver log in and then fetch the
                // inbox for the watch.
                Intent intent = new Intent("syncwatch");
                intent.putExtra("sync", "sync");

                sendBroadcast(intent);
            } else {
                restClient = new RestClient();
                prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
                // Empty defaults apply when the phone app never stored them; the request URL then
                // starts with the bare service path.
                serverUrl = prefs.getString("hostUrl", "");
                userId = prefs.getString("userid", "");
                tokenId = prefs.getString("TOKEN_ID", "");

                try {

                    // Each getString throws JSONException on a missing key; it is caught below, so
                    // nothing is posted or broadcast. Keys must match exactly, including the
                    // upper-case "SIGNREMARKS".
                    JSONObject jsonObject = new JSONObject(new String(messageEvent.getData()));

                    Timber.d("Getting Objects: %s", String.valueOf(jsonObject));

                    objName = jsonObject.getString("oBJNAME");
                    refSer = jsonObject.getString("rEFSER");
                    refId = jsonObject.getString("rEFID");
                    lineNo = jsonObject.getString("lINENO");
                    signStatus = jsonObject.getString("sIGNSTATUS");
                    signRemarks = jsonObject.getString("SIGNREMARKS");

                    // Status "S" in any case replaces whatever remarks the watch sent with fixed
                    // text.
                    if (signStatus.equalsIgnoreCase("S")) {
                        signRemarks = "update status - approve";
                    }

                    // Field values are entity-escaped; remarks go in CDATA, where each "]]>" is
                    // split across two sections. For example "a]]>b" becomes "a]]]]><![CDATA[>b",
                    // which reads back as "a]]>b".
                    String xmlInput = "<Root><Detail><obj_name>" + TextUtils.htmlEncode(objName) + "</obj_name><ref_ser>" + TextUtils.htmlEncode(refSer)
                            + "</ref_ser><ref_id>" + TextUtils.htmlEncode(refId) + "</ref_id><line_no>" + TextUtils.htmlEncode(lineNo) + "</line_no><user_id>"
                            + TextUtils.htmlEncode(userId) + "</user_id><Remarks><![CDATA[" + signRemarks.replace("]]>", "]]]]><![CDATA[>") + "]]></Remarks><status>"
                            + TextUtils.htmlEncode(signStatus) + "</status><site_code></site_code></Detail></Root>";

                    if (isNetworkConnected()) {
                        Timber.d("xml String : %s", xmlInput);

                        signTask = new UpdateSignStatusTask(xmlInput, tokenId);
                        // The thread-pool executor lets this run alongside other AsyncTasks
                        // instead of queuing on the serial default.
                        signTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
                    } else {
                        // The "no_internet" extra makes the plugin send "no internet" to the
                        // watch.
                        Intent intent = new Intent("syncwatch");
                        intent.putExtra("no_internet", "off");
                        sendBroadcast(intent);
                    }


                } catch (JSONException e) {
                    Timber.d(e);
                }

            }
        } else if (messageEvent.getPath().equalsIgnoreCase("/message")) {
            // The watch's HTML remote: its back, home and forward, and a tapped row ("<page
            // path>\n<link text>"), go to the open deck's pages; "connect" and other words are
            // not the pages' commands.
            String command = new String(messageEvent.getData());
            if (command.contains("\n") || command.equals("goBack") || command.equals("home") || command.equals("forward")) {
                // setPackage limits delivery to receivers inside this app.
                sendBroadcast(new Intent("WEAR_REC_DATA").setPackage(getPackageName()).putExtra("wear_data", command));
            }
        } else {
            super.onMessageReceived(messageEvent);
        }
    }


    /**
     * Inner class so it can read the service's serverUrl and restClient and clear signTask.
     */
    public class UpdateSignStatusTask extends AsyncTask<Void, Void, String> {

        HashMap<String, String> params;
        String result = null;

        private final String xmlString;
        private final String token;

        public UpdateSignStatusTask(String xmlInput, String tokenId) {
            this.xmlString = xmlInput;
            this.token = tokenId;
        }

        @Override
        protected String doInBackground(Void... voids) {
            params = new HashMap<String, String>();
            params.put("ACTION_CODE", "1");
            params.put("XML_STRING", xmlString);
            params.put("TOKEN_ID", token);
            params.put("DATA_FORMAT", "XML");

            // serverUrl is read here, when the background work runs.
            String url = serverUrl + "/ibase/rest/E12ExtService/updateSignStatus";
            // Yields the response's last line, "error" for a non-200 reply, or an "Invalid URL"
            // message.
            result = restClient.sendRequest(url, params);


            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            signTask = null;

            Intent intent = new Intent("syncwatch");

            // A substring test; any reply without "success", such as "error" or an "Invalid URL"
            // message, is broadcast as "error".
            if (s.contains("success")) {
                intent.putExtra("status", "success");
                sendBroadcast(intent);
            } else {
                intent.putExtra("status", "error");
                sendBroadcast(intent);
            }

        }

    }


}
