/*
 * Turns a parsed Message into a NotificationBuilder with per-kind buttons and a tap intent, then
 * posts it through show(Context, NotificationBuilder). That method picks and, if needed, creates
 * the channel from whether a sound is set. It then hands the id and built notification to
 * NotificationManagerCompat. The notification id comes from the message kind, so a newer message
 * of a kind replaces the one of that kind already shown.
 */
package app.core.common.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.activities.SplashScreenActivity;
import org.zenvevex.neshan.notification.NeshanNotificationService.ServiceAction;
import org.zenvevex.neshan.receiver.NotificationBroadCastReceiver;

import app.core.common.message.Message;
import app.core.common.message.NotificationBuilder;

/**
 * Posts and removes the app's notifications. Plain ones go to the channel "messages"; ones with a
 * sound of their own go to the channel "alerts", which plays it.
 */
public class NotificationUtils {

    private static final String CHANNEL_MESSAGES = "messages";
    private static final String CHANNEL_ALERTS = "alerts";

    /**
     * Shows a push message under its kind's notification id. Its buttons run the notification
     * service's actions (install, answer a follow or location request, show a player); a tap opens
     * the main screen (the message list, or the player's location). A stored message also gets a
     * button that deletes it, and is deleted when the notification is swiped away.
     */
    public static void show(Context context, Message message) {
        // MessageParser gives each kind a fixed id. For example, follow requests from two
        // different players both get 1003, and the second replaces the first.
        int id = message.notificationId;
        NotificationBuilder builder = new NotificationBuilder(message.title, message.body).setId(id);
        // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing splash screen instead of
        // stacking a new one. "action" starts as "open" and may be overwritten below.
        Intent open = new Intent(context, SplashScreenActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("action", "open")
                .putExtra("notification_id", id);
        // One Bundle is shared by all of this message's buttons. playerId is put for every kind;
        // it is 0 for plain messages and updates, since MessageParser reads a missing playerId as
        // 0.
        Bundle extra = new Bundle();
        extra.putInt("playerId", message.playerId);
        // type must not be null, as switching on a null String throws. TYPE_MESSAGE has no case of
        // its own, so it gets no buttons and a tap sends "showNotification".
        switch (message.type) {
            case Message.TYPE_UPDATE:
                extra.putString("address", message.address);
                builder.addAction(action(R.drawable.ic_action_done, context.getString(R.string.action_install),
                        ServiceAction.installUpdate.createPendingIntent(context, id, extra)));
                break;
            case Message.TYPE_FOLLOW_REQUEST:
                builder.addAction(action(R.drawable.ic_action_done, context.getString(R.string.action_accept),
                        ServiceAction.acceptWhereIS.createPendingIntent(context, id, extra)));
                builder.addAction(action(R.drawable.ic_action_close, context.getString(R.string.action_reject),
                        ServiceAction.rejectWhereIs.createPendingIntent(context, id, extra)));
                builder.addAction(action(R.drawable.ic_action_done, context.getString(R.string.action_always),
                        ServiceAction.alwaysWhereIs.createPendingIntent(context, id, extra)));
                break;
            case Message.TYPE_LOCATION_REQUEST:
                builder.addAction(action(R.drawable.ic_action_done, context.getString(R.string.action_send_location),
                        ServiceAction.sendWhereIs.createPendingIntent(context, id, extra)));
                builder.addAction(action(R.drawable.ic_action_close, context.getString(R.string.action_no_send_location),
                        ServiceAction.noSendWhereIs.createPendingIntent(context, id, extra)));
                break;
            case Message.TYPE_PLAYER_LOCATION:
                extra.putString("title", message.title);
                builder.addAction(action(R.drawable.ic_action_done, context.getString(R.string.action_show),
                        ServiceAction.showWhereIs.createPendingIntent(context, id, extra)));
                // These extras replace the "action" set when open was built, so tapping goes
                // straight to the player's location instead of the default screen.
                open.putExtra("action", "showPerson")
                        .putExtra("playerId", message.playerId)
                        .putExtra("title", message.title);
                break;
            default:
                open.putExtra("action", "showNotification");
                break;
        }
        // Only stored messages (id > 0) get a delete button. Its request code is the store id cast
        // to int, so stored messages sharing one notification id still get separate broadcasts. A
        // store id past int range wraps: 4294967301 becomes 5.
        if (message.id > 0) {
            Intent delete = new Intent(context, NotificationBroadCastReceiver.class)
                    .putExtra("notificationId", id)
                    .putExtra("storeID", message.id);
            PendingIntent remove = PendingIntent.getBroadcast(context, (int) message.id, delete,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(action(R.drawable.ic_action_close, context.getString(R.string.delete), remove));
            // The same broadcast replaces createNotification's default cancel action, so swiping
            // the notification away also deletes the stored message.
            builder.setDeleteIntent(remove);
        }
        builder.setContentIntent(open);
        show(context, builder.build());
    }

    /**
     * The channel is chosen from the sound before the notification is built, because on Android 8+
     * the channel decides the sound.
     */
    public static void show(Context context, NotificationBuilder builder) {
        String channel = createChannel(context, builder.getSound());
        try {
            NotificationManagerCompat.from(context).notify(builder.getId(), builder.createNotification(context, channel));
        } catch (SecurityException e) {
            // Notifications are not allowed (Android 13+ without the permission).
            e.printStackTrace();
        }
    }

    public static void cancel(Context context, int id) {
        NotificationManagerCompat.from(context).cancel(id);
    }

    /**
     * Same as cancel under another name.
     */
    public static void cancelNotification(Context context, int id) {
        cancel(context, id);
    }

    private static NotificationCompat.Action action(int icon, String title, PendingIntent intent) {
        return new NotificationCompat.Action(icon, title, intent);
    }

    /** Makes the channel (Android 8+) and returns its id. */
    private static String createChannel(Context context, Uri sound) {
        // Only whether a sound is set matters, not which one. The first sound creates "alerts". A
        // later, different sound still posts there, and the channel keeps playing the first sound,
        // because an existing channel is not recreated.
        String id = sound != null ? CHANNEL_ALERTS : CHANNEL_MESSAGES;
        // Below Android 8 no channel is made; the id is only passed to NotificationCompat, which
        // has no use for it there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(id) == null) {
                NotificationChannel channel = new NotificationChannel(id,
                        context.getString(sound != null ? R.string.channel_alerts : R.string.channel_messages),
                        NotificationManager.IMPORTANCE_DEFAULT);
                if (sound != null) {
                    channel.setSound(sound, new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
                    // Lights are switched on only for the alerts channel; the plain messages
                    // channel is created without this call.
                    channel.enableLights(true);
                }
                manager.createNotificationChannel(channel);
            }
        }
        return id;
    }
}
