package com.telviro.hypercube;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.util.List;

/**
 * Receives the alarms set by Utils.ScheduleNotification and turns the extras put there into a
 * notification.
 */
public class LocalNotificationsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle notifData = intent.getExtras();
        int id = notifData.getInt("id");
        String title = notifData.getString("title");
        String body = notifData.getString("body");
        int priority = notifData.getInt("priority");
        String color = notifData.getString("color");
        boolean vibrate = notifData.getBoolean("vibrate");
        boolean ring = notifData.getBoolean("ring");
        boolean notifyForeground = notifData.getBoolean("notifyForeground");
        int iconId = notifData.getInt("iconId");

        // When notifyForeground is false, nothing is shown if this app owns the top activity of
        // the most recent task.
        if (!notifyForeground) {
            ActivityManager am = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am
                    .getRunningTasks(1);

            if (!taskInfo.isEmpty()) {
                ComponentName componentInfo = taskInfo.get(0).topActivity;
                if (componentInfo.getPackageName().equals(context.getPackageName())) {
                    Utils.Debug("App is in foreground : Cancel notification");
                    return;
                }
            }
            else{
                Utils.Debug("App not in foreground : run notification");
            }
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launchIntent.putExtra("id", id);

        // Request code id keeps one PendingIntent per notification. FLAG_CANCEL_CURRENT replaces
        // an older one with the same id, so the "id" extra is always the current one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(iconId)
                .setColor(Utils.ParseColor(color))
                .setPriority(priority)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body));

        if(vibrate){
            mBuilder.setVibrate(new long[]{250,500,250,500});
        }
        else{
            mBuilder.setVibrate(new long[0]);
        }

        if(ring){
            mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        }
        else{
            // setDefaults replaces every default, so the ring branch gets sound without default
            // lights and the other gets lights without sound.
            mBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
        }

        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setAutoCancel(true);

        // Posting again with the same id replaces a notification that is still shown.
        notificationManager.notify(id, mBuilder.build());
        Utils.Debug("Trigger notification : " + id);
    }

}
