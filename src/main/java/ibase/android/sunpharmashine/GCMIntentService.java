/*
 * Receives Firebase Cloud Messaging data messages and turns each message's key-value data into a
 * Bundle. From the message's category and payload it then decides whether to post a system
 * notification, post a document-scanner notification, send a refresh broadcast, or do nothing.
 * onMessageReceived sets appContext and the Bundle, then calls showNotification. showNotification
 * picks notificationId, parses XMLData into dataJson and its Root fields, and builds intents that
 * carry every extra to BaseE12 and to the accept and reject receivers. openDocumentScanner reads
 * the dataJson that showNotification left behind, and storeBundle writes through the editor that
 * showNotification opens, so both depend on running inside it. The fields are instance state that
 * each new message overwrites.
 */
package ibase.android.sunpharmashine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import timber.log.Timber;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valvotix.CrossHtmlVideo.EventUploader;
import com.valvotix.visioncomponent.Document_Sacanner.DocumentSacannerActivity;

import ibase.android.sunpharmashine.NotificationAction.AcceptNotification;
import ibase.android.sunpharmashine.NotificationAction.RejectNotification;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends FirebaseMessagingService {

    /**
     * Every message text is appended, including null when the data has no "message" key. This
     * class only adds to the list, and because it is static it is shared by every instance of the
     * service.
     */
    public static ArrayList<String> receivedMessages = new ArrayList<String>();
    /**
     * Kept between messages on the same service instance. It serves as both the notification ID
     * and the PendingIntent request code, so two messages with one ID replace each other's
     * notification and pending intents.
     */
    int notificationId;
    /**
     * Opened by showNotification just before storeBundle writes through prefsEditor, so
     * storeBundle depends on showNotification having run first.
     */
    SharedPreferences urlPrefs;
    SharedPreferences.Editor prefsEditor;
    PendingIntent contentIntent;
    /**
     * The parsed payload of the current non-transpush message, or null when it could not be
     * parsed. openDocumentScanner reads it after showNotification has set it.
     */
    JSONObject dataJson;
    /**
     * Must be set in onMessageReceived before showNotification runs, because the builders and the
     * icon decoding in showNotification use it.
     */
    Context appContext;
    Intent openIntent;
    /**
     * Starts as a fixed label but is overwritten with the GEOFENCE_REQUEST_ID string of each
     * transpush message that carries XMLData.
     */
    public String geofenceIdKey = "GEOFENCE_ID";

    /**
     * Only calls the superclass; the new token is neither stored nor sent here.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Timber.d(message+"");

        // Every data value is a String, and a missing key gives null, so msgStr and the category
        // may both be null.
        Map<String, String> data = message.getData();
        String msgStr = data.get("message");
        // This Bundle is what showNotification receives, and it is also what the refresh
        // broadcasts in showNotification copy.
        extrasNotificationData = toBundle(data);
        Timber.d("extrasNotificationData keys: " + this.extrasNotificationData.keySet());
        // This intent carries only the message extras, with no action or component, and
        // sendEventBroadcast passes it on unchanged.
        Intent intent = new Intent();
        intent.putExtras(this.extrasNotificationData);
        appContext = getApplicationContext();
        EventUploader eventUploader = new EventUploader(getApplicationContext());
        receivedMessages.add(msgStr);
        // Silent messages (category "S", in any case) are handed to EventUploader as the JSON of
        // the raw data map.
        if ("S".equalsIgnoreCase(data.get("category"))) {
            eventUploader.insertSilentNotification(new JSONObject(data).toString());
        }


        // Runs for every category. For "S" it returns without posting anything, yet the event
        // broadcast on the next line is still sent.
        showNotification(this.extrasNotificationData);
            sendEventBroadcast(intent);

    }
    /**
     * Retrieves the name of the application
     *
     * @param ctx
     * @return the application's label
     */
    private static String getAppName(Context ctx) {
        // The label is cast to String. showNotification uses the result as the tag of each
        // notification it posts, so a notification is identified by this tag together with
        // notificationId.
        return (String) ctx.getPackageManager().getApplicationLabel(
                ctx.getApplicationInfo());
    }

    /**
     * Values from the current message: openTarget comes from the extras, and the other three come
     * from the Root object of XMLData.
     */
    String openTarget,scopeParameters=null,openTargetCode = null,syncDataModel = null;
    /**
     * The Bundle of the most recent message, which is also copied into the refresh broadcasts sent
     * from showNotification.
     */
    private Bundle extrasNotificationData;

    /**
     * Posts at most one notification per call, chosen by category. "approvals" adds Approve and
     * Reject actions, "transpush" takes its ID from XMLData, and "S" posts nothing. Any other
     * category, or none, yields a plain or big-text notification whose posting also depends on
     * openTarget, OPEN_TARGET, SYNC_DATA_MODEL and whether BaseE12 is resumed.
     */
    public void showNotification(Bundle extras) {

        NotificationCompat.Builder builder = null;
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // The "url" preferences file and its editor are opened on every call so that storeBundle,
        // called further down, has an editor ready.
        urlPrefs = getApplicationContext().getSharedPreferences("url", Context.MODE_PRIVATE);
        prefsEditor = urlPrefs.edit();

        String appName = getAppName(this);
        int imageResource = R.drawable.icon;
        int notIcon = R.drawable.icon;
        String XMLData = extras.getString("XMLData");
        String category = extras.getString("category");
        String message = extras.getString("message");
        // Read afresh for each message, so an earlier message's openTarget does not carry over.
        this.openTarget = extras.getString("openTarget");




        Random random = new Random();


        // Only "transpush" (in any case) takes its ID from the payload. It skips the XMLData
        // parse, the Root fields and storeBundle, so dataJson and those fields keep their earlier
        // values.
        if(category != null && category.length() > 0 && category.equalsIgnoreCase("transpush")) {
            try {
                if(XMLData != null && !XMLData.isEmpty()) {
                    // Here XMLData is read as plain JSON with a top-level GEOFENCE_REQUEST_ID. A
                    // missing key throws JSONException, which is caught below.
                    JSONObject jsonObject = new JSONObject(XMLData);
                    geofenceIdKey = jsonObject.getString("GEOFENCE_REQUEST_ID");

                    // For example, "GEOFENCE_REQUEST_ID":"42" gives notificationId 42. A
                    // non-numeric id keeps the previous notificationId, as empty XMLData does.
                    notificationId = Integer.parseInt(geofenceIdKey);
                }else{
                    Timber.d("XMLData is empty or null");
                }

            } catch (JSONException | NumberFormatException e) {
                Timber.e(e);

            }

        }else{
            // Every other category gets a random ID from 0 to 99999. IDs can repeat, and a repeat
            // replaces both the notification and the stored preferences entry that share that ID.
            notificationId = random.nextInt(100000);

            // Unreadable data leaves dataJson null, so nothing of an earlier message is used.
            try {
                // Any exception from JsonParser.parseJson, whatever the input, leaves dataJson
                // null.
                dataJson= JsonParser.parseJson(XMLData);
            }catch (Exception e){
                dataJson = null;
            }


            // Each Root field is read afresh for this message. Any failure, including a missing
            // Root, is logged and leaves the fields unset.
            scopeParameters = null;
            openTargetCode = null;
            syncDataModel = null;
            try{
                // When dataJson is null this first call already throws, so the catch below leaves
                // all three fields null.
                if(dataJson.getJSONObject("Root").has("SCOPE_PARAMETERS")){
                    scopeParameters = dataJson.getJSONObject("Root").getString("SCOPE_PARAMETERS");
                }
                if(dataJson.getJSONObject("Root").has("OPEN_TARGET")){
                    openTargetCode = dataJson.getJSONObject("Root").getString("OPEN_TARGET");
                }
                if(dataJson.getJSONObject("Root").has("SYNC_DATA_MODEL")){
                    syncDataModel = dataJson.getJSONObject("Root").getString("SYNC_DATA_MODEL");
                }

            }catch (Exception e){
                Timber.e(e);

            }

            // Saves this message's extras under its notificationId, using the prefsEditor opened
            // above.
            storeBundle(extras);
        }

        String remaskString = getString(R.string.remark);

        // "remark" is the key under which the user's typed reply reaches the Reject receiver
        // through the RemoteInput results.
        RemoteInput.Builder remarkReplyBuilder = new RemoteInput.Builder("remark");
        remarkReplyBuilder.setLabel(remaskString);
        RemoteInput remarkReplyBuilderAction = remarkReplyBuilder.build();


        // A tap opens BaseE12 with the ID under two extra names, the raw XMLData as "data", and
        // every message field. Because putExtras runs after the single puts, a message key named
        // "data", "notificationId" or "NOTIFICATION_ID" overrides those values.
        openIntent = new Intent(getApplicationContext(), BaseE12.class);
        openIntent.putExtra("notificationId", notificationId);
        openIntent.putExtra("NOTIFICATION_ID", notificationId);
        openIntent.putExtra("data", XMLData);
        openIntent.putExtras(extras);
        // Extras alone do not make two PendingIntents different, so the request code
        // notificationId keeps each notification's tap intent apart. FLAG_ONE_SHOT lets that
        // intent be sent only once.
        contentIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, openIntent, PendingIntent.FLAG_ONE_SHOT);


        // Accept action
        Intent acceptIntent = new Intent(this, AcceptNotification.class);
        acceptIntent.putExtra("notID", notificationId);
        acceptIntent.putExtra("msg", message);
        acceptIntent.putExtras(extras);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code and target. A later message with the same notificationId therefore updates
        // the Approve action's data.
        PendingIntent acceptPendingIntent = PendingIntent.getBroadcast(this, notificationId, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        // Reject action
        Intent rejectIntent = new Intent(this, RejectNotification.class);
        rejectIntent.putExtra("notID", notificationId);
        rejectIntent.putExtra("msg", message);
        rejectIntent.putExtras(extras);

        PendingIntent rejectPendingIntent = PendingIntent.getBroadcast(this, notificationId, rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        // Only the Reject action carries the remark input, so a reply can be typed with a
        // rejection but not with an approval.
        NotificationCompat.Action.Builder rejectActionBuilder = new NotificationCompat.Action.Builder(R.drawable.ic_stat_content_clear,"Reject", rejectPendingIntent);
        rejectActionBuilder.addRemoteInput(remarkReplyBuilderAction);
        NotificationCompat.Action action2Wear = rejectActionBuilder.build();

        if (category != null) {
            if (category.equalsIgnoreCase("approvals")) {
                // Below API 16 the approval notification has no big-text style and no channel, but
                // it gets the same two actions.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    builder = new NotificationCompat.Builder(appContext);
                    builder.setContentTitle(getResources().getString(R.string.app_name));
                    builder.setSmallIcon(notIcon);
                    builder.setAutoCancel(false);
                    builder.setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), imageResource));
                    builder.setPriority(Notification.PRIORITY_MAX);
                    builder.setContentText(message);
                    builder.addAction(R.drawable.ic_stat_navigation_check, "Approve", acceptPendingIntent);
                    builder.addAction(action2Wear);
                    builder.setContentIntent(contentIntent);

                    Notification notification = builder.build();



                    // Adds the device's default vibration and sound. FLAG_AUTO_CANCEL makes a tap
                    // dismiss the notification, which overrides the setAutoCancel(false) set on
                    // the builder.
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;;

                    notificationManager.notify(appName, notificationId, notification);

                } else {

                    NotificationCompat.BigTextStyle bigPicture = new NotificationCompat.BigTextStyle();
                    bigPicture.bigText(message);

                    builder = new NotificationCompat.Builder(appContext);
                    builder.setContentTitle(getResources().getString(R.string.app_name));
                    builder.setSmallIcon(notIcon);
                    builder.setPriority(Notification.PRIORITY_MAX);
                    builder.setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), imageResource));
                    builder.setAutoCancel(false);
                    builder.setTicker(message);
                    builder.addAction(R.drawable.ic_stat_navigation_check, "Approve", acceptPendingIntent);
                    builder.addAction(action2Wear);
                    builder.setContentText(message);
                    builder.setContentIntent(contentIntent);
                    builder.setStyle(bigPicture);


                    /*Oreo and above need to add this number to notificaiton manager -start*/
                    NotificationChannel mChannel;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        // Channel "10011" is shared by every branch here and by
                        // openDocumentScanner. Creating a channel that already exists does not
                        // change its importance.
                        mChannel = new NotificationChannel("10011",
                                /* The user-visible name of the channel.
                                 *  NotificationManager.IMPORTANCE_MAX and
                                 * IMPORTANCE_HIGH make sound and appear on screen
                                 * but the others do not.*/
                                "Information Notification", NotificationManager.IMPORTANCE_HIGH);

                        // Configure the notification channel.
                        mChannel.enableLights(true);
                        // Sets the notification light color for notifications posted to this
                        // channel, if the device supports this feature.
                        mChannel.setLightColor(Color.RED);
                        mChannel.enableVibration(true);
                        mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                        // From API 26 a notification is shown only if it names an existing
                        // channel, and this builder was created without one.
                        builder.setChannelId("10011");
                        notificationManager.createNotificationChannel(mChannel);
                    }
                    /*Oreo and above need to add this number to notificaiton manager -end*/

                    Notification notification = builder.build();
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    notificationManager.notify(appName, notificationId, notification);
                }
            } else if (category.equalsIgnoreCase("transpush")) {
                NotificationCompat.BigTextStyle bigPicture = new NotificationCompat.BigTextStyle();
                bigPicture.bigText(message);

                // The builder starts on channel "M_CH_ID", but from API 26 setChannelId below
                // switches it to "10011". "M_CH_ID" therefore stays only on older versions, where
                // channels are ignored.
                builder = new NotificationCompat.Builder(appContext, "M_CH_ID");
                builder.setContentTitle(getResources().getString(R.string.app_name));
                builder.setSmallIcon(notIcon);
                // Transpush notifications show the time of receipt and have no Approve or Reject
                // actions.
                builder.setWhen(System.currentTimeMillis());
                builder.setPriority(Notification.PRIORITY_MAX);
                builder.setAutoCancel(false);
                builder.setContentText(message);
                builder.setContentIntent(contentIntent);
                builder.setStyle(bigPicture);

                /*Oreo and above need to add this number to notificaiton manager -start*/
                NotificationChannel mChannel;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    mChannel = new NotificationChannel("10011",
                            /* The user-visible name of the channel.
                             *  NotificationManager.IMPORTANCE_MAX and
                             * IMPORTANCE_HIGH make sound and appear on screen
                             * but the others do not.*/
                            "Information Notification", NotificationManager.IMPORTANCE_HIGH);

                    // Configure the notification channel.
                    mChannel.enableLights(true);
                    // Sets the notification light color for notifications posted to this
                    // channel, if the device supports this feature.
                    mChannel.setLightColor(Color.RED);
                    mChannel.enableVibration(true);
                    mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                    builder.setChannelId("10011");
                    notificationManager.createNotificationChannel(mChannel);
                }
                /*Oreo and above need to add this number to notificaiton manager -end*/

                Notification notification = builder.build();
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_SOUND;
                notificationManager.notify(appName, notificationId, notification);



            }else if(category.equalsIgnoreCase("S")){
                Timber.d("inside category silent");
                Timber.d(category);
                return;
            }  else {
                // openTarget "C" (in any case) replaces the usual notification with the
                // document-scanner one, which reads the dataJson parsed above.
                if (openTarget != null && openTarget.equalsIgnoreCase("C")) {
                    Timber.d("OPEN DOCUMENT SCASNNER");
                    openDocumentScanner(message, "", appName);
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    builder = new NotificationCompat.Builder(appContext);
                    builder.setContentTitle(getResources().getString(R.string.app_name));
                    builder.setSmallIcon(notIcon);
                    builder.setAutoCancel(false);

                    builder.setPriority(Notification.PRIORITY_MAX);
                    builder.setContentText(message);

                    builder.setContentIntent(contentIntent);


                    Notification notification = builder.build();
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    notificationManager.notify(appName, notificationId, notification);


                } else {
                    if (openTarget != null && openTarget.equalsIgnoreCase("C")) {
                        Timber.d("OPEN DOCUMENT SCASNNER");
                        openDocumentScanner(message, "", appName);
                    } else {
                        Timber.d("inside else");
                        builder = new NotificationCompat.Builder(appContext);
                        builder.setContentTitle(getResources().getString(R.string.app_name));
                        builder.setSmallIcon(notIcon);
                        builder.setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), imageResource));
                        builder.setPriority(Notification.PRIORITY_MAX);
                        builder.setAutoCancel(false);
                        builder.setTicker(message);
                        builder.setContentText(message);
                        builder.setContentIntent(contentIntent);


                        NotificationCompat.BigTextStyle bigPicture = new NotificationCompat.BigTextStyle();
                        bigPicture.bigText(message);

                        builder.setStyle(bigPicture);

                        /*Oreo and above need to add this number to notificaiton manager -start*/
                        NotificationChannel mChannel;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Timber.d("device oreo and above");
                            mChannel = new NotificationChannel("10011",
                                /* The user-visible name of the channel.
                                 *  NotificationManager.IMPORTANCE_MAX and
                                 * IMPORTANCE_HIGH make sound and appear on screen
                                 * but the others do not.*/
                                    "Information Notification", NotificationManager.IMPORTANCE_HIGH);

                            // Configure the notification channel.
                            mChannel.enableLights(true);
                            // Sets the notification light color for notifications posted to this
                            // channel, if the device supports this feature.
                            mChannel.setLightColor(Color.RED);
                            mChannel.enableVibration(true);
                            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                            builder.setChannelId("10011");
                            notificationManager.createNotificationChannel(mChannel);
                        }
                        /*Oreo and above need to add this number to notificaiton manager -end*/

                        Notification notification = builder.build();

                        notification.defaults |= Notification.DEFAULT_VIBRATE;
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                        notification.defaults |= Notification.DEFAULT_SOUND;



                        // With openTarget "V", the notification is posted only while BaseE12 is
                        // not resumed. Otherwise it is dropped, and a
                        // "refreshDatamodelViaNotificationAction" broadcast carries the message
                        // extras instead. The return skips the SYNC_DATA_MODEL rules below.
                        if (openTarget != null && openTarget.equalsIgnoreCase("V")){

                            Timber.d("openTarget != null && openTarget.equalsIgnoreCase(V)");

                            if (openTarget != null && openTarget.equalsIgnoreCase("V")){

                                if(!BaseE12.resumed){
                                    Timber.d( "Notification received and  showing to user");
                                    notificationManager.notify(appName, notificationId, notification);
                                } else if(BaseE12.resumed) {
                                    Timber.d( "Notification received but not showing to user");
                                    Intent refreshIntent = new Intent("refreshDatamodelViaNotificationAction");

                                    refreshIntent.putExtras(extrasNotificationData);

                                    sendBroadcast(refreshIntent);

                                }
                            }
                            return;
                        }
                        // When SYNC_DATA_MODEL is present, only OPEN_TARGET "D" has any effect.
                        // "0" posts while BaseE12 is not resumed and broadcasts a refresh while it
                        // is, and "1" always broadcasts without posting. Every other combination
                        // neither posts nor broadcasts: for example, SYNC_DATA_MODEL "1" with
                        // OPEN_TARGET "X" shows nothing.
                        if(syncDataModel != null) {
                            if (openTargetCode != null && openTargetCode.equalsIgnoreCase("D")) {
                                if (!BaseE12.resumed && syncDataModel.equalsIgnoreCase("0")) {
                                        notificationManager.notify(appName, notificationId, notification);

                                }else if (BaseE12.resumed && syncDataModel.equalsIgnoreCase("0")) {
                                    Intent refreshIntent = new Intent("refreshDatamodelViaNotificationAction");
                                        refreshIntent.putExtras(extrasNotificationData);
                                        sendBroadcast(refreshIntent);
                                }else if(syncDataModel.equalsIgnoreCase("1")){
                                    Intent refreshIntent = new Intent("refreshDatamodelViaNotificationAction");
                                    refreshIntent.putExtras(extrasNotificationData);
                                    sendBroadcast(refreshIntent);
                                }
                            }
                        }else {
                            // Without SYNC_DATA_MODEL, including the case where XMLData was
                            // unreadable, this branch posts the notification.
                            Timber.d( "last else showing notification");
                            notificationManager.notify(appName, notificationId, notification);
                        }

                    }

                }
            }
        } else {

            // A message without a category is always posted as a plain notification, with big text
            // from API 16 and channel "10011" from API 26.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                builder = new NotificationCompat.Builder(appContext);
                builder.setContentTitle(getResources().getString(R.string.app_name));
                builder.setSmallIcon(notIcon);
                builder.setAutoCancel(false);
                builder.setTicker(message);
                builder.setContentText(message);

                builder.setContentIntent(contentIntent);
                Notification notification = builder.build();
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notificationManager.notify(appName, notificationId, notification);

            } else {

                builder = new NotificationCompat.Builder(appContext);
                builder.setContentTitle(getResources().getString(R.string.app_name));
                builder.setSmallIcon(notIcon);
                builder.setAutoCancel(false);
                builder.setTicker(message);
                builder.setContentText(message);

                builder.setContentIntent(contentIntent);
                NotificationCompat.BigTextStyle bigPicture = new NotificationCompat.BigTextStyle();
                bigPicture.bigText(message);

                builder.setStyle(bigPicture);

                /*Oreo and above need to add this number to notificaiton manager -start*/
                NotificationChannel mChannel;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    mChannel = new NotificationChannel("10011",
                            /* The user-visible name of the channel.
                             *  NotificationManager.IMPORTANCE_MAX and
                             * IMPORTANCE_HIGH make sound and appear on screen
                             * but the others do not.*/
                            "Information Notification", NotificationManager.IMPORTANCE_HIGH);

                    // Configure the notification channel.
                    mChannel.enableLights(true);
                    // Sets the notification light color for notifications posted to this
                    // channel, if the device supports this feature.
                    mChannel.setLightColor(Color.RED);
                    mChannel.enableVibration(true);
                    mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                    builder.setChannelId("10011");
                    notificationManager.createNotificationChannel(mChannel);
                }
                /*Oreo and above need to add this number to notificaiton manager -end*/


                Notification notification = builder.build();
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_SOUND;
                notificationManager.notify(appName, notificationId, notification);


            }


        }

        // builder is still null on the document-scanner path, which builds its own notification.
        // These setters change only the builder, after notify has already been called with the
        // built notification.
        if (builder != null) {
            if (message != null) {
                builder.setContentText(message);
            } else {
                builder.setContentText("<missing message content>");
            }
            String msgcnt = extras.getString("msgcnt");
            if (msgcnt != null) {
                // A msgcnt that is not numeric throws NumberFormatException out of
                // showNotification.
                builder.setNumber(Integer.parseInt(msgcnt));
            }
        }
    }


    /**
     * The intent holds the raw message extras built in onMessageReceived.
     */
    private void sendEventBroadcast(Intent intent) {
        // Keep the intent as BaseE12's pending launch intent
        BaseE12.pendingLaunchIntent = intent;

        // Broadcast it so any running activity receives it
        sendBroadcast(intent);
    }

    /**
     * Copies each entry as a String extra under its own key; an empty map gives an empty Bundle.
     */
    private Bundle toBundle(Map<String, String> map){
        Bundle bundle = new Bundle();
        for ( Map.Entry<String,String> entry : map.entrySet() ){
            bundle.putString(entry.getKey(), entry.getValue());
        }
        Timber.d(bundle.keySet().toString());
        return bundle;
    }





    /**
     * Posts a notification whose tap opens DocumentSacannerActivity with fields copied from
     * dataJson. bigText is used as both the content text and the expanded text, and title is used
     * as the heading.
     */
    public void openDocumentScanner(String bigText, String text, String title) {

        // nextInt(8999) gives 0 to 8998, so requestID runs from 1000 to 9998.
        int requestID = new Random().nextInt(8999) + 1000;

        final String CHANNEL_ID = "10011";

        Intent onTap = new Intent(getApplicationContext(), DocumentSacannerActivity.class);
        // If DocumentSacannerActivity is already in the task, the activities above it are cleared
        // and the intent is delivered to it.
        onTap.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Each field is copied only when present; a message without readable data has none. A
        // JSONException stops the copying at that key and keeps the extras already added.
        if (dataJson != null && dataJson.has("ROOT")){
            try {
                JSONObject jsonObjectRoot = dataJson.getJSONObject("ROOT");
                // The "pushnotification" flag is added before any field, so it is present even
                // when a later key fails.
                onTap.putExtra("pushnotification", "yes");
                if (jsonObjectRoot.has("PASSWORD")) {
                    onTap.putExtra("PASSWORD", jsonObjectRoot.getString("PASSWORD"));

                }
                if (jsonObjectRoot.has("HEADER_COOKIE")) {
                    onTap.putExtra("HEADER_COOKIE", jsonObjectRoot.getString("HEADER_COOKIE"));

                }
                if (jsonObjectRoot.has("DOC_TYPE_ATTACH")) {
                    onTap.putExtra("DOC_TYPE_ATTACH", jsonObjectRoot.getString("DOC_TYPE_ATTACH"));

                }
                if (jsonObjectRoot.has("SERVER_URL")) {
                    onTap.putExtra("SERVER_URL", jsonObjectRoot.getString("SERVER_URL"));


                }

                if (jsonObjectRoot.has("USER_ID")) {
                    onTap.putExtra("USER_ID", jsonObjectRoot.getString("USER_ID"));

                }

                if (jsonObjectRoot.has("REF_SER")) {
                    onTap.putExtra("REF_SER", jsonObjectRoot.getString("REF_SER"));


                }
                if (jsonObjectRoot.has("OBJ_NAME")) {
                    onTap.putExtra("OBJ_NAME", jsonObjectRoot.getString("OBJ_NAME"));


                }
                if (jsonObjectRoot.has("REF_ID")) {
                    onTap.putExtra("REF_ID", jsonObjectRoot.getString("REF_ID"));


                }
                if (jsonObjectRoot.has("USER_INFO")) {
                    onTap.putExtra("USER_INFO", jsonObjectRoot.getString("USER_INFO"));


                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // From API 26 this method creates channel "10011" itself, with "10011" as its visible
        // name, so it does not depend on showNotification having created it.
        NotificationManager mgr = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);

        /*ERROR/art: Notification Channels must have a String identifier that is <= 40 characters and not null. The Notification Channel (NULL) will be dropped. Prefer to use a static value so that the settings remain valid for future launches*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH);
            mgr.createNotificationChannel(channel);
        }

        // Uses the device's default notification sound, which is set explicitly on this
        // notification.
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

// create big style Notification

        NotificationCompat.BigTextStyle longnotificationStyle = new NotificationCompat.BigTextStyle();
        longnotificationStyle.bigText(bigText);


        // Uses a different small icon from showNotification, with the app icon decoded as the
        // large one.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getBaseContext(), CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat)
                .setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), R.drawable.icon))
                .setContentTitle(title)
                .setSound(alarmSound)
                .setStyle(longnotificationStyle)
                .setContentText(bigText);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getBaseContext());
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(onTap);
        // requestID is both the request code and the notification ID. The notification is posted
        // without a tag, so it never replaces the appName-tagged ones from showNotification, even
        // when the numbers match.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, requestID, onTap, PendingIntent.FLAG_ONE_SHOT);
        mBuilder.setContentIntent(resultPendingIntent);
// mId allows you to update the notification later on.
        mgr.notify(requestID, mBuilder.build());

    }



    /**
     * Saves all extras as one URL-encoded JSON string in the "url" preferences, keyed by the
     * current notificationId. For example, ID 4711 is stored under the key "4711".
     */
    public void storeBundle(Bundle extras) {

        JSONObject json = new JSONObject();
        Set<String> keys = extras.keySet();
        for (String key : keys) {
            try {
                // JSONObject.wrap converts each value to a JSON-compatible form. A key that fails
                // to convert is skipped silently.
                json.put(key, JSONObject.wrap(extras.get(key)));
            } catch (JSONException e) {
            }
        }
        // An empty Bundle gives "{}", which is still non-empty and is stored.
        String options = json.toString();
        if (options != null && options.length() > 0) {
            // The one-argument URLEncoder.encode uses the platform default charset. For example,
            // {"a":"b"} becomes %7B%22a%22%3A%22b%22%7D.
            options = URLEncoder.encode(options);
            try {
                // commit writes synchronously, and any exception is ignored, so a failed save goes
                // unnoticed.
                prefsEditor.putString(String.valueOf(notificationId), options);
                prefsEditor.commit();

            } catch (Exception e) {
            }
        }
    }
}
