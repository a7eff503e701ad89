/*
 * Stand-in for the ad server of ly.persona.sdk (its API, ad files, click tracking and offer-wall
 * page), which cannot be had here. It serves on 127.0.0.1 what stubs/standin/persona-data.json
 * holds (apps and their placements, campaigns, native ads, offers, pages and files), answering
 * from each request: sessions by app id, impressions it hands out and their start/click/finish,
 * placements a session may use, Range requests. "{{server}}" in the data becomes its address.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class PersonaServer {

    /** The setting the SDK reads for its server (ly.persona.sdk.util.AdSettings). */
    public static final String PROPERTY = "persona.api.url";

    private static String baseUrl;
    private static JSONObject data;
    /** token -> app id */
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** impression id -> {placementId, started, clicked, finished, rewarded, clickQuery} */
    private static final Map<String, JSONObject> impressions = new ConcurrentHashMap<>();
    private static final Map<String, Integer> issued = new ConcurrentHashMap<>();
    private static final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private PersonaServer() {
    }

    /**
     * Starts the server once, points the SDK at it and returns the SDK's base URL on it.
     */
    public static synchronized String start() throws Exception {
        if (baseUrl == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "persona-standin");
                t.setDaemon(true);
                return t;
            }));
            String origin = "http://127.0.0.1:" + server.getAddress().getPort();
            String text = new String(Files.readAllBytes(Paths.get(System.getProperty("persona.data",
                    "stubs/standin/persona-data.json"))), StandardCharsets.UTF_8);
            data = new JSONObject(text.replace("{{server}}", origin));
            server.createContext("/", PersonaServer::handle);
            server.start();
            baseUrl = origin + "/api";
        }
        System.setProperty(PROPERTY, baseUrl);
        return baseUrl;
    }

    /** Each request seen, as "METHOD /path?query[ Range: r] body", oldest first. */
    public static List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String range = ex.getRequestHeaders().getFirst("Range");
            received.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
                    + (range == null ? "" : " Range: " + range) + (body.isEmpty() ? "" : " " + body));
            Map<String, List<String>> params = parseQuery(query);
            String[] parts = path.replaceAll("^/+|/+$", "").split("/");
            if (parts[0].equals("api")) {
                api(ex, parts, params, body);
            } else if (parts[0].equals("files") && parts.length == 2) {
                file(ex, parts[1], params.containsKey("chunked"));
            } else if (parts[0].equals("track") && parts.length == 2) {
                ex.getResponseHeaders().set("Location", "https://play.google.com/store/apps/details?id=" + parts[1]);
                send(ex, 302, "text/plain", new byte[0]);
            } else if (parts[0].equals("androidwidget")) {
                String page = data.getString("offerWall");
                for (String key : new String[]{"appid", "userid", "google_aid", "locale", "pub_click_id"}) {
                    page = page.replace("{{" + key + "}}", first(params, key, ""));
                }
                send(ex, 200, "text/html", page);
            } else {
                error(ex, 404, "Not found");
            }
        } catch (Throwable t) {
            error(ex, 500, String.valueOf(t));
        } finally {
            ex.close();
        }
    }

    private static void api(HttpExchange ex, String[] parts, Map<String, List<String>> params, String body) throws Exception {
        String endpoint = parts.length > 1 ? parts[1] : "";
        if (endpoint.equals("init") && ex.getRequestMethod().equals("POST")) {
            JSONObject request = new JSONObject(body);
            JSONObject app = data.getJSONObject("apps").optJSONObject(request.optString("appId"));
            if (app == null) {
                error(ex, 401, "Unknown appId");
                return;
            }
            String token = UUID.randomUUID().toString();
            sessions.put(token, request.getString("appId"));
            sendJson(ex, 200, ok().put("token", token).put("testMode", app.optBoolean("testMode"))
                    .put("placements", app.getJSONArray("placements")));
            return;
        }
        if (endpoint.equals("logError")) {
            sendJson(ex, 200, ok());
            return;
        }
        if (endpoint.equals("rewardedPopup")) {
            send(ex, 200, "text/html", data.getString("rewardedPopup"));
            return;
        }
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        String appId = sessions.get(auth.replaceFirst("^Bearer ", ""));
        if (appId == null) {
            error(ex, 401, "No session");
            return;
        }
        String arg = parts.length > 2 ? parts[2] : first(params, "placementId", "");
        switch (endpoint) {
            case "campaigns":
                campaigns(ex, appId, params);
                return;
            case "sdk":
                nativeAds(ex, params);
                return;
            case "impressions":
                impression(ex, arg, parts.length > 3 ? parts[3] : "started", params);
                return;
            case "canView":
                send(ex, 200, "text/plain", String.valueOf(placementType(appId, arg) != null
                        && data.getJSONObject("campaigns").optJSONArray(arg) != null));
                return;
            case "canReward":
                send(ex, 200, "text/plain", String.valueOf(reward(arg)));
                return;
            case "offers": {
                JSONObject offer = data.getJSONObject("offers").optJSONObject(arg);
                if (offer == null) {
                    error(ex, 404, "No offer");
                    return;
                }
                JSONObject reply = ok().put("impressionId", newImpression(arg, offer.optString("campaignId")));
                sendJson(ex, 200, copyInto(reply, offer));
                return;
            }
            case "appWall": {
                String html = data.getJSONObject("appWall").optString(arg, null);
                if (placementType(appId, arg) == null || html == null) {
                    send(ex, 204, "text/plain", new byte[0]);
                    return;
                }
                sendJson(ex, 200, ok().put("htmlTag", html).put("impressionId", newImpression(arg, "")));
                return;
            }
            default:
                error(ex, 404, "Unknown endpoint");
        }
    }

    private static void campaigns(HttpExchange ex, String appId, Map<String, List<String>> params) throws Exception {
        String placementId = first(params, "placementId", "");
        String type = placementType(appId, placementId);
        if (type == null) {
            error(ex, 404, "Unknown placement");
            return;
        }
        JSONArray all = data.getJSONObject("campaigns").optJSONArray(placementId);
        List<String> exclude = params.getOrDefault("exclude", Collections.emptyList());
        int limit = Integer.parseInt(first(params, "numOfAds", "1"));
        JSONArray out = new JSONArray();
        for (int i = 0; all != null && i < all.length() && out.length() < limit; i++) {
            JSONObject campaign = all.getJSONObject(i);
            if (exclude.contains(campaign.optString("campaignId"))) continue;
            JSONObject item = copyInto(new JSONObject(), campaign).put("adUnitType", type)
                    .put("impressionId", newImpression(placementId, campaign.optString("campaignId")));
            out.put(item);
        }
        sendJson(ex, 200, ok().put("numOfCampaigns", out.length()).put("data", out));
    }

    private static void nativeAds(HttpExchange ex, Map<String, List<String>> params) throws Exception {
        String creativeType = first(params, "creativeType", "all");
        List<String> exclude = params.getOrDefault("exclude", Collections.emptyList());
        int limit = Integer.parseInt(first(params, "numOfAds", "1"));
        JSONArray all = data.getJSONArray("native");
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length() && out.length() < limit; i++) {
            JSONObject ad = all.getJSONObject(i);
            boolean fits = creativeType.equals("all") || !ad.optString(creativeType + "Url").isEmpty();
            if (!fits || exclude.contains(ad.optString("adId"))) continue;
            out.put(copyInto(new JSONObject(), ad)
                    .put("impressionId", newImpression(first(params, "placementId", ""), ad.optString("adId"))));
        }
        sendJson(ex, 200, ok().put("ads", out));
    }

    private static void impression(HttpExchange ex, String id, String event, Map<String, List<String>> params) throws Exception {
        JSONObject impression = impressions.get(id);
        if (impression == null || !ex.getRequestMethod().equals("POST")) {
            error(ex, 404, "Unknown impression");
            return;
        }
        impression.put(event, true);
        if (event.equals("click")) impression.put("clickQuery", new JSONObject(params));
        sendJson(ex, 200, ok());
    }

    /** True once for the last finished, not yet rewarded impression of the placement. */
    private static synchronized boolean reward(String placementId) throws Exception {
        JSONObject last = null;
        for (JSONObject impression : impressions.values()) {
            if (impression.getString("placementId").equals(placementId) && impression.optBoolean("finished")
                    && (last == null || impression.getLong("at") > last.getLong("at"))) {
                last = impression;
            }
        }
        if (last == null || last.optBoolean("rewarded")) return false;
        last.put("rewarded", true);
        return true;
    }

    private static String placementType(String appId, String placementId) throws Exception {
        JSONArray placements = data.getJSONObject("apps").getJSONObject(appId).getJSONArray("placements");
        for (int i = 0; i < placements.length(); i++) {
            if (placements.getJSONObject(i).getString("id").equals(placementId)) {
                return placements.getJSONObject(i).getString("type");
            }
        }
        return null;
    }

    /** Ids read "campaign-n" (or "placement-n"), n counting from 1 per campaign, so a calls file can name them. */
    private static synchronized String newImpression(String placementId, String campaignId) throws Exception {
        String key = campaignId.isEmpty() ? placementId : campaignId;
        String id = key + "-" + issued.merge(key, 1, Integer::sum);
        impressions.put(id, new JSONObject().put("placementId", placementId).put("campaignId", campaignId)
                .put("at", System.nanoTime()));
        return id;
    }

    /** A file; with "?chunked" its whole answer is streamed without a length, as some servers do. */
    private static void file(HttpExchange ex, String name, boolean chunked) throws Exception {
        byte[] content;
        JSONObject zip = data.getJSONObject("zips").optJSONObject(name);
        Object file = data.getJSONObject("files").opt(name);
        if (zip != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(bytes)) {
                for (Iterator<String> it = zip.keys(); it.hasNext(); ) {
                    String entry = it.next();
                    out.putNextEntry(new ZipEntry(entry));
                    out.write(zip.getString(entry).getBytes(StandardCharsets.UTF_8));
                }
            }
            content = bytes.toByteArray();
        } else if (file instanceof JSONObject) {
            content = Base64.getDecoder().decode(((JSONObject) file).getString("base64"));
        } else if (file instanceof String) {
            content = ((String) file).getBytes(StandardCharsets.UTF_8);
        } else {
            error(ex, 404, "No file");
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            int from = Math.min(content.length, Integer.parseInt(range.substring(6, range.length() - 1)));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (content.length - 1) + "/" + content.length);
            byte[] rest = new byte[content.length - from];
            System.arraycopy(content, from, rest, 0, rest.length);
            send(ex, 206, "application/octet-stream", rest);
        } else if (chunked) {
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(content);
            }
        } else {
            send(ex, 200, name.endsWith(".html") ? "text/html" : "application/octet-stream", content);
        }
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("status", "ok").put("error", "");
    }

    private static JSONObject copyInto(JSONObject target, JSONObject source) throws Exception {
        for (Iterator<String> it = source.keys(); it.hasNext(); ) {
            String key = it.next();
            target.put(key, source.get(key));
        }
        return target;
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        try {
            sendJson(ex, status, new JSONObject().put("status", "error").put("error", message));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private static void sendJson(HttpExchange ex, int status, JSONObject json) throws IOException {
        send(ex, status, "application/json", json.toString());
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] content) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
        if (content.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(content);
            }
        }
    }

    private static Map<String, List<String>> parseQuery(String query) throws IOException {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return params;
    }

    private static String first(Map<String, List<String>> params, String key, String fallback) {
        List<String> values = params.get(key);
        return values == null || values.isEmpty() ? fallback : values.get(0);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) >= 0) {
            out.write(buffer, 0, length);
        }
        return out.toByteArray();
    }
}
