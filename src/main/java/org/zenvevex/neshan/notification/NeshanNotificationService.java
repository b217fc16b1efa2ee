/*
 * Runs the actions attached to app notifications on a worker thread, one intent at a time.
 * ServiceAction.createPendingIntent packs the enum name as the intent action, the notification id
 * and an optional extras bundle under the "more" key; onHandleIntent reads them back, cancels the
 * notification and dispatches on the action. The "where is" actions report answers or the device
 * location to the user API through async Retrofit calls, each preceded by loadUserInfo, which
 * fills the userId, accessToken and cityName fields the calls send. Other actions postpone a
 * reminder, install a downloaded APK or open a person page.
 */
package org.zenvevex.neshan.notification;

import android.Manifest;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import app.rightmenu.AppUtils;
import app.core.common.util.NotificationUtils;
import app.odmatrix.OdMatrixPrefs;
import app.core.main.data.database.DatabaseManager;
import app.utils.StringUtils;
import app.user.profile.UserProfile;
import app.core.common.model.response.WhereIsResponse;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.zenvevex.neshan.activities.MainActivity2;

public class NeshanNotificationService extends IntentService {

    /**
     * Key under which createPendingIntent stores the extras bundle and onHandleIntent reads it
     * back.
     */
    public static String extraBundleKey = "more";

    public int userId;
    public String accessToken;
    public String cityName;

    public NeshanNotificationService() {
        super("NeshanNotificationService");
    }

    public static String getExtraBundleKey() {
        return extraBundleKey;
    }

    /**
     * Reads the user fields without loading them, so callers must run loadUserInfo first, as
     * sendCurrentLocation does.
     */
    private void sendLocation(final int playerId, Location location) {
        DatabaseManager.getUserApi().sendLocation(userId, accessToken, cityName, playerId,
                location.getLongitude(), location.getLatitude(), location.getAccuracy(), location.getTime())
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        // Only a 2xx status records the send time under "send_" plus the player id
                        // in the WhereIs preferences; player 12 writes send_12.
                        if (response != null && response.code() >= 200 && response.code() < 300) {
                            SharedPreferences.Editor sp =
                                    NeshanNotificationService.this.getSharedPreferences("WhereIs", MODE_PRIVATE).edit();
                            sp.putLong("send_" + playerId, System.currentTimeMillis());
                            sp.apply();
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        t.printStackTrace();
                    }
                });
    }

    public final void sendWhereIsResponse(final int playerId, WhereIsResponse whereIsResponse) {
        loadUserInfo();
        DatabaseManager.getUserApi().sendWhereIsResponse(userId, accessToken, cityName, playerId,
                whereIsResponse).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // An "always" the server took starts sharing with everyone allowed: "since_time"
                // in the "WhereIs" preferences.
                if (whereIsResponse == WhereIsResponse.Always && DatabaseManager.isSuccessful(response))
                    getSharedPreferences("WhereIs", MODE_PRIVATE).edit().putLong("since_time", System.currentTimeMillis()).apply();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    public final void postponeReminder() {
        OdMatrixPrefs pref = OdMatrixPrefs.getInstance(this);
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        calendar.setTime(date);
        // Thirty calendar days from now become the dismiss-approve time;
        // StopDetectedApproveNotification writes the same value with a 60-hour delay.
        calendar.add(Calendar.DATE, 30);
        pref.setDismissApproveTime(calendar.getTimeInMillis());
    }

    public final void installApk(String filePath) {
        // A blank path or a missing file ends the action without any prompt.
        if (!StringUtils.isNotBlank(filePath)) return;
        File apkFile = new File(filePath);
        if (!apkFile.exists()) {
            return;
        }
        // getUriForFile needs a FileProvider declared with the package name plus ".provider" as
        // authority, otherwise it throws.
        Intent promptInstall = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileProvider.getUriForFile(this,
                        getApplicationContext().getPackageName() + ".provider",
                        apkFile), "application/vnd.android.package-archive"
                );
        // Read permission lets the installer open the content URI; NEW_TASK is needed to start an
        // activity from a service context.
        promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(promptInstall);
    }

    public final void loadUserInfo() {
        // Reloaded on every call so each request sends the current profile id and access token.
        UserProfile userProfile = UserProfile.getInstance(this);
        userId = userProfile.getUserId();
        accessToken = AppUtils.getAccessToken(this);
        cityName = "ahvaz";
    }

    // Reports that no location is shared, using -1 for every location value
    public final void sendLocationDenied(final int playerId) {
        loadUserInfo();

        DatabaseManager.getUserApi().sendLocation(userId, accessToken, cityName, playerId,
                -1.0, -1.0, -1.0, -1L)
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        t.printStackTrace();
                    }
                });
    }

    public final void sendCurrentLocation(final int playerId) {

        loadUserInfo();

        FusedLocationProviderClient fusedLocationProviderClient = LocationServices
                .getFusedLocationProviderClient(getApplicationContext());
        // With neither location permission granted nothing is sent, not even a denial.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            fusedLocationProviderClient.getLastLocation().addOnSuccessListener(location -> {
                // A null last location sends nothing.
                if (location != null) sendLocation(playerId, location);
            }).addOnFailureListener(e -> {
                // Without Play services, Android's location manager gives the last fix.
                Location last = ((LocationManager) getSystemService(LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // The fallback reads only the GPS provider; a null fix again sends nothing.
                if (last != null) sendLocation(playerId, last);
            });
        }
    }

    public final void openPersonPage(final int playerId, final String title) {
        Intent intent = new Intent(this, MainActivity2.class);
        // Clears the existing task so MainActivity2 starts fresh and reads action showPerson with
        // the player id and title.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        intent.putExtra("action", "showPerson");
        intent.putExtra("playerId", playerId);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // The action must be one of the ServiceAction names, as set by createPendingIntent.
        ServiceAction action = ServiceAction.valueOf(intent.getAction());
        int notificationId = intent.getIntExtra("notificationId", 0);
        // A missing id reads as 0 and cancels nothing; a positive id removes its notification
        // before the action runs.
        if (notificationId > 0) {
            NotificationUtils.cancel(NeshanNotificationService.this, notificationId);
        }

        // Id 50 is the one StopDetectedApproveNotification uses, so cancelling that notification
        // also postpones the reminder 30 days.
        if (notificationId == 50 && action == ServiceAction.cancel) {
            postponeReminder();
        }

        switch (action) {
            case approveTransparentPointDismiss:
                postponeReminder();
                break;
            case installUpdate:
                installApk(intent.getBundleExtra(getExtraBundleKey()).getString("address"));
                break;
            // Accept, always and send broadcast where-is right after queueing the request, before
            // the server answers; reject and no-send do not.
            case acceptWhereIS:
                sendWhereIsResponse(intent.getBundleExtra(getExtraBundleKey()).getInt("playerId"),
                        WhereIsResponse.Accept);
                sendWhereIsBroadcast(this);
                break;
            case rejectWhereIs:
                sendWhereIsResponse(intent.getBundleExtra(getExtraBundleKey()).getInt("playerId"),
                        WhereIsResponse.Reject);
                break;
            case alwaysWhereIs:
                sendWhereIsResponse(intent.getBundleExtra(getExtraBundleKey()).getInt("playerId"),
                        WhereIsResponse.Always);
                sendWhereIsBroadcast(this);
                break;
            case sendWhereIs:
                sendCurrentLocation(intent.getBundleExtra(getExtraBundleKey()).getInt("playerId"));
                sendWhereIsBroadcast(this);
                break;
            case noSendWhereIs:
                sendLocationDenied(intent.getBundleExtra(getExtraBundleKey()).getInt("playerId"));
                break;
            case showWhereIs:
                openPersonPage(intent.getBundleExtra(getExtraBundleKey()).getInt("playerId"),
                        intent.getBundleExtra(getExtraBundleKey()).getString("title"));
                break;
            // cancel lands here; its only effects are the cancellation and id-50 check above.
            default:
                break;
        }
    }

    public static void sendWhereIsBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction("where-is");
        context.sendBroadcast(intent);
    }

    public enum ServiceAction {

        installUpdate,

        acceptWhereIS,
        rejectWhereIs,
        alwaysWhereIs,

        sendWhereIs,
        noSendWhereIs,

        showWhereIs,

        approveTransparentPointDismiss,
        cancel;

        public PendingIntent createPendingIntent(Context context, int notificationId, Bundle extra) {
            Intent intent = new Intent(context, NeshanNotificationService.class);
            intent.putExtra("notificationId", notificationId);
            if (null != extra) {
                intent.putExtra(getExtraBundleKey(), extra);
            }
            intent.setAction(this.toString());
            // The notification id is the request code, so actions of different notifications get
            // separate PendingIntents; FLAG_UPDATE_CURRENT replaces the extras of a matching
            // existing one.
            return PendingIntent.getService(context,
                    notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }
}
