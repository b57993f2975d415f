/*
 * Serves the SDK's HTTP requests from a folder of JSON files on a loopback port. One handler picks
 * the route by method and path in a fixed order: record posts, usage posts, settings, customer
 * locale files, consent lookups, the mappings file, disclosures, then any top-level language file.
 * Records and usage counts are kept in memory under the server's own lock, and a lookup answers
 * with the newest record matching customer, config and user. A missing file gives 404, a record
 * without customerId or configId gives 400, and a runtime exception inside a route gives 500.
 * shared() builds one instance per JVM and sets the base-URL property, so it must run before
 * anything reads that property.
 */
package com.dorrotro.standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the consent server, which cannot be reached from here. It answers the requests the
 * SDK's Retrofit services make, from the data files in its data folder (customers/<customer>/<config>/
 * config.json, disclosures.json and locale/<language>.json; locales/<language>.json; mappings.json;
 * geo.json, the location it reports for its clients), and keeps consent records and usage counts in
 * memory. It listens on a loopback port; point the SDK at it with the system property
 * dorrotro.baseUrl set to {@link #baseUrl()}.
 *
 * Run alone: mvn -q test-compile exec:java@consent-server (prints its address and serves until
 * stopped).
 */
public class ConsentServer {
    private static final Pattern CONFIG = Pattern.compile("/sdk/customer/([^/]+)/config/([^/]+)/settings");
    private static final Pattern USAGE = Pattern.compile("/sdk/customer/([^/]+)/config/([^/]+)/usage");
    private static final Pattern CUSTOMER_PHRASES = Pattern.compile("/sdk/customer/([^/]+)/config/([^/]+)/locale/([^/]+)\\.json");
    private static final Pattern DISCLOSURES = Pattern.compile("/customer/([^/]+)/config/([^/]+)");
    private static final Pattern LOOKUP = Pattern.compile("/lookups/customer/([^/]+)/config/([^/]+)/user/([^/]+)/consent");
    private static final Pattern GLOBAL_PHRASES = Pattern.compile("/([A-Za-z-]+)\\.json");

    private static ConsentServer shared;

    private final Path data;
    private final HttpServer server;
    private final Gson gson = new Gson();
    private final List<Map<String, Object>> records = new ArrayList<>();
    private final Map<String, Integer> usage = new HashMap<>();

    public ConsentServer(Path data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** One server for the whole JVM, on a free port, with the SDK's base-URL setting pointed at it. */
    public static synchronized ConsentServer shared() throws IOException {
        if (shared == null) {
            shared = new ConsentServer(Paths.get(System.getProperty("consentServer.data", "stubs/consent-server/data")), 0);
            System.setProperty("dorrotro.baseUrl", shared.baseUrl());
        }
        return shared;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The stored records, oldest first: the Referer header as "referer", then the body's fields. */
    public synchronized List<Map<String, Object>> records() {
        return new ArrayList<>(records);
    }

    public synchronized int usageCount(String customerId, String configId) {
        return usage.getOrDefault(customerId + "/" + configId, 0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Matcher m;
            if (method.equals("POST") && path.equals("/record")) {
                record(exchange);
            } else if (method.equals("POST") && (m = USAGE.matcher(path)).matches()) {
                if (!Files.isDirectory(customerDir(m))) { send(exchange, 404, null, null); return; }
                synchronized (this) { usage.merge(m.group(1) + "/" + m.group(2), 1, Integer::sum); }
                send(exchange, 204, null, null);
            } else if ((m = CONFIG.matcher(path)).matches()) {
                config(exchange, customerDir(m));
            } else if ((m = CUSTOMER_PHRASES.matcher(path)).matches()) {
                file(exchange, customerDir(m).resolve("locale").resolve(m.group(3) + ".json"));
            } else if ((m = LOOKUP.matcher(path)).matches()) {
                lookup(exchange, m.group(1), m.group(2), m.group(3));
            } else if (path.equals("/gdpr/mappings.json")) {
                file(exchange, data.resolve("mappings.json"));
            } else if ((m = DISCLOSURES.matcher(path)).matches()) {
                file(exchange, customerDir(m).resolve("disclosures.json"));
            } else if ((m = GLOBAL_PHRASES.matcher(path)).matches()) {
                file(exchange, data.resolve("locales").resolve(m.group(1) + ".json"));
            } else {
                send(exchange, 404, null, null);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, null, null);
        }
    }

    private Path customerDir(Matcher m) {
        return data.resolve("customers").resolve(m.group(1)).resolve(m.group(2));
    }

    /** The config with the location headers: country and region from geo.json, variant from the config. */
    private void config(HttpExchange exchange, Path dir) throws IOException {
        Path file = dir.resolve("config.json");
        if (!Files.isRegularFile(file)) { send(exchange, 404, null, null); return; }
        JsonObject config = gson.fromJson(Files.readString(file), JsonObject.class);
        JsonObject geo = gson.fromJson(Files.readString(data.resolve("geo.json")), JsonObject.class);
        exchange.getResponseHeaders().add("x-dorrotro-country", geo.get("country").getAsString());
        exchange.getResponseHeaders().add("x-dorrotro-region", geo.get("region").getAsString());
        if (config.has("variant")) exchange.getResponseHeaders().add("x-dorrotro-variant", config.get("variant").getAsString());
        send(exchange, 200, "application/json", config.toString());
    }

    private void record(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) { body = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        @SuppressWarnings("unchecked")
        Map<String, Object> request = gson.fromJson(body, Map.class);
        if (request == null || request.get("customerId") == null || request.get("configId") == null) {
            send(exchange, 400, null, null);
            return;
        }
        Map<String, Object> record = new HashMap<>(request);
        record.put("referer", exchange.getRequestHeaders().getFirst("Referer"));
        record.put("timestamp", isoNow());
        synchronized (this) { records.add(record); }
        send(exchange, 201, null, null);
    }

    /** The latest record of this customer, config and (hashed) user. */
    private void lookup(HttpExchange exchange, String customerId, String configId, String user) throws IOException {
        Map<String, Object> latest = null;
        synchronized (this) {
            for (Map<String, Object> r : records) {
                if (customerId.equals(r.get("customerId")) && configId.equals(r.get("configId")) && user.equals(r.get("extUsrData"))) {
                    latest = r;
                }
            }
        }
        if (latest == null) { send(exchange, 404, null, null); return; }
        Map<String, Object> answer = new HashMap<>();
        answer.put("lastConsentTimestamp", latest.get("timestamp"));
        answer.put("consented", latest.get("consented"));
        answer.put("userConsentId", latest.get("uuid"));
        send(exchange, 200, "application/json", gson.toJson(answer));
    }

    private void file(HttpExchange exchange, Path file) throws IOException {
        if (Files.isRegularFile(file)) {
            send(exchange, 200, "application/json", Files.readString(file));
        } else {
            send(exchange, 404, null, null);
        }
    }

    private static String isoNow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (type != null) exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 0 ? args[0] : "stubs/consent-server/data");
        ConsentServer server = new ConsentServer(data, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Consent server stand-in at " + server.baseUrl() + " serving " + data.toAbsolutePath());
    }
}
