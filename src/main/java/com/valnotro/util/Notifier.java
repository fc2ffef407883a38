/*
 * Reports problems to the user in three ways: a status bar notification that opens the Wi-Fi
 * settings, toasts for SD card and setup problems, and a modal alert whose only button finishes
 * the activity. The network method passes fixed texts and an id to the private sendNotification.
 * That method uses the legacy Notification constructor and setLatestEventInfo.
 */
package com.valnotro.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public class Notifier {

  /**
   * These ids are passed to NotificationManager.notify, and a second notify with the same id
   * replaces the earlier notification rather than adding another.
   */
  private static final int NETWORK_UNAVAILABLE_NOTIF_ID = 4;
  private static final int DEVICE_REG_NEEDED_NOTIF_ID   = 5;
  public static final String NETWORK_NEEDED_TITLE = "Network connectivity needed";
  public static final String APPLICATION_ERROR_TITLE = "Application error";
  public static final String SDCARD_NOT_WRITABLE_MSG = "Unable to write to SD card, make sure your device is not shared via USB mass storage";


  public static void sendNetworkNeededNotification( Context ctx) {
    sendNotification(ctx, 
        "Network access needed", 
        "No network connectivity",
        "Please turn on network", 
        Settings.ACTION_SETTINGS, 
        NETWORK_UNAVAILABLE_NOTIF_ID);
  }

  
  public static void sendSDCardUnavailableNotification( Context ctx) {
    Toast.makeText(ctx, "Unable to open child selection. Please check if the device can access the SD card", Toast.LENGTH_LONG).show();
  }

  
  public static void sendApplicationSetupIssueNotification( Context ctx) {
    Toast.makeText(ctx, "Error, please try restarting your application", Toast.LENGTH_LONG).show();
  }

  /**
   * Generic notification method
   * @param ctx     context of calling method
   * @param tickerText text showing under the notification bar on the screen
   * @param title   bold title within the notification content
   * @param content details within the notification content
   * @param pendingIntentAction not used, the notification always opens the wifi settings
   * @param notificationId notification id
   */
  private static void sendNotification(Context ctx, String tickerText, String title, String content, String pendingIntentAction, int notificationId) {
    String ns = Context.NOTIFICATION_SERVICE;
    NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(ns);

    int icon = android.R.drawable.stat_notify_error;
    long dateTime = System.currentTimeMillis();
    // The time given here is the timestamp shown with the notification, taken when it is sent.
    Notification notification = new Notification(icon, tickerText, dateTime);

    Intent notificationIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
    // With request code 0 and no flags, a later call with an equal intent returns the same
    // PendingIntent.
    PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);

    notification.setLatestEventInfo(ctx, title, content, contentIntent);

    mNotificationManager.notify(notificationId, notification);
  }
  
  public static Dialog createAlertDialog (final Activity activity, String title, String msg) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(title);
    builder.setMessage(msg);
    // Because the dialog cannot be cancelled, back does not dismiss it; the OK button, which
    // finishes the activity, is the only way out.
    builder.setCancelable(false);
    builder
        .setPositiveButton("OK",
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                activity.finish();
              }
            });

    // show() both creates and displays the dialog, and the message view exists only after that, so
    // the lookup below must follow it.
    Dialog dialog = builder.show();

    TextView tv = (TextView) dialog.findViewById(android.R.id.message);
    // center the dialog message text
    tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    return dialog;


  }
  
}
