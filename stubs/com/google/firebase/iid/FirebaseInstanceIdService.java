package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Instance ID's service: told when the push token is created or refreshed.
 */
public class FirebaseInstanceIdService extends Service {
    /** Called when the token in FirebaseInstanceId changes. */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
