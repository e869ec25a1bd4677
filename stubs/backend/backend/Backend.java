// Stand-in for the app's backend (its REST API and media storage) and for its PubNub realtime
// service: one small HTTP server, state in memory, seeded from stubs/seed.json. Callers are named
// by "Authorization: ServiceAPI <token>", where the token is the username as signed in.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class Backend {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneOffset.UTC);
    static final int PAGE = 10, NOTIFICATION_PAGE = 20, POLL_MS = 180_000;
    static final long CALL_MS = 60 * 60_000L;
    static final String BUCKET = "belsatro-media";
    static final String[] NOTE_TYPES = {"vendor_note", "controller_note", "custom_visibility_note"};

    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    static class Media { long id; String url, filename, size, caption; }

    static class Item {
        long id, authorId, at;
        Long struckBy, struckAt;
        String type, title, message, raw;
        List<Media> media = new ArrayList<>();
    }

    static class Call { String room; long started, itemId; }

    static class Ev {
        long id, orgId, aircraftId, creatorId, created;
        Long vendorId, ataId, billingId, start, erts, advise, ended;
        String location, pin, discrepancy, status, gate;
        boolean scheduled;
        JsonArray tags = new JsonArray();
        List<Item> feed = new ArrayList<>();
        Map<Long, String> myStatus = new HashMap<>();
        Set<Long> checkedIn = new HashSet<>(), assigned = new HashSet<>();
        Map<Long, Boolean> silenced = new HashMap<>();
        Map<Long, Integer> seen = new HashMap<>();
        Call call;
        boolean active() { return "active".equals(status); }
        boolean callActive(long now) { return call != null && active() && now < call.started + CALL_MS; }
    }

    static class Msg { long tt; String channel; JsonElement payload; }

    public final JsonObject seed;
    final Map<Long, JsonObject> orgs = new LinkedHashMap<>(), users = new LinkedHashMap<>(), aircraft = new LinkedHashMap<>();
    final List<JsonObject> airports = new ArrayList<>(), ataChapters = new ArrayList<>();
    final Map<Long, Ev> events = new LinkedHashMap<>();
    final List<JsonObject> notifications = new ArrayList<>();
    public final Map<Long, Set<String>> pushTokens = new HashMap<>();
    public final Map<Long, String> locations = new HashMap<>();
    final Map<String, String> signatures = new HashMap<>();
    final Map<String, byte[]> objects = new HashMap<>();
    final Map<String, String> objectTypes = new HashMap<>();
    final List<Msg> log = new ArrayList<>();
    final SecureRandom random = new SecureRandom();
    long nextId = 1000, lastTT;
    boolean stopped;
    HttpServer server;
    ExecutorService pool;

    Backend(JsonObject seed) {
        this.seed = seed;
        long now = System.currentTimeMillis();
        for (JsonElement e : seed.getAsJsonArray("organizations")) orgs.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("users")) users.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("aircraft")) aircraft.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("airports")) airports.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("ata_chapters")) ataChapters.add(e.getAsJsonObject());
        for (JsonElement el : seed.getAsJsonArray("events")) {
            JsonObject s = el.getAsJsonObject();
            Ev e = new Ev();
            e.id = s.get("id").getAsLong();
            e.orgId = s.get("organization_id").getAsLong();
            e.vendorId = lng(s, "vendor_id");
            e.aircraftId = s.get("aircraft_id").getAsLong();
            e.location = str(s, "location_id");
            e.gate = str(s, "gate");
            e.ataId = lng(s, "ata_id");
            e.discrepancy = str(s, "discrepancy");
            e.status = str(s, "status");
            e.created = now + s.get("created").getAsLong() * 60_000;
            e.start = e.created;
            e.advise = minutes(now, s, "advise");
            e.erts = minutes(now, s, "erts");
            e.ended = minutes(now, s, "ended");
            e.creatorId = s.get("creator_id").getAsLong();
            e.pin = str(s, "pin");
            e.billingId = lng(s, "billing_id");
            if (e.billingId != null) nextId = Math.max(nextId, e.billingId + 1);
            e.tags = s.getAsJsonArray("tags");
            for (JsonElement a : s.getAsJsonArray("assigned")) e.assigned.add(a.getAsLong());
            for (Map.Entry<String, JsonElement> m : s.getAsJsonObject("my_status").entrySet()) {
                long uid = Long.parseLong(m.getKey());
                e.myStatus.put(uid, m.getValue().getAsString());
                if (!"checkout".equals(m.getValue().getAsString())) e.checkedIn.add(uid);
            }
            for (JsonElement f : s.getAsJsonArray("feed")) {
                JsonObject fi = f.getAsJsonObject();
                JsonObject author = users.get(fi.get("author_id").getAsLong());
                String type = str(fi, "type"), text = str(fi, "text");
                Item it = item(e, author, type, fi.has("title") ? str(fi, "title") : title(type, author), esc(text), text);
                it.at = now + fi.get("at").getAsLong() * 60_000;
                if (fi.has("reply_to")) {
                    Item to = e.feed.get(fi.get("reply_to").getAsInt());
                    it.message = "<a href=\"#m" + to.id + "\">" + esc(to.title) + "</a> " + it.message;
                }
                if (fi.has("struck_by")) {
                    it.struckBy = fi.get("struck_by").getAsLong();
                    it.struckAt = now + fi.get("struck_at").getAsLong() * 60_000;
                }
                if (fi.has("media")) for (JsonElement m : fi.getAsJsonArray("media")) {
                    Media md = new Media();
                    md.id = nextId++;
                    md.filename = str(m.getAsJsonObject(), "filename");
                    md.url = "/s3/" + BUCKET + "/events/" + e.id + "/" + md.filename;
                    it.media.add(md);
                }
            }
            e.feed.sort(Comparator.comparingLong(i -> i.at));
            e.seen.put(e.creatorId, e.feed.size());
            events.put(e.id, e);
        }
    }

    public static Backend start(int port) throws IOException {
        String path = System.getProperty("belsatro.stub.accounts", "stubs/seed.json");
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).getAsJsonObject();
        Backend b = new Backend(seed);
        b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        b.pool = Executors.newCachedThreadPool();
        b.server.setExecutor(b.pool);
        b.server.createContext("/", b::handle);
        b.server.start();
        return b;
    }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        synchronized (log) { stopped = true; log.notifyAll(); }
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(b.url());
    }

    // ---- HTTP plumbing ----

    void handle(HttpExchange x) throws IOException {
        try {
            String method = x.getRequestMethod(), raw = x.getRequestURI().getRawPath();
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            if (raw.startsWith("/v2/") || raw.startsWith("/publish/")) {
                send(x, 200, realtime(raw, q));
            } else if (raw.startsWith("/s3/")) {
                s3(x, method, raw.substring(4), q);
            } else if (raw.equals("/mobile_version/latest/")) {
                send(x, 200, seed.get("mobile_version"));
            } else {
                JsonObject me = caller(x.getRequestHeaders().getFirst("Authorization"));
                if (me == null) throw new Fail(401, "Authentication credentials were not provided.");
                byte[] in = x.getRequestBody().readAllBytes();
                JsonObject body = in.length == 0 ? new JsonObject() : JsonParser.parseString(new String(in, StandardCharsets.UTF_8)).getAsJsonObject();
                String host = x.getRequestHeaders().getFirst("Host");
                String base = "http://" + (host != null ? host : "127.0.0.1:" + port());
                JsonElement out;
                synchronized (this) {
                    out = api(method, raw.replaceAll("/+$", ""), q, x.getRequestURI().getRawQuery(), body, me, base);
                }
                send(x, 200, out);
            }
        } catch (Fail f) {
            send(x, f.code, obj("detail", f.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, obj("detail", String.valueOf(e)));
        }
    }

    static void send(HttpExchange x, int code, JsonElement body) throws IOException {
        byte[] out = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, out.length);
        try (OutputStream os = x.getResponseBody()) { os.write(out); }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            q.put(dec(i < 0 ? kv : kv.substring(0, i), true), i < 0 ? "" : dec(kv.substring(i + 1), true));
        }
        return q;
    }

    static String dec(String s, boolean plusIsSpace) {
        try {
            return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    JsonObject caller(String auth) {
        if (auth == null || !auth.startsWith("ServiceAPI ")) return null;
        String token = auth.substring("ServiceAPI ".length()).trim();
        for (JsonObject u : users.values())
            if (token.equalsIgnoreCase(str(u, "email")) || token.equals(str(u, "phone_number"))) return u;
        return null;
    }

    /** Matches a path against a pattern whose '#' segments are numbers, collected into ids. */
    static boolean at(String path, String pattern, long[] ids) {
        String[] p = path.split("/"), t = pattern.split("/");
        if (p.length != t.length) return false;
        int n = 0;
        for (int i = 0; i < p.length; i++) {
            if (t[i].equals("#")) {
                if (!p[i].matches("\\d+")) return false;
                ids[n++] = Long.parseLong(p[i]);
            } else if (!t[i].equals(p[i])) return false;
        }
        return true;
    }

    // ---- REST API ----

    JsonElement api(String m, String p, Map<String, String> q, String rawQuery, JsonObject body, JsonObject me, String base) {
        long uid = me.get("id").getAsLong();
        long[] id = new long[2];
        boolean get = m.equals("GET"), post = m.equals("POST");
        // The app sends the device's last location with its calls; the latest is kept per user as "lat,lng".
        String la = q.getOrDefault("latitude", str(body, "latitude")), lo = q.getOrDefault("longitude", str(body, "longitude"));
        if (la != null) locations.put(uid, la + "," + lo);
        if (get && p.equals("/users/me")) return userJson(me);
        if (m.equals("PATCH") && p.equals("/users/me")) {
            if (body.has("silence_notifications")) me.addProperty("silence_notifications", body.get("silence_notifications").getAsBoolean());
            return userJson(me);
        }
        if (get && p.equals("/users/celebrations")) return celebrations(me);
        if (m.equals("PUT") && at(p, "/users/me/event_notification_preferences/#", id)) {
            Ev e = member(id[0], me);
            e.silenced.put(uid, body.get("silence_notifications").getAsBoolean());
            return new JsonObject();
        }
        if (post && (p.equals("/users/me/push_tokens") || p.equals("/users/me/push_tokens/remove"))) {
            String token = str(body, "token");
            Set<String> tokens = pushTokens.computeIfAbsent(uid, k -> new HashSet<>());
            if (p.endsWith("remove")) tokens.remove(token);
            else if (token == null || token.isEmpty()) throw new Fail(400, "token is required.");
            else tokens.add(token);
            return new JsonObject();
        }
        if (get && (p.equals("/events") || p.equals("/events/archived"))) return eventList(p.endsWith("archived"), q, rawQuery, me, base + p + "/");
        if (get && p.equals("/events/ata_chapters")) return search(ataChapters, q, "ata_code", "description", false);
        if (get && p.equals("/aircraft/search")) {
            JsonArray results = new JsonArray();
            for (JsonElement a : search(new ArrayList<>(aircraft.values()), q, "registration_number", null, true))
                results.add(obj("id", a.getAsJsonObject().get("id"), "display_name", a.getAsJsonObject().get("registration_number")));
            return obj("results", results);
        }
        if (get && p.equals("/airports/search")) {
            JsonArray results = new JsonArray();
            for (JsonElement a : search(airports, q, "code3", "name", true)) {
                JsonObject s = a.getAsJsonObject();
                results.add(obj("id", s.get("id"), "code3", s.get("code3"), "display_name", str(s, "code3") + " - " + str(s, "name")));
            }
            return obj("results", results);
        }
        if (get && p.equals("/events/notifications")) return notificationList(uid, q, rawQuery, base + p + "/");
        if (m.equals("PUT") && at(p, "/events/notifications/#", id)) {
            for (JsonObject n : notifications)
                if (n.get("id").getAsLong() == id[0] && n.get("user_id").getAsLong() == uid) {
                    n.addProperty("read", !body.has("read") || body.get("read").getAsBoolean());
                    return notificationJson(n);
                }
            throw new Fail(404, "Not found.");
        }
        if (post && p.equals("/events")) return createEvent(body, me, base);
        if (get && at(p, "/events/#", id)) {
            Ev e = events.get(id[0]);
            if (e == null || !(isMember(e, me) || e.active())) throw new Fail(404, "Not found.");
            JsonObject out = eventJson(e, me, e.feed, base);
            if (isMember(e, me)) e.seen.put(uid, e.feed.size());
            return out;
        }
        if (get && at(p, "/events/#/direct_s3_media/urls", id)) {
            member(id[0], me);
            int amount = q.containsKey("amount") ? Integer.parseInt(q.get("amount")) : 1;
            if (amount < 1 || amount > 20) throw new Fail(400, "amount must be between 1 and 20.");
            JsonArray urls = new JsonArray();
            for (int i = 0; i < amount; i++) {
                String path = "events/" + id[0] + "/" + UUID.randomUUID(), sig = Long.toHexString(random.nextLong());
                signatures.put(BUCKET + "/" + path, sig);
                urls.add(obj("s3_bucket", BUCKET, "s3_path", path, "signed_url", base + "/s3/" + BUCKET + "/" + path + "?X-Amz-Signature=" + sig));
            }
            return urls;
        }
        if (!post) throw new Fail(404, "Not found.");
        if (at(p, "/events/#/arrived", id)) {
            Ev e = activeMember(id[0], me);
            addItem(e, me, "map", "Arrived", "<b>" + esc(str(me, "name")) + "</b> arrived at <b>" + esc(e.location) + "</b>.", null,
                    "arrived_at_location", "arrived at", base);
            return new JsonObject();
        }
        if (at(p, "/events/#/status", id)) return status(activeMember(id[0], me), me, str(body, "status"), base);
        if (at(p, "/events/#/messages", id)) {
            Ev e = activeMember(id[0], me);
            String text = required(body, "message");
            return obj("feed_item", itemJson(e, addItem(e, me, "message", str(me, "name"), esc(text), text, "message", "commented on", base), base));
        }
        if (at(p, "/events/#/notes", id)) {
            Ev e = activeMember(id[0], me);
            String text = required(body, "text"), type = required(body, "note_type");
            if (!Arrays.asList(NOTE_TYPES).contains(type)) throw new Fail(400, "Unknown note_type.");
            if (!permissions(e, me).contains("add_" + type)) throw new Fail(403, "You may not add this note.");
            return obj("feed_item", itemJson(e, addItem(e, me, type, title(type, me), esc(text), text, "message", "added a note on", base), base));
        }
        if (at(p, "/events/#/media/#", id)) {
            Ev e = member(id[0], me);
            for (Item it : e.feed) for (Media md : it.media) if (md.id == id[1]) {
                md.caption = str(body, "caption");
                return new JsonObject();
            }
            throw new Fail(404, "Not found.");
        }
        if (at(p, "/events/#/direct_s3_media_v2", id)) return addMedia(activeMember(id[0], me), me, body, base);
        if (at(p, "/events/#/video_calls", id)) return videoCall(activeMember(id[0], me), me, base);
        if (at(p, "/events/#/billing_info", id)) {
            Ev e = member(id[0], me);
            if (e.active()) throw new Fail(400, "The event is not complete yet.");
            if (e.billingId != null) throw new Fail(400, "Billing was already submitted.");
            if (e.vendorId == null || !orgPermissions(me, e.vendorId).contains("submit_billing_info_for_mtx_events"))
                throw new Fail(403, "You may not submit billing for this event.");
            e.billingId = nextId++;
            return obj("id", e.billingId);
        }
        throw new Fail(404, "Not found.");
    }

    /** Filters a seed list by "search": the key starts with it, or the description contains it; exact keys first. */
    static JsonArray search(List<JsonObject> list, Map<String, String> q, String key, String desc, boolean exactFirst) {
        String s = q.getOrDefault("search", "").trim().toLowerCase();
        List<JsonObject> hits = list.stream().filter(o -> str(o, key).toLowerCase().startsWith(s)
                || (desc != null && str(o, desc).toLowerCase().contains(s))).collect(Collectors.toList());
        if (exactFirst) hits.sort(Comparator.comparing(o -> !str(o, key).equalsIgnoreCase(s)));
        JsonArray out = new JsonArray();
        hits.stream().limit(20).forEach(out::add);
        return out;
    }

    JsonObject userJson(JsonObject u) {
        JsonObject o = publicUser(u);
        long uid = u.get("id").getAsLong();
        JsonArray roles = new JsonArray(), userOrgs = new JsonArray();
        JsonObject info = new JsonObject();
        for (JsonElement r : u.getAsJsonArray("roles")) {
            JsonObject role = r.getAsJsonObject().deepCopy();
            role.addProperty("user_id", uid);
            roles.add(role);
            long orgId = role.get("organization_id").getAsLong();
            userOrgs.add(orgs.get(orgId));
            info.add(String.valueOf(orgId), obj("unread_rocketchat_count", 0, "permissions", orgPermissions(u, orgId),
                    "rocketchat_group_name", orgs.get(orgId).get("rocketchat_group_name")));
        }
        o.add("user_roles", roles);
        o.add("organizations", userOrgs);
        o.add("organizations_info", info);
        for (String k : new String[]{"controller_desk_phone", "silence_notifications", "default_web_call_preference", "location_id", "rocketchat_auth_token"})
            o.add(k, u.get(k));
        o.addProperty("auth_version", 1);
        return o;
    }

    static JsonObject publicUser(JsonObject u) {
        return obj("id", u.get("id"), "name", u.get("name"), "username", u.get("username"), "email", u.get("email"),
                "phone", u.get("phone_number"), "status", u.get("status"));
    }

    JsonObject celebrations(JsonObject me) {
        long uid = me.get("id").getAsLong();
        JsonArray list = me.getAsJsonArray("celebrations").deepCopy();
        long done = events.values().stream().filter(e -> "checkout_complete".equals(e.myStatus.get(uid))).count();
        if (done > 0) list.add("You have completed " + done + " event" + (done > 1 ? "s" : "") + " with us U+1F4AA");
        return obj("celebrations", list);
    }

    Set<Long> orgIds(JsonObject u) {
        Set<Long> ids = new HashSet<>();
        for (JsonElement r : u.getAsJsonArray("roles")) ids.add(r.getAsJsonObject().get("organization_id").getAsLong());
        return ids;
    }

    static List<String> orgPermissions(JsonObject u, long orgId) {
        JsonObject perms = u.getAsJsonObject("permissions");
        List<String> out = new ArrayList<>();
        if (perms != null && perms.has(String.valueOf(orgId)))
            for (JsonElement p : perms.getAsJsonArray(String.valueOf(orgId))) out.add(p.getAsString());
        return out;
    }

    boolean isMember(Ev e, JsonObject u) {
        Set<Long> mine = orgIds(u);
        return mine.contains(e.orgId) || (e.vendorId != null && mine.contains(e.vendorId));
    }

    Ev member(long eventId, JsonObject u) {
        Ev e = events.get(eventId);
        if (e == null) throw new Fail(404, "Not found.");
        if (!isMember(e, u)) throw new Fail(403, "You are not part of this event.");
        return e;
    }

    Ev activeMember(long eventId, JsonObject u) {
        Ev e = member(eventId, u);
        if (!e.active()) throw new Fail(400, "The event is no longer active.");
        return e;
    }

    Set<String> permissions(Ev e, JsonObject u) {
        Set<String> out = new HashSet<>(orgPermissions(u, e.orgId));
        if (e.vendorId != null) out.addAll(orgPermissions(u, e.vendorId));
        return out;
    }

    // ---- events ----

    JsonObject eventList(boolean archived, Map<String, String> q, String rawQuery, JsonObject me, String pageBase) {
        boolean external = "true".equals(q.get("external_events"));
        String search = q.getOrDefault("search", "").trim().toLowerCase(), location = q.get("location_id");
        Long ata = q.containsKey("ata_chapter") ? Long.valueOf(q.get("ata_chapter")) : null;
        Long plane = q.containsKey("aircraft__id") ? Long.valueOf(q.get("aircraft__id")) : null;
        List<Ev> list = new ArrayList<>();
        for (Ev e : events.values()) {
            if (external ? (isMember(e, me) || !e.active() || archived) : (!isMember(e, me) || e.active() == archived)) continue;
            if (location != null && !location.isEmpty() && !location.equalsIgnoreCase(e.location)) continue;
            if (ata != null && !ata.equals(e.ataId)) continue;
            if (plane != null && plane != e.aircraftId) continue;
            JsonObject chapter = chapter(e.ataId);
            String text = (str(aircraft.get(e.aircraftId), "registration_number") + " " + e.discrepancy + " " + e.location + " " + e.gate
                    + (chapter == null ? "" : " " + str(chapter, "ata_code") + " " + str(chapter, "description"))).toLowerCase();
            if (!search.isEmpty() && !text.contains(search)) continue;
            list.add(e);
        }
        String ordering = q.getOrDefault("ordering", "-time_created");
        Comparator<Ev> order = ordering.endsWith("start_time") ? Comparator.comparingLong(e -> e.start) : Comparator.comparingLong(e -> e.created);
        list.sort(ordering.startsWith("-") ? order.reversed() : order);
        int page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1;
        JsonArray results = new JsonArray();
        for (Ev e : list.subList(Math.min(list.size(), (page - 1) * PAGE), Math.min(list.size(), page * PAGE)))
            results.add(eventJson(e, me, null, null));
        return page(results, list.size(), page, PAGE, rawQuery, pageBase);
    }

    static JsonObject page(JsonArray results, int count, int page, int size, String rawQuery, String pageBase) {
        String rest = rawQuery == null ? "" : Arrays.stream(rawQuery.split("&")).filter(s -> !s.isEmpty() && !s.startsWith("page="))
                .collect(Collectors.joining("&"));
        String prefix = pageBase + "?" + (rest.isEmpty() ? "" : rest + "&") + "page=";
        return obj("count", count, "next", page * size < count ? prefix + (page + 1) : null,
                "previous", page > 1 ? prefix + (page - 1) : null, "results", results);
    }

    JsonObject chapter(Long ataId) {
        for (JsonObject c : ataChapters) if (ataId != null && c.get("id").getAsLong() == ataId) return c;
        return null;
    }

    /** The event as the caller sees it; feed is the list of items to include (newest first), or null for none. */
    JsonObject eventJson(Ev e, JsonObject me, List<Item> feed, String base) {
        long uid = me.get("id").getAsLong(), now = System.currentTimeMillis();
        boolean member = isMember(e, me), call = e.callActive(now);
        int unviewed = 0;
        for (int i = e.seen.getOrDefault(uid, 0); member && i < e.feed.size(); i++) if (e.feed.get(i).authorId != uid) unviewed++;
        JsonObject o = obj("id", e.id, "location_id", e.location, "scheduled", e.scheduled, "pin", e.pin,
                "aircraft", aircraft.get(e.aircraftId), "discrepancy", e.discrepancy, "status", e.status, "gate", e.gate,
                "vendor", e.vendorId == null ? null : orgs.get(e.vendorId), "organization", orgs.get(e.orgId),
                "creator", publicUser(users.get(e.creatorId)), "unviewed_count", unviewed, "tags", e.tags,
                "phone_number", str(seed, "dial_in_number"), "is_assigned_user", e.assigned.contains(uid),
                "start_time", time(e.start), "estimated_return_to_service_time", time(e.erts), "time_created", time(e.created),
                "time_ended", time(e.ended), "my_status", e.myStatus.get(uid), "advise_time", time(e.advise),
                "video_chat_in_progress", call,
                "active_calls", call && member ? obj("active_video_chat", obj("token", roomToken(e.call, uid))) : obj(),
                "event_permissions", member ? permissions(e, me) : new ArrayList<>(),
                "user_event_notification_preference", obj("silence_notifications", e.silenced.getOrDefault(uid, false)),
                "ata_chapter", chapter(e.ataId), "billing_info", e.billingId == null ? null : obj("id", e.billingId));
        if (feed != null) {
            List<Item> items = new ArrayList<>(feed);
            items.sort(Comparator.comparingLong((Item i) -> i.at).thenComparingLong(i -> i.id).reversed());
            JsonArray arr = new JsonArray();
            for (Item it : items) arr.add(itemJson(e, it, base));
            o.add("feed_items", arr);
        }
        return o;
    }

    JsonObject itemJson(Ev e, Item it, String base) {
        JsonArray media = new JsonArray();
        for (Media md : it.media)
            media.add(obj("event_media_id", md.id, "caption", md.caption, "url", md.url == null ? null : base + md.url,
                    "filename", md.filename, "file_size_str", md.size, "audio_only", false,
                    "is_live", e.call != null && e.call.itemId == it.id && e.callActive(System.currentTimeMillis()),
                    "thumbnail_url", md.url == null || !it.type.equals("image") ? null : base + md.url));
        return obj("title", it.title, "message", it.message, "raw_message", it.raw, "important", false,
                "time_created", time(it.at), "message_id", "m" + it.id, "display_type", it.type, "media_items", media,
                "struck_user", it.struckBy == null ? null : publicUser(users.get(it.struckBy)), "struck_date", time(it.struckAt));
    }

    JsonObject createEvent(JsonObject body, JsonObject me, String base) {
        long uid = me.get("id").getAsLong(), now = System.currentTimeMillis();
        JsonObject plane = body.has("aircraft_id") ? aircraft.get(body.get("aircraft_id").getAsLong()) : null;
        if (plane == null) throw new Fail(400, "Unknown aircraft.");
        Ev e = new Ev();
        e.aircraftId = plane.get("id").getAsLong();
        e.orgId = plane.get("organization_id").getAsLong();
        Long vendorId = lng(body, "vendor_id");
        if (vendorId != null && !orgIds(me).contains(vendorId)) throw new Fail(403, "You are not part of that organization.");
        if (vendorId != null && "VENDOR".equals(str(orgs.get(vendorId), "organization_type"))) e.vendorId = vendorId;
        if (!isMember(e, me)) throw new Fail(403, "You may not create events for this aircraft.");
        e.location = required(body, "airport_code").toUpperCase();
        e.discrepancy = required(body, "discrepancy");
        String ata = str(body, "ata_code");
        if (ata != null) {
            JsonObject c = ataChapters.stream().filter(a -> str(a, "ata_code").equals(ata)).findFirst().orElse(null);
            if (c == null) throw new Fail(400, "Unknown ATA chapter.");
            e.ataId = c.get("id").getAsLong();
        }
        e.gate = str(body, "gate");
        e.id = events.keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1;
        e.status = "active";
        e.created = e.start = now;
        e.advise = now + seed.get("advise_minutes").getAsLong() * 60_000;
        e.creatorId = uid;
        e.pin = String.format("%06d", random.nextInt(1_000_000));
        if (e.vendorId != null) e.assigned.add(uid);
        events.put(e.id, e);
        notifyOthers(e, me, "event_created", "<b>" + esc(str(me, "name")) + "</b> created an event for <b>"
                + esc(str(plane, "registration_number")) + "</b> at <b>" + esc(e.location) + "</b>: " + esc(e.discrepancy), "EVENT_CREATED");
        return eventJson(e, me, e.feed, base);
    }

    JsonObject status(Ev e, JsonObject me, String status, String base) {
        long uid = me.get("id").getAsLong();
        String name = esc(str(me, "name"));
        if ("checkin".equals(status)) {
            for (Ev other : events.values())
                if (other != e && other.active() && "checkin".equals(other.myStatus.get(uid))) {
                    return obj("status", "You are already checked in on " + str(aircraft.get(other.aircraftId), "registration_number")
                            + " at " + other.location + ".", "event", eventJson(other, me, null, null));
                }
            e.checkedIn.add(uid);
            addItem(e, me, "status", "Checked In", "<b>" + name + "</b> checked in.", null, "status", "checked in on", base);
        } else if ("checkout".equals(status)) {
            addItem(e, me, "status", "Checked Out", "<b>" + name + "</b> checked out.", null, "status", "checked out of", base);
        } else if ("checkout_complete".equals(status)) {
            if (!e.checkedIn.contains(uid)) return obj("status", "Complete failed: no check-in was found for you on this event.");
            e.status = "completed";
            e.ended = System.currentTimeMillis();
            addItem(e, me, "status", "Completed", "<b>" + name + "</b> completed the work.", null, "status", "completed", base);
        } else {
            throw new Fail(400, "Unknown status.");
        }
        e.myStatus.put(uid, status);
        return obj("status", "Status changed to " + status + ".", "event", eventJson(e, me, null, null));
    }

    JsonObject addMedia(Ev e, JsonObject me, JsonObject body, String base) {
        List<Item> added = new ArrayList<>();
        for (JsonElement el : body.getAsJsonArray("media")) {
            JsonObject f = el.getAsJsonObject();
            String key = str(f, "s3_bucket") + "/" + str(f, "s3_path"), filename = str(f, "filename");
            byte[] data = objects.get(key);
            if (data == null) throw new Fail(400, "No upload found at " + key + ".");
            String type = str(f, "content_type");
            if (type == null || !type.contains("/") || type.startsWith("content/") || type.startsWith("application/octet")) {
                String guessed = filename == null ? null : URLConnection.guessContentTypeFromName(filename);
                type = guessed != null ? guessed : (type == null ? "application/octet-stream" : type);
            }
            // Served under its file name too, so the media URL ends in it as a stored file's does.
            String named = filename == null ? key : key + "/" + filename;
            objects.put(named, data);
            objectTypes.put(named, type);
            String kind = type.startsWith("image/") ? "image" : type.startsWith("video/") ? "video" : type.startsWith("audio/") ? "audio" : "document";
            String noun = kind.equals("image") ? "photo" : kind;
            Item it = addItem(e, me, kind, str(me, "name"), "<b>" + esc(str(me, "name")) + "</b> added a " + noun + ".", null,
                    noun, "added a " + noun + " to", base);
            Media md = new Media();
            md.id = nextId++;
            md.url = "/s3/" + key + (filename == null ? "" : "/" + URLEncoder.encode(filename, StandardCharsets.UTF_8).replace("+", "%20"));
            md.filename = filename;
            md.size = data.length < 1024 ? data.length + " B" : data.length < 1 << 20 ? (data.length / 1024) + " KB"
                    : String.format("%.1f MB", data.length / 1048576.0);
            it.media.add(md);
            added.add(it);
        }
        return eventJson(e, me, added, base);
    }

    JsonObject videoCall(Ev e, JsonObject me, String base) {
        long uid = me.get("id").getAsLong(), now = System.currentTimeMillis();
        Item item;
        if (e.callActive(now)) {
            item = e.feed.stream().filter(i -> i.id == e.call.itemId).findFirst().get();
        } else {
            Call c = new Call();
            c.room = "event-" + e.id + "-" + now;
            c.started = now;
            e.call = c;
            item = addItem(e, me, "video_call", "Video Call", "<b>" + esc(str(me, "name")) + "</b> started a video call.", null,
                    "video_call", "started a video call on", base);
            Media md = new Media();
            md.id = nextId++;
            item.media.add(md);
            c.itemId = item.id;
        }
        return obj("token", roomToken(e.call, uid), "feed_item", itemJson(e, item, base));
    }

    String roomToken(Call c, long uid) {
        return c.room + "." + uid + "." + Long.toHexString(random.nextLong());
    }

    static String title(String type, JsonObject author) {
        if (!Arrays.asList(NOTE_TYPES).contains(type)) return str(author, "name");
        String t = type.replace("custom_visibility", "custom").replace('_', ' ');
        return Arrays.stream(t.split(" ")).map(w -> Character.toUpperCase(w.charAt(0)) + w.substring(1)).collect(Collectors.joining(" "));
    }

    Item item(Ev e, JsonObject author, String type, String title, String message, String raw) {
        Item it = new Item();
        it.id = nextId++;
        it.authorId = author.get("id").getAsLong();
        it.at = System.currentTimeMillis();
        it.type = type;
        it.title = title;
        it.message = message;
        it.raw = raw;
        e.feed.add(it);
        return it;
    }

    /** Adds a feed item and tells every other user of the event's organizations about it. */
    Item addItem(Ev e, JsonObject author, String type, String title, String message, String raw, String notificationType, String verb, String base) {
        Item it = item(e, author, type, title, message, raw);
        String markup = "<b>" + esc(str(author, "name")) + "</b> " + verb + " <b>" + esc(str(aircraft.get(e.aircraftId), "registration_number")) + "</b>"
                + (raw != null ? ": " + esc(raw) : "");
        notifyOthers(e, author, notificationType, markup, "EVENT_FEED_ITEM");
        return it;
    }

    void notifyOthers(Ev e, JsonObject author, String type, String markup, String messageType) {
        long authorId = author.get("id").getAsLong();
        for (JsonObject u : users.values()) {
            long uid = u.get("id").getAsLong();
            if (uid == authorId || !isMember(e, u)) continue;
            notifications.add(obj("id", nextId++, "user_id", uid, "type", type, "notification_markup", markup, "event_id", e.id,
                    "tail_number", str(aircraft.get(e.aircraftId), "registration_number"), "read", false,
                    "time_created", time(System.currentTimeMillis())));
            boolean silenced = u.get("silence_notifications").getAsBoolean() || e.silenced.getOrDefault(uid, false);
            // A silenced user still gets the message (screens refresh on it), but with no sound.
            publish("User|" + uid, obj("type", messageType, "eventID", e.id, "userID", authorId, "organizationID", e.orgId,
                    "message", markup, "user_notification_type", type,
                    "pn_gcm", silenced ? null : obj("data", obj("sound", type.equals("video_call") ? "ring.wav" : "notifier_03.wav"))));
        }
    }

    JsonObject notificationList(long uid, Map<String, String> q, String rawQuery, String pageBase) {
        List<JsonObject> mine = notifications.stream().filter(n -> n.get("user_id").getAsLong() == uid).collect(Collectors.toList());
        java.util.Collections.reverse(mine);
        int page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1;
        JsonArray results = new JsonArray();
        for (JsonObject n : mine.subList(Math.min(mine.size(), (page - 1) * NOTIFICATION_PAGE), Math.min(mine.size(), page * NOTIFICATION_PAGE)))
            results.add(notificationJson(n));
        return page(results, mine.size(), page, NOTIFICATION_PAGE, rawQuery, pageBase);
    }

    static JsonObject notificationJson(JsonObject n) {
        JsonObject o = n.deepCopy();
        o.remove("user_id");
        return o;
    }

    // ---- media storage (signed URLs on this server) ----

    void s3(HttpExchange x, String method, String rawKey, Map<String, String> q) throws IOException {
        String key = dec(rawKey, false);
        byte[] data;
        synchronized (this) {
            if (method.equals("PUT")) {
                String sig = signatures.get(key);
                // The signature is a random hex value kept per key and compared as text. Real S3
                // checks a signature computed from credentials and an expiry. A failure here also
                // answers with a JSON "detail" body, where S3 returns an XML error.
                if (sig == null || !sig.equals(q.get("X-Amz-Signature"))) throw new Fail(403, "Signature does not match.");
                // The upload's Content-Type header is not kept, so a later GET returns
                // application/octet-stream unless addMedia recorded a type. S3 returns the
                // Content-Type given at upload.
                objects.put(key, x.getRequestBody().readAllBytes());
                // Dropping the signature after the first upload makes each signed URL usable once,
                // with no time limit. An S3 presigned URL can be reused until it expires.
                signatures.remove(key);
                // No ETag header is sent, unlike an S3 PUT response.
                x.sendResponseHeaders(200, -1);
                x.close();
                return;
            }
            data = objects.get(key);
            // Any method other than PUT or GET, such as HEAD or DELETE, gets a 404 here, though S3
            // supports them.
            if (data == null || !method.equals("GET")) throw new Fail(404, "Not found.");
            x.getResponseHeaders().set("Content-Type", objectTypes.getOrDefault(key, "application/octet-stream"));
        }
        x.sendResponseHeaders(200, data.length);
        try (OutputStream os = x.getResponseBody()) { os.write(data); }
    }

    // ---- realtime (PubNub subscribe protocol) ----

    JsonElement realtime(String raw, Map<String, String> q) throws InterruptedException {
        String[] s = raw.split("/");
        if (raw.startsWith("/publish/") && s.length >= 8) {
            return GSON.toJsonTree(Arrays.asList(1, "Sent", String.valueOf(publish(dec(s[5], false), JsonParser.parseString(dec(s[7], false))))));
        }
        if (raw.startsWith("/v2/subscribe/") && s.length >= 5) {
            // The subscribe key is only echoed back in each message's "k" field and is never
            // checked, whereas PubNub rejects an unknown key.
            return subscribe(dec(s[3], false), Arrays.asList(dec(s[4], false).split(",")), Long.parseLong(q.getOrDefault("tt", "0")));
        }
        if (raw.startsWith("/v2/presence/") && (raw.endsWith("/heartbeat") || raw.endsWith("/leave"))) {
            // Heartbeat and leave calls always get an OK reply and record no presence, unlike
            // PubNub, which tracks channel occupancy from them.
            return obj("status", 200, "message", "OK", "service", "Presence");
        }
        throw new Fail(404, "Not found.");
    }

    long nextTT() {
        lastTT = Math.max(lastTT + 1, System.currentTimeMillis() * 10_000);
        return lastTT;
    }

    long publish(String channel, JsonElement payload) {
        synchronized (log) {
            Msg m = new Msg();
            m.tt = nextTT();
            m.channel = channel;
            m.payload = payload;
            log.add(m);
            if (log.size() > 1000) log.remove(0);
            log.notifyAll();
            return m.tt;
        }
    }

    /** A handshake (tt=0) answers at once with the current timetoken; later polls wait for newer messages. */
    JsonObject subscribe(String subKey, List<String> channels, long tt) throws InterruptedException {
        List<Msg> found = new ArrayList<>();
        long t;
        synchronized (log) {
            if (tt == 0) {
                t = nextTT();
            } else {
                long deadline = System.currentTimeMillis() + POLL_MS;
                while (true) {
                    for (Msg m : log) if (m.tt > tt && channels.contains(m.channel)) found.add(m);
                    long left = deadline - System.currentTimeMillis();
                    if (!found.isEmpty() || stopped || left <= 0) break;
                    log.wait(left);
                }
                t = found.isEmpty() ? tt : found.get(found.size() - 1).tt;
            }
        }
        JsonArray msgs = new JsonArray();
        for (Msg m : found)
            msgs.add(obj("a", "1", "f", 0, "i", "backend", "p", obj("t", String.valueOf(m.tt), "r", 1), "k", subKey, "c", m.channel, "d", m.payload));
        return obj("t", obj("t", String.valueOf(t), "r", 1), "m", msgs);
    }

    // ---- small helpers ----

    /** A JSON object from key, value pairs; null values become JSON null. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static String str(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? null : o.get(k).getAsString();
    }

    static Long lng(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? null : o.get(k).getAsLong();
    }

    static String required(JsonObject o, String k) {
        String v = str(o, k);
        if (v == null || v.trim().isEmpty()) throw new Fail(400, k + " is required.");
        return v.trim();
    }

    static Long minutes(long now, JsonObject o, String k) {
        Long v = lng(o, k);
        return v == null ? null : now + v * 60_000;
    }

    static String time(Long millis) {
        return millis == null ? null : ISO.format(Instant.ofEpochMilli(millis));
    }

    static String esc(String s) {
        return s == null ? null : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
