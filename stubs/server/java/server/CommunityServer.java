package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's vendor server, which can't be had: the web service
 * ("/webService/webservice.php", every action the app sends), "upload_file.php" and the uploaded
 * files, the merchant directory ("/rest/...", "/webService/ineighbour.php"), the ad page
 * ("/app/ad.php"), the community-form pages ("/app/community_form_*.php"), the push
 * register/unregister URLs and a URL shortener ("/urlshortener/v1/url", links under "/s/"). State
 * lives in memory, seeded from stubs/server/data.json; writes are seen by the reads that follow.
 * Listens on 127.0.0.1 only.
 *
 * <p>Start: {@code java server.CommunityServer [port] [data.json]} (port 8765 by default), or
 * {@link #start(int)} from a test (0 = any free port), then {@link #port()}, {@link #table},
 * {@link #actions()}, {@link #requests()} and {@link #stop()}.
 */
public final class CommunityServer {
    static final Map<String, Action> ACTIONS = new HashMap<>();

    static {
        Accounts.register(ACTIONS);
        Visits.register(ACTIONS);
        Community.register(ACTIONS);
        Reports.register(ACTIONS);
        Services.register(ACTIONS);
    }

    private final HttpServer http;
    private final ExecutorService pool;
    final Db db;
    private final List<String> actionLog = Collections.synchronizedList(new ArrayList<>());
    private final List<Rec> requestLog = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean maintenance;
    private volatile boolean uploadsFailing;
    private volatile boolean failing;

    private CommunityServer(int port, Rec seed) throws IOException {
        db = new Db(seed);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "community-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on port (0 = any free port) with the seed data of stubs/server/data.json. */
    public static CommunityServer start(int port) {
        return start(port, dataFile());
    }

    public static CommunityServer start(int port, Path data) {
        try {
            return new CommunityServer(port, (Rec) Json.parse(Files.readString(data, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stand-in server: " + e, e);
        }
    }

    /** The seed file: -Dserver.data, else stubs/server/data.json in the working folder or one above it. */
    static Path dataFile() {
        String prop = System.getProperty("server.data");
        if (prop != null) return Paths.get(prop);
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path f = dir.resolve("stubs/server/data.json");
            if (Files.exists(f)) return f;
        }
        return Paths.get("stubs/server/data.json");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** A copy of the stored records of a table (e.g. "visitors", "notifications", "users"). */
    public List<Rec> table(String name) {
        synchronized (db) {
            List<Rec> out = new ArrayList<>();
            for (Rec r : db.t(name)) out.add((Rec) Json.parse(Json.write(r)));
            return out;
        }
    }

    /** The web-service actions received so far, in order. */
    public List<String> actions() {
        synchronized (actionLog) {
            return new ArrayList<>(actionLog);
        }
    }

    /** The web-service requests received so far: their parameters (file parts by file name). */
    public List<Rec> requests() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    /** While on, every web-service action answers DB_ERROR (the app's "under maintenance" case). */
    public void setMaintenance(boolean on) {
        maintenance = on;
    }

    /** While on, upload_file.php answers 500 and keeps no file (a server whose upload fails). */
    public void setUploadsFailing(boolean on) {
        uploadsFailing = on;
    }

    /** While on, every web-service action fails with a server error (not the maintenance one). */
    public void setFailing(boolean on) {
        failing = on;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        CommunityServer s = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
        System.out.println("Stand-in server listening on " + s.url());
    }

    // ---- HTTP ----------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = new LinkedHashMap<>();
            Map<String, Req.Upload> files = new LinkedHashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/")) multipart(body, type, p, files);
            else if (type.startsWith("application/json") && body.length > 0)
                ((Rec) Json.parse(new String(body, StandardCharsets.UTF_8))).forEach((k, v) -> p.put(k, Rec.text(v)));
            else if (body.length > 0) form(new String(body, StandardCharsets.UTF_8), p);
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + port());
            String path = ex.getRequestURI().getPath();
            if (uploadsFailing && path.endsWith("/upload_file.php")) {
                send(ex, 500, "text/plain", "Upload failed".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object out;
            synchronized (db) {
                out = route(path, p, files, base);
            }
            if (out instanceof java.net.URI) {
                ex.getResponseHeaders().set("Location", out.toString());
                send(ex, 302, "text/plain", new byte[0]);
            } else if (out == null) {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else if (out instanceof byte[]) {
                send(ex, 200, type(path), (byte[]) out);
            } else {
                // seed values name the server's own address as {base}
                String text = (out instanceof String ? (String) out : Json.write(out)).replace("{base}", base);
                send(ex, 200, out instanceof String ? "text/html; charset=utf-8" : "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }

    /** Reply for a path: a JSON value, an HTML string, file bytes, or null (404). */
    private Object route(String path, Map<String, String> p, Map<String, Req.Upload> files, String base) {
        if (path.endsWith("/webService/webservice.php")) return webService(p, files, base);
        if (path.endsWith("/upload_file.php")) {
            List<Object> urls = new ArrayList<>();
            for (Map.Entry<String, Req.Upload> f : files.entrySet()) {
                String folder = f.getKey().startsWith("my") ? f.getKey().substring(2) : f.getKey();
                String at = "/uploads/" + folder + "/" + f.getValue().name;
                db.files.put(at, f.getValue().bytes);
                urls.add(base + at);
            }
            return Rec.of("status", "Success", "data", urls);
        }
        if (path.startsWith("/uploads/") || path.startsWith("/camera/")) return db.files.get(path);
        if (path.contains("register.php")) return Services.push(path, p, db);
        Req r = new Req(p.getOrDefault("action", p.getOrDefault("sAction", "")), p, files, db, base);
        if (path.startsWith("/rest/")) return Services.merchantRest(path, r);
        if (path.endsWith("/webService/ineighbour.php")) return Services.merchantService(r);
        if (path.endsWith("/app/ad.php")) return Services.adPage(r);
        if (path.endsWith("/urlshortener/v1/url") || path.startsWith("/s/")) return Services.shortUrl(path, r);
        if (path.contains("/app/community_form_")) return Community.formPage(path, r);
        return null;
    }

    private Rec webService(Map<String, String> p, Map<String, Req.Upload> files, String base) {
        String action = p.getOrDefault("sAction", "");
        actionLog.add(action);
        Rec logged = new Rec();
        logged.putAll(p);
        files.forEach((k, v) -> logged.put(k, v.name));
        requestLog.add(logged);
        if (maintenance) return Rec.of("status", "Failed", "data", "DB_ERROR");
        if (failing) return Rec.of("status", "Failed", "data", "Server error");
        Action a = ACTIONS.get(action);
        if (a == null) return Rec.of("status", "Failed", "data", "Unknown action " + action);
        try {
            Object data = a.run(new Req(action, p, files, db, base));
            if (data instanceof Msg) {
                Rec top = Rec.of("message", "Success", "data", new ArrayList<>());
                top.putAll(((Msg) data).top);
                return top;
            }
            return Rec.of("status", "Success", "data", data == null ? new ArrayList<>() : data);
        } catch (Fail f) {
            Rec e = Rec.of("status", "Failed", "data", f.getMessage());
            if (f.reason != null) e.put("reason", f.reason);
            return e;
        }
    }

    private static String type(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "pdf": return "application/pdf";
            case "mp4": return "video/mp4";
            case "html": return "text/html; charset=utf-8";
            default: return path.startsWith("/camera/") ? "text/html; charset=utf-8" : "application/octet-stream";
        }
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Reads multipart/form-data: text parts into p, file parts into files. */
    private static void multipart(byte[] body, String type, Map<String, String> p, Map<String, Req.Upload> files) {
        String boundary = type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, sep, 0);
        while (at >= 0) {
            int start = at + sep.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, sep, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd > 0 && headEnd < next) {
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int from = headEnd + 4, to = next - 2;
                byte[] content = java.util.Arrays.copyOfRange(body, from, Math.max(from, to));
                String name = head.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
                if (head.contains("filename=")) {
                    files.put(name, new Req.Upload(head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"), content));
                } else {
                    p.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
