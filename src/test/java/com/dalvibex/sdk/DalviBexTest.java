/*
 * Tests the SDK singleton's init, checkAd and requestAd against the stub ad server. They cover
 * which environment names and display modes are accepted, the extras of the intent it starts and
 * the fields of the ad_request it posts. They also cover the cancel event for an incomplete ad,
 * the dialog for a JS ad and the Unity listener's log lines. SlowTask occupies AsyncTask's
 * executor ahead of the SDK, and MuteServer takes a connection but never answers, to test waiting
 * and timeouts.
 */
package com.dalvibex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DalviBexTest extends SdkTest {
    /**
     * Another of the game's tasks, ahead of the SDK's on AsyncTask's queue
     */
    private static class SlowTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Holding AsyncTask's default serial executor for 300 ms delays any SDK task
                // queued after it.
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            return null;
        }
    }

    /**
     * An ad server that takes the connection and answers nothing, for 6 s or until closed
     */
    private static class MuteServer extends Thread {
        /**
         * Backlog 1 on loopback: a connect completes even though accept is never called, so the
         * client waits for a reply that never comes.
         */
        final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());

        MuteServer() throws IOException {
            start();
        }

        @Override
        public void run() {
            try {
                // Closes the socket after 6 s in case the test has not; errors are ignored.
                Thread.sleep(6000);
                socket.close();
            } catch (Exception e) {
            }
        }
    }

    @Test
    public void initTakesTheKnownApiUrlsOnly() {
        DalviBex dalviBex = DalviBex.getInstance();
        // The empty app id, an unknown environment name such as staging, and a null listener are
        // each refused.
        assertTrue(dalviBex.init(game, this, "app-1"));
        assertTrue(dalviBex.init_internal(game, this, "app-1", "dev"));
        assertTrue(dalviBex.init_internal(game, this, "app-1", "sandbox"));
        assertFalse(dalviBex.init(game, this, ""));
        assertFalse(dalviBex.init_internal(game, this, "app-1", "staging"));
        assertFalse(dalviBex.init(game, null, "app-1"));
    }

    @Test
    public void checkAdIsTrueForCloudAndJsAdsOnly() throws Exception {
        // cloud and js display modes are playable; full_capacity, banner, a non-JSON reply and an
        // unreachable server all give false, and over these five false checks the listener
        // receives RESULT_CODE_NO_AD three times.
        assertTrue(serve(CLOUD).checkAd());
        assertTrue(serve("{display_mode:'js'}").checkAd());
        assertFalse(serve("{display_mode:'full_capacity'}").checkAd());
        assertFalse(serve("{display_mode:'banner'}").checkAd());
        assertFalse(serve("<html>busy</html>").checkAd());
        adServer.stop();
        assertFalse(DalviBex.getInstance().checkAd());
        assertEquals(Arrays.asList(RESULT_CODE_NO_AD, RESULT_CODE_NO_AD, RESULT_CODE_NO_AD), codes);
    }

    @Test
    public void requestAdStartsTheAdActivityForACloudAd() throws Exception {
        assertTrue(serve(CLOUD).requestAd("level=3"));

        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(DalviBexActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("127.0.0.1", intent.getStringExtra("host"));
        // The port extra is a string, not an int.
        assertEquals("8554", intent.getStringExtra("port"));
        assertTrue(intent.getBooleanExtra("useRTSP", false));
        assertTrue(intent.getBooleanExtra("portraitMode", false));
        assertEquals("software", intent.getStringExtra("controller"));
        assertEquals("cloud", intent.getStringExtra("display_mode"));

        JSONObject request = received("ad_request");
        assertEquals("app-1", request.getString("id_app"));
        // custom_data is passed through unchanged in ad_request.
        assertEquals("level=3", request.getString("custom_data"));
        assertEquals("android", request.getString("platform"));
        assertTrue(request.has("device") && request.has("os") && request.has("id_bundle"));
        assertEquals("https://store.example/game", DalviBex.getInstance().getCampaignUrl());
    }

    @Test
    public void anAdRequestWaitsForTheAdvertisingIdButNotForeverForTheServer() throws Exception {
        // Clearing the cached id makes the request look up the advertising ID while SlowTask still
        // holds the executor.
        DalviBex.getInstance().googleAdId = null;
        new SlowTask().execute();
        assertTrue(serve(CLOUD).requestAd(null));
        // The request must carry the same advertising ID that the platform client reports.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(game).getId(), received("ad_request").getString("google_ad_id"));

        ServerSocket mute = new MuteServer().socket;
        DalviBex.serverUrl = "http://127.0.0.1:" + mute.getLocalPort() + "/asm.php";
        long start = System.currentTimeMillis();
        assertFalse(DalviBex.getInstance().checkAd());
        mute.close();
        // The ad server call has to give up within 5 s, although the mute server holds the
        // connection for 6 s.
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void requestAdStreamsAWssAdFromItsHtml5Url() throws Exception {
        JSONObject ad = new JSONObject(CLOUD).put("protocol", "WSS").put("html5_url", "ws%3A%2F%2F127.0.0.1%3A9000%2F");
        assertTrue(serve(ad).requestAd(null));
        assertFalse(shadowOf(game).getNextStartedActivity().getBooleanExtra("useRTSP", true));
        assertEquals("ws://127.0.0.1:9000/", DalviBex.getInstance().getHtml5Url());
    }

    @Test
    public void aCloudAdLackingAFieldIsCancelled() throws Exception {
        JSONObject ad = new JSONObject(CLOUD);
        // Without top_banner_url, the cloud ad is cancelled: ad_cancel is posted with instance id
        // 42, and no activity starts.
        ad.remove("top_banner_url");
        assertFalse(serve(ad).requestAd(null));
        assertEquals(42, received("ad_cancel").getInt("id_instance"));
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(Arrays.asList(RESULT_CODE_NO_AD), codes);
    }

    @Test
    public void aJsAdShowsItsTagAndClosesWithoutReward() throws Exception {
        String ad = "{display_mode:'js',id_display:'8',tag:'<b>Play now</b>',campaign_url:'https%3A%2F%2Fstore.example',orientation:'1'}";
        assertTrue(serve(ad).requestAd(null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Orientation '1' locks the game to sensor landscape while the dialog shows; dismissing it
        // restores unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());

        dialog.dismiss();
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, game.getRequestedOrientation());
        assertEquals(Arrays.asList(RESULT_CODE_AD_NO_REWARD), codes);
    }

    @Test
    public void requestAdGivesNoAdWhenTheServerHasNone() throws Exception {
        assertFalse(serve("{display_mode:'full_capacity'}").requestAd(null));
        // An empty reply counts as no ad, just as full_capacity does.
        assertFalse(serve("").requestAd(null));
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(Arrays.asList(RESULT_CODE_NO_AD, RESULT_CODE_NO_AD), codes);
    }

    @Test
    public void requestAdWithAKnownStreamStartsTheActivityAtOnce() throws Exception {
        // With host and port given directly, the activity starts with them and no request reaches
        // the ad server.
        assertTrue(serve(CLOUD).requestAd_internal("127.0.0.1", 8554, null, true, null, -1, "com.game", "boot"));
        assertEquals("8554", shadowOf(game).getNextStartedActivity().getStringExtra("port"));
        assertTrue(adServer.requests.isEmpty());
    }

    @Test
    public void unityListenerPassesEachResultCodeToUnity() {
        DalviBexUnityListener listener = new DalviBexUnityListener();
        listener.onAdClosed(RESULT_CODE_NO_AD);
        listener.onAdClosed(RESULT_CODE_AD_REWARDED);
        listener.onAdClosed(RESULT_CODE_AD_NO_REWARD);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // NO_AD, AD_REWARDED and AD_NO_REWARD are logged under the Unity tag as 9, 10 and 11.
        assertEquals("DalviBex.OnAdClosed(9)", logs.get(0).msg);
        assertEquals("DalviBex.OnAdClosed(10)", logs.get(1).msg);
        assertEquals("DalviBex.OnAdClosed(11)", logs.get(2).msg);
    }
}
