/*
 * Stand-in for the analytics SDK's servers (com.cyvazo.sdk.smartlook), which can't be had: a small
 * HTTP server on 127.0.0.1 that plays both of the SDK's hosts.
 * - Manager host: answers the handshake from its own settings (stubs/sdk-server.properties):
 *   rec/check/mobile/ with the SDK config (ok only for the SDK key it knows; a visitor id is
 *   handed out when the SDK has none), rec/init/mobile with a new recording (rid, sid, playUrl),
 *   rec/identify/ and rec/update/ with ok.
 * - Writer host (the config names this server unless writerHost is set): takes /write (a
 *   recording, multipart) and /rec/events/android (a JSON list of events).
 * Everything the SDK sends is kept in memory, and in a folder when one is given.
 * GET /_received lists what arrived.
 *
 * Start it with one command from the project root:
 *   java stubs/com/cyvazo/sdk/server/SdkServer.java [port] [settings file] [folder to store into]
 * (port 8321, stubs/sdk-server.properties and target/sdk-server-received by default), then run
 * the app with the system property cyvazo.sdk.manager=http://127.0.0.1:<port>. Tests call
 * start(0, settingsFile, null) and stop().
 */
package com.cyvazo.sdk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SdkServer {

    /** One request the SDK sent. */
    public static class Received {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String contentType;
        /** The body, decoded as ISO-8859-1 so that binary parts keep their bytes. */
        public final String body;

        Received(String method, String path, Map<String, String> query, String contentType, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.contentType = contentType;
            this.body = body;
        }
    }

    static final Charset UTF8 = Charset.forName("UTF-8");
    static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    private static HttpServer server;
    private static final Properties settings = new Properties();
    private static File storeDir;
    private static final AtomicInteger ids = new AtomicInteger();
    private static final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8321;
        File file = new File(args.length > 1 ? args[1] : "stubs/sdk-server.properties");
        File store = new File(args.length > 2 ? args[2] : "target/sdk-server-received");
        int bound = start(port, file, store);
        System.out.println("SDK server replacement on http://127.0.0.1:" + bound + " with " + file + ", storing into " + store);
        System.out.println("Point the SDK at it with -Dcyvazo.sdk.manager=http://127.0.0.1:" + bound);
    }

    /**
     * Starts on 127.0.0.1 (port 0 picks a free one) with the given settings; what arrives is also
     * written into storeDir when it is not null. Returns the port.
     */
    public static synchronized int start(int port, File settingsFile, File storeDir) throws IOException {
        stop();
        settings.clear();
        InputStream in = new FileInputStream(settingsFile);
        try {
            settings.load(in);
        } finally {
            in.close();
        }
        SdkServer.storeDir = storeDir;
        if (storeDir != null) {
            storeDir.mkdirs();
        }
        received.clear();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new Handler());
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The live settings: a change applies to the next answer. */
    public static Properties settings() {
        return settings;
    }

    /** What arrived at paths starting with the given prefix, oldest first. */
    public static List<Received> received(String pathPrefix) {
        List<Received> out = new ArrayList<>();
        synchronized (received) {
            for (Received r : received) {
                if (r.path.startsWith(pathPrefix)) out.add(r);
            }
        }
        return out;
    }

    public static void clearReceived() {
        received.clear();
    }

    static class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String path = exchange.getRequestURI().getRawPath();
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                String body = new String(readAll(exchange.getRequestBody()), LATIN1);
                if ("GET".equals(exchange.getRequestMethod()) && path.equals("/_received")) {
                    send(exchange, 200, "text/plain", listReceived());
                    return;
                }
                Received r = new Received(exchange.getRequestMethod(), path, query,
                        exchange.getRequestHeaders().getFirst("Content-Type"), body);
                received.add(r);
                store(r);
                String json = answer(path, query, new String(body.getBytes(LATIN1), UTF8));
                if (json == null) {
                    send(exchange, 404, "text/plain", "not found: " + path);
                } else {
                    send(exchange, 200, "application/json", json);
                }
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", e.toString());
            }
        }
    }

    /** The answer to a path, or null for one the SDK's hosts do not serve. */
    static String answer(String path, Map<String, String> query, String body) {
        if (path.equals("/rec/check/mobile/")) {
            return config(body);
        } else if (path.equals("/rec/init/mobile")) {
            String n = String.valueOf(ids.incrementAndGet());
            String sid = query.get("sid") != null ? query.get("sid") : "s" + n;
            return "{\"ok\":true,\"rid\":\"r" + n + "\",\"sid\":" + quote(sid)
                    + ",\"playUrl\":" + quote("http://" + ownHost() + "/play/" + sid) + "}";
        } else if (path.equals("/rec/identify/") || path.equals("/rec/update/") || path.equals("/rec/events/android")) {
            return "{\"ok\":true}";
        } else if (path.equals("/write")) {
            return "";
        }
        return null;
    }

    /** The SDK config for a check: ok only for the known key; the SDK's visitor id is kept. */
    static String config(String body) {
        if (!setting("key").equals(field(body, "key"))) {
            return "{\"ok\":false}";
        }
        String vid = field(body, "vid");
        if (vid == null) {
            vid = "v" + ids.incrementAndGet();
        }
        String writer = setting("writerHost").isEmpty() ? ownHost() : setting("writerHost");
        return "{\"ok\":true,\"pid\":" + quote(setting("pid")) + ",\"vid\":" + quote(vid)
                + ",\"recording\":{\"ok\":" + setting("recording") + ",\"writerHost\":" + quote(writer)
                + ",\"assetsHost\":" + quote(writer) + ",\"screenshotsHost\":" + quote(writer) + ",\"screenshotsNames\":[]}"
                + ",\"analytics\":{\"ok\":" + setting("analytics") + ",\"writerHost\":" + quote(writer) + "}"
                + ",\"options\":{\"storeGroup\":" + quote(setting("storeGroup"))
                + ",\"mobileFramerate\":" + setting("mobileFramerate") + ",\"mobileTargetHeight\":" + setting("mobileTargetHeight")
                + ",\"mobileQuality\":" + setting("mobileQuality") + ",\"maxRecordDuration\":" + setting("maxRecordDuration")
                + ",\"mobileData\":" + setting("mobileData") + "}"
                + ",\"consent\":{\"ip\":" + setting("consentIp") + ",\"api\":" + setting("consentApi")
                + ",\"forms\":" + setting("consentForms") + "}}";
    }

    static String setting(String key) {
        return settings.getProperty(key, "").trim();
    }

    static String ownHost() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** A top-level string field of a JSON body, or null. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            out.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    static void store(Received r) throws IOException {
        if (storeDir == null) return;
        String name = String.format("%04d%s", received.size(), r.path.replace('/', '_'));
        OutputStream out = new FileOutputStream(new File(storeDir, name + ".body"));
        try {
            out.write(r.body.getBytes(LATIN1));
        } finally {
            out.close();
        }
        OutputStream index = new FileOutputStream(new File(storeDir, "index.txt"), true);
        try {
            index.write((name + " " + r.method + " " + r.path + " " + r.query + " " + r.contentType + "\n").getBytes(UTF8));
        } finally {
            index.close();
        }
    }

    static String listReceived() {
        StringBuilder out = new StringBuilder();
        synchronized (received) {
            for (Received r : received) {
                out.append(r.method).append(' ').append(r.path).append(' ').append(r.query)
                        .append(' ').append(r.body.length()).append(" bytes\n");
            }
        }
        return out.toString();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
