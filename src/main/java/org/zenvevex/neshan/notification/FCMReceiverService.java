/*
 * Receives push messages, turns their data payload into a Message and shows it as a notification,
 * and stores each new push token. Immediate messages go through showNotification, which gets a
 * position from a fresh location update when online or the last stored one otherwise;
 * notifyIfWithinRange then checks the message radius before saveAndShow. Other messages go to
 * saveAndShow directly, which keeps located messages in a store so each is shown once.
 */
package org.zenvevex.neshan.notification;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.carto.core.MapPos;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.rightmenu.AppUtils;
import app.core.common.util.NotificationUtils;
import app.core.common.message.Message;
import app.core.common.message.MessageParser;
import app.message.MessageStore;
import app.modules.core.location.LocationProvider;
import mobile.maps.app.common.PrefKey;
import app.util.GeoUtils;
import app.core.common.util.KeyboardUtils;
import mobile.maps.app.util.PrefsManager;

import java.util.List;

import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;

public class FCMReceiverService extends FirebaseMessagingService {

    public Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound to the looper of the thread running onCreate; showNotification posts location
        // requests through it.
        handler = new Handler();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        try {
            String messageId = remoteMessage.getMessageId();
            // Messages with an empty data map are ignored; the payload map becomes the JSON object
            // the parser reads.
            if (remoteMessage.getData().size() != 0) {
                Message message = MessageParser.parse(getBaseContext(), new JSONObject(remoteMessage.getData()));
                if (message != null) {
                    message.messageId = messageId;
                    if (message.immediate) {
                        showNotification(message);
                    } else {
                        saveAndShow(getBaseContext(), message);
                    }
                }

            }

        } catch (Throwable t) {
            // Any parse or display failure is only printed.
            t.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String token) {
        try {
            // The token is kept both in the General preferences under FCM_TOKEN and through
            // AppUtils; any failure is dropped silently.
            PrefsManager.getInstance(getApplicationContext()).put(PrefKey.General,"FCM_TOKEN" , token);
            AppUtils.saveFcmToken(getApplicationContext() , token);
        } catch (Throwable e){

        }
    }

    private boolean checkLocationAndNotify(Message message , Location location , MapPos position){
        // The Location argument is unused; only the map position decides.
        notifyIfWithinRange(message , position);
        return true;
    }

    // Immediate messages are only shown when the user is inside the message's radius
    public final void showNotification(Message message) {
        LocationProvider locationProvider = LocationProvider.getInstance(getBaseContext(), MapView.projection);
        if (KeyboardUtils.isNetworkConnected(getApplicationContext())) {
            locationProvider.setListener((location, currentLocation)
                    -> checkLocationAndNotify(message, location , currentLocation));
            // The listener set just before receives the result of this posted request.
            handler.post(locationProvider::requestUpdate);
        } else {
            // Offline, no update is requested; with no stored position the message is dropped.
            MapPos currentLocation = locationProvider.getLastPosition();
            if(currentLocation!=null)
                notifyIfWithinRange(message, currentLocation);
        }
    }

    public final void notifyIfWithinRange(Message message, MapPos currentLocation) {
        if(currentLocation==null)
            return;
        // The message point is projected from longitude and latitude so both points share map
        // coordinates. The check is strict: radius 500 at distance 500 shows nothing, at distance
        // 499 it is shown.
        MapPos msgPoint = MapView.projection.fromWgs84(new MapPos(message.lng, message.lat));
        if (message.radius > GeoUtils.distance(msgPoint, currentLocation)) {
            saveAndShow(getBaseContext(), message);
        }

    }

    // Location-based messages are stored and shown only once
    public final void saveAndShow(Context context, Message message) {
        if (message.location != null) {
            List<Message> allMessages = new MessageStore(context).getAllMessages();
            boolean hasAlreadyShown = false;
            for (Message m : allMessages) {
                // A stored message with the same type, title and body counts as shown; ids and
                // positions are not compared.
                if (m.type.equals(message.type) && m.title.equals(message.title) && m.body.equals(message.body)) {
                    hasAlreadyShown = true;
                    break;
                }
            }
            if (!hasAlreadyShown) {
                message.id = new MessageStore(context).addMessage(message);
                NotificationUtils.show(context, message);
            }
        } else {
            // Messages without a location are never stored and are shown every time.
            NotificationUtils.show(context, message);
        }
    }
}
