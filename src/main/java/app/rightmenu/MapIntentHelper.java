package app.rightmenu;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.drawers.FeedbackActivity;
import org.zenvevex.neshan.activities.drawers.FragmentHostActivity;
import org.zenvevex.neshan.activities.drawers.PointErrorReviewActivity;
import org.zenvevex.neshan.activities.drawers.SettingsActivity;
import org.zenvevex.neshan.services.PingService;

import java.util.ArrayList;
import java.util.List;

import app.client.core.network.LoginPrompt;
import app.core.common.message.Message;
import app.message.MessageStore;
import app.shared.core.data.model.PointReport;
import app.shared.core.data.model.RoadReport;
import app.ui.fragments.AboutFragment;
import app.ui.fragments.ActionHistoryFragment;
import app.ui.fragments.LeaderBoardFragment;
import app.user.profile.UserProfile;

/**
 * Opens the app's screens. Screens the app has no activity for open the one that does the job
 * here: the user's own profile is the history of their contributions, place additions, edits and
 * reports go to the contact form, and every point review list opens the review screen. Pages
 * outside the app (other users' profiles, plugins) open in the browser, from the app server.
 */
public class MapIntentHelper {

    /** Request code of the permission request made at start-up. */
    public static final int PERMISSIONS_REQUEST = 7001;
    /** Request code under which the review screen returns a point to show ("pointId"). */
    public static final int SHOW_POINT_REQUEST = 5100;

    /** At start-up, asks for the location permission (and, on Android 13+, notifications). */
    public static void handleStartup(Activity activity, boolean askPermissions) {
        if (!askPermissions) return;
        List<String> missing = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
            missing.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), PERMISSIONS_REQUEST);
        }
    }

    /** Checks the app server again, so the connection state shown is fresh. */
    public static void refresh(Activity activity) {
        PingService.start(activity);
    }

    /** A route could not be had: the server is checked again for the connection state. */
    public static void onRoutingFailed(Activity activity) {
        if (activity != null) {
            PingService.start(activity);
        }
    }

    // ---- account ----

    public static void openLogin(Activity activity) {
        new LoginPrompt(activity, null).show();
    }

    /** The signed-in user's profile: the history of their contributions. */
    public static void openProfile(Context context) {
        if (!UserProfile.getInstance(context).isLoggedIn()) {
            if (context instanceof Activity) openLogin((Activity) context);
            return;
        }
        openHistory(context, -1);
    }

    /** Another user's public page on the app server ("users/<id>"), in the browser. */
    public static void openUserPage(Context context, int userId) {
        openUrl(context, AppUtils.getBaseUrl(context) + "users/" + userId);
    }

    // ---- drawer screens ----

    public static void openFeedback(Context context) {
        start(context, new Intent(context, FeedbackActivity.class), -1);
    }

    public static void openSettings(Activity activity, boolean distanceMode) {
        start(activity, new Intent(activity, SettingsActivity.class).putExtra("distanceMode", distanceMode), 5000);
    }

    /** The user's contributions; started for requestCode when it is not negative. */
    public static void openHistory(Context context, int requestCode) {
        start(context, FragmentHostActivity.intent(context, ActionHistoryFragment.class, R.string.title_history, null), requestCode);
    }

    /** The about pages, in tabs; the first shown is argument "type" 3, about/1.html. */
    public static void openInfo(Context context) {
        Bundle args = new Bundle();
        args.putInt("type", 3);
        start(context, FragmentHostActivity.withTabs(FragmentHostActivity.intent(context, AboutFragment.class,
                R.string.title_about, args), R.array.about_tabs, 3, 2, 1), -1);
    }

    /** The leaderboards, in tabs (board types 1, 2 and 0); board type 1 shows first. */
    public static void openLeaderBoard(Context context) {
        Bundle args = new Bundle();
        args.putInt("type", 1);
        start(context, FragmentHostActivity.withTabs(FragmentHostActivity.intent(context, LeaderBoardFragment.class,
                R.string.title_leaderboard, args), R.array.leaderboard_tabs, 1, 2, 0), -1);
    }

    /** The received messages: shown over the given activity, else over the main screen. */
    public static void openNotifications(Context context) {
        if (context instanceof Activity) {
            showNotification((Activity) context);
        } else {
            start(context, new Intent(context, MainActivity2.class).putExtra("action", "showNotification"), -1);
        }
    }

    /** Lists the received messages, newest first, and marks them read. */
    public static void showNotification(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        MessageStore store = new MessageStore(activity);
        List<Message> messages = store.getAllMessages();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.title_notifications)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
        if (messages.isEmpty()) {
            builder.setMessage(R.string.no_messages);
        } else {
            String[] items = new String[messages.size()];
            for (int i = 0; i < items.length; i++) {
                Message message = messages.get(items.length - 1 - i);
                items[i] = message.title + "\n" + message.body;
            }
            builder.setItems(items, null);
        }
        builder.show();
        store.markAllRead();
    }

    public static void openPlugins(Context context) {
        openUrl(context, AppUtils.getBaseUrl(context) + "plugins");
    }

    /** A plugin's page on the app server (id 15963 is the voice navigator), in the browser. */
    public static void openPluginPage(Context context, int pluginId) {
        openUrl(context, AppUtils.getBaseUrl(context) + "plugins/" + pluginId);
    }

    /**
     * Connected but the server does not answer: opens the app's site in the browser, which lets
     * a network that wants a sign-in page show it.
     */
    public static void openMapApp(Activity activity) {
        openUrl(activity, AppUtils.getBaseUrl(activity));
    }

    // ---- points ----

    /** Adding or editing a place at (x, y): the server's editor page (the app has no editor screen). */
    public static void openAddPoint(Context context, int mode, double x, double y, int pointId, int type,
                                    float zoom, float rotation, double focusX, double focusY) {
        openUrl(context, AppUtils.getBaseUrl(context) + "points/edit?id=" + pointId + "&x=" + x + "&y=" + y);
    }

    /** Editing a place: as openAddPoint. */
    public static void openEditor(Context context, int mode, double x, double y, int pointId, int type,
                                  float zoom, float rotation, double focusX, double focusY) {
        openAddPoint(context, mode, x, y, pointId, type, zoom, rotation, focusX, focusY);
    }

    /** Reporting a problem with a place: the server's report page. */
    public static void openReport(Activity activity, int pointId, String title) {
        openUrl(activity, AppUtils.getBaseUrl(activity) + "points/" + pointId + "/report");
    }

    /** Reviewing one place. */
    public static void openValidation(AppCompatActivity activity, int pointId) {
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(pointId);
        openPointsByIds(activity, ids);
    }

    public static void openPointsByIds(Context context, ArrayList<Integer> pointIds) {
        Intent intent = new Intent(context, PointErrorReviewActivity.class);
        intent.putIntegerArrayListExtra("entity_list", pointIds);
        start(context, intent, SHOW_POINT_REQUEST);
    }

    public static void openPointSubmission(Activity activity, ArrayList<Integer> pointIds) {
        openPointsByIds(activity, pointIds);
    }

    /** Reports on points near (x, y) (map coordinates, passed as lat and lng). */
    public static void openPointReviews(Context context, ArrayList<PointReport> reports, double lat, double lng) {
        Intent intent = new Intent(context, PointErrorReviewActivity.class);
        intent.putParcelableArrayListExtra("entity_list", reports);
        intent.putExtra("X", lat);
        intent.putExtra("Y", lng);
        start(context, intent, SHOW_POINT_REQUEST);
    }

    /** Road reports: the review screen, which has nothing to review in them and says so. */
    public static void openRoadReviews(Context context, ArrayList<RoadReport> reports, double lat, double lng) {
        Intent intent = new Intent(context, PointErrorReviewActivity.class);
        intent.putParcelableArrayListExtra("entity_list", reports);
        intent.putExtra("X", lat);
        intent.putExtra("Y", lng);
        start(context, intent, -1);
    }

    // ---- helpers ----

    private static void openUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), -1);
    }

    /** Starts for a result when requestCode >= 0 and context is an activity. */
    private static void start(Context context, Intent intent, int requestCode) {
        if (context == null) return;
        try {
            if (context instanceof Activity) {
                if (requestCode >= 0) {
                    ((Activity) context).startActivityForResult(intent, requestCode);
                } else {
                    context.startActivity(intent);
                }
            } else {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
