/*
 * Stand-in for the push cloud's REST service that the SDK calls. It cannot be had here, so this
 * small server keeps everything in memory and answers on loopback only: device registration and
 * update, tags, metrics, location updates, and the "two plus" beacon and location services. Its
 * beacon rules and locations come from a data file given at start; every other answer is computed
 * from what it was sent.
 */
package com.ralnevan.stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    private static final Pattern REGISTER = Pattern.compile("/2\\.0/users/register");
    private static final Pattern UPDATE = Pattern.compile("/2\\.0/users/([^/]+)/update");
    private static final Pattern TAGS = Pattern.compile("/2\\.0/tags/([^/]+)/(tags|addtag|untag)");
    private static final Pattern METRICS = Pattern.compile("/2\\.0/metrics/user/([^/]+)");
    private static final Pattern LOCATION = Pattern.compile("/2\\.0/location/([^/]+)/update");
    private static final Pattern LOCAL = Pattern.compile("/2plus/(beacons|locations)/([^/]+)/local");
    private static final Pattern EVENT = Pattern.compile(
            "/2plus/(beacons|locations)/([^/]+)/(enter|exit|dwell|exitWithDwell|exitWithoutDwell)");

    private final HttpServer server;
    private final JsonArray beaconRules;
    private final JsonArray locations;
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> updates = new LinkedHashMap<>();
    private final Map<String, Set<String>> tags = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> metrics = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> locationUpdates = new LinkedHashMap<>();
    private final List<JsonObject> events = new ArrayList<>();

    private StubServer(int port, JsonObject data) throws IOException {
        beaconRules = data.has("beacons") ? data.getAsJsonArray("beacons") : new JsonArray();
        locations = data.has("locations") ? data.getAsJsonArray("locations") : new JsonArray();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts on the given loopback port (0 picks a free one) with the beacon rules and locations read from data. */
    public static StubServer start(int port, Reader data) throws IOException {
        return new StubServer(port, JsonParser.parseReader(data).getAsJsonObject());
    }

    /** Starts with the data file shipped beside this class. */
    public static StubServer start(int port) throws IOException {
        try (Reader data = new InputStreamReader(StubServer.class.getResourceAsStream("/stub-data.json"),
                StandardCharsets.UTF_8)) {
            return start(port, data);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL for Endpoint.setCustomEndpoint. */
    public String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The "two plus" base URL for Endpoint.setCustomEndpoint. */
    public String twoPlusUrl() {
        return baseUrl() + "/2plus";
    }

    // ---- what the server holds ----

    public synchronized JsonObject device(String xid) {
        return devices.get(xid);
    }

    public synchronized List<JsonObject> updates(String xid) {
        return new ArrayList<>(updates.getOrDefault(xid, List.of()));
    }

    public synchronized Set<String> tags(String xid) {
        return new LinkedHashSet<>(tags.getOrDefault(xid, Set.of()));
    }

    public synchronized List<JsonObject> metrics(String xid) {
        return new ArrayList<>(metrics.getOrDefault(xid, List.of()));
    }

    public synchronized List<JsonObject> locationUpdates(String xid) {
        return new ArrayList<>(locationUpdates.getOrDefault(xid, List.of()));
    }

    /** Beacon and location events in arrival order, each with its service and event name. */
    public synchronized List<JsonObject> events() {
        return new ArrayList<>(events);
    }

    public synchronized String state() {
        JsonObject state = new JsonObject();
        Gson gson = new Gson();
        state.add("devices", gson.toJsonTree(devices));
        state.add("updates", gson.toJsonTree(updates));
        state.add("tags", gson.toJsonTree(tags));
        state.add("metrics", gson.toJsonTree(metrics));
        state.add("locationUpdates", gson.toJsonTree(locationUpdates));
        state.add("events", gson.toJsonTree(events));
        return new GsonBuilder().setPrettyPrinting().create().toJson(state);
    }

    // ---- the service ----

    /** Registers a device: it needs an app key and a registration id, and gets a new xid. */
    public synchronized String register(JsonObject registration) {
        if (empty(registration, "appKey") || empty(registration, "registrationID")) {
            return null;
        }
        String xid = UUID.randomUUID().toString();
        JsonObject device = registration.deepCopy();
        device.addProperty("xid", xid);
        devices.put(xid, device);
        return xid;
    }

    public synchronized void addTag(String xid, String tag) {
        tags.computeIfAbsent(xid, k -> new LinkedHashSet<>()).add(tag);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, List<String>> query = query(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object[] reply;
            synchronized (this) {
                reply = answer(exchange.getRequestMethod(), path, query, body);
            }
            send(exchange, (Integer) reply[0], (String) reply[1]);
        } catch (RuntimeException e) {
            send(exchange, 400, "{\"error\": \"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    private Object[] answer(String method, String path, Map<String, List<String>> query, String body) {
        Matcher m;
        if (method.equals("GET") && path.equals("/stub/state")) {
            return reply(200, state());
        }
        if ((m = TAGS.matcher(path)).matches()) {
            JsonObject device = devices.get(m.group(1));
            if (device == null) {
                return reply(404, null);
            }
            if (!str(device, "appKey").equals(first(query, "appKey"))) {
                return reply(403, null);
            }
            Set<String> deviceTags = tags.computeIfAbsent(m.group(1), k -> new LinkedHashSet<>());
            if (m.group(2).equals("tags")) {
                JsonObject result = new JsonObject();
                result.add("tags", new Gson().toJsonTree(deviceTags));
                return reply(200, result.toString());
            }
            List<String> given = query.getOrDefault("tag", List.of());
            if (!method.equals("POST") || given.isEmpty()) {
                return reply(400, null);
            }
            if (m.group(2).equals("addtag")) {
                deviceTags.addAll(given);
            } else {
                deviceTags.removeAll(given);
            }
            return reply(204, null);
        }
        if (!method.equals("POST")) {
            return reply(405, null);
        }
        JsonObject json = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        if (REGISTER.matcher(path).matches()) {
            String xid = register(json);
            return xid == null ? reply(400, null) : reply(200, "{\"xid\": \"" + xid + "\"}");
        }
        if ((m = UPDATE.matcher(path)).matches()) {
            JsonObject device = devices.get(m.group(1));
            if (device == null) {
                return reply(404, null);
            }
            if (!str(device, "appKey").equals(first(query, "appKey"))) {
                return reply(403, null);
            }
            for (Map.Entry<String, JsonElement> field : json.entrySet()) {
                device.add(field.getKey(), field.getValue());
            }
            updates.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(json);
            return reply(204, null);
        }
        if ((m = METRICS.matcher(path)).matches()) {
            if (!devices.containsKey(m.group(1)) || !json.has("events")) {
                return reply(404, null);
            }
            List<JsonObject> stored = metrics.computeIfAbsent(m.group(1), k -> new ArrayList<>());
            for (JsonElement event : json.getAsJsonArray("events")) {
                stored.add(event.getAsJsonObject());
            }
            return reply(204, null);
        }
        if ((m = LOCATION.matcher(path)).matches()) {
            if (!devices.containsKey(m.group(1))) {
                return reply(404, null);
            }
            locationUpdates.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(json);
            return reply(204, null);
        }
        if ((m = LOCAL.matcher(path)).matches()) {
            JsonObject result = new JsonObject();
            result.add(m.group(1), m.group(1).equals("beacons") ? rulesForMajor(json) : nearestLocations(json));
            return reply(200, result.toString());
        }
        if ((m = EVENT.matcher(path)).matches()) {
            String regionField = m.group(1).equals("beacons") ? "beaconRegionId" : "regionId";
            if (!devices.containsKey(str(json, "xid")) || empty(json, regionField)) {
                return reply(404, null);
            }
            JsonObject event = json.deepCopy();
            event.addProperty("service", m.group(1));
            event.addProperty("event", m.group(3));
            events.add(event);
            return reply(204, null);
        }
        return reply(404, null);
    }

    /** The rules for the asked major, at most maxBeacons of them. */
    private JsonArray rulesForMajor(JsonObject request) {
        JsonArray result = new JsonArray();
        int max = request.get("maxBeacons").getAsInt();
        for (JsonElement rule : beaconRules) {
            if (result.size() < max && rule.getAsJsonObject().get("major").getAsInt() == request.get("major").getAsInt()) {
                result.add(rule);
            }
        }
        return result;
    }

    /** The locations nearest to the given point, at most maxLocations of them. */
    private JsonArray nearestLocations(JsonObject request) {
        double lat = request.get("latitude").getAsDouble();
        double lng = request.get("longitude").getAsDouble();
        List<JsonObject> sorted = new ArrayList<>();
        for (JsonElement location : locations) {
            sorted.add(location.getAsJsonObject());
        }
        sorted.sort(Comparator.comparingDouble(l -> distanceInMeters(lat, lng,
                l.get("latitude").getAsDouble(), l.get("longitude").getAsDouble())));
        JsonArray result = new JsonArray();
        sorted.stream().limit(request.get("maxLocations").getAsInt()).forEach(result::add);
        return result;
    }

    static double distanceInMeters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Object[] reply(int code, String body) {
        return new Object[] {code, body};
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, code == 204 || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, List<String>> query(String rawQuery) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                result.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                        .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return result;
    }

    private static String first(Map<String, List<String>> query, String key) {
        List<String> values = query.get(key);
        return values == null ? null : values.get(0);
    }

    private static String str(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }

    private static boolean empty(JsonObject json, String key) {
        return str(json, key).isEmpty();
    }

    /**
     * Runs the server until it is stopped: args are the port (0 or none for a free one) and an
     * optional data file. GET /stub/state prints what it holds.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StubServer server;
        if (args.length > 1) {
            try (Reader data = Files.newBufferedReader(Paths.get(args[1]))) {
                server = start(port, data);
            }
        } else {
            server = start(port);
        }
        System.out.println("Stub server listening on " + server.baseUrl() + " (two plus: " + server.twoPlusUrl() + ")");
        System.out.println("What it holds: GET " + server.baseUrl() + "/stub/state");
        Thread.currentThread().join();
    }
}
