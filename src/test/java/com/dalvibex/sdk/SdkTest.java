package com.dalvibex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.AdServer;

/**
 * The game's side of the SDK's tests: Unity's activity, the listener, the ad server stand-in
 */
public abstract class SdkTest implements DalviBexListener {
    /**
     * Lenient JSON (bare keys, single quotes), which org.json accepts; the URLs are
     * percent-encoded.
     */
    static final String CLOUD = "{display_mode:'cloud',protocol:'RTSP',rtsp:{host:'127.0.0.1',port:'8554'},"
            + "id_display:'7',id_instance:'42',package_name:'com.game',boot_func:'boot',"
            + "campaign_url:'https%3A%2F%2Fstore.example%2Fgame',top_banner_url:'http%3A%2F%2F127.0.0.1%2Fbanner.html',"
            + "playable_duration:'30000'}";

    final List<Integer> codes = new ArrayList<Integer>();
    Activity game;
    AdServer adServer;

    @Override
    public void onAdClosed(int resultCode) {
        // One entry per onAdClosed call, in call order.
        codes.add(resultCode);
    }

    @Before
    public void startGame() throws Exception {
        game = Robolectric.setupActivity(UnityPlayerActivity.class);
        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network, so connectivity checks see the device online.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Relative path: resolves against the working folder, so tests run from the module root.
        adServer = new AdServer(new File("src/main/res/drawable"));
    }

    /**
     * Inits the SDK as the game does and points it at an ad server stand-in that answers with this ad
     */
    DalviBex serve(Object ad) throws Exception {
        DalviBex.getInstance().init(game, this, "app-1");
        adServer.ad = ad.toString();
        DalviBex.serverUrl = adServer.url("asm.php");
        return DalviBex.getInstance();
    }

    /**
     * @return the first command or event of that name that the ad server got, waiting for it up to 5 s
     */
    JSONObject received(String name) throws Exception {
        // 500 rounds of at least 10 ms each make the 5 s limit; null means it never came.
        for (int i = 0; i < 500; i++) {
            // toArray copies under the list's lock while the server thread keeps appending.
            for (Object request : adServer.requests.toArray())
                if (name.equals(((JSONObject) request).optString("command")) || name.equals(((JSONObject) request).optString("event")))
                    return (JSONObject) request;
            idle();
        }
        return null;
    }

    static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        Thread.sleep(10);
    }
}
