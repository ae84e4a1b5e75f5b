/*
 * Stand-in for the station's backend, which can't be had: a small HTTP server on 127.0.0.1 that
 * serves the app's requests (config, client features, station, feed, shows, current show, playing
 * songs, posts, generic lists with free-text search) from its own data file, stubs/backend-data.json,
 * takes what the app sends (play and end events, logs, recorded files, subscription tokens, push
 * registrations) and keeps it in memory, and serves a short silent MP3 stream for the player
 * (/stream/<name>.mp3, 10 s or ?seconds=N) and a placeholder image (/img/...).
 *
 * Start it with one command from the project root:  java stubs/com/sollavo/backend/BackendServer.java [port] [data file]
 * (port 8080 and stubs/backend-data.json by default). Tests call start(0) and stop().
 *
 * Replies use the envelope the app's ModelRequestAsyncHandler reads: {"status":0,"data":{...}}.
 * GET /_received lists what was received, as JSON.
 */
package com.sollavo.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * start stops any earlier server, loads the data file into the shared static map and empties the
 * received list before binding, so every route and the received list reflect the latest start.
 * Handler takes each request in a fixed order: stream and image paths first, then /_received, then
 * it records any POST before route picks the reply by path, station (the config's default station
 * when none is given) and source. A null reply is sent as status 1 with HTTP 404, and a thrown
 * exception as status 2 with HTTP 500.
 */
public class BackendServer {

    /** One request the app sent to an endpoint that takes data. */
    public static class Received {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String contentType;
        /** The body, decoded as ISO-8859-1 so binary parts keep their length. */
        public final String body;

        Received(String method, String path, Map<String, String> query, String contentType, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.contentType = contentType;
            this.body = body;
        }

        Map<String, Object> toJson() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("method", method);
            m.put("path", path);
            m.put("query", new LinkedHashMap<String, Object>(query));
            m.put("contentType", contentType);
            m.put("length", (long) body.length());
            m.put("body", contentType != null && contentType.startsWith("multipart/") ? null : body);
            return m;
        }
    }

    static final Charset UTF8 = Charset.forName("UTF-8");
    static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    private static HttpServer server;
    private static Map<String, Object> data;
    private static final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File file = args.length > 1 ? new File(args[1]) : defaultDataFile();
        int bound = start(port, file);
        System.out.println("Backend replacement on http://127.0.0.1:" + bound + "/ serving " + file);
    }

    static File defaultDataFile() {
        return new File("stubs/backend-data.json");
    }

    /** Starts on 127.0.0.1 (port 0 picks a free one) with the default data file; returns the port. */
    public static int start(int port) throws IOException {
        return start(port, defaultDataFile());
    }

    public static synchronized int start(int port, File dataFile) throws IOException {
        stop();
        data = asMap(Json.parse(new String(readAll(new FileInputStream(dataFile)), UTF8)));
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

    static class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            try {
                String path = ex.getRequestURI().getPath();
                Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
                byte[] bodyBytes = readAll(ex.getRequestBody());
                String contentType = ex.getRequestHeaders().getFirst("Content-Type");
                if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                    query.putAll(parseQuery(new String(bodyBytes, UTF8)));
                }
                if (path.startsWith("/stream/")) {
                    send(ex, 200, "audio/mpeg", silentMp3(intOr(query.get("seconds"), 10)));
                    return;
                }
                if (path.startsWith("/img/")) {
                    send(ex, 200, "image/png", PLACEHOLDER_PNG);
                    return;
                }
                if (path.equals("/_received")) {
                    List<Object> list = new ArrayList<>();
                    synchronized (received) {
                        for (Received r : received) list.add(r.toJson());
                    }
                    sendJson(ex, 200, list);
                    return;
                }
                if ("POST".equals(ex.getRequestMethod())) {
                    received.add(new Received("POST", path, query, contentType, new String(bodyBytes, LATIN1)));
                }
                Object reply = route(path, query);
                if (reply == null) {
                    Map<String, Object> err = new LinkedHashMap<>();
                    err.put("status", 1L);
                    err.put("error", "not found: " + path);
                    sendJson(ex, 404, err);
                } else {
                    Map<String, Object> ok = new LinkedHashMap<>();
                    ok.put("status", 0L);
                    ok.put("data", reply);
                    sendJson(ex, 200, ok);
                }
            } catch (Exception e) {
                Map<String, Object> err = new LinkedHashMap<>();
                err.put("status", 2L);
                err.put("error", String.valueOf(e));
                sendJson(ex, 500, err);
            }
        }
    }

    /** The reply's data for a path, or null when there is none. */
    static Object route(String path, Map<String, String> q) {
        String name = path.startsWith("/api/") ? path.substring(5) : path;
        String stationId = q.get("station");
        if (stationId == null) stationId = str(asMap(data.get("config")).get("defaultStation"));
        Map<String, Object> station = asMap(asMap(data.get("stations")).get(stationId));
        switch (name) {
            case "config":
            case "clientFeatures":
                return data.get(name);
            case "pageFeatures":
            case "currentShow":
            case "playingSongs":
                return station.get(name);
            case "feed":
            case "shows":
                return bySource(asMap(station.get(name)), q.get("source"));
            case "posts":
                return posts(station, q);
            case "genericList":
                return genericList(q.get("id"));
            case "onPlay":
                return data.get("preroll");
            case "onEnd":
            case "recordEvent":
            case "upload":
            case "subscribeToken":
            case "register":
                Map<String, Object> ok = new LinkedHashMap<>();
                ok.put("received", Boolean.TRUE);
                return ok;
            default:
                return null;
        }
    }

    /** Entries keyed by page source; the "default" entry serves any other source. */
    static Object bySource(Map<String, Object> bySource, String source) {
        Object found = source != null ? bySource.get(source) : null;
        return found != null ? found : bySource.get("default");
    }

    /** Posts of one type and source; a filter keeps the posts whose "filter" value equals it. */
    static Object posts(Map<String, Object> station, Map<String, String> q) {
        Object found = bySource(asMap(asMap(station.get("posts")).get(q.get("type"))), q.get("source"));
        String filter = q.get("filter");
        if (found == null || filter == null || filter.isEmpty() || "null".equals(filter)) return found;
        Map<String, Object> copy = new LinkedHashMap<>(asMap(found));
        List<Object> kept = new ArrayList<>();
        for (Object post : asList(copy.get("posts"))) {
            if (filter.equals(asMap(post).get("filter"))) kept.add(post);
        }
        copy.put("posts", kept);
        return copy;
    }

    static final String SEARCH_PREFIX = "$FreeTextSearch$Text=";

    /**
     * A list by id. A free-text search id ("$FreeTextSearch$Text=" + query with each $ doubled +
     * "$") gives a list of every station in the data whose name, display name or description holds
     * the query, ignoring case.
     */
    static Object genericList(String id) {
        Map<String, Object> lists = asMap(data.get("lists"));
        if (id == null) return null;
        if (!id.startsWith(SEARCH_PREFIX) || !id.endsWith("$")) return lists.get(id);
        String text = id.substring(SEARCH_PREFIX.length(), id.length() - 1).replace("$$", "$");
        String needle = text.trim().toLowerCase(Locale.ROOT);
        Map<String, Object> stations = new LinkedHashMap<>();
        for (Object list : lists.values()) {
            for (Object item : asList(asMap(list).get("Items"))) {
                Map<String, Object> m = asMap(item);
                if ("list".equals(m.get("type"))) continue;
                String hay = (str(m.get("Name")) + "\n" + str(m.get("DisplayName")) + "\n"
                        + str(m.get("Description"))).toLowerCase(Locale.ROOT);
                if (!needle.isEmpty() && hay.contains(needle)) stations.put(str(m.get("ID")), m);
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("GenericList id", id);
        out.put("Items", new ArrayList<Object>(stations.values()));
        return out;
    }

    // --- a silent MP3 (MPEG-1 Layer III, 32 kbit/s, 44.1 kHz, mono): zero side info and data ---

    static byte[] silentMp3(int seconds) {
        int frameSize = 104; // 144 * 32000 / 44100, no padding
        int frames = Math.max(1, seconds) * 44100 / 1152;
        byte[] out = new byte[frames * frameSize];
        for (int i = 0; i < frames; i++) {
            int o = i * frameSize;
            out[o] = (byte) 0xFF;
            out[o + 1] = (byte) 0xFB; // MPEG-1, Layer III, no CRC
            out[o + 2] = (byte) 0x10; // 32 kbit/s, 44.1 kHz, no padding
            out[o + 3] = (byte) 0xC4; // mono, original
        }
        return out;
    }

    // --- HTTP helpers ---

    /** Data addresses written "{server}/..." point at this server. */
    static void sendJson(HttpExchange ex, int code, Object body) throws IOException {
        String server = "http://127.0.0.1:" + ex.getLocalAddress().getPort();
        send(ex, code, "application/json; charset=utf-8", Json.write(body).replace("{server}", server).getBytes(UTF8));
    }

    /** A 1x1 grey PNG, the placeholder for every image. */
    static final byte[] PLACEHOLDER_PNG = placeholderPng();

    static byte[] placeholderPng() {
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            pngChunk(png, "IHDR", new byte[]{0, 0, 0, 1, 0, 0, 0, 1, 8, 2, 0, 0, 0}); // 1x1, 8-bit RGB
            java.util.zip.Deflater deflater = new java.util.zip.Deflater();
            deflater.setInput(new byte[]{0, (byte) 0x99, (byte) 0x99, (byte) 0x99}); // filter 0, one grey pixel
            deflater.finish();
            byte[] buf = new byte[64];
            int n = deflater.deflate(buf);
            pngChunk(png, "IDAT", java.util.Arrays.copyOf(buf, n));
            pngChunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void pngChunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(LATIN1);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(t);
        crc.update(body);
        int len = body.length;
        out.write(new byte[]{(byte) (len >>> 24), (byte) (len >>> 16), (byte) (len >>> 8), (byte) len});
        out.write(t);
        out.write(body);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }

    static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return out;
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toByteArray();
        } finally {
            in.close();
        }
    }

    static int intOr(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return fallback;
        }
    }

    static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<String, Object>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> asList(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<Object>();
    }

    /** A small JSON reader and writer (objects keep their key order), so the server needs no library. */
    static class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != p.s.length()) throw p.error("trailing text");
            return v;
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("JSON: " + what + " at " + i);
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw error("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    ws();
                    String k = string();
                    ws();
                    if (s.charAt(i++) != ':') throw error("':' expected");
                    m.put(k, value());
                    ws();
                    char d = s.charAt(i++);
                    if (d == '}') return m;
                    if (d != ',') throw error("',' expected");
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                while (true) {
                    l.add(value());
                    ws();
                    char d = s.charAt(i++);
                    if (d == ']') return l;
                    if (d != ',') throw error("',' expected");
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            if (num.isEmpty()) throw error("value expected");
            if (num.contains(".") || num.contains("e") || num.contains("E")) return Double.parseDouble(num);
            return Long.parseLong(num);
        }

        private String string() {
            if (s.charAt(i++) != '"') throw error("string expected");
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u':
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: b.append(e);
                }
            }
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v == null) {
                b.append("null");
            } else if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    quote(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, o);
                }
                b.append(']');
            } else if (v instanceof String) {
                quote(b, (String) v);
            } else {
                b.append(v);
            }
        }

        private static void quote(StringBuilder b, String s) {
            b.append('"');
            for (int k = 0; k < s.length(); k++) {
                char c = s.charAt(k);
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
