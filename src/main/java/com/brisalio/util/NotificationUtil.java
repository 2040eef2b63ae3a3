package com.brisalio.util;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.common.base.Strings;

import javax.annotation.Nullable;

/**
 * Utility methods to help create and show notifications.
 */
public class NotificationUtil {

  /**
   * Android keys channels by ID. Changing an ID creates a separate channel, and the user's
   * settings stay with the old one.
   */
  public static final String MAIN_NOTIFICATION_CHANNEL_ID = "1028309";
  public static final String SILENT_NOTIFICATION_CHANNEL_ID = "1028310";
  private static final String MAIN_NOTIFICATION_CHANNEL_NAME = "Main Notifications";
  private static final String SILENT_NOTIFICATION_CHANNEL_NAME = "Low priority Notifications";

  /**
   * Incremented for every notification shown so a new one doesn't replace the last. It restarts at
   * 0 with the process, so IDs repeat after a restart.
   */
  private static int notificationID = 0;

  /**
   * Creates all the notification channels on the device.
   * Nothing happens for Android versions prior to API O.
   * @param context context to pass to the notification manager
   */
  public static void createNotificationChannels(Context context) {
    createMainNotificationChannel(context);
    createLowPriorityNotificationChannel(context);
  }

  /**
   * Create the main channel on which notifications are rendered on the device when the user receives them.
   * Nothing happens for Android versions prior to API O.
   */
  public static void createMainNotificationChannel(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      createNotificationChannel(
          context,
          MAIN_NOTIFICATION_CHANNEL_NAME,
          MAIN_NOTIFICATION_CHANNEL_ID,
          NotificationManager.IMPORTANCE_HIGH,
          false,
          ""
      );
    }
  }

  /**
   * Create a low priority notification channel on which notifications are rendered on the device when the
   * user receives them. Nothing happens for Android versions prior to API O.
   */
  public static void createLowPriorityNotificationChannel(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      createNotificationChannel(
          context,
          SILENT_NOTIFICATION_CHANNEL_NAME,
          SILENT_NOTIFICATION_CHANNEL_ID,
          NotificationManager.IMPORTANCE_LOW,
          true,
          ""
      );
    }
  }

  /**
   * Creates a notification channel to show the notification with in Android Oreo and above.
   */
  private static void createNotificationChannel(Context context, String name, String id, int importance,
                                         boolean disableSound, String description) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      // Notification channels are only needed in O and above.
      return;
    }

    // Once a channel exists, Android keeps its original importance and sound even if it is created
    // again with other values.
    NotificationChannel channel = new NotificationChannel(id, name, importance);
    if (!Strings.isNullOrEmpty(description)) {
      channel.setDescription(description);
    }

    if (disableSound) {
      // Clearing the sound makes this channel silent.
      channel.setSound(null, null);
    }

    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
    if (notificationManager != null) {
      notificationManager.createNotificationChannel(channel);
    } else {
      TristanLogger.log("Could not create Notification Channel");
    }
  }

  /**
   * Show a notification in the notification drawer.
   *
   * @param context         Calling context
   * @param activityClass   An optional activity to bring up if they activate the notification.
   * @param iconId          The icon to show with the notification.
   * @param title           The optional title of the notification.
   * @param content         The text content of the notification.
   * @param channelId       The id of the channel on the device to render the notification.
   */
  public static void showNotification(Context context, String channelId, @Nullable Class<? extends Activity> activityClass, int iconId, @Nullable String title, String content) {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
        .setAutoCancel(true)
        .setSmallIcon(iconId)
        .setContentText(content)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT);

    if (activityClass != null) {
      Intent intent = new Intent(context, activityClass);
      final PendingIntent pendingIntent;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // FLAG_IMMUTABLE exists only from API 23, so older versions pass no flags. Request code 0
        // and an equal intent mean all notifications for one activity share one PendingIntent.
        pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
      } else {
        pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
      }
      builder.setContentIntent(pendingIntent);
    }

    if (title != null) {
      builder.setContentTitle(title);
    }

    // Post-increment, so the first notification gets ID 0.
    NotificationManagerCompat.from(context).notify(notificationID++, builder.build());
  }
}
