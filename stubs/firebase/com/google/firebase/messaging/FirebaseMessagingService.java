/*
 * Stand-in for Firebase (com.google.firebase:firebase-messaging is not served here): only the
 * members this library calls. An Android service that FCM would hand tokens and messages to.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
