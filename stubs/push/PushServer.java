package push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the push backend (the SDK's HTTPS server, which can't be reached here): a plain
 * HTTP server on 127.0.0.1 (on a free port, so parallel runs don't meet; a run points the config
 * read from the app's push_server setting at {@link #url()}). It answers the SDK's
 * /push/api/* requests from what they carry, each with "code":200: deviceCreate hands out a device
 * id; the other endpoints need a known app key and device id (an unknown device gets code 901, as
 * after the server dropped it); deviceUpdate keeps the device's fields; eventHit, tagsHit,
 * impressionsHit and deviceStatistics keep what they carried, and eventHit's reply carries the
 * pushes held for the device; inboxBadge counts and inboxMobile lists the inbox messages held.
 * Every request is logged, and each connection closes after its reply. {@link #notJson} makes
 * replies non-JSON.
 * locationsCheck answers with the locations held; deviceUpdate and locationsCheck
 * replies carry the iBeacon UUIDs held ({@link #beaconUuids}); {@link #codes} makes an endpoint
 * answer with another code (as -14 or 901).
 * GET /img/NAME serves a small solid orange PNG (the pictures of rich pushes) and logs the path
 * in {@link #images}.
 */
public class PushServer {
    public static final String APP_KEY = "SPW-APPKEY";

    /** one request the server received */
    public static class Request {
        public final String path;
        public final JSONObject body;

        Request(String path, JSONObject body) {
            this.path = path;
            this.body = body;
        }
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, JSONObject> devices = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<JSONObject> tags = Collections.synchronizedList(new ArrayList<>());
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> sessions = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> pushes = Collections.synchronizedList(new ArrayList<>());
    public final List<String> inbox = Collections.synchronizedList(new ArrayList<>());
    public final List<String> images = Collections.synchronizedList(new ArrayList<>());
    public volatile boolean notJson;
    public final List<JSONObject> locations = Collections.synchronizedList(new ArrayList<>());
    public volatile JSONArray beaconUuids;
    public final Map<String, Integer> codes = Collections.synchronizedMap(new LinkedHashMap<>());
    private HttpServer server;
    private int port;
    private final java.util.concurrent.atomic.AtomicInteger nextId = new java.util.concurrent.atomic.AtomicInteger();

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    public PushServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        port = server.getAddress().getPort();
        server.createContext("/push/api/", this::handle);
        server.createContext("/img/", this::image);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public List<Request> requests(String endpoint) {
        List<Request> found = new ArrayList<>();
        synchronized (requests) {
            for (Request request : requests) if (request.path.equals("/push/api/" + endpoint)) found.add(request);
        }
        return found;
    }

    private void image(HttpExchange exchange) throws IOException {
        images.add(exchange.getRequestURI().getPath());
        byte[] png = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAQAAAACCAIAAADwyuo0AAAAEElEQVR42mN4UCUPRwzIHACfSgvJ1H16EgAAAABJRU5ErkJggg==");
        exchange.getResponseHeaders().add("Content-Type", "image/png");
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(200, png.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(png);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String reply;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            requests.add(new Request(path, body));
            reply = notJson ? "<html>Service Unavailable</html>" : answer(path.substring("/push/api/".length()), body).toString();
        } catch (JSONException e) {
            reply = "{\"code\":400,\"message\":\"body is not JSON\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String endpoint, JSONObject body) throws JSONException {
        if (!APP_KEY.equals(body.optString("appkey"))) return new JSONObject().put("code", 401).put("message", "unknown app key");
        JSONObject ok = new JSONObject().put("code", 200).put("success", true);
        if (endpoint.equals("deviceCreate")) {
            String id = "device-" + nextId.incrementAndGet();
            devices.put(id, new JSONObject().put("device_id", body.optString("device_id")));
            return ok.put("id", id);
        }
        JSONObject device = devices.get(body.optString("xp_device_id"));
        if (device == null) return new JSONObject().put("code", 901).put("message", "device not found");
        if (codes.containsKey(endpoint)) return new JSONObject().put("code", codes.get(endpoint)).put("message", "failed");
        if (beaconUuids != null && (endpoint.equals("deviceUpdate") || endpoint.equals("locationsCheck"))) ok.put("ibeacon_uuids", beaconUuids);
        switch (endpoint) {
            case "deviceUpdate":
                for (java.util.Iterator<String> it = body.keys(); it.hasNext(); ) {
                    String key = it.next();
                    device.put(key, body.get(key));
                }
                break;
            case "eventHit":
                events.add(body.getString("event"));
                JSONArray held = new JSONArray();
                synchronized (pushes) {
                    for (JSONObject push : pushes) held.put(push);
                    pushes.clear();
                }
                ok.put("message", "ok").put("pushes", held);
                break;
            case "locationsCheck":
                ok.put("locations", new JSONArray(locations));
                break;
            case "tagsHit":
                JSONArray list = body.getJSONArray("tags");
                for (int i = 0; i < list.length(); i++) tags.add(list.getJSONObject(i));
                break;
            case "deviceStatistics":
                JSONArray received = body.getJSONArray("sessions");
                for (int i = 0; i < received.length(); i++) sessions.add(received.getJSONObject(i));
                break;
            case "inboxBadge":
                ok.put("badge", String.valueOf(inbox.size()));
                break;
            case "inboxMobile":
                StringBuilder html = new StringBuilder("<ul>");
                synchronized (inbox) {
                    for (String message : inbox) html.append("<li>").append(message).append("</li>");
                }
                ok.put("html", html.append("</ul>").toString());
                break;
            default:
                break;
        }
        return ok;
    }
}
