/*
 * Stand-in for the GWSC online server (a game's server with sign-in, not rebuilt here): a plain
 * in-memory HTTPS server on loopback with the endpoints the app calls, seeded from seed.json.
 * Every answer is computed from its state, and changes are pushed to the players' event streams.
 */
package gwsc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Gwsc {
    private static final class Failure extends RuntimeException {
        final int status;
        final boolean approval;
        Failure(int status, String message) { this(status, message, false); }
        Failure(int status, String message, boolean approval) { super(message); this.status = status; this.approval = approval; }
    }

    private static final class Conversation {
        final int id;
        final String kind, name;
        final List<Integer> members = new ArrayList<>();
        final List<JSONObject> messages = new ArrayList<>();
        final Map<Integer, Integer> read = new HashMap<>();
        Conversation(int id, String kind, String name) { this.id = id; this.kind = kind; this.name = name; }
    }

    private final HttpsServer server;
    private final JSONObject seed;
    private final Map<Integer, JSONObject> users = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    /** "a:b" pairs: friendships (both orders), requests from a to b, blocks by a of b. */
    private final Set<String> friends = new HashSet<>(), requests = new HashSet<>(), blocks = new HashSet<>();
    private final List<Conversation> conversations = new ArrayList<>();
    private final Map<Integer, List<BlockingQueue<String>>> streams = new HashMap<>();
    private int nextId = 1;

    public Gwsc(int port) throws Exception {
        try (InputStream in = Gwsc.class.getResourceAsStream("/gwsc/seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONArray list = seed.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) users.put(list.getJSONObject(i).getInt("id"), list.getJSONObject(i));
        for (int i = 0; i < seed.getJSONArray("friendships").length(); i++) {
            JSONArray pair = seed.getJSONArray("friendships").getJSONArray(i);
            befriend(pair.getInt(0), pair.getInt(1));
        }
        for (int i = 0; i < seed.getJSONArray("requests").length(); i++) {
            JSONArray pair = seed.getJSONArray("requests").getJSONArray(i);
            requests.add(pair.getInt(0) + ":" + pair.getInt(1));
        }
        JSONObject group = seed.getJSONObject("conversation");
        Conversation c = new Conversation(nextId++, "group", group.getString("name"));
        for (int i = 0; i < group.getJSONArray("members").length(); i++) c.members.add(group.getJSONArray("members").getInt(i));
        conversations.add(c);
        for (int i = 0; i < group.getJSONArray("messages").length(); i++) {
            JSONObject m = group.getJSONArray("messages").getJSONObject(i);
            c.messages.add(message(c, m.getInt("sender"), "text", m.getString("body")));
        }
        server = tls.LoopbackTls.serve(port, "/gwsc/", this::handle);
    }

    public int port() { return server.getAddress().getPort(); }

    /** How many event streams the player has open. */
    public synchronized int listening(int id) { return streams.getOrDefault(id, List.of()).size(); }

    public void stop() {
        synchronized (this) { for (List<BlockingQueue<String>> open : streams.values()) for (BlockingQueue<String> q : open) q.offer(""); }
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            answer(exchange);
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            if (path.startsWith("/gwsc/avatars/")) { avatar(exchange, path); return; }
            if (!path.startsWith("/gwsc/api/")) throw new Failure(404, "Not found");
            String[] p = path.substring("/gwsc/api/".length()).split("/");
            if (method.equals("POST") && path.endsWith("/auth/login")) { send(exchange, 200, login(body)); return; }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            Integer me;
            synchronized (this) { me = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", "")); }
            if (me == null) throw new Failure(401, "Sign in again");
            if (p[0].equals("events")) { stream(exchange, me); return; }
            JSONObject answer;
            synchronized (this) { answer = route(method, p, body, me); }
            send(exchange, 200, answer);
        } catch (Failure f) {
            send(exchange, f.status, "{\"error\":" + JSONObject.quote(f.getMessage())
                    + (f.approval ? ",\"approvalRequired\":true}" : "}"));
        } catch (Exception e) {
            send(exchange, 400, "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private static void send(HttpExchange exchange, int status, Object answer) throws IOException {
        byte[] data = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
    }

    private synchronized JSONObject login(JSONObject body) throws Exception {
        for (JSONObject user : users.values()) {
            if (!user.getString("email").equalsIgnoreCase(body.optString("email"))) continue;
            if (!user.getString("password").equals(body.optString("password"))) break;
            if (!user.getBoolean("approved")) throw new Failure(403, "This account waits for approval", true);
            String token = UUID.randomUUID().toString();
            tokens.put(token, user.getInt("id"));
            return new JSONObject().put("token", token).put("rockstarId", user.getInt("id"))
                    .put("nickname", user.getString("nickname")).put("email", user.getString("email"));
        }
        throw new Failure(401, "Wrong email or password");
    }

    private JSONObject route(String method, String[] p, JSONObject body, int me) throws Exception {
        String call = method + " " + p[0] + (p.length > 2 ? " " + p[2] : "");
        int id = p.length > 1 && p[1].matches("\\d+") ? Integer.parseInt(p[1]) : 0;
        switch (call) {
            case "GET me": return user(me).put("email", users.get(me).getString("email"));
            case "GET friends": {
                JSONArray mine = new JSONArray(), incoming = new JSONArray(), outgoing = new JSONArray();
                for (int other : users.keySet()) {
                    if (friends.contains(me + ":" + other)) mine.put(user(other));
                    if (requests.contains(other + ":" + me)) incoming.put(user(other));
                    if (requests.contains(me + ":" + other)) outgoing.put(user(other));
                }
                return new JSONObject().put("friends", mine).put("incoming", incoming).put("outgoing", outgoing);
            }
            case "POST friends": {
                if (id == 0) {
                    JSONObject them = null;
                    for (JSONObject u : users.values()) if (u.getString("nickname").equalsIgnoreCase(body.optString("nickname"))) them = u;
                    if (them == null) throw new Failure(404, "No such player");
                    int other = them.getInt("id");
                    if (other == me) throw new Failure(400, "That is you");
                    if (friends.contains(me + ":" + other)) throw new Failure(400, "Already friends");
                    if (blocks.contains(me + ":" + other) || blocks.contains(other + ":" + me)) throw new Failure(403, "Blocked");
                    if (!requests.remove(other + ":" + me)) requests.add(me + ":" + other);
                    else befriend(me, other);
                    push("friends", new JSONObject(), me, other);
                    return new JSONObject();
                }
                throw new Failure(404, "Not found");
            }
            case "POST friends accept":
                if (!requests.remove(id + ":" + me)) throw new Failure(404, "No such request");
                befriend(me, id);
                push("friends", new JSONObject(), me, id);
                return new JSONObject();
            case "DELETE friends":
                unfriend(me, id);
                push("friends", new JSONObject(), me, id);
                return new JSONObject();
            case "GET users profile": return profile(me, known(id));
            case "POST users block":
                known(id);
                blocks.add(me + ":" + id);
                unfriend(me, id);
                push("friends", new JSONObject(), me, id);
                return new JSONObject();
            case "DELETE users block":
                blocks.remove(me + ":" + id);
                return new JSONObject();
            case "GET users achievements":
                return new JSONObject().put("unlocked", known(id).getJSONArray("achievements"));
            case "GET conversations": {
                JSONArray out = new JSONArray();
                for (Conversation c : conversations) if (c.members.contains(me)) out.put(summary(c, me));
                return new JSONObject().put("conversations", out);
            }
            case "POST conversations": {
                Conversation c = null;
                if (body.has("rockstarId")) {
                    int other = known(body.getInt("rockstarId")).getInt("id");
                    for (Conversation have : conversations)
                        if (have.kind.equals("direct") && have.members.contains(me) && have.members.contains(other)) c = have;
                    if (c == null) { c = new Conversation(nextId++, "direct", ""); c.members.add(me); c.members.add(other); }
                } else {
                    c = new Conversation(nextId++, "group", body.getString("name"));
                    c.members.add(me);
                    JSONArray ids = body.getJSONArray("rockstarIds");
                    for (int i = 0; i < ids.length(); i++) if (!c.members.contains(ids.getInt(i))) c.members.add(known(ids.getInt(i)).getInt("id"));
                }
                if (!conversations.contains(c)) {
                    conversations.add(c);
                    push("conversation", new JSONObject().put("id", c.id), c.members.toArray(new Integer[0]));
                }
                return new JSONObject().put("id", c.id);
            }
            case "GET conversations messages": {
                JSONArray out = new JSONArray();
                Conversation c = member(id, me);
                for (int i = c.messages.size() - 1; i >= 0; i--) out.put(c.messages.get(i));
                return new JSONObject().put("messages", out);
            }
            case "POST conversations messages": {
                Conversation c = member(id, me);
                if (body.optString("body").trim().isEmpty()) throw new Failure(400, "Empty message");
                JSONObject m = message(c, me, "text", body.getString("body"));
                c.messages.add(m);
                push("message", m, c.members.toArray(new Integer[0]));
                return m;
            }
            case "POST conversations read":
                member(id, me).read.put(me, body.optInt("lastId"));
                return new JSONObject();
            case "DELETE conversations members": {
                Conversation c = member(id, me);
                if (Integer.parseInt(p[3]) != me) throw new Failure(403, "Only yourself");
                JSONObject m = message(c, me, "system", "left");
                c.messages.add(m);
                Integer[] told = c.members.toArray(new Integer[0]);
                c.members.remove(Integer.valueOf(me));
                push("message", m, told);
                return new JSONObject();
            }
            case "GET sharkcards":
                return new JSONObject().put("bank", users.get(me).optLong("bank")).put("pending", 0)
                        .put("cards", seed.getJSONArray("sharkcards"))
                        .put("starterPack", new JSONObject().put("owned", users.get(me).optBoolean("starter")));
            case "POST sharkcards": {
                JSONArray cards = seed.getJSONArray("sharkcards");
                for (int i = 0; i < cards.length(); i++)
                    if (cards.getJSONObject(i).getString("id").equals(p[1])) return deposit(me, cards.getJSONObject(i).getLong("amount"));
                throw new Failure(404, "No such card");
            }
            case "POST starterpack":
                if (users.get(me).optBoolean("starter")) throw new Failure(400, "The starter pack is already yours");
                users.get(me).put("starter", true);
                return deposit(me, seed.getLong("starterPack"));
            case "GET avatars": return new JSONObject().put("colours", seed.getJSONArray("colours"));
            case "POST me preset": {
                JSONArray colours = seed.getJSONArray("colours");
                int preset = body.getInt("preset");
                if (preset < 0 || preset >= colours.length()) throw new Failure(400, "No such preset");
                JSONObject user = users.get(me);
                user.put("colour", colours.getString(preset)).put("avatarVersion", user.optInt("avatarVersion") + 1);
                return new JSONObject().put("avatar", avatarPath(user));
            }
            default: throw new Failure(404, "Not found");
        }
    }

    private JSONObject known(int id) throws Exception {
        JSONObject user = users.get(id);
        if (user == null) throw new Failure(404, "No such player");
        return user;
    }

    private Conversation member(int id, int me) {
        for (Conversation c : conversations) if (c.id == id && c.members.contains(me)) return c;
        throw new Failure(404, "No such conversation");
    }

    private void befriend(int a, int b) { friends.add(a + ":" + b); friends.add(b + ":" + a); }

    private void unfriend(int a, int b) {
        friends.remove(a + ":" + b); friends.remove(b + ":" + a);
        requests.remove(a + ":" + b); requests.remove(b + ":" + a);
    }

    private JSONObject deposit(int me, long amount) throws Exception {
        JSONObject user = users.get(me);
        user.put("bank", user.optLong("bank") + amount);
        return new JSONObject().put("bank", user.getLong("bank"));
    }

    private static String avatarPath(JSONObject user) throws Exception {
        return user.has("colour") ? "/gwsc/avatars/" + user.getInt("id") + ".png?v=" + user.getInt("avatarVersion") : null;
    }

    private JSONObject user(int id) throws Exception {
        JSONObject u = users.get(id);
        return new JSONObject().put("rockstarId", id).put("nickname", u.getString("nickname"))
                .put("online", u.optBoolean("online") || streams.containsKey(id)).put("inGtao", u.optBoolean("inGtao"))
                .put("lastSeen", u.optString("lastSeen", null)).put("avatar", avatarPath(u));
    }

    private JSONObject profile(int me, JSONObject u) throws Exception {
        int id = u.getInt("id");
        String relation = id == me ? "self" : friends.contains(me + ":" + id) ? "friends"
                : requests.contains(id + ":" + me) ? "incoming" : requests.contains(me + ":" + id) ? "outgoing" : "none";
        int count = 0;
        for (String pair : friends) if (pair.startsWith(id + ":")) count++;
        JSONObject profile = user(id).put("relation", relation).put("createdAt", "2026-01-15T12:00:00Z")
                .put("crewTag", u.optString("crewTag")).put("bio", u.optString("bio")).put("friendsCount", count)
                .put("blocked", blocks.contains(me + ":" + id))
                .put("game", new JSONObject().put("hasStats", u.has("bank")).put("lastCharacter", 0).put("bank", u.optLong("bank"))
                        .put("characters", new JSONArray().put(new JSONObject().put("active", true).put("rank", 12).put("wallet", 1200))));
        if (relation.equals("self") || relation.equals("friends")) {
            JSONArray unlocked = u.getJSONArray("achievements");
            JSONArray recent = new JSONArray();
            for (int i = unlocked.length() - 1; i >= 0 && recent.length() < 3; i--) recent.put(unlocked.get(i));
            profile.put("achievements", new JSONObject().put("count", unlocked.length()).put("total", 77).put("recent", recent));
        }
        return profile;
    }

    private JSONObject summary(Conversation c, int me) throws Exception {
        JSONArray members = new JSONArray();
        for (int m : c.members) members.put(user(m));
        int unread = 0, read = c.read.getOrDefault(me, 0);
        for (JSONObject m : c.messages) if (m.getInt("id") > read && m.getInt("sender") != me) unread++;
        return new JSONObject().put("id", c.id).put("kind", c.kind).put("name", c.name).put("members", members)
                .put("last", c.messages.isEmpty() ? null : c.messages.get(c.messages.size() - 1)).put("unread", unread);
    }

    private JSONObject message(Conversation c, int sender, String kind, String body) throws Exception {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.ROOT);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("id", nextId++).put("conversationId", c.id).put("sender", sender)
                .put("kind", kind).put("body", body).put("at", iso.format(new Date())).put("deleted", false);
    }

    private void push(String type, JSONObject data, Integer... to) {
        String event = "event: " + type + "\ndata: " + data + "\n\n";
        for (int id : to) for (BlockingQueue<String> q : streams.getOrDefault(id, List.of())) q.offer(event);
    }

    /** Server-sent events for one player, until the client goes away. */
    private void stream(HttpExchange exchange, int me) throws IOException {
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        synchronized (this) { streams.computeIfAbsent(me, k -> new CopyOnWriteArrayList<>()).add(queue); }
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(": open\n\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            while (true) {
                String event = queue.poll(15, TimeUnit.SECONDS);
                if ("".equals(event)) break;
                out.write((event == null ? ": idle\n\n" : event).getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (Exception gone) {
            // The client closed the stream.
        } finally {
            synchronized (this) {
                streams.get(me).remove(queue);
                if (streams.get(me).isEmpty()) streams.remove(me);
            }
        }
    }

    /** The picture of a preset avatar: a square in the player's colour. */
    private void avatar(HttpExchange exchange, String path) throws Exception {
        JSONObject user;
        synchronized (this) { user = users.get(Integer.parseInt(path.replaceAll("\\D", ""))); }
        if (user == null || !user.has("colour")) throw new Failure(404, "No picture");
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int colour = Integer.parseInt(user.getString("colour").substring(1), 16);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) { png.writeTo(out); }
    }
}
