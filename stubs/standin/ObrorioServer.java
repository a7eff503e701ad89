/*
 * Stand-in for the servers of com.obrorio.android (config scopes, flow script, offers, flow pages,
 * impression and reward-ack URLs, message bus), which cannot be had here. It serves on 127.0.0.1
 * what stubs/standin/obrorio-data.json holds ("{{server}}" becomes its address, "{{store}}" and
 * "{{beacon}}" the host:port of its message store and beacon) and the flow script
 * stubs/standin/obrorio-brain.js; the app config is looked up by the app_id the SDK sends. It also
 * serves video offers' files, pixels, endcap pages and endcap click answers.
 * Message bus: send() queues a message for an app; the UDP beacon signals it to the app's waiting
 * ping (or to its next ping), and the HTTP message store ("GET /?app_id=..&last_id=..[&ack=1-2]")
 * answers {"last_id":N,"messages":[...]} with the app's messages not yet acked.
 * rewards() hands reward data out in the app's user config; the ack URL answers "1" once the
 * completion ids it is sent cover all that were handed out, else "0".
 * start() points the SDK's default config URL and font URL at it (system properties
 * obrorio.default_config_url, obrorio.font_url).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public final class ObrorioServer {

    /** The setting the SDK reads for its default config (configuration.InitDefaultTask). */
    public static final String PROPERTY = "obrorio.default_config_url";

    private static String baseUrl;
    private static JSONObject data;
    private static String brain;
    private static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private static DatagramSocket beacon;
    /** Per app: the queued messages, {"id","should_ack","data":{"header":{"type"},"body"}}. */
    private static final Map<String, List<JSONObject>> messages = new HashMap<String, List<JSONObject>>();
    private static final Set<Long> unacked = new HashSet<Long>();
    /** Per app: where its unanswered pings came from (a stopped client may have pinged last). */
    private static final Map<String, List<SocketAddress>> waiting = new HashMap<String, List<SocketAddress>>();
    private static final Map<String, JSONObject> userConfigs = new HashMap<String, JSONObject>();
    /** The completion ids of rewards handed out and not yet acked. */
    private static final Set<Long> owed = new HashSet<Long>();
    private static long lastId;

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
            beacon = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            String text = new String(Files.readAllBytes(Paths.get(dir, "obrorio-data.json")), StandardCharsets.UTF_8);
            data = new JSONObject(text.replace("{{server}}", origin).replace("{{store}}", origin.substring("http://".length()))
                    .replace("{{beacon}}", "127.0.0.1:" + beacon.getLocalPort()));
            brain = new String(Files.readAllBytes(Paths.get(dir, "obrorio-brain.js")), StandardCharsets.UTF_8);
            server.createContext("/", ObrorioServer::handle);
            server.start();
            Thread pings = new Thread(ObrorioServer::beacon, "obrorio-beacon");
            pings.setDaemon(true);
            pings.start();
            baseUrl = origin;
        }
        System.setProperty(PROPERTY, baseUrl + "/config/default");
        System.setProperty("obrorio.font_url", baseUrl + "/files/font.ttf");
        return baseUrl;
    }

    /**
     * Queues a bus message of the type for the app (acks asked) and signals it; its id.
     * Types the SDK handles: "rewards_available" ({"completion_ids":{"<id>":"e"|"f"}}), a scope
     * ("default_config", "app_config", "user_config": the whole scope) and "update_<scope>".
     */
    public static synchronized long send(String appId, String type, JSONObject body) throws Exception {
        if (type.equals("user_config")) userConfigs.put(appId, body);
        JSONObject message = new JSONObject().put("id", ++lastId).put("should_ack", true)
                .put("data", new JSONObject().put("header", new JSONObject().put("type", type)).put("body", body));
        List<JSONObject> queue = messages.get(appId);
        if (queue == null) messages.put(appId, queue = new ArrayList<JSONObject>());
        queue.add(message);
        unacked.add(lastId);
        List<SocketAddress> pings = waiting.remove(appId);
        for (SocketAddress ping : pings == null ? new ArrayList<SocketAddress>() : pings) {
            reply(ping, new JSONObject().put("s", "m").put("message_id", lastId));
        }
        return lastId;
    }

    /**
     * Hands rewards out ([{"reward_id","completion_ids":"7,8","amount"}]): they go to the app as the
     * reward data of its user config ("rewards":{"reward_data":{"rewards":[...]}}), pushed over the
     * bus; their completion ids are owed an ack.
     */
    public static synchronized long rewards(String appId, JSONArray list) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            for (String id : list.getJSONObject(i).getString("completion_ids").split(",")) owed.add(Long.valueOf(id.trim()));
        }
        JSONObject user = new JSONObject(String.valueOf(userConfigs.getOrDefault(appId, new JSONObject())));
        JSONObject section = user.optJSONObject("rewards");
        if (section == null) user.put("rewards", section = new JSONObject());
        section.put("reward_data", new JSONObject().put("rewards", list));
        return send(appId, "user_config", user);
    }

    /** Merges the changes into the app config served for the app and tells the app to fetch it again. */
    public static synchronized long updateApp(String appId, JSONObject changes) throws Exception {
        JSONObject app = data.getJSONObject("apps").optJSONObject(appId);
        if (app == null) data.getJSONObject("apps").put(appId, app = new JSONObject());
        merge(app, changes);
        return send(appId, "update_app_config", new JSONObject());
    }

    private static void merge(JSONObject into, JSONObject changes) throws org.json.JSONException {
        for (java.util.Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = changes.get(key);
            if (value instanceof JSONObject && into.optJSONObject(key) != null) {
                merge(into.getJSONObject(key), (JSONObject) value);
            } else {
                into.put(key, value);
            }
        }
    }

    private static void reply(SocketAddress to, JSONObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        beacon.send(new DatagramPacket(bytes, bytes.length, to));
    }

    /**
     * Answers each ping {"app_id","sid","last_id"}: a signal when messages after last_id wait for
     * their ack, else the newest id when the client's differs, or nothing yet (the ping waits for
     * send()).
     */
    private static void beacon() {
        byte[] buffer = new byte[1024];
        while (true) {
            try {
                DatagramPacket ping = new DatagramPacket(buffer, buffer.length);
                beacon.receive(ping);
                JSONObject request = new JSONObject(new String(ping.getData(), 0, ping.getLength(), StandardCharsets.UTF_8));
                String app = request.optString("app_id");
                long last = request.optLong("last_id");
                synchronized (ObrorioServer.class) {
                    long newest = newest(app);
                    if (waitsAfter(app, last)) {
                        reply(ping.getSocketAddress(), new JSONObject().put("s", "m").put("message_id", newest));
                    } else if (newest != last) {
                        reply(ping.getSocketAddress(), new JSONObject().put("last_id", newest));
                    } else {
                        if (!waiting.containsKey(app)) waiting.put(app, new ArrayList<SocketAddress>());
                        waiting.get(app).add(ping.getSocketAddress());
                        if (waiting.get(app).size() > 3) waiting.get(app).remove(0);
                    }
                }
            } catch (Exception e) {
                System.out.println("beacon: " + e);
            }
        }
    }

    private static boolean waitsAfter(String appId, long last) {
        List<JSONObject> queue = messages.get(appId);
        for (JSONObject message : queue == null ? new ArrayList<JSONObject>() : queue) {
            if (message.optLong("id") > last && unacked.contains(message.optLong("id"))) return true;
        }
        return false;
    }

    private static long newest(String appId) {
        List<JSONObject> queue = messages.get(appId);
        return queue == null || queue.isEmpty() ? 0 : queue.get(queue.size() - 1).optLong("id");
    }

    private static synchronized String store(String query) throws IOException, org.json.JSONException {
        String ack = param(query, "ack");
        for (String id : ack == null ? new String[0] : ack.split("-")) unacked.remove(Long.valueOf(id));
        String app = param(query, "app_id");
        long last = Long.parseLong(param(query, "last_id"));
        JSONArray list = new JSONArray();
        List<JSONObject> queue = messages.get(app);
        for (JSONObject message : queue == null ? new ArrayList<JSONObject>() : queue) {
            if (unacked.contains(message.getLong("id"))) list.put(message);
        }
        return new JSONObject().put("last_id", Math.max(last, newest(app))).put("messages", list).toString();
    }

    private static synchronized String ack(String completionIds) throws org.json.JSONException {
        Set<Long> sent = new HashSet<Long>();
        JSONArray ids = new JSONArray(completionIds == null ? "[]" : completionIds);
        for (int i = 0; i < ids.length(); i++) sent.add(ids.getLong(i));
        if (!sent.containsAll(owed)) return "0";
        owed.clear();
        return "1";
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
            body = ack(param(query, "completion_ids"));
        } else if (path.equals("/") && param(query, "app_id") != null) {
            body = store(query);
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
