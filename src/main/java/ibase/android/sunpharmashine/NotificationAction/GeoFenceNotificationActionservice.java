/*
 * Notification action receiver that opens BaseE12 with the notification's extras. onReceive saves
 * the context and the notID id into fields. launchFromNotification then uses them to store the
 * extras as URL-encoded JSON in the "url" preferences under that id, and starts the activity.
 */
package ibase.android.sunpharmashine.NotificationAction;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import ibase.android.sunpharmashine.BaseE12;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoFenceNotificationActionservice extends BroadcastReceiver {
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    Context context;
    int notificationId;

    /**
     * Silences the API-level lint check for this method, which calls JSONObject.wrap with no
     * version guard.
     */
    @SuppressLint("NewApi")
    public void launchFromNotification(Bundle pushBundle) {
        JSONObject jsonObject = new JSONObject();

        for (String key : pushBundle.keySet()) {
            try {
                jsonObject.put(key, JSONObject.wrap(pushBundle.get(key)));
            } catch (JSONException ex) {
                // do nothing
            }
        }

        String jsonPayload = jsonObject.toString();

        // The JSON text is at least "{}", so this branch always runs.
        if (jsonPayload != null && jsonPayload.length() > 0) {
            String encodedPayload = URLEncoder.encode(jsonPayload);

            try {
                preferences = context.getSharedPreferences("url", Context.MODE_PRIVATE);
                editor = preferences.edit();
                editor.putString(String.valueOf(notificationId), encodedPayload);
                editor.commit();

                Intent toLaunch = new Intent(context,
                        BaseE12.class);
                toLaunch.putExtras(pushBundle);
                // A receiver has no task of its own to start the screen in.
                toLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BaseE12.pendingLaunchIntent = toLaunch;
                context.startActivity(toLaunch);

            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void onReceive(Context mContext, Intent intent) {
        context = mContext;
        // Defaults to 0 when the extra is absent, so all such payloads share one preferences key.
        notificationId = intent.getIntExtra("notID", 0);
        launchFromNotification(intent.getExtras());
    }


}
