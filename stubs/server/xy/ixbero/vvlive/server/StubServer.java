/*
 * Stand-in for the app's backend (the servers behind auth/ApiService, its account and tracking
 * hosts, and auth/UserApi). A plain JDK HTTP server that keeps everything in memory: accounts,
 * SMS codes and tokens, users, follows, rooms, gifts, talents, orders, coupons, wallet, posts,
 * comments and uploads. Fixed lists (gifts, room types, categories, report reasons, banners...)
 * come from seed.json beside this file.
 *
 * Conventions the app reads: plain JSON bodies with the lower-case keys of its models; an error is
 * a non-2xx status (errcode / 1000) with the body {"errcode": n, "msg": "..."}; the caller is named
 * by the `token` header; the login endpoints hand the token back in the `token` response header.
 *
 * Start by hand: java -cp <classes>:gson.jar server.xy.ixbero.vvlive.server.StubServer [port]
 * (port from the argument, else -Dvvlive.server.port, else 8080; 0 picks a free port).
 */
package server.xy.ixbero.vvlive.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class StubServer {

    /** One endpoint: returns the JSON to send (null sends {}). */
    interface Route {
        JsonElement handle(Req r);
    }

    /** Hook for the group commands a room sends out: groupId is the room id, json the message. */
    public interface GroupSender {
        void send(String groupId, String json);
    }

    // Null members are left out, so the app's defaults stay.
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static volatile GroupSender groupSender;
    private static StubServer current;

    final Store store;
    private final HttpServer http;
    private final Map<String, Route> routes = new HashMap<>();

    private StubServer(int port) throws IOException {
        store = new Store(Seed.load());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread t = new Thread(runnable, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        AccountRoutes.register(this);
        UserRoutes.register(this);
        RoomRoutes.register(this);
        PostRoutes.register(this);
        TradeRoutes.register(this);
        http.createContext("/", this::serve);
        http.start();
    }

    void route(String path, Route route) {
        routes.put(path, route);
    }

    // ---- starting and stopping ----

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("vvlive.server.port", 8080);
        if (groupSender == null) {
            setGroupSender((group, json) -> System.out.println("[stub server] group " + group + ": " + json));
        }
        int bound = start(port);
        System.out.println("stub server listening on http://127.0.0.1:" + bound + "/");
    }

    /** Starts a fresh server (empty state, seed data) and returns the bound port; 0 = a free port. */
    public static synchronized int start(int port) {
        stop();
        try {
            current = new StubServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("stub server: cannot bind port " + port, e);
        }
        return current.http.getAddress().getPort();
    }

    /** Starts on the port of the setting vvlive.server.port (default 8080). */
    public static int start() {
        return start(Integer.getInteger("vvlive.server.port", 8080));
    }

    public static synchronized void stop() {
        if (current != null) {
            current.http.stop(0);
            current = null;
        }
    }

    public static synchronized int port() {
        return current == null ? -1 : current.http.getAddress().getPort();
    }

    /** The last SMS code the server sent to this phone (the stand-in has no SMS gateway). */
    public static synchronized String smsCode(String phone) {
        if (current == null) return null;
        synchronized (current.store) {
            Store.Sms sms = current.store.sms.get(phone);
            return sms == null ? null : sms.code;
        }
    }

    public static void setGroupSender(GroupSender sender) {
        groupSender = sender;
    }

    static void sendGroup(String groupId, String json) {
        GroupSender sender = groupSender;
        if (sender != null) {
            sender.send(groupId, json);
        }
    }

    // ---- HTTP plumbing ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/") || path.startsWith("/static/") || path.startsWith("/share/")
                    || path.startsWith("/gift/effects/")) {
                serveFile(ex, path);
                return;
            }
            Route route = find(path);
            if (route == null) {
                sendError(ex, new ApiError(404001, "no endpoint " + path));
                return;
            }
            Req req = new Req(ex, store);
            JsonElement result;
            synchronized (store) {
                store.base = "http://" + req.host();
                result = route.handle(req);
            }
            byte[] body = GSON.toJson(result == null ? new JsonObject() : result).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            for (Map.Entry<String, String> h : req.outHeaders.entrySet()) {
                ex.getResponseHeaders().set(h.getKey(), h.getValue());
            }
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } catch (ApiError e) {
            sendError(ex, e);
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendError(ex, new ApiError(500001, String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    /** Exact path first; else drop leading segments, so any prefix a base URL adds still routes. */
    private Route find(String path) {
        String p = path;
        while (p.endsWith("/") && p.length() > 1) p = p.substring(0, p.length() - 1);
        while (true) {
            String key = p.startsWith("/") ? p.substring(1) : p;
            Route r = routes.get(key);
            if (r != null) return r;
            int slash = key.indexOf('/');
            if (slash < 0) return null;
            p = key.substring(slash);
        }
    }

    private static void sendError(HttpExchange ex, ApiError e) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("errcode", e.code);
        o.addProperty("msg", e.getMessage());
        byte[] body = GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        int status = e.code / 1000;
        ex.sendResponseHeaders(status >= 400 && status < 600 ? status : 400, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        byte[] bytes;
        String type;
        synchronized (store) {
            if (path.startsWith("/files/")) {
                Store.Upload up = store.uploads.get(path.substring("/files/".length()));
                bytes = up == null ? null : up.bytes;
                type = up == null ? null : up.mime;
            } else if (path.startsWith("/gift/effects/")) {
                String id = path.substring("/gift/effects/".length()).replace(".zip", "");
                bytes = Seed.giftEffects(store.seed, id);
                type = "application/zip";
            } else if (path.startsWith("/share/")) {
                bytes = ("<html><head><meta charset=\"utf-8\"></head><body>" + path + "</body></html>")
                        .getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else {
                bytes = png(path.hashCode());
                type = "image/png";
            }
        }
        if (bytes == null) {
            sendError(ex, new ApiError(404001, "no file " + path));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** An 8x8 PNG of one colour: the placeholder picture for seed images (avatars, gifts, banners). */
    static byte[] png(int seed) {
        int w = 8;
        byte[] raw = new byte[w * (1 + w * 3)];
        for (int y = 0; y < w; y++) {
            int row = y * (1 + w * 3);
            for (int x = 0; x < w; x++) {
                raw[row + 1 + x * 3] = (byte) (0x40 | (seed >> 16));
                raw[row + 2 + x * 3] = (byte) (0x40 | (seed >> 8));
                raw[row + 3 + x * 3] = (byte) (0x40 | seed);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[1024];
        int n = deflater.deflate(buf);
        byte[] idat = new byte[n];
        System.arraycopy(buf, 0, idat, 0, n);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        byte[] ihdr = {0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 2, 0, 0, 0};
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String name, byte[] data) {
        byte[] type = name.getBytes(StandardCharsets.US_ASCII);
        int len = data.length;
        out.write(new byte[]{(byte) (len >>> 24), (byte) (len >>> 16), (byte) (len >>> 8), (byte) len}, 0, 4);
        out.write(type, 0, 4);
        out.write(data, 0, len);
        CRC32 crc = new CRC32();
        crc.update(type);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c}, 0, 4);
    }

    // ---- errors ----

    /** An error the app knows: errcode (HTTP status = errcode / 1000) and msg. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static ApiError fail(int code, String msg) {
        return new ApiError(code, msg);
    }

    // ---- one request ----

    /** One request: query, form, JSON body and multipart parts, read by name in that order. */
    static final class Req {
        final HttpExchange ex;
        final Store store;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, String> outHeaders = new LinkedHashMap<>();
        JsonObject json;
        String fileName;
        String fileType;
        byte[] file;

        Req(HttpExchange ex, Store store) throws IOException {
            this.ex = ex;
            this.store = store;
            parseForm(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(ex.getRequestBody());
            if (body.length == 0) return;
            if (type != null && type.startsWith("multipart/")) {
                parseMultipart(body, type);
            } else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            } else {
                JsonElement e = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
                if (e.isJsonObject()) json = e.getAsJsonObject();
            }
        }

        String host() {
            String h = ex.getRequestHeaders().getFirst("Host");
            return h != null ? h : "127.0.0.1:" + ex.getLocalAddress().getPort();
        }

        String token() {
            return ex.getRequestHeaders().getFirst("token");
        }

        /** A field by name (form, JSON body, query), or null. */
        String str(String name) {
            if (json != null && json.has(name) && !json.get(name).isJsonNull()) {
                JsonElement e = json.get(name);
                if (e.isJsonPrimitive()) return e.getAsString();
                return e.toString();
            }
            return params.get(name);
        }

        String str(String name, String def) {
            String v = str(name);
            return v == null ? def : v;
        }

        /** A field that must be present and non-empty (else 400001). */
        String need(String name) {
            String v = str(name);
            if (v == null || v.isEmpty()) throw fail(400001, "missing " + name);
            return v;
        }

        int num(String name, int def) {
            String v = str(name);
            if (v == null || v.isEmpty()) return def;
            try {
                return (int) Double.parseDouble(v.trim());
            } catch (NumberFormatException e) {
                throw fail(400002, "not a number: " + name);
            }
        }

        double dbl(String name, double def) {
            String v = str(name);
            if (v == null || v.isEmpty()) return def;
            try {
                return Double.parseDouble(v.trim());
            } catch (NumberFormatException e) {
                throw fail(400002, "not a number: " + name);
            }
        }

        /** A list: a JSON array, or a comma-separated string. */
        java.util.List<String> list(String name) {
            java.util.List<String> out = new java.util.ArrayList<>();
            if (json != null && json.has(name) && json.get(name).isJsonArray()) {
                for (JsonElement e : json.getAsJsonArray(name)) {
                    if (!(e instanceof JsonNull)) out.add(e.getAsString().trim());
                }
                return out;
            }
            String v = str(name);
            if (v != null) {
                for (String s : v.split(",")) {
                    if (!s.trim().isEmpty()) out.add(s.trim());
                }
            }
            return out;
        }

        /** The caller named by the token header, or null. */
        Store.User user() {
            String t = token();
            if (t == null || t.isEmpty()) return null;
            String id = store.tokens.get(t);
            Store.User u = id == null ? null : store.users.get(id);
            if (u != null) u.lastActive = Store.nowSec();
            return u;
        }

        /** The caller; a missing or unknown token is 401 (the app's authenticator then logs out). */
        Store.User me() {
            Store.User u = user();
            if (u == null) throw fail(401001, "token invalid");
            return u;
        }

        private void parseForm(String raw) {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        private void parseMultipart(byte[] body, String type) {
            int b = type.indexOf("boundary=");
            if (b < 0) throw fail(400002, "multipart without boundary");
            String boundary = type.substring(b + 9).replace("\"", "").split(";")[0].trim();
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                start += 2; // CRLF after the delimiter
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delim, start);
                if (headerEnd < 0 || next < 0) break;
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                byte[] content = new byte[Math.max(0, next - 2 - (headerEnd + 4))];
                System.arraycopy(body, headerEnd + 4, content, 0, content.length);
                String name = headerValue(headers, "name");
                String filename = headerValue(headers, "filename");
                if (filename != null) {
                    file = content;
                    fileName = filename;
                    for (String line : headers.split("\r\n")) {
                        if (line.toLowerCase().startsWith("content-type:")) fileType = line.substring(13).trim();
                    }
                } else if (name != null) {
                    params.put(name, new String(content, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }

        private static String headerValue(String headers, String key) {
            String marker = " " + key + "=\"";
            int i = headers.indexOf(marker);
            if (i < 0) i = headers.indexOf(";" + key + "=\"");
            if (i < 0) return null;
            int s = headers.indexOf('"', i) + 1;
            int e = headers.indexOf('"', s);
            return e < 0 ? null : headers.substring(s, e);
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) continue outer;
                }
                return i;
            }
            return -1;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }
}
