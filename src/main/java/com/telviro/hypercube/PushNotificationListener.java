/*
 * Turns each incoming Firebase message into a status-bar notification. Settings are layered:
 * hard-coded defaults first, then string resources, then keys in the message's data map, so a
 * payload value wins over a resource and a resource wins over a default. Unless foreground
 * notifying is on, the message is dropped when one of the app's own activities is on top. Tapping
 * the notification opens the Unity activity, and every push posts under one fixed id, so it
 * replaces any earlier push notification still showing.
 */
package com.telviro.hypercube;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;
import java.util.Map;

import telviro.com.hypercubeplugin.R;

public class PushNotificationListener extends FirebaseMessagingService
{
    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Builds and shows a notification from the push notification payload
     */
    private void PrintPushNotification(RemoteMessage remoteMessage)
    {
        // These defaults apply when neither a resource nor the payload supplies a value.
        // smallIconId stays -1 only if the icon lookup below throws, and in that case no small
        // icon is set.
        String title = "Some Title"; //Default Title
        String message = "Some message"; //Default Message
        String smallIcon = "notif_icon"; //Default SmallIcon File Name
        int smallIconId = -1; //Default icon id
        String iconBgColor = "ffffff"; //Default BgColor
        boolean vibrate = false;
        boolean ring = false;
        boolean notifyOnForeGround = false;

        // Each resource is read in its own try, so a missing one only logs and keeps its default
        // without affecting the others. Boolean.parseBoolean gives true only for "true" in any
        // letter case; any other text gives false.
        try
        {
            iconBgColor = getResources().getString(R.string.push_notif_icon_bg_color);
        }
        catch (Exception e)
        {
            Utils.Debug("push_notif_icon_bg_color not found in res/values/values.xml");
        }

        try
        {
            notifyOnForeGround = Boolean.parseBoolean(getResources().getString(R.string.push_notif_notifyOnForeGround));
        }
        catch (Exception e)
        {
            Utils.Debug("push_notif_notifyOnForeGround not found in res/values/values.xml");
        }

        try
        {
            vibrate = Boolean.parseBoolean(getResources().getString(R.string.push_notif_vibrate));
        }
        catch (Exception e)
        {
            Utils.Debug("push_notif_vibrate not found in res/values/values.xml");
        }

        try
        {
            ring = Boolean.parseBoolean(getResources().getString(R.string.push_notif_ring));
        }
        catch (Exception e)
        {
            Utils.Debug("push_notif_ring not found in res/values/values.xml");
        }

        if(remoteMessage != null)
        {
            if(remoteMessage.getData() != null)
            {
                // A payload key overrides the resource value even when its text is not a boolean:
                // "vibrationOn":"yes" parses to false rather than keeping the resource setting.
                // Keys that are absent leave the earlier values in place.
                Map<String, String> data = remoteMessage.getData();

                if(data.containsKey("title"))
                    title = data.get("title");

                if(data.containsKey("message"))
                    message = data.get("message");

                if(data.containsKey("smallIcon"))
                    smallIcon = data.get("smallIcon");

                if(data.containsKey("iconBgColor"))
                    iconBgColor = data.get("iconBgColor");

                if(data.containsKey("vibrationOn"))
                    vibrate = Boolean.parseBoolean(data.get("vibrationOn"));

                if(data.containsKey("soundOn"))
                    ring = Boolean.parseBoolean(data.get("soundOn"));

                if(data.containsKey("notifyOnForeGround"))
                    notifyOnForeGround = Boolean.parseBoolean(data.get("notifyOnForeGround"));
            }
            else
            {
                Utils.Debug("Push notification json data is missing");
            }
        }
        else
        {
            Utils.Debug("Push notification payload is missing");
        }

        try
        {
            // getIdentifier returns 0 when no drawable has that name. For example, a payload
            // naming "star" with no such drawable falls through to the next lookup.
            smallIconId = getResources().getIdentifier(smallIcon, "drawable", getPackageName());
            if (smallIconId == 0) // no such drawable: the default icon, else the app's own
                smallIconId = getResources().getIdentifier("notif_icon", "drawable", getPackageName());
            if (smallIconId == 0)
                smallIconId = getApplicationInfo().icon;
        }
        catch (Exception e)
        {
            Utils.Debug(smallIcon + "not found in res/drawables");
        }

        if(!notifyOnForeGround)
        {
            // getRunningTasks(1) asks only for the top task. If its top activity belongs to this
            // package, the method returns before building anything, so nothing is shown. An empty
            // list is treated as background.
            ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am
                    .getRunningTasks(1);

            if (!taskInfo.isEmpty()) {
                ComponentName componentInfo = taskInfo.get(0).topActivity;
                if (componentInfo.getPackageName().equals(this.getPackageName())) {
                    Utils.Debug("App is in foreground : Cancel push notification");
                    return;
                }
            }
            Utils.Debug("App not in foreground : run push notification");
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

        if(smallIconId != -1)
        {
            mBuilder.setSmallIcon(smallIconId);
        }

        mBuilder.setColor(Utils.ParseColor(iconBgColor));
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        if(vibrate){
            Utils.Debug("Should vibrate");
            // The pattern is in milliseconds and alternates waiting and vibrating: wait 250,
            // vibrate 500, pause 250, vibrate 500. The empty array in the other branch sets no
            // pattern.
            mBuilder.setVibrate(new long[]{250,500,250,500});
        }
        else{
            Utils.Debug("Should not vibrate");
            mBuilder.setVibrate(new long[0]);
        }

        if(ring){
            Utils.Debug("Should ring");
            // setDefaults replaces the whole defaults set. The ring branch therefore enables only
            // the default sound, and the silent branch only the default lights.
            mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        }
        else{
            Utils.Debug("Should not ring");
            mBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
        }

        //triggering activity
        Intent launchIntent = new Intent(this, UnityPlayerActivity.class);
        // CLEAR_TOP brings an existing Unity activity forward and closes any activities above it,
        // instead of stacking a new one.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets this pending intent fire only once. Its request code equals the
        // notification id used below.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, -666, launchIntent, PendingIntent.FLAG_ONE_SHOT);

        //creating notification manager and showing notification
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder.setContentIntent(pendingIntent);
        // Auto-cancel removes the notification once the user taps it.
        mBuilder.setAutoCancel(true);

        // Every push uses the same id, so a new one replaces the notification still shown instead
        // of adding another.
        notificationManager.notify(-666, mBuilder.build());

        Utils.Debug(String.format("Print Push Notification with title : %s and message : %s", title, message));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // Every received message goes to the builder. A message with no recognised data keys shows
        // the default title and message.
        PrintPushNotification(remoteMessage);
    }
}
