/*
 * Stand-in for Firebase's RemoteMessage (firebase-messaging, not served by any registry reached
 * here): a push message made from a start intent's extras. Its data holds the string extras; its
 * notification part is there when the extras carry gcm.n.title, gcm.n.body or gcm.n.sound.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data = new HashMap<>();

    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String) {
                data.put(key, (String) value);
            }
        }
        boolean hasNotification = data.containsKey("gcm.n.title") || data.containsKey("gcm.n.body") || data.containsKey("gcm.n.sound");
        notification = hasNotification ? new Notification(data.get("gcm.n.title"), data.get("gcm.n.body"), data.get("gcm.n.sound")) : null;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String title;
        private final String body;
        private final String sound;

        Notification(String title, String body, String sound) {
            this.title = title;
            this.body = body;
            this.sound = sound;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getSound() {
            return sound;
        }
    }
}
