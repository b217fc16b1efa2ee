package app.core.common.message;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.notification.NeshanNotificationService;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of a notification: title, text, buttons, id, sound, light, the activity a tap opens
 * and how long it stays. NotificationUtils.show posts the built notification.
 */
public class NotificationBuilder {

    /** The id used when none is set. */
    private static final int DEFAULT_ID = 1000;

    private final String title;
    private final String body;
    private final List<NotificationCompat.Action> actions = new ArrayList<>();
    private int id = DEFAULT_ID;
    private Uri sound;
    private int lightColorRes;
    private int lightOnMs;
    private int lightOffMs;
    private Intent contentIntent;
    private PendingIntent deleteIntent;
    private int timeoutMinutes;

    public NotificationBuilder(String title, String body) {
        this.title = title != null ? title : "";
        this.body = body != null ? body : "";
    }

    public NotificationBuilder addAction(NotificationCompat.Action action) {
        actions.add(action);
        return this;
    }

    public NotificationBuilder setId(int id) {
        this.id = id;
        return this;
    }

    /** A sound of its own (on Android 8+ it is the sound of the channel the notification goes to). */
    public NotificationBuilder setSound(Uri sound) {
        this.sound = sound;
        return this;
    }

    /** The notification light: a colour resource, blinking onMs on and offMs off. */
    public NotificationBuilder setLights(int colorRes, int onMs, int offMs) {
        this.lightColorRes = colorRes;
        this.lightOnMs = onMs;
        this.lightOffMs = offMs;
        return this;
    }

    /** The activity a tap on the notification starts. */
    public NotificationBuilder setContentIntent(Intent intent) {
        this.contentIntent = intent;
        return this;
    }

    /** What swiping the notification away runs (by default the notification service's "cancel"). */
    public NotificationBuilder setDeleteIntent(PendingIntent intent) {
        this.deleteIntent = intent;
        return this;
    }

    /** The notification is removed after this many minutes (0 = stays). */
    public NotificationBuilder setTimeout(int minutes) {
        this.timeoutMinutes = minutes;
        return this;
    }

    /** Ends the building; the result goes to NotificationUtils.show. */
    public NotificationBuilder build() {
        return this;
    }

    public int getId() {
        return id;
    }

    public Uri getSound() {
        return sound;
    }

    /**
     * The platform notification on the given channel. Swiping it away runs the delete intent, else
     * the notification service's "cancel" action for its id.
     */
    public Notification createNotification(Context context, String channelId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setDeleteIntent(deleteIntent != null ? deleteIntent
                        : NeshanNotificationService.ServiceAction.cancel.createPendingIntent(context, id, null));
        for (NotificationCompat.Action action : actions) {
            builder.addAction(action);
        }
        if (sound != null) {
            builder.setSound(sound);
        }
        if (lightColorRes != 0) {
            builder.setLights(ContextCompat.getColor(context, lightColorRes), lightOnMs, lightOffMs);
        }
        if (contentIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, id, contentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        if (timeoutMinutes > 0) {
            builder.setTimeoutAfter(timeoutMinutes * 60_000L);
        }
        return builder.build();
    }
}
