// Stand-in for the alarm server (stubs/host): a small HTTP server on 127.0.0.1 with the endpoints
// the app calls, and a dispatcher side that opens and ends Einsätze, sets duty and lists the
// answers received.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves on loopback the endpoints the app calls, while the dispatcher methods change the state
 * those endpoints read, all under the object's lock: openEinsatz makes an Einsatz current and sets
 * its map, endEinsatz stamps ended_at without clearing current, setOnDuty sets the flag
 * /api/mobile/duty returns, and each POSTed response to a known Einsatz is appended to answers.
 * The two icon paths are answered before the X-Mobile-Token check, and every icon URL gives the
 * same bundled PNG.
 */
public final class AlarmServer {
  private static final Pattern RESPONSE_PATH = Pattern.compile("/api/mobile/einsatz/(-?\\d+)/response");
  private static final String ICON_PATH = "/api/mobile/icons/";

  private final String token;
  private final HttpServer http;
  private final Map<Long, JSONObject> einsaetze = new HashMap<>();
  private final JSONArray answers = new JSONArray();
  private JSONObject current;
  private JSONObject currentMap;
  private boolean onDuty = true;
  private long nextId = 1;

  /** Binds 127.0.0.1:port (0 takes a free port) and starts serving. */
  public AlarmServer(int port, String token) throws IOException {
    this.token = token;
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/", this::serve);
    http.start();
  }

  public String url() {
    return "http://127.0.0.1:" + http.getAddress().getPort();
  }

  public void stop() {
    http.stop(0);
  }

  // ---- dispatcher side ----

  /**
   * Opens an Einsatz from posted JSON; it becomes the current one. Without "id" it gets the next
   * number, without "created_at" the time now. A "map" object goes to the monitor's map.
   */
  public synchronized JSONObject openEinsatz(String json) throws JSONException {
    JSONObject einsatz = new JSONObject(json);
    currentMap = (JSONObject) einsatz.remove("map");
    if (!einsatz.has("id")) einsatz.put("id", nextId);
    nextId = Math.max(nextId, einsatz.getLong("id")) + 1;
    if (!einsatz.has("created_at")) {
      einsatz.put("created_at", Instant.ofEpochMilli(System.currentTimeMillis()).toString());
    }
    einsatz.put("ended_at", JSONObject.NULL);
    einsaetze.put(einsatz.getLong("id"), einsatz);
    current = einsatz;
    return einsatz;
  }

  /** Ends an Einsatz; it stays current, with ended_at, until another is opened. */
  public synchronized boolean endEinsatz(long id) throws JSONException {
    JSONObject einsatz = einsaetze.get(id);
    if (einsatz == null) return false;
    einsatz.put("ended_at", Instant.ofEpochMilli(System.currentTimeMillis()).toString());
    return true;
  }

  public synchronized void setOnDuty(boolean onDuty) {
    this.onDuty = onDuty;
  }

  /** The answers received, oldest first: {einsatzId, response, lat, lng}. */
  public synchronized JSONArray answers() {
    JSONArray copy = new JSONArray();
    for (int i = 0; i < answers.length(); i++) copy.put(answers.opt(i));
    return copy;
  }

  // ---- endpoints the app calls ----

  private void serve(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getPath();
      if (path.startsWith(ICON_PATH) && path.endsWith(".png")) {
        try (InputStream in = AlarmServer.class.getResourceAsStream("einsatz-icon.png")) {
          reply(ex, 200, "image/png", in.readAllBytes());
        }
        return;
      }
      if (path.equals("/api/mobile/einsatz-icon")) {
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String name = query.getOrDefault("einsatzart", "") + "-" + query.getOrDefault("source", "");
        reply(ex, 200, new JSONObject().put("iconUrl",
            ICON_PATH + URLEncoder.encode(name, StandardCharsets.UTF_8) + ".png"));
        return;
      }
      if (!token.equals(ex.getRequestHeaders().getFirst("X-Mobile-Token"))) {
        reply(ex, 401, new JSONObject().put("error", "unauthorized"));
        return;
      }
      Matcher response = RESPONSE_PATH.matcher(path);
      if (path.equals("/api/mobile/duty")) {
        synchronized (this) {
          reply(ex, 200, new JSONObject().put("onDuty", onDuty));
        }
      } else if (path.equals("/api/monitor/current")) {
        synchronized (this) {
          reply(ex, 200, new JSONObject().put("success", true)
              .put("einsatz", current != null ? current : JSONObject.NULL)
              .put("map", currentMap != null ? currentMap : new JSONObject()));
        }
      } else if (response.matches() && "POST".equals(ex.getRequestMethod())) {
        long id = Long.parseLong(response.group(1));
        JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        synchronized (this) {
          if (!einsaetze.containsKey(id)) {
            reply(ex, 404, new JSONObject().put("error", "unknown einsatz"));
            return;
          }
          answers.put(new JSONObject().put("einsatzId", id).put("response", body.optString("response"))
              .put("lat", body.opt("lat")).put("lng", body.opt("lng")));
        }
        reply(ex, 200, new JSONObject().put("success", true));
      } else {
        reply(ex, 404, new JSONObject().put("error", "not found"));
      }
    } catch (JSONException e) {
      reply(ex, 400, "application/json", ("{\"error\":" + JSONObject.quote(e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8));
    }
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> out = new HashMap<>();
    if (raw == null) return out;
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return out;
  }

  private static void reply(HttpExchange ex, int code, JSONObject body) throws IOException {
    reply(ex, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, body.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(body);
    }
  }
}
