package org.zenvevex.neshan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.rightmenu.AppUtils;

import org.zenvevex.neshan.services.PingService;

public class NetworkChangeStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Network I/O is not allowed on the main thread, where onReceive runs, so the ping runs on
        // its own thread. When offline, listeners are told and the stored ping state is set.
        if (AppUtils.isOnline(context)) {
            if (AppUtils.isReachable(context)) {
                //if reachable then ping
                new Thread(() -> PingService.ping(context)).start();
            }
        } else {
            Intent disconnectBroadcast = new Intent("disconnectBroadcast");
            context.sendBroadcast(disconnectBroadcast);
            SharedPreferences.Editor edit = context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit();
            edit.putString("ping_state", "offline");
            edit.apply();
        }
    }
}
