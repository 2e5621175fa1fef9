/*
 * Handles the accept action of a push notification by sending an approve status to the server
 * named in the notification. onReceive parses the XMLData extra, and parseXml copies the text of
 * known elements into the request fields. It then builds an update XML with status S and, when a
 * network is up, posts it through UpdateSignStatusTask on a background thread. With no network, or
 * when the response lacks "success", showFailureNotification replaces the original notification
 * with one that reopens BaseE12. That notification carries the original extras, which are also
 * stored URL-encoded in the "url" preferences.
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

import ibase.android.sunpharmashine.BaseE12;
import ibase.android.sunpharmashine.HttpPoster;
import ibase.android.sunpharmashine.R;
import timber.log.Timber;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AcceptNotification extends BroadcastReceiver {
    /**
     * Shared by every instance in the process; parseXml posts only when msg differs from it, so a
     * repeat of the same accept is dropped.
     */
    private static String lastNotificationMsg;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    String xmlData;
    private UpdateSignStatusTask mTask = null;
    String msg, uuid, errorMessage, encodedPayload;
    private HttpPoster webService;
    private XmlPullParserFactory pullParserFactory;

    Bundle extras;
    /**
     * Each field starts as its own element name and keeps it when the received XML has no such
     * element, because parseXml overwrites a field only on a matching end tag.
     */
    private String objName = "OBJ_NAME";
    private String refSer = "REF_SER";
    private String refId = "REF_ID";
    private String lineNo = "LINE_NO";
    private String userId = "USER_ID";
    private String serverUrl = "SERVER_URL";
    private String siteCode = "SITE_CODE";
    private String statusCode = "status";

    Context context;
    String appName;
    int notificationId;

    public AcceptNotification() {
    }

    @Override
    public void onReceive(Context mContext, Intent intent) {
        webService = new HttpPoster();
        context = mContext;
        msg = intent.getStringExtra("msg");
        // Both cancel calls pair this id with appName as the tag; it defaults to 0 when the extra
        // is absent.
        notificationId = intent.getIntExtra("notID", 0);
        appName = getAppName(mContext);
        try {
            extras = intent.getExtras();
            xmlData = intent.getStringExtra("XMLData");
            uuid = intent.getStringExtra("UUID");
            if (xmlData != null) {
                // The XML is read as UTF-8 bytes and no encoding is passed to the parser;
                // namespaces are off, so tag names are matched as written.
                ByteArrayInputStream is = new ByteArrayInputStream(xmlData.getBytes(Charset.forName("UTF-8")));
                pullParserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = pullParserFactory.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(is, null);
                parseXml(parser);
            }
        } catch (XmlPullParserException ex) {
            Timber.e(ex);
        }

    }

    private static String getAppName(Context context) {
        return (String) context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
    }

    // Escapes values taken from the received XML before they are embedded in the request body
    private static String escapeXml(String value) {
        // htmlEncode turns <, >, & and quotes into entities, so "A&B" becomes "A&amp;B" and cannot
        // break the request XML; a null stays null and is concatenated as the text "null".
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    public void parseXml(XmlPullParser pullParser) {
        try {
            int event = pullParser.getEventType();
            // Holds the most recent text event, and an end tag takes whatever it holds; an empty
            // element such as <LINE_NO></LINE_NO> has no text event, so it gets the text seen
            // before it, often whitespace between tags.
            String data = null;
            while (event != XmlPullParser.END_DOCUMENT) {
                // getName is null for text events; the switch on it only runs for end tags, where
                // a name is present.
                String tagname = pullParser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        data = pullParser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        // For <REF_ID>42</REF_ID>, the text event sets data to "42" and the end
                        // tag stores it in refId; unknown tags are ignored.
                        switch (tagname) {
                            case "OBJ_NAME": {
                                objName = data;
                                break;
                            }
                            case "REF_SER": {
                                refSer = data;
                                break;
                            }
                            case "REF_ID": {
                                refId = data;
                                break;
                            }
                            case "LINE_NO": {
                                lineNo = data;
                                break;
                            }
                            case "USER_ID": {
                                userId = data;
                                break;
                            }
                            case "SERVER_URL": {
                                serverUrl = data;
                                break;
                            }
                            case "SITE_CODE": {
                                siteCode = data;
                                break;
                            }
                            case "status": {
                                statusCode = data;
                                break;
                            }
                        }
                        break;
                }
                event = pullParser.next();
            }
            // Remarks and status S are fixed; only the parsed fields change between requests.
            String updateXml = "<Root>" +
                    "<Detail>" +
                    "<obj_name>" + escapeXml(objName) + "</obj_name>" +
                    "<ref_ser>" + escapeXml(refSer) + "</ref_ser>" +
                    "<ref_id>" + escapeXml(refId) + "</ref_id>" +
                    "<line_no>" + escapeXml(lineNo) + "</line_no>" +
                    "<user_id>" + escapeXml(userId) + "</user_id>" +
                    "<Remarks><![CDATA[update status - approve]]></Remarks>" +
                    "<status>S</status>" +
                    "<site_code>" + escapeXml(siteCode) + "</site_code>" +
                    "</Detail>" +
                    "</Root>";
            if (isNetworkAvailable()) {
                // A null msg throws here and is caught below, so nothing is sent. parseXml runs
                // again on the server response from onPostExecute, but by then msg equals
                // lastNotificationMsg, so that pass posts nothing more.
                if (!msg.equals(lastNotificationMsg)) {
                    lastNotificationMsg = msg;
                    mTask = new UpdateSignStatusTask(updateXml, uuid);
                    // THREAD_POOL_EXECUTOR lets the request run alongside other AsyncTasks instead
                    // of queuing behind them on the serial executor.
                    mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null, null, null);
                }
            } else {
                errorMessage = "No internet connection";
                showFailureNotification(errorMessage);
            }

        } catch (Exception ex) {
            // Any failure while parsing or building the request is only logged, and no
            // notification is shown.
            Timber.e(ex);
        }

    }

    private void showFailureNotification(String msg) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Removes the notification that was acted on before posting the failure notification.
        notificationManager.cancel(appName, notificationId);
        // This local id shadows the field from here on. A random value below 200000 gives each
        // failure notification its own id and PendingIntent request code, so one does not replace
        // another's extras.
        int notificationId = new Random().nextInt(200000);
        preferences = context.getSharedPreferences("url", Context.MODE_PRIVATE);
        editor = preferences.edit();
        editor.putString(String.valueOf(notificationId), encodeBundle(extras));
        // commit writes synchronously, so the encoded extras are stored before the notification
        // can be tapped.
        editor.commit();
        Intent notificationIntent = new Intent(context, BaseE12.class);

        notificationIntent.putExtra("notificationId", notificationId);
        notificationIntent.putExtras(extras);
        // set intent so it does not start a new activity
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("pushBundle", encodeBundle(extras));

        // FLAG_ONE_SHOT lets this intent be sent only once.
        PendingIntent intent =
                PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        Notification notification = null;
        // The title adds the failure text passed in, while the content text is the original
        // notification msg from the field.
        Notification.Builder builder =
                new Notification.Builder(context)
                        .setSmallIcon(R.drawable.icon)
                        .setAutoCancel(true)
                        .setContentTitle("Transaction Failed:"+msg)
                        .setContentText(this.msg)
                        .setContentIntent(intent);

        builder.setContentIntent(intent);
        builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        builder.setContentText(this.msg);
        // This later call overrides setAutoCancel(true) above, so tapping the notification does
        // not dismiss it.
        builder.setAutoCancel(false);

        // Channels are required from Android O onward; creating a channel that already exists
        // keeps the settings the user has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "10011";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Information Notification", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        notification = builder.build();
        // Posted with no tag, unlike the original that was cancelled.
        notificationManager.notify(notificationId, notification);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check
        // if we are connected
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        }
        return false;
    }

    public String encodeBundle(Bundle pushBundle) {
        JSONObject jsonObject = new JSONObject();

        // A key whose value put rejects is skipped; below KitKat nothing is added and the payload
        // is "{}".
        for (String key : pushBundle.keySet()) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    jsonObject.put(key, JSONObject.wrap(pushBundle.get(key)));
                }
            } catch (JSONException ex) {
                // do nothing
            }
        }

        String jsonPayload = jsonObject.toString();

        // toString always gives at least "{}", so encoding always runs: {"msg":"Hi there"} becomes
        // %7B%22msg%22%3A%22Hi+there%22%7D. The result is also kept in encodedPayload.
        if (jsonPayload != null && jsonPayload.length() > 0) {
            encodedPayload = URLEncoder.encode(jsonPayload);
        }
        return encodedPayload;
    }

    /**
     * Inner task that reads serverUrl, webService and context from the enclosing receiver when it
     * runs, so it sees the values left by the latest parseXml.
     */
    public class UpdateSignStatusTask extends AsyncTask<Void, Void, String> {
        private final String xmlString;
        private final String uuid;
        String response = null;

        HashMap<String, String> params;

        public UpdateSignStatusTask(String updateXml, String uuid) {
            this.xmlString = updateXml;
            this.uuid = uuid;
        }

        @Override
        protected String doInBackground(Void... params) {
            this.params = new HashMap<>();
            this.params.put("ACTION_CODE", "1");
            this.params.put("XML_STRING", xmlString);
            this.params.put("UUID", uuid);
            this.params.put("DATA_FORMAT", "XML");

            // serverUrl comes from the SERVER_URL element and the fixed service path is appended
            // to it; if that element was absent, the path is appended to the literal "SERVER_URL".
            String url = serverUrl + "/ibase/rest/E12ExtService/updateSignStatus";
            response = webService.post(url, this.params);
            return response;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the post, so the accepted notification disappears as
            // soon as the request starts.
            NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNM.cancel(appName, notificationId);

        }

        @Override
        protected void onPostExecute(final String data) {
            super.onPostExecute(data);
            mTask = null;
            // Any response containing "success" anywhere counts as success and is parsed like the
            // incoming XML; any other text becomes the failure title.
            if (data.contains("success")) {

                try {
                    ByteArrayInputStream is = new ByteArrayInputStream(data.getBytes(Charset.forName("UTF-8")));
                    pullParserFactory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = pullParserFactory.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(is, null);
                    parseXml(parser);

                } catch (XmlPullParserException ex) {
                    Timber.e(ex);
                }
            } else {
                errorMessage = data;
                showFailureNotification(errorMessage);
            }
        }
    }
}
