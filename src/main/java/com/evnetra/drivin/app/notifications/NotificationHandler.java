/*
 * Builds, posts and cancels the app's status notifications, with one kind for each constant of the
 * DrivinNotification enum. Each constant pairs a fixed notification ID with a private builder
 * object. On Android 8.0 and later, a constant first registers the shared low-importance channel
 * and then asks its builder for a Notification tagged with that channel ID. notify posts it under
 * the constant's ID, so a later call replaces the shown notification, and cancel removes it by
 * that same ID. The builders differ in strings, style, priority and whether tapping opens the
 * login screen.
 */
package com.evnetra.drivin.app.notifications;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.activities.LoginActivity;

/**
 * This class holds the different types of notification and their childs.
 * See enum DrivinNotification for the list of all drivin notification types.
 */
public class NotificationHandler {

    /**
     * These IDs are handed to NotificationManager.notify and cancel, so each must differ from the
     * others; two kinds sharing a value would replace or cancel each other's notification.
     */
    private static final int NOTIFICATION_CODE_CHARGER_UNPLUGGED = 200;
    private static final int NOTIFICATION_CODE_NO_ACTIVE_ROUTE = 201;
    private static final int NOTIFICATION_CODE_GPS_SERVICE = 202;
    private static final int NOTIFICATION_CODE_GPS_DISABLED = 203;
    private static final int NOTIFICATION_CODE_ACCOUNT_DELETED = 204;
    private static final int NOTIFICATION_CODE_NOT_AUTHORIZED = 205;
    private static final int NOTIFICATION_CODE_LOCATION_PERMISSIONS_REVOKED = 206;

    /**
     * Each constant exists once per process, so its builder instance, and any pending intent that
     * builder caches, lives as long as the process does.
     */
    public enum DrivinNotification {
        //Dev Note: If you add more DrivinNotifications please be sure all notifications have unique Ids

        GPS_SERVICE(NOTIFICATION_CODE_GPS_SERVICE, new GpsServiceNotificationBuilder()),
        NO_ACTIVE_ROUTE_SELECTED(NOTIFICATION_CODE_NO_ACTIVE_ROUTE, new NoRouteSelectedNotificationBuilder()),
        CHARGER_UNPLUGGED(NOTIFICATION_CODE_CHARGER_UNPLUGGED, new ChargerUnpluggedNotificationBuilder()),
        GPS_DISABLED(NOTIFICATION_CODE_GPS_DISABLED, new GpsDisabledNotificationBuilder()),
        ACCOUNT_DELETED(NOTIFICATION_CODE_ACCOUNT_DELETED, new AccountDeletedNotificationBuilder()),
        INVALID_CREDENTIALS(NOTIFICATION_CODE_NOT_AUTHORIZED, new CredentialsInvalidNotificationBuilder()),
        LOCATION_PERMISSIONS_REVOKED(NOTIFICATION_CODE_LOCATION_PERMISSIONS_REVOKED, new PermissionsRevokedNotificationBuilder());

        /**
         * Every kind uses this one channel. On Android 8.0 and later notifications are filed under
         * it, while on older versions NotificationCompat ignores the ID.
         */
        private static final String NOTIFICATION_CHANNEL_ID = "my_channel";

        private int mNotificationId;
        private NotificationBuilder mNotificationBuilder;

        DrivinNotification(int notificationId, NotificationBuilder notificationBuilder) {
            mNotificationId = notificationId;
            mNotificationBuilder = notificationBuilder;
        }

        public int getNotificationId() {
            return mNotificationId;
        }

        /**
         * Returns a freshly built notification without posting it. The channel is still registered
         * first, so the result is ready to be posted on Android 8.0 and later.
         */
        public Notification getNewNotification(Context context) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // If on Oreo then notification channel must be created before a notification is sent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createChannel(notificationManager);
            }
            return mNotificationBuilder.buildNotification(context, NOTIFICATION_CHANNEL_ID);
        }

        /**
         * The annotation only tells lint that API 26 classes are used here. The runtime version
         * check inside is what keeps older devices from calling the NotificationChannel methods.
         */
        @TargetApi(26)
        private void createChannel(NotificationManager notificationManager) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Low importance shows the notification in the shade without playing a sound.
                int importance = NotificationManager.IMPORTANCE_LOW;

                NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "My Notifications", importance);
                mChannel.setDescription("Channel description");
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                //Set vibration pattern to 0 so there's no vibration sent when notifications are received
                mChannel.setVibrationPattern(new long[]{0});
                mChannel.enableVibration(false);
                // Calling this again with the same channel ID does not add a second channel, which
                // lets notify and getNewNotification run it on every call.
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        /**
         * Registers the channel, builds a new notification and posts it under this constant's ID.
         * If a notification with that ID is already shown, it is updated in place rather than
         * duplicated.
         */
        public void notify(Context context) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // If on Oreo then notification channel must be created before a notification is sent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createChannel(notificationManager);
            }

            notificationManager.notify(mNotificationId, mNotificationBuilder.buildNotification(context, NOTIFICATION_CHANNEL_ID));
        }

        /**
         * Removes only this kind's notification by its ID; if none is shown, the call has no
         * effect.
         */
        public void cancel(Context context) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(mNotificationId);
        }
    }

    /**
     * Each enum constant delegates to one of these. It is given the channel ID, so the builder
     * does not deal with channel creation itself.
     */
    private interface NotificationBuilder {
        Notification buildNotification(Context context, String notificationChannelId);
    }

    /**
     * Plain text notification. The single zero vibration pattern stops pre-Oreo devices from
     * vibrating, since channel settings do not apply there.
     */
    private static class GpsServiceNotificationBuilder implements NotificationBuilder {
        @Override
        public Notification buildNotification(Context context, String notificationChannelId) {
            return new NotificationCompat.Builder(context, notificationChannelId)
                    .setContentTitle(context.getString(R.string.notification_gps_service_title))
                    .setContentText(context.getString(R.string.notification_gps_service_content))
                    .setSmallIcon(R.drawable.notification_small_icon)
                    .setVibrate(new long[]{0})
                    .build();
        }
    }

    /**
     * Body text is set only through BigTextStyle and shown in the expanded view. Maximum priority
     * takes effect before Android 8.0; from then on the channel's importance governs instead.
     */
    private static class GpsDisabledNotificationBuilder implements NotificationBuilder {
        @Override
        public Notification buildNotification(Context context, String notificationChannelId) {
            return new NotificationCompat.Builder(context, notificationChannelId)
                    .setContentTitle(context.getString(R.string.notification_gps_service_title))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notification_gps_disabled)))
                    .setSmallIcon(R.drawable.notification_small_icon)
                    .setPriority(Notification.PRIORITY_MAX)
                    .build();
        }
    }

    private static class ChargerUnpluggedNotificationBuilder implements NotificationBuilder {
        /**
         * Built on the first call and reused afterwards, so later calls use their context only for
         * the notification and not for the tap action.
         */
        private PendingIntent mPendingIntent = null;
        @Override
        public Notification buildNotification(Context context, String notificationChannelId) {

            //Keep an instance of the pending intent so it is only created once
            if(mPendingIntent == null) {
                // Tapping the notification starts the login screen with the main action and
                // launcher category, the same shape of intent a home-screen launch sends.
                Intent notificationIntent = LoginActivity.getIntent(context);
                notificationIntent.setAction(Intent.ACTION_MAIN);
                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                // The same request code is used by NoRouteSelectedNotificationBuilder. Because the
                // flags are 0 and carry no update flag, a matching existing pending intent is
                // returned unchanged.
                mPendingIntent = PendingIntent.getActivity(context, NotificationHandler.MAIN_ACTIVITY_REQUEST_CODE, notificationIntent, 0);
            }

            // The message is set as collapsed content text and again as BigTextStyle text, so a
            // long warning wraps when the notification is expanded.
            return new NotificationCompat.Builder(context, notificationChannelId)
                    .setContentTitle(context.getString(R.string.notification_drivin_monitoring_service))
                    .setContentText(context.getString(R.string.notification_warning_charger_unplugged))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notification_warning_charger_unplugged)))
                    .setSmallIcon(R.drawable.notification_small_icon)
                    .setContentIntent(mPendingIntent)
                    .build();
        }
    }

    /**
     * Same structure as the charger builder, with its own cached pending intent and a different
     * warning text.
     */
    private static class NoRouteSelectedNotificationBuilder implements NotificationBuilder {
        private PendingIntent mPendingIntent = null;

        @Override
        public Notification buildNotification(Context context, String notificationChannelId) {
            if(mPendingIntent == null) {
                Intent notificationIntent = LoginActivity.getIntent(context);
                notificationIntent.setAction(Intent.ACTION_MAIN);
                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                mPendingIntent = PendingIntent.getActivity(context, NotificationHandler.MAIN_ACTIVITY_REQUEST_CODE, notificationIntent, 0);
            }

            return new NotificationCompat.Builder(context, notificationChannelId)
                    .setContentTitle(context.getString(R.string.notification_drivin_monitoring_service))
                    .setContentText(context.getString(R.string.notification_warning_no_active_route_selected))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notification_warning_no_active_route_selected)))
                    .setSmallIcon(R.drawable.notification_small_icon)
                    .setContentIntent(mPendingIntent)
                    .build();
        }
    }

    /**
     * The account, credentials and permission builders share one layout: the GPS service title,
     * the specific message as both collapsed and expanded text, and maximum priority for devices
     * before Android 8.0.
     */
    private static class AccountDeletedNotificationBuilder implements NotificationBuilder {

        @Override
        public Notification buildNotification(Context context, String notificationChannelId) {
            return new NotificationCompat.Builder(context, notificationChannelId)
                    .setContentTitle(context.getString(R.string.notification_gps_service_title))
                    .setContentText(context.getString(R.string.notification_warning_account_deleted))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notification_warning_account_deleted)))
                    .setSmallIcon(R.drawable.notification_small_icon)
                    .setPriority(Notification.PRIORITY_MAX)
                    .build();
        }
    }

    private static class CredentialsInvalidNotificationBuilder implements NotificationBuilder {

        @Override
        public Notification buildNotification(Context context, String notificationChannelId) {
            return new NotificationCompat.Builder(context, notificationChannelId)
                    .setContentTitle(context.getString(R.string.notification_gps_service_title))
                    .setContentText(context.getString(R.string.notification_not_authorized))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notification_not_authorized)))
                    .setSmallIcon(R.drawable.notification_small_icon)
                    .setPriority(Notification.PRIORITY_MAX)
                    .build();
        }
    }

    private static class PermissionsRevokedNotificationBuilder implements NotificationBuilder {

        @Override
        public Notification buildNotification(Context context, String notificationChannelId) {
            return new NotificationCompat.Builder(context, notificationChannelId)
                    .setContentTitle(context.getString(R.string.notification_gps_service_title))
                    .setContentText(context.getString(R.string.notification_permissions_revoked))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notification_permissions_revoked)))
                    .setSmallIcon(R.drawable.notification_small_icon)
                    .setPriority(Notification.PRIORITY_MAX)
                    .build();

        }
    }

    /**
     * Request code passed to PendingIntent.getActivity by both builders that open the login
     * screen. Declaring it after the nested classes is legal because it is a static field read
     * inside methods.
     */
    private static final int MAIN_ACTIVITY_REQUEST_CODE = 300;

}
