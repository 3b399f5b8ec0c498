package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the cloud messaging client that no registry serves: one push message, read from
 * the extras it was delivered with. Extras under "gcm.notification." make its notification part
 * (its text: "gcm.notification.body"); every other extra (except "from" and the "google." and
 * "gcm." keys) is a data entry.
 */
public class RemoteMessage {
    private static final String NOTIFICATION_PREFIX = "gcm.notification.";

    private final Map<String, String> data = new HashMap<String, String>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        String body = null;
        boolean hasNotification = false;
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                String text = value == null ? null : value.toString();
                if (key.startsWith(NOTIFICATION_PREFIX)) {
                    hasNotification = true;
                    // Only the body is kept; the library's Notification also reads the title and
                    // other notification fields.
                    if (key.equals(NOTIFICATION_PREFIX + "body")) {
                        body = text;
                    }
                } else if (!key.equals("from") && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                    data.put(key, text);
                }
            }
        }
        notification = hasNotification ? new Notification(body) : null;
    }

    /** The data entries (empty when there are none). */
    public Map<String, String> getData() {
        return data;
    }

    /** The notification part, or null when the message has none. */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
