/*
 * Keeps the messages as one JSON string in preferences, rewritten whole on every change: each
 * writing method reads the full list through getAllMessages, edits it in memory, then saves the
 * list and the id counter together. All of this runs under one static lock, so read-modify-write
 * sequences from any instance in the process cannot interleave. Java monitors are reentrant, so
 * getAllMessages can take the lock again from inside a writer that already holds it. Ids come from
 * a counter kept apart from the list.
 */
package app.message;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.core.common.message.Message;

/**
 * The received messages, oldest first, kept as a JSON array in the "Messages" preferences. Each
 * stored message gets a new id; a message whose push id is already stored is not added twice.
 */
public class MessageStore {

    private static final String PREFS = "Messages";
    private static final String KEY_LIST = "list";
    private static final String KEY_LAST_ID = "last_id";
    /**
     * Static rather than per instance, because every instance opens the same preferences file.
     */
    private static final Object LOCK = new Object();

    private final SharedPreferences preferences;

    public MessageStore(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public List<Message> getAllMessages() {
        synchronized (LOCK) {
            List<Message> messages = new ArrayList<>();
            try {
                // A missing key reads as "[]", so an empty store gives an empty list. If an entry
                // fails to parse, the loop ends there and the messages read before it are still
                // returned.
                JSONArray array = new JSONArray(preferences.getString(KEY_LIST, "[]"));
                for (int i = 0; i < array.length(); i++) {
                    messages.add(Message.fromJson(array.getJSONObject(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return messages;
        }
    }

    /** Stores the message and returns its id (the stored one's id for a repeated push id). */
    public long addMessage(Message message) {
        synchronized (LOCK) {
            List<Message> messages = getAllMessages();
            // Messages without a push id are never matched, so each one is stored as new.
            if (message.messageId != null) {
                for (Message m : messages) {
                    if (message.messageId.equals(m.messageId)) {
                        return m.id;
                    }
                }
            }
            // The counter comes from preferences, not from the list, so ids keep growing after
            // removals: with last_id 5 and only messages 3 and 5 left, the next id is 6.
            long id = preferences.getLong(KEY_LAST_ID, 0) + 1;
            message.id = id;
            messages.add(message);
            save(messages, id);
            return id;
        }
    }

    public void removeById(long id) {
        synchronized (LOCK) {
            List<Message> messages = getAllMessages();
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (messages.get(i).id == id) {
                    messages.remove(i);
                }
            }
            // The last id is saved unchanged, so a removal never rolls the counter back.
            save(messages, preferences.getLong(KEY_LAST_ID, 0));
        }
    }

    public int getUnreadCount() {
        int count = 0;
        // The method takes no lock itself; getAllMessages takes it for the read.
        for (Message message : getAllMessages()) {
            if (!message.read) count++;
        }
        return count;
    }

    /** Marks read the messages shown under the given notification id (one per kind). */
    public void markReadByType(int notificationId) {
        markRead(notificationId);
    }

    public void markAllRead() {
        markRead(-1);
    }

    /** notificationId -1 marks every message read. */
    private void markRead(int notificationId) {
        synchronized (LOCK) {
            List<Message> messages = getAllMessages();
            for (Message message : messages) {
                if (notificationId == -1 || message.notificationId == notificationId) {
                    message.read = true;
                }
            }
            save(messages, preferences.getLong(KEY_LAST_ID, 0));
        }
    }

    private void save(List<Message> messages, long lastId) {
        JSONArray array = new JSONArray();
        try {
            for (Message message : messages) {
                array.put(message.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Nothing is written when any message fails to serialise, so the stored list stays as
            // it was.
            return;
        }
        // commit writes synchronously, so the next reader sees the change once the lock is
        // released.
        preferences.edit().putString(KEY_LIST, array.toString()).putLong(KEY_LAST_ID, lastId).commit();
    }
}
