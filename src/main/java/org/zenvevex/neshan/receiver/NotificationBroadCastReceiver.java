package org.zenvevex.neshan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.common.util.NotificationUtils;
import app.message.MessageStore;

public class NotificationBroadCastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            int notificationId = intent.getIntExtra("notificationId", 0);
            long storeID = intent.getLongExtra("storeID", 0);
            if (notificationId > 0) {
                NotificationUtils.cancelNotification(context, notificationId);
            }
            if (storeID > 0) {
                MessageStore store = new MessageStore(context);
                store.removeById(storeID);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
