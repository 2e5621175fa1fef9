/*
 * Handles the reject action on a transaction notification: it reads the typed remark and an XML
 * transaction description from the broadcast intent, copies known fields out of that XML, and
 * builds a detail record with status R. If a network is connected, an AsyncTask cancels the
 * original notification and posts the record to the server's updateSignStatus endpoint. A reply
 * containing "success" is fed back through the same XML routine. Otherwise, or when offline, a
 * failure notification is posted that reopens BaseE12 with the original extras, which are also
 * saved as URL-encoded JSON in shared preferences.
 */
package ibase.android.sunpharmashine.NotificationAction;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.RemoteInput;

import ibase.android.sunpharmashine.BaseE12;
import ibase.android.sunpharmashine.R;
import ibase.android.sunpharmashine.HttpPoster;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;

import timber.log.Timber;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RejectNotification extends BroadcastReceiver {
    Context context;
    String msg;
    /**
     * Static, so one value is shared by every receiver instance in the process; it holds the UUID
     * of the last document whose upload was started.
     */
    private static String lastMessage;
    String remark;
    Bundle extras;
    int notificationId;
    String uuid;
    String appName;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    private HttpPoster webClient;
    private UpdateSignStatusTask uploadTask = null;

    /**
     * Posts the reject record off the main thread. It uses the outer instance's context, appName
     * and notificationId, so onReceive must have set them before the task starts.
     */
    public class UpdateSignStatusTask extends AsyncTask<Void, Void, String> {

        private final String uuid;
        HashMap<String, String> params;
        String result;
        private final String xmlData;

        public UpdateSignStatusTask(String xmlData, String uuid) {
            this.result = null;
            this.xmlData = xmlData;
            this.uuid = uuid;
        }

        protected String doInBackground(Void... params) {
            this.params = new HashMap<>();
            this.params.put("ACTION_CODE", "2");
            this.params.put("XML_STRING", this.xmlData);
            this.params.put("UUID", this.uuid);
            this.params.put("DATA_FORMAT", "XML");
            // serverUrl is read when the task runs, after parseXml has set it from the SERVER_URL
            // tag; without that tag the request goes to the literal default "SERVER_URL".
            this.result = webClient.post(serverUrl + "/ibase/rest/E12ExtService/updateSignStatus", this.params);
            return this.result;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(appName, notificationId);
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            uploadTask = null;
            // The reply is parsed again by parseXml, which overwrites any fields whose tags it
            // contains; because lastMessage already equals uuid, that pass starts no second
            // upload.
            if (result.contains("success")) {
                try {
                    InputStream in = new ByteArrayInputStream(result.getBytes(Charset.forName("UTF-8")));
                    parserFactory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = parserFactory.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(in, null);
                    parseXml(parser);
                    return;
                } catch (XmlPullParserException e) {
                    Timber.e(e);
                    return;
                }
            }
            // Clearing the stored UUID lets the user reject the same document again after this
            // failure.
            lastMessage = null;
            errorMessage = result;
            showFailureNotification(errorMessage);
        }
    }

    private XmlPullParserFactory parserFactory;
    /**
     * Each default equals its tag name, so a tag absent from the incoming XML leaves this
     * placeholder text in the outgoing record.
     */
    private String objName = "OBJ_NAME";
    private String refSer = "REF_SER";
    private String refId = "REF_ID";
    private String lineNo = "LINE_NO";
    private String userId = "USER_ID";
    private String serverUrl = "SERVER_URL";
    private String siteCode = "SITE_CODE";
    private String status = "status";
    String errorMessage;

    /**
     * context, msg, notID and appName are set first because cancelling the original notification
     * and building the failure notification both depend on them.
     */
    public void onReceive(Context context, Intent intent) {
        webClient = new HttpPoster();
        this.context = context;
        msg = intent.getStringExtra("msg");
        notificationId = intent.getIntExtra("notID", 0);
        appName= getAppName(context);
        try {
            Bundle results = RemoteInput.getResultsFromIntent(intent);
            if (results != null) {
                remark = results.getCharSequence("remark").toString();
            }
            // The full extras are kept so a failure notification can pass them on to BaseE12 and
            // save them.
            extras = intent.getExtras();

            String  transactionDetial = intent.getStringExtra("XMLData");
            uuid = intent.getStringExtra("UUID");
            // Without XMLData, nothing is sent and no notification is shown.
            if(transactionDetial != null) {
                InputStream  in = new ByteArrayInputStream(transactionDetial.getBytes(Charset.forName("UTF-8")));
                parserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = parserFactory.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                parseXml(parser);
            }
        } catch (XmlPullParserException e) {
            Timber.e(e);
        }

    }

    private static String getAppName(Context con){
        return (String) con.getPackageManager().getApplicationLabel(con.getApplicationInfo());
    }

    /**
     * Walks the pull events, remembering the latest TEXT and assigning it when a known END_TAG
     * closes; e.g. <REF_ID>42</REF_ID> gives TEXT "42", then END_TAG REF_ID sets refId to "42".
     * Parent elements are ignored, and tagValue is not reset, so an empty element takes the last
     * text seen.
     */
    public void parseXml(XmlPullParser parser) {
        try {
            int eventType = parser.getEventType();
            String tagValue = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tagName = parser.getName();
                switch (eventType) {
                    case XmlPullParser.TEXT:
                        tagValue = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        switch (tagName) {
                            case "OBJ_NAME":
                                this.objName = tagValue;
                                break;
                            case "REF_SER":
                                this.refSer = tagValue;
                                break;
                            case "REF_ID":
                                this.refId = tagValue;
                                break;
                            case "LINE_NO":
                                this.lineNo = tagValue;
                                break;
                            case "USER_ID":
                                this.userId = tagValue;
                                break;
                            case "SERVER_URL":
                                this.serverUrl = tagValue;
                                break;
                            case "SITE_CODE":
                                this.siteCode = tagValue;
                                break;
                            case "status":
                                this.status = tagValue;
                                break;
                        }
                        break;
                }

                eventType = parser.next();
            }
            // Only the remark is HTML-escaped, e.g. "A & B" becomes "A &amp; B"; a missing remark
            // becomes the text "null" through String.valueOf.
            String transactionDetial = "<Root><Detail><obj_name>" + this.objName + "</obj_name><ref_ser>" + this.refSer + "</ref_ser><ref_id>" + this.refId + "</ref_id><line_no>" + this.lineNo + "</line_no><user_id>" + this.userId + "</user_id><Remarks>" + TextUtils.htmlEncode(String.valueOf(remark)) + "</Remarks><status>R</status><site_code>" + this.siteCode + "</site_code></Detail></Root>";
            if (isOnline()) {
                // Only submit once per document; a failed upload can be sent again
                if (!String.valueOf(uuid).equals(lastMessage)) {
                    lastMessage = String.valueOf(uuid);
                    this.uploadTask = new UpdateSignStatusTask(transactionDetial, uuid);
                    // THREAD_POOL_EXECUTOR lets the upload run in parallel with other AsyncTasks
                    // instead of waiting in the serial queue; the Void arguments are not read.
                    this.uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
                }
                return;
            }
            this.errorMessage = "No internet connection";
            showFailureNotification(this.errorMessage);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Cancels the original notification, then posts a new one under a random id in the range 0 to
     * 299999. That id also serves as the preferences key and the PendingIntent request code, so
     * each failure keeps its own entry.
     */
    private void showFailureNotification(String errorMessage) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(appName, notificationId);
        // This local shadows the field; the cancel above still used the field holding the original
        // notification's id.
        int notificationId = new Random().nextInt(300000);
        prefs = context.getSharedPreferences("url",
                Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        prefsEditor.putString(String.valueOf(notificationId), encodeBundle(extras));

        // commit writes synchronously, so the saved payload exists before the notification can be
        // tapped.
        prefsEditor.commit();

        Intent goToBaseActivity = new Intent(context, BaseE12.class);
        goToBaseActivity.putExtra("notificationId", notificationId);
        goToBaseActivity.putExtras(extras);

        goToBaseActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        goToBaseActivity.putExtra("pushBundle",encodeBundle(extras));
        // FLAG_ONE_SHOT lets the intent fire once; the distinct request code keeps it from
        // replacing another failure's PendingIntent.
        PendingIntent intent =PendingIntent.getActivity(context, notificationId, goToBaseActivity, PendingIntent.FLAG_ONE_SHOT);

        Notification.Builder builder = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.icon)
                    .setAutoCancel(true)
                    .setContentTitle("Transaction Failed:"+errorMessage)
                    .setContentText(msg)
                    .setContentIntent(intent);

        builder.setContentIntent(intent);
        builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
        builder.setContentText(msg);
        // Overrides the earlier setAutoCancel(true), so the notification stays after it is tapped.
        builder.setAutoCancel(false);

        // Android O and later require a channel. Once a channel with this id exists, its
        // importance, lights and vibration settings stay as they were first created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String CHANNEL_ID = "10011";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Information Notification",
                    NotificationManager.IMPORTANCE_HIGH);

            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            builder.setChannelId(CHANNEL_ID);
            notificationManager.createNotificationChannel(channel);
        }
        notificationManager.notify(notificationId, builder.build());
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null active network means no connection at all.
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Holds the most recent encoding and is returned as is by encodeBundle.
     */
    String encodedPayload;
    /**
     * Wraps each extra with JSONObject.wrap and silently skips any key that put rejects. The JSON
     * text is then URL-encoded with the platform default charset; e.g. {"msg":"Hi there"} becomes
     * %7B%22msg%22%3A%22Hi+there%22%7D.
     */
    public String encodeBundle(Bundle bundle){
        JSONObject json = new JSONObject();
        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            try {
                json.put(key, JSONObject.wrap(bundle.get(key)));
            } catch(JSONException e) {
            }
        }
        String jsonPayload = json.toString();
        // JSONObject.toString yields at least "{}", so even an empty bundle is encoded.
        if(jsonPayload != null && jsonPayload.length() > 0){
            encodedPayload = URLEncoder.encode(jsonPayload);
        }
        return  encodedPayload;
    }
}
