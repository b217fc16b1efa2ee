package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import app.network.api.ApiClient;
import app.rightmenu.AppUtils;

/**
 * Checks whether the app server answers. The result goes to the main preferences ("ping_state"
 * online/offline; "ping_time" = when the server last failed to answer, 0 after an answer) and to
 * the app as the broadcast "connectBroadcast" or "disconnectBroadcast".
 */
public class PingService extends IntentService {

    public PingService() {
        super("PingService");
    }

    /** Runs a check in the service. */
    public static void start(Context context) {
        try {
            context.startService(new Intent(context, PingService.class));
        } catch (IllegalStateException e) {
            // Android 8+ refuses to start a service while the app is in the background.
            ping(context);
        }
    }

    /** Sends the check; the answer is handled when it arrives. */
    public static void ping(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "ping");
        params.put("resName", "res");
        params.put("uuid", AppUtils.getUuid(app));
        ApiClient.send(params, response -> onResult(app, true), error -> onResult(app, false));
    }

    private static void onResult(Context context, boolean online) {
        context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit()
                .putString("ping_state", online ? "online" : "offline")
                .putLong("ping_time", online ? 0 : System.currentTimeMillis())
                .apply();
        context.sendBroadcast(new Intent(online ? "connectBroadcast" : "disconnectBroadcast"));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ping(this);
    }
}
