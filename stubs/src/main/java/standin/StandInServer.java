/*
 * Stand-in for the SDK's servers (the mediation configuration, the exchange auction, analytics
 * events, the active-user report, tracking pings, the offer wall configuration, the Ignite
 * credentials and native ads' icons). One small JDK HTTP server on 127.0.0.1 and a free port;
 * every answer is computed from the request and from the placements and networks the server is
 * started with.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

public final class StandInServer {
    private final List<String> placements;
    private final List<String> networks;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    /** When set, /mediate answers 500, as a server that is down. */
    public volatile boolean failMediate;
    /** When set, /mediate answers a configuration that carries this error. */
    public volatile Integer errorCode;
    public volatile String errorMessage;
    /** The exchange's bid: it wins an auction when it beats the best waterfall fill and the floor. */
    public volatile double exchangeBid;
    /** Event ids the configuration's events section disables. */
    public final List<Integer> disabledEvents = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** When set, the configuration enables the one-DT id. */
    public volatile boolean oneDtId;
    /** When set, a winning exchange answer carries empty markup. */
    public volatile boolean emptyMarkup;
    /** How long the exchange takes to answer, in milliseconds. */
    public volatile long auctionDelayMillis;
    /** When set, a winning exchange answer's X-IA-SESSION-TIMEOUT: how long its fill stays valid, in milliseconds. */
    public volatile Long sessionTimeoutMillis;
    /**
     * When set, the configuration's ad_transparency section asks for every format's metadata and
     * for PNG screenshots at each impression and click, their shortest side 100 pixels.
     */
    public volatile boolean adTransparency;
    /** Each event received, as its JSON text. */
    public final List<String> eventBodies = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * @param placements "id:type[:network=instance,...[:ads/seconds]]", e.g. "1001:interstitial",
     *                   "1002:rewarded:applovin=rw-1", "1003:interstitial:unityads=i-1:1/3600" (a
     *                   frequency limit of one ad an hour); "network=instance=pmn" marks an instance programmatic
     * @param networks   "name[:key=value;...]": the networks the configuration lists, with the
     *                   credentials of each (app_id defaults to the requested app id and the name)
     */
    public StandInServer(List<String> placements, List<String> networks) {
        this.placements = placements;
        this.networks = networks;
    }

    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        // A slow auction holds up no other route.
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stand-in server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Every request seen so far, as "METHOD /path?query", each event received, as "event ID",
     * each auction's client parameters, as "auction {...}", its programmatic bids, as "pmn_bids [...]", and
     * each completion's body, as "completion {...}".
     */
    public List<String> requests() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String route = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> query = parseQuery(uri.getRawQuery());
        byte[] body = readBody(exchange);
        log.add(exchange.getRequestMethod() + " " + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        try {
            switch (route) {
                case "mediate":
                    mediate(exchange, query);
                    break;
                case "auction":
                    JSONObject auctionRequest = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    log.add("auction " + auctionRequest.optJSONObject("client_params"));
                    JSONObject auctionData = auctionRequest.optJSONObject("mediation_auction_data");
                    if (auctionData != null && auctionData.has("pmn_bids")) {
                        log.add("pmn_bids " + auctionData.optJSONArray("pmn_bids"));
                    }
                    auction(exchange, auctionRequest);
                    break;
                case "event":
                    event(exchange, new String(body, StandardCharsets.UTF_8));
                    break;
                case "init":
                    respond(exchange, 200, "application/x-protobuf", ignite(body));
                    break;
                case "icon": // a native ad's icon: one solid square, its colour taken from the placement
                    BufferedImage icon = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
                    int[] pixels = new int[48 * 48];
                    Arrays.fill(pixels, 0x2060a0 ^ (query.getOrDefault("placement", "").hashCode() & 0x1f3f1f));
                    icon.setRGB(0, 0, 48, 48, pixels, 0, 48);
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(icon, "png", png);
                    respond(exchange, 200, "image/png", png.toByteArray());
                    break;
                case "configs":
                    respondJson(exchange, 200, new JSONObject().put("one_dt_id",
                            new JSONObject().put("enabled", !"0".equals(query.get("odt")))).put("quago", new JSONObject()));
                    break;
                default: // dau, impression, click, completion: recorded above, a completion's body too
                    if (route.equals("completion")) {
                        log.add("completion " + new String(body, StandardCharsets.UTF_8));
                    }
                    respond(exchange, 200, "text/plain", new byte[0]);
            }
        } catch (JSONException e) {
            respond(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void mediate(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        if (failMediate) {
            respond(exchange, 500, "text/plain", new byte[0]);
            return;
        }
        String appId = query.getOrDefault("app_id", "");
        JSONObject config = new JSONObject();
        if (errorCode != null) {
            config.put("error_code", errorCode).put("error_message", errorMessage);
        }
        config.put("sdk_configuration", new JSONObject()
                .put("user_sessions", new JSONObject().put("max_num_sessions", 10))
                .put("events", new JSONObject().put("enabled", true).put("disabled_events", new JSONArray(disabledEvents)))
                .put("one_dt_id", new JSONObject().put("enabled", oneDtId)));
        JSONArray networkList = new JSONArray();
        for (String spec : networks) {
            String[] parts = spec.split(":", 2);
            JSONObject configuration = new JSONObject().put("app_id", appId + "-" + parts[0]);
            if (parts.length > 1) {
                for (String setting : parts[1].split(";")) {
                    int eq = setting.indexOf('=');
                    configuration.put(setting.substring(0, eq), setting.substring(eq + 1));
                }
            }
            networkList.put(new JSONObject().put("name", parts[0]).put("configuration", configuration));
        }
        config.put("networks", networkList);
        if (adTransparency) {
            JSONObject formats = new JSONObject();
            JSONObject shots = new JSONObject();
            for (String format : new String[] {"interstitial", "rewarded", "banner"}) {
                formats.put(format, new JSONObject().put("enabled", true));
                shots.put(format, new JSONObject().put("impression_enabled", true).put("click_enabled", true).put("max_dimension", 100));
            }
            config.put("ad_transparency_configuration", new JSONObject()
                    .put("metadata", new JSONObject().put("ad_formats", formats))
                    .put("screenshots", new JSONObject().put("impression_format", "png").put("click_format", "png").put("ad_formats", shots)));
        }
        JSONArray placementList = new JSONArray();
        for (String spec : placements) {
            String[] parts = spec.split(":");
            int id = Integer.parseInt(parts[0]);
            JSONArray waterfall = new JSONArray();
            if (parts.length > 2) {
                int rank = 0;
                for (String entry : parts[2].split(",")) {
                    String[] networkInstance = entry.split("=");
                    double ecpm = 2.0 - rank * 0.5;
                    waterfall.put(new JSONObject().put("network", networkInstance[0]).put("id", id * 10 + rank)
                            .put("placement_id", networkInstance[1]).put("programmatic", networkInstance.length > 2).put("pricing_value", ecpm)
                            .put("instance_data", new JSONObject().put("predicted_ecpm", ecpm)));
                    rank++;
                }
            }
            JSONObject adUnit = new JSONObject().put("id", id).put("name", parts[1] + " " + id)
                    .put("exchange_url", baseUrl() + "/auction").put("fallback_url", baseUrl() + "/auction")
                    .put("auction_request_timeout", 5).put("waterfall", waterfall);
            if ("banner".equals(parts[1])) {
                adUnit.put("refresh", new JSONObject().put("interval", 30));
            }
            JSONObject placement = new JSONObject().put("id", id).put("name", parts[1] + " " + id).put("type", parts[1])
                    .put("ad_units", new JSONArray().put(adUnit));
            if (parts.length > 3) {
                String[] limit = parts[3].split("/");
                placement.put("frequency_limits", new JSONArray().put(new JSONObject()
                        .put("ads_quantity", Integer.parseInt(limit[0])).put("seconds", Integer.parseInt(limit[1]))));
            }
            placementList.put(placement);
        }
        config.put("placements", placementList);
        config.put("exchange_data", new JSONObject().put("app_id", appId)
                .put("bundle_id", query.getOrDefault("bundle_id", "")).put("sdk_version", query.getOrDefault("sdk_version", "")));
        config.put("report_active_user_url", baseUrl() + "/dau").put("report_active_user_cooldown", 3600);
        byte[] bytes = config.toString().getBytes(StandardCharsets.UTF_8);
        String hash = sha256(bytes);
        exchange.getResponseHeaders().add("responseHash", hash);
        if (hash.equals(query.get("hash"))) {
            bytes = "{}".getBytes(StandardCharsets.UTF_8);
        }
        respond(exchange, 200, "application/json", bytes);
    }

    /**
     * The exchange bids {@link #exchangeBid}; it wins when that beats both the best waterfall fill
     * and the floor, for the second price plus a cent.
     */
    private void auction(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        JSONObject requestParams = request.optJSONObject("request_params");
        String requestId = requestParams == null ? "" : requestParams.optString("ad_request_id");
        boolean testAd = requestParams != null && requestParams.optBoolean("demand_test_ad");
        JSONObject unit = request.optJSONObject("unit_params");
        String placement = unit == null ? "" : unit.optString("placement_id");
        double best = 0;
        double floor = 0;
        JSONObject auctionData = request.optJSONObject("mediation_auction_data");
        if (auctionData != null) {
            floor = auctionData.optDouble("publisher_floor_price", 0);
            JSONArray bids = auctionData.optJSONArray("mediation_bids");
            for (int i = 0; bids != null && i < bids.length(); i++) {
                JSONObject bid = bids.getJSONObject(i);
                JSONObject instance = bid.optJSONObject("instance_data");
                if ("fill".equals(bid.optString("request_outcome")) && instance != null) {
                    best = Math.max(best, instance.has("ecpm_override")
                            ? instance.optDouble("ecpm_override") : instance.optDouble("predicted_ecpm", 0));
                }
            }
        }
        try {
            Thread.sleep(auctionDelayMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String mock = exchange.getRequestHeaders().getFirst("mockadnetworkresponseid");
        double bid = exchangeBid;
        double secondPrice = Math.max(best, floor);
        if (bid <= secondPrice || "nofill".equals(mock)) {
            respond(exchange, 204, "application/json", new byte[0]);
            return;
        }
        double price = Math.min(bid, Math.round((secondPrice + 0.01) * 100) / 100.0);
        String tracking = "?rid=" + requestId + "&placement=" + placement;
        Headers headers = exchange.getResponseHeaders();
        headers.add("X-IA-Ad-Type", testAd ? "6" : "4");
        headers.add("X-IA-Creative-ID", "cr-" + placement + "-" + Math.abs(requestId.hashCode()));
        headers.add("X-IA-Campaign-ID", "cmp-" + placement);
        headers.add("X-IA-Session", "s-" + requestId);
        headers.add("X-IA-Adomain", "advertiser.example");
        if (sessionTimeoutMillis != null) {
            headers.add("X-IA-SESSION-TIMEOUT", String.valueOf(sessionTimeoutMillis));
        }
        // A native placement's answer carries its assets as JSON, the other formats' HTML.
        boolean nativeAd = placements.stream().anyMatch(spec -> spec.startsWith(placement + ":native"));
        String markup = "invalid".equals(mock) || emptyMarkup ? ""
                : nativeAd ? new JSONObject().put("title", "Exchange ad for placement " + placement)
                        .put("description", String.format(Locale.US, "Won the auction at %.2f", price)).put("cta", "Install")
                        .put("advertiser", "advertiser.example").put("icon", baseUrl() + "/icon?placement=" + placement).toString()
                : String.format(Locale.US, "<html><body>placement %s request %s price %.2f</body></html>", placement, requestId, price);
        respondJson(exchange, 200, new JSONObject()
                .put("ad", new JSONObject().put("markup", markup))
                .put("auction", new JSONObject().put("pricing_value", price))
                .put("impression", baseUrl() + "/impression" + tracking)
                .put("click", baseUrl() + "/click" + tracking)
                .put("completion", baseUrl() + "/completion" + tracking));
    }

    /**
     * The start event (2000) is answered with its own creation time as the SDK's init timestamp.
     */
    private void event(HttpExchange exchange, String body) throws IOException, JSONException {
        JSONObject answer = new JSONObject();
        JSONObject payload = new JSONObject(body);
        JSONArray events = payload.optJSONArray("events");
        for (int i = 0; events != null && i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            log.add("event " + event.optInt("event_id"));
            eventBodies.add(event.toString());
            String headerId = exchange.getRequestHeaders().getFirst("X-FairBid-EventId");
            if (event.optInt("event_id") == 2000 || "2000".equals(headerId)) {
                answer.put("init_timestamp", event.optLong("event_creation_timestamp"));
            }
        }
        respondJson(exchange, 200, answer);
    }

    /**
     * Reads the string fields of the protobuf request and answers a client id and secret derived
     * from them (fields 1 and 2 of the response).
     */
    private static byte[] ignite(byte[] request) {
        StringBuilder fields = new StringBuilder();
        int i = 0;
        while (i < request.length) {
            int key = request[i++] & 0xff;
            if ((key & 7) != 2) {
                break;
            }
            int length = 0;
            int shift = 0;
            int b;
            do {
                b = request[i++] & 0xff;
                length |= (b & 0x7f) << shift;
                shift += 7;
            } while ((b & 0x80) != 0);
            fields.append(new String(request, i, length, StandardCharsets.UTF_8)).append('|');
            i += length;
        }
        String digest = sha256(fields.toString().getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeString(out, 1, "cid-" + digest.substring(0, 16));
        writeString(out, 2, digest.substring(16, 48));
        return out.toByteArray();
    }

    private static void writeString(ByteArrayOutputStream out, int field, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.write(field << 3 | 2);
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void respondJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        respond(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
