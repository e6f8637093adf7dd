/*
 * Bridges Unity C# calls to Android services through a single headless Fragment that start()
 * attaches to Unity's current activity. The fragment is retained across configuration changes and
 * captures the activity and application context in onCreate, and the methods that use them work
 * only after that has run. It handles runtime permission requests, whose results go back to a
 * Unity object through UnitySendMessage. It also schedules local notifications delivered to
 * LocalNotificationsReceiver, shares text and a PNG screenshot, and looks up the advertising id,
 * language and push token. The static Debug method is the logging gate for the whole plugin.
 */
package com.telviro.hypercube;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class Utils extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Singleton created by start(). Debug also reads it to tell whether start() has run.
     */
    public static Utils instance = null;

    private Activity _unityActivity;
    /**
     * Unity object and method that receive the next permission result. They are set per request
     * and cleared once a result is delivered or the request fails.
     */
    private String _unityCallbackGO;
    private String _unityCallbackFnc;
    private Context _appContext;
    /**
     * Request code of the latest permission request. Results carrying any other code are ignored.
     */
    private static int _reqCode;

    private static boolean _debugEnabled;
    private static final String DEBUG_TAG = "Hypercube_AN";

    public static void Debug(String message) {
        // Before start() creates the instance, every message is logged regardless of the flag;
        // after that, only when debugging was enabled.
        if (instance == null || _debugEnabled) {
            Log.i(DEBUG_TAG, message);
        }
    }

    public static void start(boolean debugEnabled) {
        // Repeated calls add no second fragment and only update the debug flag. commit() is
        // asynchronous, so onCreate, and with it the activity fields, runs later rather than
        // before start() returns.
        if (instance == null) {
            instance = new Utils();
            UnityPlayer.currentActivity.getFragmentManager()
                    .beginTransaction().add(instance, "Utils").commit();
            _debugEnabled = debugEnabled;
        } else {
            _debugEnabled = debugEnabled;
        }

        if (_debugEnabled) {
            Log.i(DEBUG_TAG, "Initialization Complete");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps this object and its callback fields when the activity is
        // recreated, for example on rotation.
        setRetainInstance(true);

        _unityActivity = getActivity();
        _appContext = _unityActivity.getApplicationContext();
    }

    /**
     * Permissions
     */

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // Results for any code other than the last one passed to AskForPermission are logged and
        // dropped.
        if (requestCode == _reqCode) {
            Utils.Debug("Received callback for permission requests");

            // Grant results are paired with permissions by index and sent as strings. With the
            // standard PackageManager constants, a granted camera request becomes
            // {"android.permission.CAMERA":"0"}, and a denied one carries "-1".
            Map<String, String> permissionsResult = new HashMap<String, String>(permissions.length);
            for (int i = 0; i < permissions.length; i++) {
                permissionsResult.put(permissions[i], String.valueOf(grantResults[i]));
            }
            JSONObject jObj = new JSONObject(permissionsResult);

            if (_unityCallbackGO != null && _unityCallbackFnc != null) {
                Debug("Sending back to unity :: " + jObj.toString());
                UnityPlayer.UnitySendMessage(_unityCallbackGO, _unityCallbackFnc, jObj.toString());
                // Clearing the callback makes each request deliver only once. A second result with
                // the same code finds null params and only logs.
                _unityCallbackFnc = null;
                _unityCallbackGO = null;
            } else {
                Debug("Unity callback params are null");
            }
        } else {
            Utils.Debug("Received callback for permission requests with unvalid reqKey : " + requestCode);
        }
    }

    public void AskForPermission(String[] permissions,
                                 int unique_id,
                                 String uGoCallback,
                                 String uFncCallback) {

        // The callbacks are stored before the input is checked, then cleared in the failure branch
        // so a stale target is not reused.
        _unityCallbackFnc = uFncCallback;
        _unityCallbackGO = uGoCallback;

        if (permissions != null && permissions.length > 0) {
            _reqCode = unique_id;

            // Fragment.requestPermissions routes the answer back to onRequestPermissionsResult on
            // this same fragment.
            requestPermissions(
                    permissions,
                    unique_id);

        } else {
            Debug("Failed asking for permissions");
            _unityCallbackFnc = null;
            _unityCallbackGO = null;
        }
    }


    public boolean CheckPermission(String permission) {
        boolean result = false;

        // A null or empty name returns false without asking the system.
        if (permission == null || permission.isEmpty()) {
            Utils.Debug("Permission string is null or empty");
        } else {
            Utils.Debug("checking if permission : " + permission + " is allowed");
            int perm = ContextCompat.checkSelfPermission(getActivity(),
                    permission);

            if (perm == PackageManager.PERMISSION_GRANTED) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Local Notification
     */

    public void CancelLocalNotification(int ID) {
        Utils.Debug("Cancelling Local Notification : " + ID);
        // PendingIntents match on request code and intent component, not on extras. This bare
        // intent with the same ID therefore finds the alarm set by ScheduleNotification and
        // cancels it.
        Intent intent = new Intent(_appContext, LocalNotificationsReceiver.class);

        AlarmManager alarmManager = (AlarmManager) _unityActivity.getSystemService(_unityActivity.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(_appContext, ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.cancel(pendingIntent);
    }

    public void ScheduleNotification(int ID,
                                     String title,
                                     String body,
                                     int delay,
                                     String color,
                                     int priority,
                                     boolean vibrate,
                                     boolean ring,
                                     boolean wakeupPhone,
                                     boolean notifyOnForeground) {

        Utils.Debug("Start scheduling Local Notification : " + ID);
        // RTC_WAKEUP wakes the device at the trigger time, while RTC waits until the device is
        // awake.
        int alarmType = wakeupPhone ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC;

        if (_unityActivity == null) {
            Utils.Debug("Failed getting activity");
        } else {
            Debug("package name in utils : "+_unityActivity.getPackageName());
            // Same fallback as push notifications, without a payload-named icon. The resolved id
            // travels in the intent, so the receiver does not look it up again.
            int iconId = getResources().getIdentifier("notif_icon", "drawable", _unityActivity.getPackageName());
            if (iconId == 0) // no default icon: the app's own
                iconId = _unityActivity.getApplicationInfo().icon;
            Debug("icon id in utils : "+iconId);

            // Every display option travels as an extra to the receiver, which builds the
            // notification when the alarm fires.
            Intent intent = new Intent(_appContext, LocalNotificationsReceiver.class);
            intent.putExtra("id", ID);
            intent.putExtra("title", title);
            intent.putExtra("body", body);
            intent.putExtra("color", color);
            intent.putExtra("priority", priority);
            intent.putExtra("vibrate", vibrate);
            intent.putExtra("ring", ring);
            intent.putExtra("notifyForeground", notifyOnForeground);
            intent.putExtra("iconId", iconId);

            Calendar actual = Calendar.getInstance();
            // delay is in seconds on the wall clock; for example, 90 sets the trigger 1.5 minutes
            // after this call. A zero or negative delay gives a time already reached.
            actual.add(Calendar.SECOND, delay);

            AlarmManager alarmManager = (AlarmManager) _unityActivity.getSystemService(_unityActivity.ALARM_SERVICE);
            // Using the ID as request code with FLAG_UPDATE_CURRENT means scheduling the same ID
            // again replaces the earlier extras and alarm instead of adding a second one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(_appContext, ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            alarmManager.set(alarmType, actual.getTimeInMillis(), pendingIntent);

            Utils.Debug("Finished scheduling Local Notification : " + ID);
        }
    }

    /**
     * @return the color of a hex string such as "ff8800" or "#80ff8800", or no color when it is none
     */
    static int ParseColor(String color) {
        try {
            // A '#' is prefixed when absent, so "ff8800" and "#ff8800" give the same color. A null
            // string or bad hex lands in the catch and yields COLOR_DEFAULT.
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (Exception e) {
            Debug("Not a color : " + color);
            return Notification.COLOR_DEFAULT;
        }
    }

    /**
     * Social Share
     */

    public void Share(String Title,
                      String shared_text,
                      byte[] screenshot,
                      String bundleIdentifier)
    {
        // Only when both inputs are null is the share cancelled. A screenshot alone, text alone,
        // or both can be shared.
        if (screenshot == null && shared_text == null) {
            Utils.Debug("Cancel share : shared text / data are null");
        } else {
            Utils.Debug("Called social share");
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);

            if (screenshot != null) {
                try {
                    // The bytes are decoded and re-encoded as PNG into cache/images/image.png,
                    // overwriting the previous share's file. PNG is lossless, so the quality value
                    // has no effect.
                    Bitmap bmpImage = BitmapFactory.decodeByteArray(screenshot, 0, screenshot.length);
                    File file = new File(_unityActivity.getCacheDir(), "images");
                    file.mkdirs();

                    FileOutputStream stream = new FileOutputStream(file + "/image.png");
                    try {
                        bmpImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    } finally {
                        stream.close();
                    }
                } catch (Exception e) {
                    Utils.Debug("Exception on image creation");
                    System.err.println(e.toString());
                    // Returning here skips the chooser entirely.
                    return; // no image to share
                }

                File directory = new File(_unityActivity.getCacheDir(), "images");
                File fileWithinMyDir = new File(directory, "image.png");

                // The authority built from bundleIdentifier must match a FileProvider authority
                // declared in the app's manifest, with the images folder among its paths.
                // Otherwise getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(_unityActivity,
                        "com.telviro." + bundleIdentifier + ".fileprovider",
                        fileWithinMyDir);

                // The read grant lets the app the user picks open the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, _unityActivity.getContentResolver().getType(uri));
                intent.putExtra(Intent.EXTRA_STREAM, uri);

                if (shared_text != null && !shared_text.isEmpty()) {
                    intent.putExtra(Intent.EXTRA_TEXT, shared_text);
                    intent.setType("image/*");
                }
            } else if (shared_text != null && !shared_text.isEmpty()) {
                intent.putExtra(Intent.EXTRA_TEXT, shared_text);
                intent.setType("text/plain");
            }

            // createChooser shows a picker titled Title every time instead of reusing a default
            // app.
            startActivity(Intent.createChooser(intent, Title));
            Utils.Debug("Share success");
        }
    }

    /**
     * Misc.
     */
    public String GetAdvertiserID() {
        AdvertisingIdClient.Info adInfo = null;

        try {
            // Any failure of the lookup is caught, and the method then returns null, just as it
            // does when no info comes back.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(_unityActivity);
        } catch (Exception e) {
            if (_debugEnabled) {
                Debug("Failed to get AdvertiserID");
                Debug(e.toString());
            }
        }

        if (adInfo != null) {
            return adInfo.getId();
        } else {
            return null;
        }
    }

    public String GetMacAdress() {
        // Stays null when the wifi service or its connection info is unavailable.
        String mac = null;
        WifiManager wifiManager = (WifiManager) _unityActivity.getSystemService(_unityActivity.WIFI_SERVICE);

        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            if (wifiInfo != null) {
                mac = wifiInfo.getMacAddress();
            }
        }

        return mac;
    }

    /*
    * Get language code
    * */
    public String GetLanguageCode() {
        // ISO code of the default locale's language, for example "en".
        return Locale.getDefault().getLanguage();

    }

    /*
    * Get language
    * */
    public String GetLanguageName() {
        // Language name written in the default locale, for example "English" or "français".
        return Locale.getDefault().getDisplayLanguage();
    }

    /**
     * Get notification token
     */
    public String GetNotificationToken() {
        // Reads the token directly from Firebase instead of the static field set by
        // onTokenRefresh, so it works before any refresh callback. It can still be null while no
        // token exists yet.
        String token = NotificationTokenListener.TryGetNotificationToken();
        Utils.Debug("Notif token : " + token);
        return token;
    }
}
