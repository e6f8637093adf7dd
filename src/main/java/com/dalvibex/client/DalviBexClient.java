/*
 * Connects to a stream server over a raw TCP socket that speaks RTSP, or over a websocket. It then
 * counts incoming chunks as frames and reports the end of the stream to a handler. The caller sets
 * the handler and options, calls configure, then one of the connect overloads, which waits until a
 * helper thread has tried the connection, then start, then playRtsp or playHtml5. For RTSP, a
 * reader thread sends PLAY, checks the status line and passes each read to onVideoFrame. In both
 * modes a watchdog thread polls the volatile flags every 100 ms and calls end. Frame counts and
 * times are kept under the instance lock so the stats getters see consistent values.
 */
package com.dalvibex.client;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceView;

import com.dalvibex.sdk.DalviBexLog;
import com.dalvibex.sdk.DalviBexWebsocketClient;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.TimeUnit;

/**
 * The playable ad's stream client, over RTSP (TCP) or a websocket.
 * Each chunk of the stream is one frame. The ad activity hears of the stream through its handler:
 * 1 a text to show, 3 a frame to render (when video is not built in), 4 the stream has ended.
 */
public class DalviBexClient implements Runnable {
    private static final String TAG = "DalviBexClient";
    /**
     * In milliseconds; used both as the TCP connect timeout and as the wait given to the
     * websocket's connectBlocking.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    /**
     * Milliseconds the watchdog sleeps between checks, so an end or an error is noticed up to
     * about 100 ms late.
     */
    private static final int WATCH_INTERVAL = 100;

    static {
        // Runs once, when the class is first loaded; if the library can't be found, class
        // initialization fails with UnsatisfiedLinkError and no client can be created.
        System.loadLibrary("dalvibex");
    }

    private Context applicationContext = null;
    private Activity activity = null;
    private Surface surface = null;
    private SurfaceView videoView = null;
    private Handler handler = null;
    private boolean audioEnabled = true;
    private boolean videoEnabled = true;
    /**
     * Zero or less turns late-frame counting off; a positive value is the gap in ms beyond which a
     * frame counts as dropped.
     */
    private int dropLateVideoFrame = -1;
    /**
     * In seconds; zero or less disables the silence check in run.
     */
    private int watchdogTimeout = 0;
    private int glWidth = 0;
    private int glHeight = 0;

    private int gameId = 0;
    private String userId = null;
    private int sessionId = 0;
    private int volume = 0;
    private int orientation = 0;

    private String host = null;
    private int port = 0;
    private String url = null;
    /**
     * Socket and websocket are assigned only after Connector succeeds, and connectOffUiThread
     * reports success by testing them.
     */
    private Socket socket = null;
    private DalviBexWebsocketClient websocket = null;
    /**
     * Incremented before each request, so PLAY goes out with CSeq 1 and a later TEARDOWN with CSeq
     * 2.
     */
    private int cseq = 0;

    /**
     * These four are written by the reader, connector and caller threads and are read by the
     * watchdog without a lock, hence volatile.
     */
    private volatile boolean playing = false;
    private volatile boolean streamEnded = false;
    private volatile int errorCode = 0;
    private volatile long lastReadTime = 0L;
    /**
     * Set by every frame and cleared by isFrameRendered, so it tells whether at least one frame
     * arrived since the last poll.
     */
    private boolean frameRendered = false;
    private long lastFrameTime = 0L;
    /**
     * Stays zero until start is called; getDecodedFps returns 0 while it is.
     */
    private long startTime = 0L;
    private long endTime = 0L;
    private int keptFrames = 0;
    private int droppedFrames = 0;

    public void setApplicationContext(Context context)  {   applicationContext = context;   }
    public void setActivity(Activity activity)          {   this.activity = activity;       }
    public void setSurface(Surface surface)             {   this.surface = surface;         }
    public Surface getSurface()                         {   return surface;                 }
    public void setVideoView(SurfaceView videoView)     {   this.videoView = videoView;     }
    public void setHandler(Handler handler)             {   this.handler = handler;         }
    public void setAudioEnabled(boolean enabled)        {   audioEnabled = enabled;         }
    public void setVideoEnabled(boolean enabled)        {   videoEnabled = enabled;         }
    public void setDropLateVideoFrame(int msecs)        {   dropLateVideoFrame = msecs;     }
    public void setWatchdogTimeout(int secs)            {   watchdogTimeout = secs;         }
    /**
     * The watchdog treats only -1 as a failure; other values are stored, but run does not act on
     * them.
     */
    public void setErrorCode(int code)                  {   errorCode = code;               }
    public DalviBexWebsocketClient getWebsocketClient() {   return websocket;               }

    public void GLresize(int width, int height) {
        glWidth = width;
        glHeight = height;
    }

    /**
     * The values sent with the PLAY request
     */
    public void configure(int gameId, String userId, int sessionId, int volume, int orientation) {
        this.gameId = gameId;
        this.userId = userId;
        this.sessionId = sessionId;
        this.volume = volume;
        this.orientation = orientation;
    }

    /**
     * Opens the RTSP connection
     *
     * @return false if the server can't be reached
     */
    public boolean connect(String host, int port) {
        this.host = host;
        this.port = port;
        // Connector takes the RTSP path only while url is null.
        return connectOffUiThread();
    }

    /**
     * Opens the websocket stream
     *
     * @return false if the server can't be reached
     */
    public boolean connect(String url) {
        this.url = url;
        return connectOffUiThread();
    }

    /**
     * The connect runs on a separate thread because Android forbids network calls on the main
     * thread. The join still makes the caller wait up to the 5000 ms timeout, and it also makes
     * the connector's writes to socket and websocket visible here.
     */
    private boolean connectOffUiThread() {
        Thread connector = new Connector();
        connector.start();
        try {
            connector.join();
        } catch (InterruptedException e) {
            DalviBexLog.logException(e);
        }
        // A failed attempt only logs a warning and leaves both fields null, so it returns false.
        return socket != null || websocket != null;
    }

    /**
     * Starts the notifications to the handler
     */
    public void start() {
        // Without seeding lastReadTime, now minus 0 would exceed any watchdog timeout and the
        // first check would end the stream with an error.
        startTime = System.currentTimeMillis();
        lastReadTime = startTime;
        // Must come before playRtsp or playHtml5, because run exits at once while playing is
        // false.
        playing = true;
    }

    /**
     * Needs a successful connect(host, port) first, since the reader uses the socket directly;
     * this object's run is the watchdog thread.
     */
    public void playRtsp() {
        new RtspReader().start();
        new Thread(this).start();
    }

    public void playHtml5() {
        new Thread(this).start();
    }

    /**
     * Records endTime only on the first call, so getDecodedFps keeps dividing by the real play
     * time after repeated stops.
     */
    public synchronized void stopPlayback() {
        if (playing) {
            playing = false;
            endTime = System.currentTimeMillis();
        }
    }

    /**
     * Closing the socket in Teardown also makes a blocked read in RtspReader throw, so the reader
     * thread ends too.
     */
    public void stopRtsp() {
        if (socket != null)
            new Teardown().start(); // the activity stops the client on the UI thread, where no network work is allowed
    }

    public void stopHtml5() {
        if (websocket != null)
            websocket.close();
    }

    /**
     * @return the frames kept per second of play
     */
    public synchronized float getDecodedFps() {
        if (startTime == 0L)
            return 0f;
        // While playing, the time runs up to now; after stopPlayback it runs up to endTime. For
        // example, 150 kept frames over 5000 ms give 150 * 1000 / 5000 = 30 fps, and Math.max
        // keeps a zero-length run from dividing by zero.
        long playTime = (playing ? System.currentTimeMillis() : endTime) - startTime;
        return keptFrames * 1000f / Math.max(1L, playTime);
    }

    /**
     * @return the dropped frames over all frames
     */
    public synchronized float getFailureRatio() {
        int frames = keptFrames + droppedFrames;
        // For example, 1 dropped frame out of 3 gives 0.333; no frames at all give 0 instead of
        // NaN.
        return frames == 0 ? 0f : (float) droppedFrames / frames;
    }

    /**
     * @return true once for each new frame
     */
    public synchronized boolean isFrameRendered() {
        // Reading and clearing under the lock keeps a frame that arrives between the two steps
        // from being lost.
        boolean rendered = frameRendered;
        frameRendered = false;
        return rendered;
    }

    /**
     * One frame of the stream, from the RTSP reader or the native decoder
     */
    synchronized void onVideoFrame(int length) {
        long now = System.currentTimeMillis();
        // The very first frame is always kept because lastFrameTime is still 0. With a 50 ms
        // threshold, frames at 0, 10 and 110 ms are kept, kept, then dropped, and the late frame
        // still becomes the new reference time.
        if (dropLateVideoFrame > 0 && lastFrameTime > 0L && now - lastFrameTime > dropLateVideoFrame)
            droppedFrames++;
        else
            keptFrames++;
        lastFrameTime = now;
        // Every frame also feeds the watchdog, so a stream counts as silent only when no chunk
        // arrives for watchdogTimeout seconds.
        lastReadTime = now;
        frameRendered = true;
        // Nothing goes to the handler before start or after stopPlayback.
        if (playing && !videoEnabled)
            sendMessage(3, null);
    }

    /**
     * Watches the stream until it ends, fails or falls silent
     */
    @Override
    public void run() {
        while (playing) {
            // Errors are checked first: silence or errorCode -1 ends with message 1 and then 4,
            // while streamEnded alone sends only 4. For example, with a 1 s watchdog and no
            // frames, end(true) fires on the first check after 1000 ms.
            if (errorCode == -1 || (watchdogTimeout > 0 && System.currentTimeMillis() - lastReadTime > watchdogTimeout * 1000L))
                end(true);
            else if (streamEnded)
                end(false);
            else if (websocket != null && websocket.isClosed())
                streamEnded = true; // ends on the next turn, once onClose has told of an error
            try {
                Thread.sleep(WATCH_INTERVAL);
            } catch (InterruptedException e) {
                // An interrupt stops the watching without sending any end message.
                return;
            }
        }
    }

    private synchronized void end(boolean error) {
        // Guarded by playing under the lock, so at most one end is reported; the nested
        // stopPlayback call re-enters the same lock.
        if (playing) {
            stopPlayback();
            if (error)
                sendMessage(1, "Ad display failed");
            sendMessage(4, null);
        }
    }

    private void sendMessage(int what, Object obj) {
        // Without a handler, messages are dropped.
        if (handler != null)
            handler.obtainMessage(what, obj).sendToTarget();
    }

    private void sendRequest(String method, String headers) {
        String request = method + " rtsp://" + host + ":" + port + "/ RTSP/1.0\r\nCSeq: " + (++cseq) + "\r\n" + headers + "\r\n";
        try {
            socket.getOutputStream().write(request.getBytes("UTF-8"));
        } catch (IOException e) {
            // A failed write is only logged, and the caller carries on.
            DalviBexLog.logWarning(TAG, method + " not sent: " + e.toString());
        }
    }

    /**
     * Assigns a field only once its connection is open, so a half-opened connection is never
     * exposed.
     */
    private class Connector extends Thread {
        @Override
        public void run() {
            try {
                if (url == null) {
                    Socket rtspSocket = new Socket();
                    rtspSocket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
                    socket = rtspSocket;
                } else {
                    DalviBexWebsocketClient client = new DalviBexWebsocketClient(new URI(url), DalviBexClient.this);
                    // connectBlocking returns false on a timeout or refusal, which leaves
                    // websocket null.
                    if (client.connectBlocking(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS))
                        websocket = client;
                }
            } catch (Exception e) {
                DalviBexLog.logWarning(TAG, "Connection failed: " + e.toString());
            }
        }
    }

    private class Teardown extends Thread {
        @Override
        public void run() {
            // Uses the same session id as the PLAY request.
            sendRequest("TEARDOWN", "Session: " + sessionId + "\r\n");
            try {
                socket.close();
            } catch (IOException e) {
                DalviBexLog.logException(e);
            }
        }
    }

    private class RtspReader extends Thread {
        @Override
        public void run() {
            // Sends the values from configure, which must run before playRtsp or these go out as 0
            // and null.
            sendRequest("PLAY", "Session: " + sessionId + "\r\nX-Game-Id: " + gameId + "\r\nX-User-Id: " + userId
                    + "\r\nX-Volume: " + volume + "\r\nX-Orientation: " + orientation + "\r\n");
            try {
                InputStream in = socket.getInputStream();
                StringBuilder response = new StringBuilder();
                // Reads one byte at a time up to the blank line so that no stream data after the
                // header is taken into the response; widening each byte to a char is enough for an
                // ASCII status line.
                while (response.indexOf("\r\n\r\n") < 0) {
                    int c = in.read();
                    if (c == -1)
                        throw new EOFException("no RTSP response");
                    response.append((char) c);
                }
                // Only a 200 status line is accepted; any other status logs its first line and
                // sets errorCode to -1.
                if (!response.toString().startsWith("RTSP/1.0 200 "))
                    throw new IOException("PLAY refused: " + response.substring(0, response.indexOf("\r\n")));
                byte[] buffer = new byte[65536];
                // A read of any size, up to 64 KiB, counts as one frame, so the frame count
                // follows how TCP splits the bytes.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer))
                    onVideoFrame(n);
                // End of stream is a normal end; the watchdog sends message 4 on its next turn.
                streamEnded = true;
            } catch (IOException e) {
                DalviBexLog.logWarning(TAG, "RTSP stream failed: " + e.toString());
                // Any I/O failure, a refused PLAY included, is reported by the watchdog as "Ad
                // display failed".
                errorCode = -1;
            }
        }
    }
}
