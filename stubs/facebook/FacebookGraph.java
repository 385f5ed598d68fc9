package facebook;

import com.facebook.internal.ServerProtocol;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Facebook's Graph API service (graph.facebook.com), which can't be had here: a small
 * HTTP server on 127.0.0.1, reached through a Robolectric shadow of the SDK's
 * ServerProtocol.getGraphUrlBase(). It answers from what each request carries: the access token
 * (issued by {@link FacebookPages}' sign-in), the path, the fields and the posted values. It holds
 * one user, the permissions that user granted, and the nodes and edges a test puts or a POST
 * (or a shared post) creates; nothing else.
 */
@Implements(ServerProtocol.class)
public class FacebookGraph {
  /** The signed-in user's id ("me"). */
  public static final String USER = "4";
  public static final Set<String> tokens = new HashSet<>();
  public static final Set<String> granted = new LinkedHashSet<>();
  public static final Set<String> declined = new LinkedHashSet<>();
  /** Nodes (JSONObject) and edges (JSONArray) by path, "me" written as the user's id. */
  public static final Map<String, Object> nodes = new HashMap<>();
  /** Every request that reached the service: method, path and parameters. */
  public static final List<String> requests = new ArrayList<>();
  private static HttpServer server;
  private static int nextId = 100;

  @Implementation
  protected static String getGraphUrlBase() {
    return "http://127.0.0.1:" + start().getAddress().getPort();
  }

  public static synchronized void reset() {
    tokens.clear();
    granted.clear();
    declined.clear();
    nodes.clear();
    requests.clear();
  }

  public static synchronized String newId() {
    return USER + "_" + nextId++;
  }

  private static synchronized HttpServer start() {
    if (server == null) {
      try {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      server.createContext("/", FacebookGraph::serve);
      server.start();
    }
    return server;
  }

  private static void serve(HttpExchange exchange) throws IOException {
    InputStream in = exchange.getRequestBody();
    if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")))
      in = new GZIPInputStream(in);
    Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
    params.putAll(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
    String path = exchange.getRequestURI().getPath();
    Object[] answer;
    try {
      if (params.containsKey("batch")) {
        JSONArray batch = new JSONArray(params.get("batch"));
        JSONArray results = new JSONArray();
        for (int i = 0; i < batch.length(); i++) {
          JSONObject one = batch.getJSONObject(i);
          String[] url = one.getString("relative_url").split("\\?", 2);
          Object[] result = answer(one.getString("method"), "/" + url[0], parse(url.length > 1 ? url[1] : null));
          results.put(new JSONObject().put("code", result[0]).put("body", result[1].toString()));
        }
        answer = new Object[] { 200, results };
      } else {
        answer = answer(exchange.getRequestMethod(), path, params);
      }
    } catch (JSONException e) {
      answer = new Object[] { 500, e.toString() };
    }
    byte[] body = answer[1].toString().getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders((Integer) answer[0], body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /** One Graph call: {HTTP status, JSON body}. */
  private static synchronized Object[] answer(String method, String path, Map<String, String> params) throws JSONException {
    path = path.replaceFirst("^/v\\d+\\.\\d+", "").replaceFirst("^/", "").replaceFirst("^me(?=/|$)", USER);
    requests.add(method + " " + path + " " + params);
    if (!tokens.contains(params.get("access_token")))
      return error(400, 190, "Invalid OAuth access token.");
    if (method.equals("POST")) {
      JSONObject created = new JSONObject().put("id", newId());
      for (Map.Entry<String, String> param : params.entrySet()) {
        if (!Arrays.asList("access_token", "format", "sdk").contains(param.getKey()))
          created.put(param.getKey(), param.getValue());
      }
      add(path, created);
      return new Object[] { 200, new JSONObject().put("id", created.get("id")) };
    }
    if (path.equals(USER + "/permissions")) {
      JSONArray data = new JSONArray();
      for (String permission : granted)
        data.put(new JSONObject().put("permission", permission).put("status", "granted"));
      for (String permission : declined)
        data.put(new JSONObject().put("permission", permission).put("status", "declined"));
      return new Object[] { 200, new JSONObject().put("data", data) };
    }
    Object node = path.equals(USER) && !nodes.containsKey(USER) ? new JSONObject().put("id", USER) : nodes.get(path);
    if (node == null)
      return error(404, 803, "(#803) Some of the aliases you requested do not exist: " + path);
    if (node instanceof JSONArray)
      return new Object[] { 200, new JSONObject().put("data", node) };
    JSONObject object = (JSONObject) node;
    if (params.containsKey("fields")) {
      object = new JSONObject().put("id", object.opt("id"));
      for (String field : params.get("fields").split(","))
        object.putOpt(field, ((JSONObject) node).opt(field));
    }
    return new Object[] { 200, object };
  }

  /** Puts an object at its own id and appends it to the edge at path. */
  public static synchronized void add(String path, JSONObject object) throws JSONException {
    nodes.put(object.getString("id"), object);
    JSONArray edge = (JSONArray) nodes.get(path);
    nodes.put(path, edge == null ? new JSONArray().put(object) : edge.put(object));
  }

  private static Object[] error(int status, int code, String message) throws JSONException {
    return new Object[] { status, new JSONObject().put("error",
        new JSONObject().put("message", message).put("type", "OAuthException").put("code", code)) };
  }

  static Map<String, String> parse(String form) {
    Map<String, String> values = new HashMap<>();
    if (form != null && !form.isEmpty()) {
      for (String pair : form.split("&")) {
        String[] kv = pair.split("=", 2);
        values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
      }
    }
    return values;
  }
}
