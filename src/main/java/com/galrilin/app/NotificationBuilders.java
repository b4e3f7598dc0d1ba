/*
 * Static factory that returns a platform Notification.Builder for the given context and channel
 * id.
 */
package com.galrilin.app;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationBuilders {
    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
