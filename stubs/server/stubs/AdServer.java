// Stand-in for the ad server (asm.php), which can't be had here: HTTP on 127.0.0.1. A POST is one
// JSON command: check_ad and ad_request get the ad JSON in its field ad, every other command gets {};
// each command is logged. A GET serves the files of the folder it was started with.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdServer implements HttpHandler {
    public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());
    public volatile String ad = "";
    private final File folder;
    private final HttpServer server;

    public AdServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        if (exchange.getRequestMethod().equals("POST")) {
            String command;
            try {
                JSONObject request = new JSONObject(new String(readAll(exchange.getRequestBody()), "UTF-8"));
                System.out.println("ad server <- " + request);
                requests.add(request);
                command = request.optString("command");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            body = (command.equals("check_ad") || command.equals("ad_request") ? ad : "{}").getBytes("UTF-8");
        } else {
            body = Files.readAllBytes(new File(folder, exchange.getRequestURI().getPath()).toPath());
        }
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer))
            bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }
}
