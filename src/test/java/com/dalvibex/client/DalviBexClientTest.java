/*
 * Drives the stream client directly under Robolectric and records the what code of each handler
 * message, in order. One test feeds frames by hand to check late-frame counting and the one-shot
 * rendered flag. The other two use a silent TCP server and a stub websocket server, then wait for
 * message 4 to check that each failure ends with message 1 followed by message 4.
 */
package com.dalvibex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Message;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.java_websocket.WebSocket;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class DalviBexClientTest {
    private final List<Integer> messages = new ArrayList<Integer>();
    private final DalviBexClient client = new DalviBexClient();

    private class Recorder extends Handler {
        @Override
        public void handleMessage(Message message) {
            messages.add(message.what);
        }
    }

    @Before
    public void listen() {
        client.setHandler(new Recorder());
        // A 1 s watchdog keeps the silent-stream test short.
        client.setWatchdogTimeout(1);
    }

    private void waitForTheEnd() throws InterruptedException {
        // Idling the main looper delivers the queued handler messages; 500 turns of 10 ms bound
        // the wait to about 5 s.
        for (int i = 0; i < 500 && !messages.contains(4); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void aFrameLaterThanTheThresholdIsDropped() throws Exception {
        client.setDropLateVideoFrame(50);
        client.start();
        client.onVideoFrame(1024);
        client.onVideoFrame(1024);
        Thread.sleep(100);
        client.onVideoFrame(1024);
        // Frames 1 and 2 are kept, the first having no predecessor and the second arriving within
        // 50 ms. Frame 3 arrives 100 ms later and is dropped, giving 1 dropped out of 3.
        assertEquals(1 / 3f, client.getFailureRatio(), 0.001);
        assertTrue(client.isFrameRendered());
        assertFalse(client.isFrameRendered());
    }

    @Test
    public void theWatchdogEndsASilentStreamWithAnError() throws Exception {
        // Backlog 1 on loopback: the connection completes but nothing ever answers, so the reader
        // waits for the PLAY reply until the 1 s watchdog fires.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        assertTrue(client.connect("127.0.0.1", silent.getLocalPort()));
        client.start();
        client.playRtsp();
        waitForTheEnd();
        assertEquals(Arrays.asList(1, 4), messages);
    }

    @Test
    public void aWebsocketClosedWith1006EndsWithAnError() throws Exception {
        StreamServer streams = new StreamServer(new byte[500 * 1024]);
        assertTrue(client.connect(streams.websocketUrl()));
        client.start();
        client.playHtml5();
        for (WebSocket connection : streams.getConnections())
            connection.closeConnection(1006, "dropped");
        waitForTheEnd();
        assertEquals(Arrays.asList(1, 4), messages);
    }
}
