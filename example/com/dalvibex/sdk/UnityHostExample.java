/*
 * Runs one playable ad end to end under Robolectric. It starts a local stream server and ad
 * server, then rewrites the ad JSON so that its RTSP port and asset entries point at them. It
 * starts the game activity on a connected Wi-Fi network, starts the plug-in and schedules a
 * notification. It then initialises DalviBex against the local ad server, requests an ad and
 * builds the activity that the request started. The main looper is idled until the end card shows,
 * then back is pressed and the messages logged under the "Unity" tag are printed.
 */
package com.dalvibex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telviro.hypercube.Utils;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.AdServer;
import stubs.StreamServer;

/**
 * Plays the Unity game's part: the plug-in, then a playable ad from the ad server and stream server stand-ins.
 * Run it with: mvn test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * These keys in ad.json hold file names under example/files, and the loop below replaces each
     * one with the ad server's URL for that file.
     */
    private static final String[] FILES = {"top_banner_url", "end_popup_url", "download_bt_url_off", "download_bt_url_on"};

    @Test
    public void playAnAd() throws Exception {
        StreamServer streams = new StreamServer(new byte[100 * 1024]);
        AdServer adServer = new AdServer(new File("example/files"));
        JSONObject ad = new JSONObject(new String(Files.readAllBytes(new File("example/ad.json").toPath()), "UTF-8"));
        // The ad's "rtsp" object takes the local stream server's port, so the stream the ad names
        // is the one started above.
        ad.getJSONObject("rtsp").put("port", streams.rtspPort());
        for (String file : FILES)
            ad.put(file, adServer.url(ad.getString(file)));
        // This is assigned only after all edits, so the server hands out the rewritten JSON.
        adServer.ad = ad.toString();

        Activity game = Robolectric.setupActivity(UnityPlayerActivity.class);
        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From here on, code asking ConnectivityManager for the active network sees a connected
        // Wi-Fi link.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Utils.start(true);
        // Runs whatever the plug-in posted to the main looper before the notification is
        // scheduled.
        ShadowLooper.idleMainLooper();
        Utils.instance.ScheduleNotification(1, "Come back", "Your lives are full", 3600, "ff8800", 1, true, true, false, false);
        AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        System.out.println("plug-in: alarms set: " + shadowOf(alarms).getScheduledAlarms().size());

        DalviBex.getInstance().init(game, new DalviBexUnityListener(), "sample-app");
        // From here on, ad requests go to the local ad server's asm.php.
        DalviBex.serverUrl = adServer.url("asm.php");
        System.out.println("game: requestAd -> " + DalviBex.getInstance().requestAd("level=1"));

        // Robolectric records the intent that requestAd started instead of launching it, so it is
        // fetched here and the ad activity is built with it.
        Intent intent = shadowOf(game).getNextStartedActivity();
        System.out.println("Android: starting " + intent.getComponent().getShortClassName());
        DalviBexActivity activity = Robolectric.buildActivity(DalviBexActivity.class, intent).setup().get();
        // downloadShown is static and is set once the end card shows; each pass runs posted
        // main-looper work, then sleeps 10 ms so background threads can move on.
        while (!DalviBexActivity.downloadShown) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        System.out.println("ad screen: the stream has ended, the end card shows");
        System.out.println("game: back pressed");
        activity.onBackPressed();
        // Gives other threads half a second before the "Unity" log entries are read.
        Thread.sleep(500);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            System.out.println("Unity: " + item.msg);
    }
}
