/*
 * Runs the ad activity end to end under Robolectric, against the base test's stub ad server and a
 * local stub stream server. play fills in the cloud ad JSON with the stream port and image URLs,
 * requests the ad, and builds the activity from the intent the SDK started. The tests then drive
 * web view callbacks, touches, back presses and dialogs, and advance the main looper to fire the
 * delayed posts and timers. Finally they check the visible views, the result codes handed to the
 * listener and the events posted to the ad server.
 */
package com.dalvibex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class DalviBexActivityTest extends SdkTest {
    /**
     * Requests a cloud ad streamed over RTSP from that port, and starts the activity that the SDK asked for
     */
    private DalviBexActivity play(int rtspPort, JSONObject ad) throws Exception {
        // Websocket tests pass 0 here because they stream from html5_url instead.
        ad.getJSONObject("rtsp").put("port", rtspPort);
        ad.put("end_popup_url", adServer.url("notif_icon.png"))
                .put("download_bt_url_off", adServer.url("defaultdownloadoff.png"))
                .put("download_bt_url_on", adServer.url("notif_icon.png")).put("playable_duration", "5000");
        assertTrue(serve(ad).requestAd(null));
        Intent intent = shadowOf(game).getNextStartedActivity();
        // setup() takes the activity through create, start and resume; idling the looper then runs
        // its posted work.
        DalviBexActivity activity = Robolectric.buildActivity(DalviBexActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private DalviBexActivity playToTheEnd(int chunks) throws Exception {
        DalviBexActivity activity = play(new StreamServer(new byte[chunks * 1024]).rtspPort(), new JSONObject(CLOUD));
        // downloadShown is static, so it reflects the end card of the latest activity; the loop
        // allows up to 500 idle turns for the stream of the given number of KiB to end.
        for (int i = 0; i < 500 && !DalviBexActivity.downloadShown; i++)
            idle();
        return activity;
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Down time and meta state are 0; x and y are in the view's own pixels.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test
    public void anRtspAdPlaysToItsEndCardAndIsRewarded() throws Exception {
        StreamServer streams = new StreamServer(new byte[20 * 1024]);
        DalviBexActivity activity = play(streams.rtspPort(), new JSONObject(CLOUD).put("html_begin_url", adServer.url("begin.html")));
        // Calling onPageFinished by hand posts the start-delay runnable, and the 2 s idle has to
        // cover that delay for the cover to be gone.
        shadowOf(activity.topWebView).getWebViewClient().onPageFinished(activity.topWebView, adServer.url("banner.html"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, activity.videoCover.getVisibility());
        // Any URL the begin page tries to load hides it and starts the reward timer.
        shadowOf(activity.mainWebView).getWebViewClient().shouldOverrideUrlLoading(activity.mainWebView, "http://127.0.0.1/play");
        assertEquals(View.GONE, activity.mainWebView.getVisibility());
        for (int i = 0; i < 500 && !DalviBexActivity.downloadShown; i++)
            idle();
        assertEquals(View.VISIBLE, activity.downloadButton.getVisibility());
        // Session 42 and game id 7 must appear among the PLAY request's header lines.
        assertTrue(streams.requests.get(0).matches("(?s)PLAY .*Session: 42\n.*X-Game-Id: 7\n.*"));

        // Another 5 s of looper time lets the reward timer finish.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(DalviBexListener.RESULT_CODE_AD_REWARDED, activity.resultCode);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Back on the end card finishes at once and hands exactly one code, the rewarded one, to
        // the listener.
        assertEquals(Arrays.asList(RESULT_CODE_AD_REWARDED), codes);
        assertNotNull(received("click_back"));
        JSONObject finished = received("ad_finished");
        // ad_finished carries the client's decoded fps and failure ratio.
        assertTrue(finished.getDouble("decoded_fps") > 0);
        assertEquals(0, finished.getDouble("failure_ratio"), 0);
    }

    @Test
    public void anAdWithoutABeginPageUncoversTheVideoAndRewards() throws Exception {
        DalviBexActivity activity = play(new StreamServer(new byte[500 * 1024]).rtspPort(), new JSONObject(CLOUD));
        shadowOf(activity.topWebView).getWebViewClient().onPageFinished(activity.topWebView, adServer.url("banner.html"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // With no html_begin_url, the start-delay runnable hides the main web view as well as the
        // video cover.
        assertEquals(View.GONE, activity.mainWebView.getVisibility());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(DalviBexListener.RESULT_CODE_AD_REWARDED, activity.resultCode);
    }

    @Test
    public void aWebsocketAdSendsTheTouchesToTheStreamServer() throws Exception {
        StreamServer streams = new StreamServer(new byte[100 * 1024]);
        JSONObject ad = new JSONObject(CLOUD).put("protocol", "WSS").put("html5_url", streams.websocketUrl());
        DalviBexActivity activity = play(0, ad);
        View video = activity.videoView;
        video.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        video.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 30, 40));
        video.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 30, 40));
        // Waits until the three touch messages have reached the stub server.
        for (int i = 0; i < 500 && streams.requests.size() < 3; i++)
            idle();
        JSONObject start = new JSONObject(streams.requests.get(0));
        assertEquals("TouchStart", start.getString("type"));
        // Touches are scaled from view pixels to the stream's canvas with integer division. For
        // example, x 10 on a view 1080 wide with viewWidth 720 gives 10 * 720 / 1080 = 6.
        assertEquals(10 * activity.viewWidth / video.getWidth(), start.getInt("canvas_x"));
        assertEquals(20 * activity.viewHeight / video.getHeight(), start.getInt("canvas_y"));
        assertEquals("TouchMove", new JSONObject(streams.requests.get(1)).getString("type"));
        assertEquals("TouchEnd", new JSONObject(streams.requests.get(2)).getString("type"));

        for (int i = 0; i < 500 && !DalviBexActivity.downloadShown; i++)
            idle();
        assertTrue(received("ad_finished").getDouble("decoded_fps") > 0);
    }

    @Test
    public void leavingEarlyAsksFirstAndGivesNoReward() throws Exception {
        DalviBexActivity activity = play(new StreamServer(new byte[500 * 1024]).rtspPort(), new JSONObject(CLOUD));
        // Back during play asks for confirmation first; the negative button dismisses the dialog
        // and the ad goes on.
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.dialogShown);
        assertFalse(activity.isFinishing());

        ((JsBridge) shadowOf(activity.topWebView).getJavascriptInterface("Android")).close();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Confirming leaves without a reward and posts click_close.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList(RESULT_CODE_AD_NO_REWARD), codes);
        assertNotNull(received("click_close"));
    }

    @Test
    public void theEndCardsButtonOpensTheCampaign() throws Exception {
        DalviBexActivity activity = playToTheEnd(5);
        View button = activity.downloadButton;
        // The touch listener puts the pressed bitmap in on DOWN and the normal one back on UP.
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        assertNotNull(activity.bmpDownloadOnScaled);
        assertSame(activity.bmpDownloadOnScaled, ((BitmapDrawable) activity.downloadButton.getDrawable()).getBitmap());
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 1));
        assertSame(activity.bmpDownloadOffScaled, ((BitmapDrawable) activity.downloadButton.getDrawable()).getBitmap());

        // performClick returns true only when a click listener is set; here it opens the campaign
        // URL with ACTION_VIEW.
        assertTrue(button.performClick());
        assertNotNull(received("click_download"));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://store.example/game", store.getDataString());
    }

    @Test
    public void aFullCapacityScreenPausesAndClosesWithoutAStream() throws Exception {
        serve(CLOUD);
        Intent intent = new Intent(game, DalviBexActivity.class).putExtra("display_mode", "full_capacity");
        // The intent is built by hand, without requestAd, and the activity is paused right after
        // setup; back must still finish it.
        DalviBexActivity activity = Robolectric.buildActivity(DalviBexActivity.class, intent).setup().pause().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aStreamThatCantConnectShowsTheEndCardWithoutReward() throws Exception {
        // Binding and then closing yields a port with nothing listening, so the RTSP connect is
        // refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        DalviBexActivity activity = play(closed.getLocalPort(), new JSONObject(CLOUD));
        // A failed connect shows the error toast and the end card without marking the ad as
        // completed.
        assertEquals("Ad display failed", ShadowToast.getTextOfLatestToast());
        assertTrue(DalviBexActivity.downloadShown);
        assertFalse(activity.adCompleted);
        assertEquals(DalviBexListener.RESULT_CODE_AD_NO_REWARD, activity.resultCode);
    }
}
