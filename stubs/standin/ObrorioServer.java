/*
 * Stand-in for the servers of com.obrorio.android (config scopes, flow script, offers, flow pages,
 * impression and reward-ack URLs), which cannot be had here. It serves on 127.0.0.1 what
 * stubs/standin/obrorio-data.json holds ("{{server}}" becomes its address) and the flow script
 * stubs/standin/obrorio-brain.js; the app config is looked up by the app_id the SDK sends. It also
 * serves video offers' files, pixels, endcap pages and endcap click answers.
 * start() points the SDK's default config URL and font URL at it (system properties
 * obrorio.default_config_url, obrorio.font_url).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

public final class ObrorioServer {

    /** The setting the SDK reads for its default config (configuration.InitDefaultTask). */
    public static final String PROPERTY = "obrorio.default_config_url";

    private static String baseUrl;
    private static JSONObject data;
    private static String brain;
    private static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    private ObrorioServer() {
    }

    /**
     * Starts the server once, points the SDK at it and returns its address.
     */
    public static synchronized String start() throws Exception {
        if (baseUrl == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "obrorio-standin");
                t.setDaemon(true);
                return t;
            }));
            String origin = "http://127.0.0.1:" + server.getAddress().getPort();
            String dir = System.getProperty("obrorio.standin.dir", "stubs/standin");
            String text = new String(Files.readAllBytes(Paths.get(dir, "obrorio-data.json")), StandardCharsets.UTF_8);
            data = new JSONObject(text.replace("{{server}}", origin));
            brain = new String(Files.readAllBytes(Paths.get(dir, "obrorio-brain.js")), StandardCharsets.UTF_8);
            server.createContext("/", ObrorioServer::handle);
            server.start();
            baseUrl = origin;
        }
        System.setProperty(PROPERTY, baseUrl + "/config/default");
        System.setProperty("obrorio.font_url", baseUrl + "/files/font.ttf");
        return baseUrl;
    }

    /** Each request seen, as "/path?query", oldest first. */
    public static List<String> received() {
        synchronized (received) {
            return new ArrayList<String>(received);
        }
    }

    private static String param(String query, String name) throws IOException {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            answer(exchange);
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private static void answer(HttpExchange exchange) throws IOException, org.json.JSONException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        received.add(path + (query == null ? "" : "?" + query));
        int status = 200;
        String type = "application/json";
        String body;
        if (path.equals("/config/default")) {
            body = data.getJSONObject("default_config").toString();
        } else if (path.equals("/config/app")) {
            JSONObject app = data.getJSONObject("apps").optJSONObject(String.valueOf(param(query, "app_id")));
            body = app == null ? "{}" : app.toString();
        } else if (path.equals("/brain.js")) {
            type = "application/javascript";
            body = brain;
        } else if (path.equals("/offers")) {
            body = new JSONObject().put("offers", data.getJSONObject("offers")).toString();
        } else if (path.startsWith("/flow/")) {
            String name = path.substring("/flow/".length());
            type = "text/html";
            body = "<html><body><h1>" + name + "</h1><a href=\"close:\">Close</a></body></html>";
        } else if (path.startsWith("/files/")) {
            // video and font files: bytes made from the name (no player decodes them here)
            type = "application/octet-stream";
            body = path.substring("/files/".length()).repeat(256);
        } else if (path.startsWith("/endcap/")) {
            type = "text/html";
            body = "<html><body><a href=\"" + baseUrl + "/store\">Install</a> <a href=\"close:\">Close</a></body></html>";
        } else if (path.startsWith("/endcap_click/")) {
            JSONObject click = data.getJSONObject("endcap_clicks").optJSONObject(path.substring("/endcap_click/".length()));
            body = click == null ? "{}" : click.toString();
        } else if (path.startsWith("/impression/") || path.startsWith("/pixel/")) {
            type = "text/plain";
            body = "";
        } else if (path.equals("/ack")) {
            type = "text/plain";
            body = "1";
        } else {
            status = 404;
            type = "text/plain";
            body = "not found";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
