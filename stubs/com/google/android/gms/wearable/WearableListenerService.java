// Stand-in for Play services' Wear listener service (see Wearable); it replaces the
// play-services-wearable class of this name. The stand-in data layer starts it with a message,
// which it hands to onMessageReceived.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    static final String EXTRA_DATA = "com.google.android.gms.wearable.DATA";
    static final String EXTRA_REQUEST_ID = "com.google.android.gms.wearable.REQUEST_ID";

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getData() != null) {
            onMessageReceived(new Wearable.Event(intent.getData().getPath(), intent.getByteArrayExtra(EXTRA_DATA),
                    intent.getIntExtra(EXTRA_REQUEST_ID, 0)));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
