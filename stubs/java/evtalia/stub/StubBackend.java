/*
 * STAND-IN for the Evtalia backend (not the real service): a small HTTPS server on 127.0.0.1:443
 * (api.service.example through stubs/hosts, certificate trusted through stubs/truststore.p12) that
 * answers the calls the app makes under /api/. It starts from stubs/seed.json, keeps what the app
 * posts in memory and answers from that state. One-time codes it issues are written to its log
 * (stdout and target/stub-backend.log), as an SMS would carry them.
 * Start alone: mvn -B -q test-compile exec:java   (the tests start it themselves)
 */
package evtalia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public final class StubBackend {
    /** A system property, so that a second class loader in the same JVM does not start it again. */
    private static final String STARTED = "evtalia.stub.started";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The backend's whole state: the seed, then what the app posted. */
    static JSONObject db;
    private static final List<Route> ROUTES = new ArrayList<>();

    /** Run alone: the backend and the stand-in printer. */
    public static void main(String[] args) throws Exception {
        start();
        StubPrinter.start();
        Thread.currentThread().join();
    }

    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (System.getProperty(STARTED) != null) return;
        boolean restart = db != null;
        if (!restart) {
            reset();
            AuthRoutes.register();
            CatalogRoutes.register();
            LaundryRoutes.register();
            ConnectRoutes.register();
            CloudRoutes.register();
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "stubpass".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "stubs/server.p12"))) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.port", 443)), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/", StubBackend::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-backend"); t.setDaemon(true); return t; }));
        server.start();
        System.setProperty(STARTED, "1");
        log("stand-in backend listening on https://127.0.0.1:" + server.getAddress().getPort() + "/api/");
    }

    /** Puts the backend's state back to the seed and starts a new log (each test starts from them). */
    public static synchronized void reset() throws Exception {
        Files.deleteIfExists(Paths.get(System.getProperty("stub.log", "target/stub-backend.log")));
        db = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.seed", "stubs/seed.json"))), StandardCharsets.UTF_8));
    }

    /** Sets a value of the state by its dotted path, e.g. "cloudLaundries.123456.finance.blocked". */
    public static synchronized void put(String path, Object value) throws Exception {
        JSONObject node = db;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) node = node.getJSONObject(keys[i]);
        node.put(keys[keys.length - 1], value);
    }

    /** Stops answering (as a backend that is down); start() brings it back with the same state. */
    public static synchronized void stop() {
        server.stop(0);
        System.clearProperty(STARTED);
        log("stand-in backend stopped");
    }

    // ---- routing ----

    interface Handler { Reply handle(Call call) throws Exception; }

    private record Route(String method, Pattern path, Handler handler) {}

    /** path is a regular expression over the part after /api/; its groups are read with Call.p. */
    static void route(String method, String path, Handler handler) {
        ROUTES.add(new Route(method, Pattern.compile(path), handler));
    }

    static final class Call {
        String method, path, bearer;
        Map<String, String> query = new LinkedHashMap<>();
        Map<String, String> form = new LinkedHashMap<>();
        JSONObject body = new JSONObject();
        Matcher match;

        String p(int group) { return match.group(group); }

        /** A posted value, from the JSON body or the form. */
        String s(String key) { return form.containsKey(key) ? form.get(key) : body.optString(key, ""); }
    }

    static final class Reply {
        final int status;
        final String text;
        Reply(int status, String text) { this.status = status; this.text = text; }
    }

    static Reply ok(Object json) { return new Reply(200, json.toString()); }
    static Reply fail(int status, JSONObject json) { return new Reply(status, json.toString()); }

    private static void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Call call = new Call();
            call.method = exchange.getRequestMethod();
            call.path = exchange.getRequestURI().getRawPath().substring("/api/".length());
            parse(exchange.getRequestURI().getRawQuery(), call.query);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Bearer ")) call.bearer = auth.substring(7);
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) parse(text, call.form);
            else if (!text.isBlank()) call.body = new JSONObject(text);
            reply = dispatch(call);
            log(call.method + " /api/" + call.path + " -> " + reply.status);
        } catch (Exception failure) {
            log("error: " + failure);
            reply = new Reply(500, "{\"success\":false,\"ok\":false,\"message\":\"خطای داخلی سرور\"}");
        }
        byte[] out = reply.text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static synchronized Reply dispatch(Call call) throws Exception {
        boolean pathKnown = false;
        for (Route route : ROUTES) {
            Matcher m = route.path.matcher(call.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!route.method.equals(call.method)) continue;
            call.match = m;
            return route.handler.handle(call);
        }
        return fail(pathKnown ? 405 : 404, new JSONObject().put("success", false).put("message", "مسیر یافت نشد."));
    }

    private static void parse(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    // ---- helpers for the route files ----

    static synchronized void log(String line) {
        System.out.println("[stub-backend] " + line);
        try (FileWriter out = new FileWriter(System.getProperty("stub.log", "target/stub-backend.log"), StandardCharsets.UTF_8, true)) {
            out.write(line + "\n");
        } catch (IOException ignored) {
            // The log file is a convenience; stdout has the same line.
        }
    }

    static String hex(int bytes) {
        byte[] raw = new byte[bytes];
        RANDOM.nextBytes(raw);
        StringBuilder out = new StringBuilder();
        for (byte b : raw) out.append(String.format("%02x", b & 255));
        return out.toString();
    }

    static String now() {
        return java.time.Instant.now().toString();
    }

    static String digits(int count) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < count; i++) out.append(RANDOM.nextInt(10));
        return out.toString();
    }

    /** The array under key in parent, created empty when missing. */
    static JSONArray list(JSONObject parent, String key) throws Exception {
        if (!parent.has(key)) parent.put(key, new JSONArray());
        return parent.getJSONArray(key);
    }

    /** The object under key in parent, created empty when missing. */
    static JSONObject map(JSONObject parent, String key) throws Exception {
        if (!parent.has(key)) parent.put(key, new JSONObject());
        return parent.getJSONObject(key);
    }

    /** The first object of items whose field equals value, or null. */
    static JSONObject find(JSONArray items, String field, Object value) throws Exception {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && String.valueOf(item.opt(field)).equals(String.valueOf(value))) return item;
        }
        return null;
    }

    private StubBackend() {}
}
