/*
 * Stand-in for the app's API server (the real one can't be had): the in-memory store behind
 * ApiServer, seeded from stubs/server/data/seed.json. Every answer is computed from this state.
 */
package com.garveria.zueiras.stubserver;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Not thread-safe by itself: ApiServer runs each request (and its JSON output) while holding the
 * store's lock.
 */
class Store {
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    static final long COMMENT_INTERVAL_MS = 60_000;

    /** An asset. Transient fields are read from the seed but never sent; URLs are built on output. */
    static class Asset {
        int id;
        int hits;
        int likesCount;
        int dislikesCount;
        int votesUp;
        int votesDown;
        boolean votingDone = true;
        boolean active = true;
        boolean published = true;
        String votingState = "accepted";
        String approvalMethod = "admin";
        String adText;
        String adExternalLink;
        Date datePublishedAt;
        List<String> keywords = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        transient String app;
        transient String owner;
        transient String image;
        transient String video;
        transient Date createdAt;

        Date when() {
            return datePublishedAt != null ? datePublishedAt : createdAt != null ? createdAt : new Date(0);
        }

        boolean listed() {
            return published && active;
        }
    }

    static class User {
        int id;
        String username;
        String email;
        String password;
        String pictureUrl;
        String authenticationToken;
        boolean richUser;
        transient String fbEmail;
        transient String fbPassword;
    }

    static class Comment {
        int id;
        String username;
        String body;
        Date dateCreatedAt;
        transient int assetId;
        transient int reports;
    }

    /** The layout of data/seed.json. */
    static class Seed {
        JsonObject config;
        Map<String, List<String>> sections;
        List<User> users;
        List<Asset> assets;
        List<Comment> comments;
    }

    /** Thrown to answer with a bare HTTP status. */
    static class Status extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Status(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }

    final File dataDir;
    private final JsonObject config;
    private final Map<String, List<String>> sections;
    private final List<User> users;
    private final List<Asset> assets;
    private final List<Comment> comments;
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, Long> lastCommentAt = new HashMap<>();
    /** Base URL ("http://host/api/") of the request being answered; media paths are made absolute with it. */
    private String base = "";

    private final Gson plain = builder().create();
    final Gson gson;

    Store(File dataDir) throws IOException {
        this.dataDir = dataDir;
        // The seed reader keeps transient fields, which hold the server-only parts of each record.
        Gson seedGson = builder().excludeFieldsWithModifiers(Modifier.STATIC).create();
        String text = new String(Files.readAllBytes(new File(dataDir, "seed.json").toPath()), StandardCharsets.UTF_8);
        Seed seed = seedGson.fromJson(text, Seed.class);
        config = seed.config;
        sections = seed.sections;
        users = seed.users;
        assets = seed.assets;
        comments = seed.comments;

        gson = builder()
                .registerTypeAdapter(Asset.class, (JsonSerializer<Asset>) (a, t, c) -> {
                    JsonObject o = plain.toJsonTree(a).getAsJsonObject();
                    o.addProperty("image_url", abs(a.image));
                    o.addProperty("video_url", abs(a.video));
                    o.addProperty("comments_count", commentsOf(a.id).size());
                    int votes = a.votesUp + a.votesDown;
                    o.addProperty("percentage_approval", votes == 0 ? 0 : a.votesUp * 100 / votes);
                    User u = byName(a.owner);
                    if (u != null) {
                        JsonObject au = new JsonObject();
                        au.addProperty("username", u.username);
                        au.addProperty("picture_url", abs(u.pictureUrl));
                        o.add("user", au);
                    }
                    return o;
                })
                .registerTypeAdapter(User.class, (JsonSerializer<User>) (u, t, c) -> {
                    JsonObject o = plain.toJsonTree(u).getAsJsonObject();
                    o.remove("password");
                    o.addProperty("picture_url", abs(u.pictureUrl));
                    return o;
                })
                .registerTypeAdapter(Comment.class, (JsonSerializer<Comment>) (m, t, c) -> {
                    JsonObject o = plain.toJsonTree(m).getAsJsonObject();
                    User u = byName(m.username);
                    o.addProperty("picture_url", u == null ? null : abs(u.pictureUrl));
                    return o;
                })
                .create();
    }

    private static GsonBuilder builder() {
        return new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .setDateFormat(DATE_FORMAT);
    }

    /** Writes a reply object as JSON, with media URLs under the given base URL. */
    String toJson(Object reply, String baseUrl) {
        base = baseUrl;
        return gson.toJson(reply);
    }

    private String abs(String url) {
        return url == null || url.startsWith("http") ? url : base + url;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    // ---- assets ----

    /** GET apps/{app}/assets: filters by tags, keywords, username; sorts; pages. */
    Map<String, Object> list(String app, Map<String, String> q) {
        boolean all = "1".equals(q.get("ignore_published"));
        String tags = q.get("tags");
        String keyword = q.get("keywords");
        String username = q.get("username");
        List<Asset> out = new ArrayList<>();
        for (Asset a : assets) {
            if (!a.app.equals(app) || !(all || a.listed())) continue;
            if (tags != null && Collections.disjoint(lower(a.tags), lower(Arrays.asList(tags.split("\\s*,\\s*"))))) continue;
            if (keyword != null && !lower(a.keywords).contains(keyword.trim().toLowerCase())) continue;
            if (username != null && !username.equalsIgnoreCase(a.owner)) continue;
            out.add(a);
        }
        return page(sort(out, q.get("order"), q.get("seed")), q);
    }

    /** POST apps/{app}/assets/favs: the assets of the given ids. */
    Map<String, Object> favorites(String app, String ids, Map<String, String> q) {
        Set<Integer> wanted = parseIds(ids);
        List<Asset> out = new ArrayList<>();
        for (Asset a : assets) {
            if (a.app.equals(app) && wanted.contains(a.id)) out.add(a);
        }
        return page(sort(out, q.get("order"), q.get("seed")), q);
    }

    Asset asset(String app, int id) {
        for (Asset a : assets) {
            if (a.id == id && a.app.equals(app)) return a;
        }
        throw new Status(404);
    }

    Map<String, Object> day(String app, String date) {
        List<Asset> out = new ArrayList<>();
        for (Asset a : assets) {
            if (a.app.equals(app) && a.listed() && a.datePublishedAt != null && dayOf(a.datePublishedAt).equals(date)) out.add(a);
        }
        return map("assets", sort(out, "new", null));
    }

    Map<String, Object> timeTravelRange(String app) {
        Date first = null;
        Date last = null;
        for (Asset a : assets) {
            if (!a.app.equals(app) || !a.listed() || a.datePublishedAt == null) continue;
            if (first == null || a.datePublishedAt.before(first)) first = a.datePublishedAt;
            if (last == null || a.datePublishedAt.after(last)) last = a.datePublishedAt;
        }
        Date now = new Date();
        return map("start", dayOf(first != null ? first : now), "end", dayOf(last != null ? last : now));
    }

    Map<String, Object> voting(String app) {
        List<Asset> out = new ArrayList<>();
        for (Asset a : assets) {
            if (a.app.equals(app) && !a.votingDone) out.add(a);
        }
        return map("assets", sort(out, "new", null));
    }

    /** Counts a vote, a share, a like or a dislike (delta -1 takes one back). */
    boolean count(String app, int id, String what, int delta) {
        Asset a = asset(app, id);
        switch (what) {
            case "vote_up": a.votesUp++; break;
            case "vote_down": a.votesDown++; break;
            case "hits": a.hits++; break;
            case "likes": a.likesCount = Math.max(0, a.likesCount + delta); break;
            case "dislikes": a.dislikesCount = Math.max(0, a.dislikesCount + delta); break;
            default: throw new Status(404);
        }
        return true;
    }

    /** POST apps/{app}/assets (multipart): a new asset awaiting votes, owned by the token's user. */
    Asset upload(String app, String token, String keywords, String fileName, String contentType, byte[] data) {
        User user = null;
        if (token != null) {
            user = byToken(token);
            if (user == null) throw new Status(403);
        }
        Asset a = new Asset();
        a.id = nextAssetId();
        a.app = app;
        a.owner = user == null ? null : user.username;
        String ext = fileName != null && fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')).toLowerCase() : "";
        boolean video = (contentType != null && contentType.startsWith("video/")) || Arrays.asList(".mp4", ".3gp", ".webm", ".mov").contains(ext);
        String name = "upload_" + a.id + (ext.isEmpty() ? (video ? ".mp4" : ".png") : ext);
        uploads.put(name, data);
        a.image = video ? "media/video_thumb.png" : "media/" + name;
        a.video = video ? "media/" + name : null;
        a.published = false;
        a.votingDone = false;
        a.active = false;
        a.approvalMethod = "voting";
        a.createdAt = new Date();
        a.keywords = splitList(keywords);
        assets.add(a);
        return a;
    }

    /** Bytes of a media file: an upload, or a file in data/media. Null when there is none. */
    byte[] media(String name) throws IOException {
        if (uploads.containsKey(name)) return uploads.get(name);
        File f = new File(new File(dataDir, "media"), name);
        return !name.contains("..") && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    // ---- keywords, authors, sections ----

    /** Keyword counts over the app's listed assets, case-insensitive (named as first seen). */
    private Map<String, Integer> keywordCounts(String app) {
        Map<String, String> names = new HashMap<>();
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Asset a : assets) {
            if (!a.app.equals(app) || !a.listed()) continue;
            Set<String> seen = new HashSet<>();
            for (String k : a.keywords) {
                if (!seen.add(k.toLowerCase())) continue;
                names.putIfAbsent(k.toLowerCase(), k);
                counts.merge(names.get(k.toLowerCase()), 1, Integer::sum);
            }
        }
        return counts;
    }

    private int keywordCount(Map<String, Integer> counts, String keyword) {
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            if (e.getKey().equalsIgnoreCase(keyword)) return e.getValue();
        }
        return 0;
    }

    private static List<Map<String, Object>> keywordList(Map<String, Integer> counts, Comparator<Map.Entry<String, Integer>> order, int limit) {
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(counts.entrySet());
        entries.sort(order);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : entries.subList(0, Math.min(limit, entries.size()))) {
            out.add(map("name", e.getKey(), "count", e.getValue()));
        }
        return out;
    }

    Map<String, Object> popular(String app) {
        Comparator<Map.Entry<String, Integer>> byCount = Map.Entry.comparingByValue(Comparator.reverseOrder());
        return map("time", System.currentTimeMillis() / 1000,
                "keywords", keywordList(keywordCounts(app), byCount.thenComparing(Map.Entry.comparingByKey()), 20));
    }

    Map<String, Object> allKeywords(String app) {
        return map("time", System.currentTimeMillis() / 1000,
                "keywords", keywordList(keywordCounts(app), Map.Entry.comparingByKey(), Integer.MAX_VALUE));
    }

    Map<String, Object> assetKeywords(String app, int id) {
        Map<String, Integer> counts = keywordCounts(app);
        List<Map<String, Object>> out = new ArrayList<>();
        for (String k : asset(app, id).keywords) out.add(map("name", k, "count", keywordCount(counts, k)));
        return map("keywords", out);
    }

    boolean addKeywords(String app, int id, String keywordList) {
        Asset a = asset(app, id);
        for (String k : splitList(keywordList)) {
            if (!lower(a.keywords).contains(k.toLowerCase())) a.keywords.add(k);
        }
        return true;
    }

    Map<String, Object> topAuthors(String app) {
        Map<String, Integer> counts = new HashMap<>();
        for (Asset a : assets) {
            if (a.app.equals(app) && a.listed() && a.owner != null) counts.merge(a.owner, 1, Integer::sum);
        }
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(counts.entrySet());
        entries.sort(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()).thenComparing(Map.Entry.comparingByKey()));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : entries) out.add(map("username", e.getKey(), "upload_count", e.getValue()));
        return map("authors", out);
    }

    Map<String, Object> sections(String app) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String s : sections.getOrDefault(app, Collections.<String>emptyList())) out.add(map("name", s));
        return map("sections", out);
    }

    JsonObject config() {
        return config;
    }

    // ---- comments ----

    private List<Comment> commentsOf(int assetId) {
        List<Comment> out = new ArrayList<>();
        for (Comment c : comments) {
            if (c.assetId == assetId) out.add(c);
        }
        out.sort(Comparator.comparing((Comment c) -> c.dateCreatedAt).thenComparingInt(c -> c.id));
        return out;
    }

    Map<String, Object> comments(String app, int id) {
        return map("comments", commentsOf(asset(app, id).id));
    }

    /** Adds a comment: 403 without a valid token, 406 within a minute of the user's last one. */
    void addComment(String app, int id, String token, String body) {
        Asset a = asset(app, id);
        User user = token == null ? null : byToken(token);
        if (user == null) throw new Status(403);
        long now = System.currentTimeMillis();
        Long last = lastCommentAt.get(user.username);
        if (last != null && now - last < COMMENT_INTERVAL_MS) throw new Status(406);
        lastCommentAt.put(user.username, now);
        Comment c = new Comment();
        int max = 0;
        for (Comment o : comments) max = Math.max(max, o.id);
        c.id = max + 1;
        c.assetId = a.id;
        c.username = user.username;
        c.body = body;
        c.dateCreatedAt = new Date(now);
        comments.add(c);
    }

    private Comment comment(int commentId) {
        for (Comment c : comments) {
            if (c.id == commentId) return c;
        }
        throw new Status(404);
    }

    boolean reportAbuse(int commentId) {
        comment(commentId).reports++;
        return true;
    }

    int abuseReports(int commentId) {
        return comment(commentId).reports;
    }

    // ---- users ----

    /** Signs in by email or username + password (or the linked Facebook email + password). */
    Map<String, Object> signIn(User body) {
        String login = body.email == null ? "" : body.email.trim();
        for (User u : users) {
            boolean own = (login.equalsIgnoreCase(u.email) || login.equalsIgnoreCase(u.username)) && body.password != null && body.password.equals(u.password);
            boolean fb = login.equalsIgnoreCase(u.fbEmail) && body.password != null && body.password.equals(u.fbPassword);
            if (own || fb) return session(u);
        }
        // The app tells success by the user's token, so a failed sign-in answers a user without one.
        return map("user", new HashMap<String, Object>(), "errors", Collections.singletonList("invalid_credentials"));
    }

    Map<String, Object> signUp(User body) {
        List<String> errors = new ArrayList<>();
        for (User u : users) {
            if (body.email != null && body.email.equalsIgnoreCase(u.email) && body.password != null && body.password.equals(u.password)) return session(u);
        }
        if (body.username == null || body.username.trim().isEmpty()) errors.add("username_blank");
        else if (byName(body.username.trim()) != null) errors.add("username_taken");
        for (User u : users) {
            if (body.email != null && body.email.equalsIgnoreCase(u.email)) errors.add("email_taken");
        }
        if (!errors.isEmpty()) return map("user", null, "errors", errors);
        User u = new User();
        int max = 0;
        for (User o : users) max = Math.max(max, o.id);
        u.id = max + 1;
        u.username = body.username.trim();
        u.email = body.email;
        u.password = body.password;
        u.pictureUrl = body.pictureUrl;
        users.add(u);
        return session(u);
    }

    /** Links a Facebook login (email + password derived from its id) to the user; marks it rich. */
    Map<String, Object> link(int id, User body) {
        for (User u : users) {
            if (u.id == id) {
                u.fbEmail = body.email;
                u.fbPassword = body.password;
                u.richUser = true;
                return session(u);
            }
        }
        throw new Status(404);
    }

    private Map<String, Object> session(User u) {
        if (u.authenticationToken == null) u.authenticationToken = UUID.randomUUID().toString().replace("-", "");
        return map("user", u, "errors", new ArrayList<String>());
    }

    /** The favourite ids, normalised: numbers only, -1 and repeats dropped. */
    Map<String, Object> syncFavorites(String favorites) {
        StringBuilder out = new StringBuilder();
        for (int id : parseIds(favorites)) out.append(out.length() > 0 ? "," : "").append(id);
        return map("favorites", out.toString());
    }

    private User byName(String username) {
        for (User u : users) {
            if (u.username.equalsIgnoreCase(username)) return u;
        }
        return null;
    }

    private User byToken(String token) {
        for (User u : users) {
            if (token.equals(u.authenticationToken)) return u;
        }
        return null;
    }

    // ---- helpers ----

    private int nextAssetId() {
        int max = 0;
        for (Asset a : assets) max = Math.max(max, a.id);
        return max + 1;
    }

    /** new = newest first, popular = most shared, top = most liked, random = shuffled by seed. */
    private static List<Asset> sort(List<Asset> list, String order, String seed) {
        if ("random".equals(order)) {
            list.sort(Comparator.comparingInt(a -> a.id));
            Collections.shuffle(list, seed == null ? new Random() : new Random(Long.parseLong(seed)));
            return list;
        }
        Comparator<Asset> by = "popular".equals(order) ? Comparator.comparingInt(a -> a.hits)
                : "top".equals(order) ? Comparator.comparingInt(a -> a.likesCount)
                : Comparator.comparing(Asset::when);
        list.sort(by.thenComparingInt(a -> a.id).reversed());
        return list;
    }

    private static Map<String, Object> page(List<Asset> list, Map<String, String> q) {
        int perPage = q.get("per_page") == null ? 10 : Integer.parseInt(q.get("per_page"));
        int page = q.get("page") == null ? 1 : Integer.parseInt(q.get("page"));
        int from = Math.min(list.size(), Math.max(0, (page - 1) * perPage));
        return map("assets", new ArrayList<>(list.subList(from, Math.min(list.size(), from + perPage))));
    }

    private static Set<Integer> parseIds(String ids) {
        Set<Integer> out = new LinkedHashSet<>();
        for (String s : splitList(ids)) {
            try {
                int id = Integer.parseInt(s);
                if (id > 0) out.add(id);
            } catch (NumberFormatException ignored) {
                // not an id
            }
        }
        return out;
    }

    private static List<String> splitList(String text) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        for (String s : text.split(",")) {
            if (!s.trim().isEmpty()) out.add(s.trim());
        }
        return out;
    }

    private static List<String> lower(List<String> list) {
        List<String> out = new ArrayList<>();
        for (String s : list) out.add(s.toLowerCase());
        return out;
    }

    private static String dayOf(Date date) {
        return new SimpleDateFormat("dd-MM-yyyy").format(date);
    }
}
