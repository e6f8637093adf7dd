// Stand-in for the game's stream server, which can't be had here, on 127.0.0.1. RTSP over TCP: reads
// each request up to its blank line and answers 200 OK with its CSeq; a PLAY is followed by the bytes
// it was started with, in chunks, and the connection closes. WebSocket: on open it sends the same
// chunks as binary messages and closes. Each RTSP request and each text message is logged.
package stubs;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class StreamServer extends WebSocketServer {
    private static final int CHUNK = 1024;
    private static final int CHUNK_DELAY = 20;

    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final byte[] stream;
    private final ServerSocket rtsp;
    private final CountDownLatch started = new CountDownLatch(1);

    public StreamServer(byte[] stream) throws IOException, InterruptedException {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        this.stream = stream;
        rtsp = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Streamer(null).start();
        start();
        started.await();
    }

    public int rtspPort() {
        return rtsp.getLocalPort();
    }

    public String websocketUrl() {
        return "ws://127.0.0.1:" + getPort() + "/";
    }

    private void log(String request) {
        System.out.println("stream server <- " + request);
        requests.add(request);
    }

    private void serveRtsp(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            OutputStream out = socket.getOutputStream();
            for (;;) {
                StringBuilder request = new StringBuilder();
                String cseq = "0";
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    request.append(line).append('\n');
                    if (line.startsWith("CSeq:"))
                        cseq = line.substring(5).trim();
                }
                if (request.length() == 0)
                    break;
                log(request.toString());
                out.write(("RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n\r\n").getBytes("UTF-8"));
                if (request.indexOf("PLAY") == 0) {
                    for (int i = 0; i < stream.length; i += CHUNK) {
                        out.write(stream, i, Math.min(CHUNK, stream.length - i));
                        Thread.sleep(CHUNK_DELAY);
                    }
                    break;
                }
            }
            socket.close();
        } catch (IOException | InterruptedException e) {
            System.out.println("stream server: RTSP connection ended: " + e);
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        new Streamer(conn).start();
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        log(message);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("stream server: " + ex);
    }

    /**
     * Streams to one websocket, or (with none) serves the RTSP connections one after another
     */
    private class Streamer extends Thread {
        private final WebSocket websocket;

        Streamer(WebSocket websocket) {
            this.websocket = websocket;
        }

        @Override
        public void run() {
            try {
                if (websocket == null) {
                    for (;;)
                        serveRtsp(rtsp.accept());
                }
                for (int i = 0; i < stream.length && websocket.isOpen(); i += CHUNK) {
                    websocket.send(ByteBuffer.wrap(stream, i, Math.min(CHUNK, stream.length - i)));
                    Thread.sleep(CHUNK_DELAY);
                }
                websocket.close();
            } catch (IOException | InterruptedException e) {
                System.out.println("stream server: " + e);
            }
        }
    }
}
