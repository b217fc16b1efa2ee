/*
 * On a broadcast carrying a stop position X, Y, asks the point API for nearby point reports and
 * then shows a notification inviting the user to review them or submit points. Only users with an
 * id above 0 and a level above 1 trigger the request; a reply with a body, a reply without one, or
 * a failure all lead to showApproveNotification, which falls back to locally found point ids when
 * there are no reports. The notification uses id 50 with a not-now action run by
 * NeshanNotificationService, and showing it moves the next allowed approve time 60 hours ahead.
 */
package org.zenvevex.neshan.notification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.carto.core.MapPos;

import app.rightmenu.AppUtils;
import app.core.common.util.NotificationUtils;
import app.core.common.message.NotificationBuilder;
import app.odmatrix.OdMatrixPrefs;
import app.core.main.data.database.DatabaseManager;
import mobile.maps.app.util.PointIdFinder;
import app.user.profile.UserProfile;
import app.shared.core.data.model.PointReport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.activities.SplashScreenActivity;

public class StopDetectedApproveNotification extends BroadcastReceiver {

    public final void postponeApproval(Context context) {
        OdMatrixPrefs pref = OdMatrixPrefs.getInstance(context);
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        calendar.setTime(date);
        // Sixty hours ahead, in the same dismiss-approve time that the not-now action later sets
        // 30 days ahead.
        calendar.add(Calendar.HOUR, 60);
        pref.setDismissApproveTime(calendar.getTimeInMillis());
    }

    // Without server reports, nearby point ids are looked up locally instead
    public final void showApproveNotification(Context context, double x, double y, ArrayList<PointReport> reports) {

        int fileCount = 0;
        ArrayList<Integer> approvedPointIds = null;
        boolean hasContributions = false;

        // With no reports and PointIdFinder returning ids 3 and 7, fileCount is 2 and the
        // submission screen is targeted; three reports give 3 and the review screen. A count of 0
        // shows nothing and does not postpone.
        if (reports == null || reports.size() == 0) {
            approvedPointIds = PointIdFinder.find(context, new MapPos(x, y));
            fileCount = approvedPointIds.size();
        } else {
            fileCount = reports.size();
            hasContributions = true;
        }

        if (fileCount > 0) {

            Intent intent = new Intent(context, SplashScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            intent.putExtra("action", "open");

            if (hasContributions) {
                intent.putParcelableArrayListExtra("entity_list", reports);
                intent.putExtra("target", "PointErrorReviewActivity");
            } else {
                intent.putExtra("entity_list", approvedPointIds);
                intent.putExtra("target", "PointSubmissionActivity");
            }

            intent.putExtra("isStopDetectApprovePoint", true);
            intent.putExtra("X", x);
            intent.putExtra("Y", y);

            // Request code 50 matches setId below, so the service cancels this notification when
            // not now is tapped, then postpones through approveTransparentPointDismiss.
            PendingIntent pendingIntentNotNow = NeshanNotificationService.ServiceAction.approveTransparentPointDismiss.createPendingIntent(context, 50, null);
            NotificationCompat.Action notNow = new NotificationCompat.Action(R.drawable.ic_action_close, context.getString(R.string.notification_not_show_till_some_hours), pendingIntentNotNow);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(intent);
            // One-shot, so the review intent can be sent only once.
            PendingIntent pendingIntentReview = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.Action review = new NotificationCompat.Action(R.drawable.ic_action_done, context.getString(R.string.notification_open_review), pendingIntentReview);

            NotificationBuilder notificationBuilder = new NotificationBuilder(context.getString(R.string.notification_transparent_approve_title), context.getString(R.string.notification_transparent_approve_desc));

            notificationBuilder.addAction(notNow);
            notificationBuilder.addAction(review);

            notificationBuilder.setId(50);
            notificationBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification_sound));
            notificationBuilder.setLights(R.color.theme_color, 350, 350);
            notificationBuilder.setContentIntent(intent);
            notificationBuilder.setTimeout(60);

            NotificationUtils.show(context, notificationBuilder.build());

            postponeApproval(context);
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // A missing X or Y reads as 0.
        double x = intent.getDoubleExtra("X", 0);
        double y = intent.getDoubleExtra("Y", 0);

        UserProfile userProfile = UserProfile.getInstance(context);
        // Other users get no request and no notification.
        if (userProfile.getUserId() > 0 && userProfile.getLevel() > 1) {
            DatabaseManager.getPointApi().getNearbyPoints(AppUtils.getAccessToken(context), x, y).enqueue(new Callback<ArrayList<PointReport>>() {
                @Override
                public void onResponse(Call<ArrayList<PointReport>> call, Response<ArrayList<PointReport>> response) {
                    // A null body, which Retrofit gives for error statuses, falls back to the
                    // local point lookup.
                    if (response != null && response.body() != null) {
                        dispatchNotification(StopDetectedApproveNotification.this, context, x, y, response.body());
                    } else
                        dispatchNotification(StopDetectedApproveNotification.this, context, x, y, null);
                }

                @Override
                public void onFailure(Call<ArrayList<PointReport>> call, Throwable t) {
                    t.printStackTrace();
                    dispatchNotification(StopDetectedApproveNotification.this, context, x, y, null);
                }
            });
        }
    }

    public static void dispatchNotification(StopDetectedApproveNotification approveNotification, Context context, double x, double y, ArrayList<PointReport> body) {
        approveNotification.showApproveNotification(context, x, y, body);
    }
}
