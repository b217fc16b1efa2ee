package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Intent;

import app.odmatrix.OdMatrixClient;
import app.odmatrix.OdMatrixPrefs;
import app.rightmenu.AppUtils;

/**
 * Sends what waits for the app server: the push token, when not yet registered, and the trips
 * the origin-destination tracker recorded.
 */
public class JobSendingService extends IntentService {

    public JobSendingService() {
        super("JobSendingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!AppUtils.isOnline(this)) {
            return;
        }
        AppUtils.sendPendingJobs(this);
        OdMatrixClient.uploadTravels(this, OdMatrixPrefs.getInstance(this));
    }
}
