package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.sql.SQLException;

import app.core.main.data.database.DatabaseManager;

/**
 * Makes the map data pack (the local database shipped with the app) ready: opens it, which loads
 * it on first use, then records in the main preferences that the pack is in place
 * ("pack_finished").
 */
public class PackHandlerService extends IntentService {

    public PackHandlerService() {
        super("PackHandlerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            DatabaseManager.getConnection(this);
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }
        getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit()
                .putBoolean("pack_finished", true)
                .apply();
    }
}
