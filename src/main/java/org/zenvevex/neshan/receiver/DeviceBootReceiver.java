package org.zenvevex.neshan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.rightmenu.AppUtils;

import org.zenvevex.neshan.odmatrix.ODLocationService;

public class DeviceBootReceiver extends BroadcastReceiver {
    /**
     * Records that the boot broadcast arrived, then passes it to the location service's boot hook.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        AppUtils.setBootEnabled(context, true);
        ODLocationService.onDeviceBoot(context);
    }
}
