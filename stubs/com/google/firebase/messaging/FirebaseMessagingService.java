/*
 * Plain stand-in for Google's push service (firebase-messaging), which the registry does not
 * serve: only the members the app uses. Not Google's code.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Receives push messages as service intents: action com.google.firebase.MESSAGING_EVENT with the
 * message in the extras (see RemoteMessage) calls onMessageReceived, action
 * com.google.firebase.messaging.NEW_TOKEN with the extra "token" calls onNewToken. Each intent is
 * handled on a worker thread, one after another; the service stops when the last one is done.
 */
public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    private final Object lock = new Object();
    private int pending;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (lock) {
            pending++;
        }
        new Thread(() -> {
            try {
                synchronized (FirebaseMessagingService.this) {
                    handleIntent(intent);
                }
            } finally {
                synchronized (lock) {
                    pending--;
                    if (pending == 0) {
                        stopSelf();
                    }
                }
            }
        }).start();
        return START_NOT_STICKY;
    }

    private void handleIntent(Intent intent) {
        if (intent == null) return;
        if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
            String token = intent.getStringExtra("token");
            if (token != null) onNewToken(token);
        } else if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
