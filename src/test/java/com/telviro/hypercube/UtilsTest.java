package com.telviro.hypercube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private Activity game;
    private Utils utils;
    private NotificationManager notifications;

    @Before
    public void startUnity() {
        // Utils.instance is static and so outlives the previous test; without this, start would
        // keep the fragment of an older activity, as the first test shows a second start does.
        Utils.instance = null;
        game = Robolectric.setupActivity(UnityPlayerActivity.class);
        Utils.start(true);
        // Runs the queued main-thread work, such as a committed fragment transaction, before
        // Utils.instance is read.
        ShadowLooper.idleMainLooper();
        utils = Utils.instance;
        notifications = (NotificationManager) game.getSystemService(Activity.NOTIFICATION_SERVICE);
    }

    /**
     * Gives ActivityManager a task list whose top activity is the game, so code that asks for
     * running tasks sees the game in the foreground.
     */
    private void bringTheGameToTheFront() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(game, UnityPlayerActivity.class);
        shadowOf((ActivityManager) game.getSystemService(Activity.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
    }

    private String lastUnityMessage() {
        // The last "Unity" log is the last message sent to the game, written as
        // "Object.method(message)"; with no such log, get(-1) throws.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        return logs.get(logs.size() - 1).msg;
    }

    /**
     * A notification that vibrates and does not ring
     */
    private void assertPosted(int id, String title, String text, int color) {
        Notification notification = shadowOf(notifications).getNotification(id);
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(color, notification.color);
        // In this pattern the first value is a delay and the rest alternate: wait 250 ms, vibrate
        // 500, pause 250, vibrate 500.
        assertArrayEquals(new long[]{250, 500, 250, 500}, notification.vibrate);
        // Equality, not a bit test: DEFAULT_SOUND and DEFAULT_VIBRATE must both be off, so
        // vibration comes only from the pattern above.
        assertEquals(Notification.DEFAULT_LIGHTS, notification.defaults);
    }

    @Test
    public void startAddsTheFragmentToUnitysActivityOnce() {
        assertSame(utils, game.getFragmentManager().findFragmentByTag("Utils"));
        // A second start must neither replace the fragment nor add another; with false, Debug must
        // write nothing under "Hypercube_AN".
        Utils.start(false);
        assertSame(utils, Utils.instance);
        Utils.Debug("quiet now");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Hypercube_AN"))
            assertFalse(item.msg.equals("quiet now"));
    }

    @Test
    public void permissionsAreCheckedAndTheAnswerReachesUnity() throws Exception {
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(utils.CheckPermission(Manifest.permission.CAMERA));
        assertFalse(utils.CheckPermission(Manifest.permission.RECORD_AUDIO));
        // An empty permission name counts as not granted.
        assertFalse(utils.CheckPermission(""));

        utils.AskForPermission(new String[0], 6, "Game", "OnPermissions");
        // An empty list must start no permission request at all.
        assertNull(shadowOf(game).getNextStartedActivityForResult());

        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        utils.AskForPermission(asked, 7, "Game", "OnPermissions");
        // The permission request goes out as an activity started for a result; handing that same
        // intent back with receiveResult delivers the answer to the code that asked.
        Intent request = shadowOf(game).getNextStartedActivityForResult().intent;
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{0, -1});
        shadowOf(game).receiveResult(request, Activity.RESULT_OK, answer);
        String message = lastUnityMessage();
        assertTrue(message.startsWith("Game.OnPermissions("));
        // 19 is the length of "Game.OnPermissions(" (4 + 1 + 13 + 1); the last character, ")", is
        // dropped as well, which leaves the JSON object.
        JSONObject results = new JSONObject(message.substring(19, message.length() - 1));
        assertEquals("0", results.getString(Manifest.permission.CAMERA));
        assertEquals("-1", results.getString(Manifest.permission.RECORD_AUDIO));
    }

    @Test
    public void aScheduledNotificationIsPostedWhenItsAlarmFires() throws Exception {
        AlarmManager alarms = (AlarmManager) game.getSystemService(Activity.ALARM_SERVICE);
        utils.ScheduleNotification(5, "Lives", "Your lives are full", 60, "ff0000", 1, true, false, true, false);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // 60 seconds gives 60000 ms from now; the 5 s tolerance covers the time spent between
        // scheduling and this check.
        assertEquals(System.currentTimeMillis() + 60000, alarm.triggerAtTime, 5000);

        // The intent saved in the alarm's PendingIntent is what would fire, so passing it straight
        // to the receiver acts as the alarm going off.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new LocalNotificationsReceiver().onReceive(game, fired);
        // "ff0000" becomes 0xffff0000: the RGB hex gets a full alpha byte.
        assertPosted(5, "Lives", "Your lives are full", 0xffff0000);

        notifications.cancelAll();
        bringTheGameToTheFront();
        new LocalNotificationsReceiver().onReceive(game, fired);
        // With the game in front, the same alarm posts nothing.
        assertNull(shadowOf(notifications).getNotification(5));
        // The notifyForeground extra overrides that, and the notification still only vibrates.
        new LocalNotificationsReceiver().onReceive(game, fired.putExtra("notifyForeground", true));
        assertEquals(Notification.DEFAULT_LIGHTS, shadowOf(notifications).getNotification(5).defaults);

        utils.CancelLocalNotification(5);
        // Cancelling by id must also remove the pending alarm, not only a posted notification.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void shareSendsTextOrAScreenshot() throws Exception {
        utils.Share("Share", "I scored 300", null, "hypercube");
        // The send intent is wrapped in a chooser, which carries it in EXTRA_INTENT.
        Intent sent = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", sent.getType());
        assertEquals("I scored 300", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Any PNG bytes will do; the app's own notification icon is used.
        byte[] screenshot = Files.readAllBytes(new File("src/main/res/drawable/notif_icon.png").toPath());
        utils.Share("Share", null, screenshot, "hypercube");
        sent = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", sent.getType());
        // The image is written to the cache as images/image.png and shared as a content URI
        // through the app's FileProvider authority.
        assertEquals(Uri.parse("content://com.telviro.hypercube.fileprovider/images/image.png"), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new File(game.getCacheDir(), "images/image.png").length() > 0);

        utils.Share("Share", null, null, "hypercube");
        // With neither text nor image, nothing is started.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void deviceInfoIsPassedOn() {
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(game).getId(), utils.GetAdvertiserID());
        assertTrue(utils.GetMacAdress().matches("([0-9a-f]{2}:){5}[0-9a-f]{2}"));
        Locale.setDefault(Locale.GERMANY);
        assertEquals("de", utils.GetLanguageCode());
        // The language name is given in the language itself, so German gives "Deutsch".
        assertEquals("Deutsch", utils.GetLanguageName());
    }

    @Test
    public void theNotificationTokenIsFirebases() {
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, utils.GetNotificationToken());
        Robolectric.setupService(NotificationTokenListener.class).onTokenRefresh();
        // onTokenRefresh must copy the current token into the static NotificationToken.
        assertEquals(token, NotificationTokenListener.NotificationToken);
    }

    @Test
    public void aPushMessageIsShownWithTheDefaultsItLacks() {
        PushNotificationListener service = Robolectric.setupService(PushNotificationListener.class);
        Map<String, String> data = new HashMap<String, String>();
        data.put("title", "Sale");
        data.put("message", "Gems at half price");
        // The data holds only a title and a message, so id, colour and the no-sound setting come
        // from defaults.
        service.onMessageReceived(new RemoteMessage(data));
        // Push notifications use the fixed id -666, and 0xff1565c0 is the colour used when
        // iconBgColor is missing.
        assertPosted(-666, "Sale", "Gems at half price", 0xff1565c0);

        notifications.cancelAll();
        bringTheGameToTheFront();
        service.onMessageReceived(new RemoteMessage(data));
        // As with alarms, nothing is posted while the game is in front.
        assertNull(shadowOf(notifications).getNotification(-666));
        // The key is spelled "notifyOnForeGround" here, unlike the alarm's "notifyForeground"
        // extra.
        data.put("notifyOnForeGround", "true");
        data.put("soundOn", "true");
        data.put("smallIcon", "no_such_icon");
        data.put("iconBgColor", "#ff8800");
        service.onMessageReceived(new RemoteMessage(data));
        Notification notification = shadowOf(notifications).getNotification(-666);
        // With soundOn, defaults is exactly DEFAULT_SOUND, so the lights bit is off.
        assertEquals(Notification.DEFAULT_SOUND, notification.defaults);
        assertEquals(0xffff8800, notification.color);
        // An icon name with no drawable falls back to notif_icon.
        assertEquals(game.getResources().getIdentifier("notif_icon", "drawable", game.getPackageName()), notification.getSmallIcon().getResId());
    }
}
