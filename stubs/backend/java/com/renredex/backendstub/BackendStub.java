/*
 * Backend stand-in (stubs/, not part of the app): a small HTTP server in place of the unreachable
 * backend behind the app's WeatherService, WidgetWeatherService and PaywallBackendService. Runs and
 * tests start it on a free loopback port with BackendStub.start() and point the app's base URLs at
 * its url; main() does the same for manual runs and prints the url. Weather is computed
 * (WeatherModel), phrases, push tokens and paywall events are kept in memory per user (FW_USER_ID
 * header; for the paywall the user id in its Basic credential "appId:userId"), and the paywall
 * definition comes from paywall.json. Weather requests beyond weatherRequestsPerMinute per user and
 * minute get HTTP 429.
 */
package com.renredex.backendstub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendStub {

    private static final Pattern COORD = Pattern.compile("all/coord/([^&/]+)&([^&/]+)");
    private static final Pattern LIKE = Pattern.compile("phrase/([^/]+)/(like|unlike)");
    private static final Set<String> EVENT_TYPES = Set.of("impression", "purchase_flow_start", "purchase",
            "purchase_cancel");

    /** The running server and its base URL (ends with '/'). */
    public final HttpServer server;
    public final String url;
    /** Weather requests (complete and widget) one user may make per minute before HTTP 429. */
    public volatile int weatherRequestsPerMinute = 60;
    /** The clock the weather is computed for. */
    public volatile Clock clock = Clock.systemUTC();

    private final Gson gson = new Gson();
    private final PhraseStore phrases = new PhraseStore();
    private final JsonArray paywalls;
    private final Map<String, String> fcmTokens = new ConcurrentHashMap<>();
    private final Map<String, List<String>> paywallEvents = new ConcurrentHashMap<>();
    private final Map<String, long[]> requestWindows = new HashMap<>();

    private BackendStub(int port) throws IOException {
        paywalls = JsonParser.parseReader(new InputStreamReader(
                BackendStub.class.getResourceAsStream("paywall.json"), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("paywalls");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Starts the stand-in on a free loopback port. */
    public static BackendStub start() throws IOException {
        return new BackendStub(0);
    }

    public static BackendStub start(int port) throws IOException {
        return new BackendStub(port);
    }

    public void stop() {
        server.stop(0);
    }

    /** The push token the user last uploaded, or null. */
    public String fcmToken(String userId) {
        return fcmTokens.get(userId);
    }

    /** The paywall events recorded for the user, as "type" or "type:product", oldest first. */
    public List<String> paywallEvents(String userId) {
        return List.copyOf(paywallEvents.getOrDefault(userId, List.of()));
    }

    /** Optional argument: the port (default: a free one). Runs until killed. */
    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).url);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object body;
        try {
            body = route(exchange);
        } catch (Status e) {
            status = e.code;
            body = Map.of("error", e.getMessage());
        } catch (JsonParseException | IllegalArgumentException | IllegalStateException | NullPointerException e) {
            status = 400;
            body = Map.of("error", "Bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            body = Map.of("error", String.valueOf(e));
        }
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String header = exchange.getRequestHeaders().getFirst("FW_USER_ID");
        String user = header == null || header.isBlank() ? "anonymous" : header;
        boolean profane = Boolean.parseBoolean(query.get("profane"));
        long now = clock.millis() / 1000;
        Matcher m;
        if (method.equals("GET") && (m = COORD.matcher(path)).matches()) {
            limit(user);
            return model(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), query)
                    .complete(now, phrases, user, profane);
        }
        if (method.equals("POST") && path.equals("widget/updates")) {
            limit(user);
            List<WeatherModel.WidgetUpdate> updates = new ArrayList<>();
            for (JsonElement location : body(exchange).getAsJsonArray("locations")) {
                JsonObject l = location.getAsJsonObject();
                updates.add(model(l.get("lat").getAsDouble(), l.get("lon").getAsDouble(), query)
                        .widget(location, now, phrases, user, profane));
            }
            return Map.of("updates", updates);
        }
        if (method.equals("GET") && path.equals("phrases")) return phrases.recent(user, profane);
        if (method.equals("GET") && path.equals("user/phrases")) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("liked", phrases.liked(user));
            out.put("submitted", phrases.submitted(user));
            return out;
        }
        if (method.equals("POST") && path.equals("phrase")) {
            JsonObject request = body(exchange);
            String text = request.has("text") ? request.get("text").getAsString().trim() : "";
            String condition = PhraseStore.conditionId(
                    request.has("condition") ? request.get("condition").getAsString() : null);
            if (text.isEmpty()) throw new Status(400, "The phrase is empty");
            if (condition == null) throw new Status(400, "Unknown condition " + request.get("condition"));
            PhraseStore.PhraseJson phrase = phrases.submit(user, text, condition);
            return Map.of("text", phrase.text(), "condition", phrase.condition(), "_id", phrase._id());
        }
        if (method.equals("PUT") && (m = LIKE.matcher(path)).matches()) {
            PhraseStore.PhraseJson phrase = phrases.like(user, m.group(1), m.group(2).equals("like"));
            if (phrase == null) throw new Status(404, "No phrase " + m.group(1));
            return phrase;
        }
        if (method.equals("PUT") && path.equals("user/fcm/token")) {
            String token = body(exchange).get("fcmToken").getAsString();
            fcmTokens.put(user, token);
            return Map.of("fcmToken", token);
        }
        if (path.equals("paywall") || path.equals("paywall/event")) {
            String[] credential = credential(exchange);
            if (method.equals("GET") && path.equals("paywall")) {
                return paywall(credential[0], credential[1], Integer.parseInt(query.get("versionCode")));
            }
            if (method.equals("POST") && path.equals("paywall/event")) {
                JsonObject request = body(exchange);
                String type = request.get("type").getAsString();
                if (!EVENT_TYPES.contains(type)) throw new Status(400, "Unknown event type " + type);
                JsonElement product = request.get("product");
                paywallEvents.computeIfAbsent(credential[1], k -> new CopyOnWriteArrayList<>())
                        .add(product == null || product.isJsonNull() ? type : type + ":" + product.getAsString());
                return Map.of(); // the app reads no body; an empty object suits Retrofit's Unit either way
            }
        }
        throw new Status(404, "No endpoint " + method + " /" + path);
    }

    private WeatherModel model(double lat, double lon, Map<String, String> query) {
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new Status(400, "Coordinates out of range");
        return new WeatherModel(lat, lon, integer(query.get("coldTemperatureThreshold")),
                integer(query.get("hotTemperatureThreshold")));
    }

    /** The paywall definition for the app and version, in the variant the user falls into. */
    private JsonObject paywall(String appId, String userId, int versionCode) {
        JsonObject best = null;
        for (JsonElement element : paywalls) {
            JsonObject p = element.getAsJsonObject();
            int min = p.get("minVersionCode").getAsInt();
            if (p.get("appId").getAsString().equals(appId) && min <= versionCode
                    && (best == null || min > best.get("minVersionCode").getAsInt())) best = p;
        }
        if (best == null) throw new Status(404, "No paywall for " + appId + " version " + versionCode);
        JsonArray variants = best.getAsJsonArray("variants");
        JsonObject variant = variants.get(Math.floorMod(userId.hashCode(), variants.size())).getAsJsonObject();
        JsonObject config = new JsonObject();
        config.addProperty("userDefined", gson.toJson(variant.get("userDefined")));
        config.add("products", variant.get("products"));
        JsonObject out = new JsonObject();
        out.addProperty("id", best.get("id").getAsString() + ":" + variant.get("id").getAsString());
        out.add("config", config);
        out.add("products", best.get("products"));
        return out;
    }

    /** {appId, userId} from "Authorization: Basic base64(appId:userId)". */
    private static String[] credential(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) throw new Status(401, "Missing credential");
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        if (colon <= 0) throw new Status(401, "Malformed credential");
        return new String[]{decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    private synchronized void limit(String user) {
        long minute = clock.millis() / 60_000;
        long[] window = requestWindows.computeIfAbsent(user, k -> new long[2]);
        if (window[0] != minute) {
            window[0] = minute;
            window[1] = 0;
        }
        if (++window[1] > weatherRequestsPerMinute) throw new Status(429, "Too many weather requests");
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static Integer integer(String value) {
        return value == null || value.isEmpty() ? null : Integer.valueOf(value);
    }

    private static final class Status extends RuntimeException {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
