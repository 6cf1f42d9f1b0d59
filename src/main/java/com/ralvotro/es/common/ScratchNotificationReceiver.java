/*
 * Posts a local notification when a broadcast arrives, showing the message extra under the app
 * name. Tapping it starts SplashActivity with the MenuBranchID extra passed on as "scratch". On
 * Android 8.0 and later a notification channel is created first and its id is handed to the
 * builder, and each notification gets the next id from a counter shared across the process.
 */
package com.ralvotro.es.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.ralvotro.es.R;
import com.ralvotro.es.SplashActivity;

/**
 * Local notification
 */
public class ScratchNotificationReceiver extends BroadcastReceiver
{
    /**
     * Static, so shared by all receiver instances; it restarts from 0 with the process. Distinct
     * ids stop a new notification from replacing one still shown under the same id.
     */
    private static int sId = 0;

    synchronized private int getNewId() {
        return ++sId;
    }

    /**
     *  Local notification call
     *
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        // 0 when the sender put no MenuBranchID extra.
        int branchID = intent.getIntExtra("MenuBranchID", 0);

        Intent launchIntent = new Intent(context.getApplicationContext(), SplashActivity.class);
        launchIntent.putExtra("scratch", branchID);
        // Request code 0 and the same target mean every notification maps to one PendingIntent
        // slot; FLAG_CANCEL_CURRENT drops the old one so the newest extras are used. An explicit
        // mutability flag is required when targeting Android 12 and later.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

        // Null below Android 8.0, where the builder does not use a channel.
        String channelId = createNotificationChannel(context);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);

        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setTicker(message);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setContentTitle(context.getString(R.string.app_name));
        notificationBuilder.setContentText(message);
        notificationBuilder.setLargeIcon(bmp);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
        notificationBuilder.setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(getNewId(), notificationBuilder.build());
        }
    }

    /**
     * Notification channel
     *
     * @param context : context
     * @return channel id
     */
    private String createNotificationChannel(Context context) {
        String channelId = null;

        // The system keeps one channel per id, so creating it again on every notification adds no
        // second channel and only updates its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            channelId = "Channel_id";
            NotificationChannel channel = new NotificationChannel(channelId, "MailMembers", importance);
            channel.setDescription("MailMembers Alert");
            channel.enableVibration(true);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
        return channelId;
    }
}
