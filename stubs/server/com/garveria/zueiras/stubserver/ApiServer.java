/*
 * Stand-in for the app's API server (the real one can't be had): a small HTTP server on 127.0.0.1
 * that answers every endpoint the app's network services call, from the in-memory Store.
 */
package com.garveria.zueiras.stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Usage: {@code ApiServer server = ApiServer.start(); System.setProperty("zueiras.api.url", server.baseUrl());}
 * Each server has its own store, freshly seeded.
 */
public class ApiServer {

    /** One endpoint: method + path pattern (relative to /api/) + what it does. */
    private interface Action {
        Object run(Request r, Matcher m) throws IOException;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Action action;

        Route(String method, String path, Action action) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.action = action;
        }
    }

    /** A raw reply: status, content type and bytes (null bytes = no body). */
    private static final class Raw {
        final int status;
        final String type;
        final byte[] body;

        Raw(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** The parts of a request the endpoints read. */
    private static final class Request {
        final String method;
        final String path;
        final Map<String, String> query;
        final String contentType;
        final byte[] body;

        Request(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            String p = ex.getRequestURI().getPath().substring("/api/".length());
            path = p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
            query = form(ex.getRequestURI().getRawQuery());
            contentType = ex.getRequestHeaders().getFirst("Content-Type");
            body = ex.getRequestBody().readAllBytes();
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** A field of the body, sent as JSON or as a form. */
        String field(Store store, String name) {
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                return form(text()).get(name);
            }
            JsonObject json = store.gson.fromJson(text(), JsonObject.class);
            return json == null || !json.has(name) || json.get(name).isJsonNull() ? null : json.get(name).getAsString();
        }
    }

    private final HttpServer server;
    private final Store store;
    private final List<Route> routes = new ArrayList<>();

    private ApiServer(int port, File dataDir) throws IOException {
        store = new Store(dataDir);
        defineRoutes();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-api");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.start();
    }

    /** Starts a server on a free port. */
    public static ApiServer start() throws IOException {
        return new ApiServer(0, findDataDir());
    }

    /** "http://127.0.0.1:PORT/api/" */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    /** How many times the comment was reported as abuse (read by the tests). */
    public int abuseReports(int commentId) {
        return store.abuseReports(commentId);
    }

    /**
     * stubs/server/data, looked for from the working directory (the project base dir) upwards,
     * then from where this class was loaded (e.g. target/test-classes) upwards.
     */
    static File findDataDir() {
        List<File> starts = new ArrayList<>();
        starts.add(new File("").getAbsoluteFile());
        try {
            starts.add(new File(ApiServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception ignored) {
            // no code source: the working directory must do
        }
        for (File start : starts) {
            for (File d = start; d != null; d = d.getParentFile()) {
                File data = new File(d, "stubs/server/data");
                if (new File(data, "seed.json").isFile()) {
                    return data;
                }
            }
        }
        throw new IllegalStateException("stubs/server/data/seed.json not found from " + starts);
    }

    private void on(String method, String path, Action action) {
        routes.add(new Route(method, path, action));
    }

    private static int id(Matcher m, int group) {
        return Integer.parseInt(m.group(group));
    }

    private void defineRoutes() {
        String app = "apps/([^/]+)";
        String asset = app + "/assets/(\\d+)";
        on("GET", "config", (r, m) -> store.config());
        on("GET", "media/([^/]+)", (r, m) -> media(m.group(1)));
        on("POST", "sign_in", (r, m) -> store.signIn(store.gson.fromJson(r.text(), Store.User.class)));
        on("POST", "sign_up", (r, m) -> store.signUp(store.gson.fromJson(r.text(), Store.User.class)));
        on("POST", "users/(\\d+)/link", (r, m) -> store.link(id(m, 1), store.gson.fromJson(r.text(), Store.User.class)));
        on("POST", "sync/favorites", (r, m) -> store.syncFavorites(
                r.query.containsKey("favorites") ? r.query.get("favorites") : r.field(store, "favorites")));
        on("POST", app + "/comments/(\\d+)/report_abuse", (r, m) -> store.reportAbuse(id(m, 2)));
        on("GET", app + "/assets", (r, m) -> store.list(m.group(1), r.query));
        on("POST", app + "/assets", (r, m) -> upload(m.group(1), r));
        on("POST", app + "/assets/favs", (r, m) -> store.favorites(m.group(1), r.field(store, "ids"), r.query));
        on("GET", asset + "/single", (r, m) -> store.asset(m.group(1), id(m, 2)));
        on("GET", app + "/time_travel/([0-9-]+)", (r, m) -> store.day(m.group(1), m.group(2)));
        on("GET", app + "/time_travel_ranges", (r, m) -> store.timeTravelRange(m.group(1)));
        on("GET", app + "/voting", (r, m) -> store.voting(m.group(1)));
        on("POST", asset + "/(vote_up|vote_down|hits|likes|dislikes)", (r, m) -> store.count(m.group(1), id(m, 2), m.group(3), 1));
        on("DELETE", asset + "/(likes|dislikes)", (r, m) -> store.count(m.group(1), id(m, 2), m.group(3), -1));
        on("GET", app + "/popular", (r, m) -> store.popular(m.group(1)));
        on("GET", app + "/top_authors", (r, m) -> store.topAuthors(m.group(1)));
        on("GET", app + "/sections", (r, m) -> store.sections(m.group(1)));
        on("GET", app + "/keywords", (r, m) -> store.allKeywords(m.group(1)));
        on("GET", asset + "/keywords", (r, m) -> store.assetKeywords(m.group(1), id(m, 2)));
        on("POST", asset + "/keywords", (r, m) -> store.addKeywords(m.group(1), id(m, 2), r.field(store, "keyword_list")));
        on("GET", asset + "/comments", (r, m) -> store.comments(m.group(1), id(m, 2)));
        on("POST", asset + "/comments", (r, m) -> {
            store.addComment(m.group(1), id(m, 2), r.query.get("authentication_token"), r.field(store, "body"));
            return new Raw(201, null, null);
        });
    }

    private Object media(String name) throws IOException {
        byte[] bytes = store.media(name);
        if (bytes == null) {
            throw new Store.Status(404);
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4"
                : name.matches(".*\\.jpe?g") ? "image/jpeg" : name.endsWith(".gif") ? "image/gif" : "application/octet-stream";
        return new Raw(200, type, bytes);
    }

    /** Multipart upload: part "properties" = JSON {"keywords": "a, b"}, part "file" = the image or video. */
    private Object upload(String app, Request r) {
        Map<String, Multipart.Part> parts = Multipart.parse(r.body, r.contentType);
        Multipart.Part file = parts.get("file");
        if (file == null) {
            throw new Store.Status(400);
        }
        Multipart.Part props = parts.get("properties");
        String keywords = null;
        if (props != null) {
            JsonObject json = store.gson.fromJson(new String(props.data, StandardCharsets.UTF_8), JsonObject.class);
            keywords = json != null && json.has("keywords") && !json.get("keywords").isJsonNull() ? json.get("keywords").getAsString() : null;
        }
        return store.upload(app, r.query.get("authentication_token"), keywords, file.fileName, file.contentType, file.data);
    }

    private void handle(HttpExchange ex) throws IOException {
        Raw reply;
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith("/api/")) {
                throw new Store.Status(404);
            }
            Request r = new Request(ex);
            reply = new Raw(404, "application/json", "{\"error\":\"not_found\"}".getBytes(StandardCharsets.UTF_8));
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = host == null ? baseUrl() : "http://" + host + "/api/";
            synchronized (store) {
                for (Route route : routes) {
                    Matcher m = route.path.matcher(r.path);
                    if (route.method.equals(r.method) && m.matches()) {
                        Object out = route.action.run(r, m);
                        reply = out instanceof Raw ? (Raw) out
                                : new Raw(200, "application/json; charset=utf-8", store.toJson(out, base).getBytes(StandardCharsets.UTF_8));
                        break;
                    }
                }
            }
        } catch (Store.Status s) {
            reply = new Raw(s.code, null, null);
        } catch (RuntimeException e) {
            // Unparseable numbers or JSON in the request.
            reply = new Raw(400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        if (reply.type != null) {
            ex.getResponseHeaders().set("Content-Type", reply.type);
        }
        ex.sendResponseHeaders(reply.status, reply.body == null ? -1 : reply.body.length);
        if (reply.body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
    }

    /** Parses "a=1&b=x%20y" (query strings and form bodies). */
    static Map<String, String> form(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!key.isEmpty() && !value.isEmpty()) {
                out.put(key, value);
            }
        }
        return out;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
