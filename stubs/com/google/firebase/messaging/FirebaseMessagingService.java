package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Cloud Messaging's receiving service: push is a server's service, so
 * messages reach the app only when something hands them to onMessageReceived.
 */
public class FirebaseMessagingService extends Service {
    /** Called for each message pushed to this device. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
