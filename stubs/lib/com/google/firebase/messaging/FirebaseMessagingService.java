package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Stand-in for the cloud messaging client that no registry serves: the service that receives
 * push messages. A message arrives as the system delivers it, by starting the service with the
 * message's extras; it reaches onMessageReceived on the main thread. A start with the action
 * NEW_TOKEN passes the device's token to onNewToken.
 */
public class FirebaseMessagingService extends Service {
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    /** Called with each message. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called with the device's token when it is made. */
    public void onNewToken(String token) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseInstanceId.attach(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(FirebaseInstanceId.getInstance().getToken());
            } else {
                // Runs on the main thread here; the library's service calls onMessageReceived on a
                // worker thread.
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
