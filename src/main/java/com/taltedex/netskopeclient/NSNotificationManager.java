/*
 * Builds and caches the single ongoing, minimum-priority notification that a foreground service
 * shows, creating its notification channel first. getForegroundNotification creates it lazily;
 * getChannelId returns null until that first creation has succeeded. When the channel cannot be
 * created, the notification stays null and creation is tried again on the next call. The context
 * is taken from NSApplication when the class is initialized, so that instance must exist before
 * any member here is first used.
 */
package com.taltedex.netskopeclient;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class NSNotificationManager {
    /**
     * Resolved once at class initialization, so NSApplication.getInstance() must already return an
     * instance at that point.
     */
    private static Context ctx = NSApplication.getInstance().getApplicationContext();
    private static Notification foregroundNotification;
    private static String channelId = null;
    /**
     * Fixed value; nothing in this class changes it.
     */
    private static int notificationId = 21002100;

    /**
     * May return null when the channel could not be created, and the next call then tries again.
     */
    public static Notification getForegroundNotification() {
        if (foregroundNotification == null)
            createForegroundNotification();
        return foregroundNotification;
    }

    public static int getNotificationId() {
        return notificationId;
    }

    public static String getChannelId() {
        return channelId;
    }

    /**
     * Returns false and leaves foregroundNotification null when the channel id is empty.
     * getForegroundNotification ignores this return value and checks the field instead.
     */
    private static boolean createForegroundNotification() {
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // The channel must be registered first, because the builder refers to it by id.
        channelId = createNotificationChannel();
        if (TextUtils.isEmpty(channelId))
            return false;
        // Taltedex agent foreground service main notification
        foregroundNotification = new NotificationCompat.Builder(ctx, channelId)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        return true;
    }

    /**
     * Returns "" when NOTIFICATION_SERVICE is unavailable, which the caller treats as failure.
     * Registering the same id again later does not create a second channel on Android.
     */
    private static String createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return "";
        String channelId = "Taltedex_agent_service_channelid";
        String channelName = "Taltedex Agent Foreground Service";
        NotificationChannel channel = new NotificationChannel(
                channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        // Replaces the IMPORTANCE_HIGH given to the constructor before registration, so the
        // channel is created with IMPORTANCE_NONE.
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.setShowBadge(false);
        notificationManager.createNotificationChannel(channel);
        return channelId;
    }

    /**
     * Returns false both when notifications are disabled and when the query throws. In the second
     * case only the exception message is logged.
     */
    public static boolean isNotificationEnabled() {
        boolean notificationEnabled = false;
        try {
            notificationEnabled = NotificationManagerCompat.from(NSApplication.getInstance().
                    getApplicationContext()).areNotificationsEnabled();
        }
        catch(Exception e) {
            NSLogger.i("failed to find notification enabled status:" + e.getMessage());
        }
        return notificationEnabled;
    }

}
