/*
 * Stand-in for the app's three outside servers, which can't be reached here: the VK API
 * (/method/<name>), VK's OAuth token endpoint (/token) and the audio relay (/audiorelay.php), plus
 * the image, voice and track files their replies link to (/files/...). One HTTP server on
 * 127.0.0.1, answering from its data file (stubs/data.json or one named on start) and from what the
 * app sends, which it keeps. Run alone: java stubs.VkStub [data.json] [port].
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

public class VkStub {
    private static final int CHAT_BASE = 2000000000;
    private static final String[][] SIZES = {{"s", "75", "50"}, {"m", "130", "87"}, {"x", "604", "403"}};

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    private final JsonNode data;
    /** Every message, the data file's first and then those the app sends. */
    public final ArrayNode messages;
    /** The login of every sign-in asked for. */
    public final List<String> signIns = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, byte[]> savedPhotos = new HashMap<>();
    private int nextPhotoId = 1000;

    public VkStub(String dataFile, int port) throws IOException {
        data = mapper.readTree(new File(dataFile));
        messages = (ArrayNode) data.get("messages");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        VkStub stub = new VkStub(args.length > 0 ? args[0] : "stubs/data.json", args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Stand-in serving at " + stub.base());
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The token the OAuth endpoint hands out for this user. */
    public synchronized String issueToken(int userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        return token;
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        // Parameters are read only from the URL query. A form-encoded POST body is ignored here,
        // while the VK API also accepts parameters sent that way.
        Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
        String path = ex.getRequestURI().getPath();
        Object reply;

        try {
            synchronized (this) {
                if (path.equals("/token"))
                    reply = token(q);
                else if (path.startsWith("/method/"))
                    reply = method(path.substring(8), q);
                else if (path.equals("/audiorelay.php"))
                    reply = relay(q);
                else if (path.equals("/upload"))
                    reply = upload(body, ex.getRequestHeaders().getFirst("Content-Type"));
                else
                    reply = file(path);
            }
        } catch (RuntimeException e) {
            // Any runtime failure, such as an id missing from the data file or a non-numeric
            // parameter, becomes error 100 here. VK instead answers by cause, for example 113 for
            // an invalid user id.
            reply = error(100, "One of the parameters specified was missing or invalid: " + e);
        }

        byte[] out = reply instanceof byte[] ? (byte[]) reply : mapper.writeValueAsBytes(reply);
        ex.getResponseHeaders().set("Content-Type", reply instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply == null ? 404 : 200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null)
            return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private ObjectNode obj() {
        return mapper.createObjectNode();
    }

    private ObjectNode response(Object value) {
        ObjectNode root = obj();
        root.set("response", mapper.valueToTree(value));
        return root;
    }

    private ObjectNode error(int code, String msg) {
        ObjectNode root = obj();
        root.putObject("error").put("error_code", code).put("error_msg", msg);
        return root;
    }

    // --- OAuth -------------------------------------------------------------------------------

    private ObjectNode token(Map<String, String> q) {
        signIns.add(q.get("username"));
        for (JsonNode acc : data.get("accounts")) {
            if (!acc.get("login").asText().equals(q.get("username")) || !acc.get("password").asText().equals(q.get("password")))
                continue;
            if (acc.has("code") && !acc.get("code").asText().equals(q.get("code"))) {
                ObjectNode need = obj();
                need.put("error", "need_validation").put("error_description", "sms sent, use code param")
                        .put("validation_type", "2fa_sms").put("validation_sid", "sid" + acc.get("user_id").asInt());
                return need;
            }
            ObjectNode ok = obj();
            ok.put("access_token", issueToken(acc.get("user_id").asInt())).put("expires_in", 0).put("user_id", acc.get("user_id").asInt());
            return ok;
        }
        ObjectNode refused = obj();
        refused.put("error", "invalid_client").put("error_description", "Username or password is incorrect");
        return refused;
    }

    // --- API methods ------------------------------------------------------------------------

    private Object method(String name, Map<String, String> q) {
        Integer me = tokens.get(q.get("access_token"));
        if (me == null)
            return error(5, "User authorization failed: invalid access_token");
        int self = me;

        switch (name) {
            case "users.get": {
                List<Object> list = new ArrayList<>();
                for (String id : q.getOrDefault("user_ids", String.valueOf(self)).split(","))
                    list.add(userFull(Integer.parseInt(id.trim())));
                return response(list);
            }
            case "friends.get":
            case "groups.get": {
                // The user's friends as profiles, or their groups.
                boolean friends = name.equals("friends.get");
                // Full profile or group objects are always returned here. VK's friends.get and
                // groups.get give bare ids unless fields or extended=1 are passed.
                int uid = Integer.parseInt(q.getOrDefault("user_id", String.valueOf(self)));
                List<Object> items = new ArrayList<>();
                for (JsonNode id : user(uid).get(friends ? "friends" : "groups"))
                    items.add(friends ? profile(id.asInt()) : group(id.asInt()));
                return response(Map.of("count", items.size(), "items", items));
            }
            case "wall.get":
                return wall(Integer.parseInt(q.get("owner_id")), intParam(q, "offset", 0), intParam(q, "count", 20));
            case "newsfeed.get":
                return newsfeed(self, q.getOrDefault("start_from", ""), intParam(q, "count", 50));
            case "messages.getConversations":
                return conversations(self, intParam(q, "count", 20));
            case "messages.getHistory":
                return history(self, Integer.parseInt(q.get("user_id")), intParam(q, "count", 20));
            case "messages.send":
                return send(self, Integer.parseInt(q.get("user_id")), q.getOrDefault("message", ""), q.getOrDefault("attachment", ""));
            case "photos.getMessagesUploadServer":
                return response(Map.of("album_id", -3, "user_id", self, "upload_url", base() + "/upload?uid=" + self));
            case "photos.saveMessagesPhoto":
                return savePhoto(self, q);
            default:
                return error(3, "Unknown method passed");
        }
    }

    private static int intParam(Map<String, String> q, String key, int def) {
        String v = q.get(key);
        return v == null || v.isEmpty() ? def : Integer.parseInt(v);
    }

    private JsonNode find(String list, int id) {
        for (JsonNode n : data.get(list))
            if (n.get("id").asInt() == id)
                return n;
        throw new IllegalArgumentException(list + " has no id " + id);
    }

    private JsonNode user(int id) {
        return find("users", id);
    }

    private ObjectNode profile(int id) {
        JsonNode u = user(id);
        ObjectNode p = obj();
        p.put("id", id).put("first_name", u.get("first_name").asText()).put("last_name", u.get("last_name").asText())
                .put("online", u.get("online").asInt()).put("is_closed", false).put("can_access_closed", true)
                .put("photo_50", image("avatar", id, 50, 50)).put("photo_100", image("avatar", id, 100, 100));
        return p;
    }

    private ObjectNode userFull(int id) {
        JsonNode u = user(id);
        ObjectNode p = profile(id);
        p.put("status", u.get("status").asText()).put("bdate", u.get("bdate").asText())
                .put("mobile_phone", u.get("mobile_phone").asText()).put("photo_200", image("avatar", id, 200, 200));
        if (u.has("city"))
            p.set("city", u.get("city"));
        return p;
    }

    private ObjectNode group(int id) {
        JsonNode g = find("groups", id);
        ObjectNode o = obj();
        o.put("id", id).put("name", g.get("name").asText()).put("screen_name", g.get("screen_name").asText())
                .put("type", g.get("type").asText()).put("is_closed", 0).put("is_admin", 0).put("is_member", 1)
                .put("photo_50", image("avatar", -id, 50, 50)).put("photo_100", image("avatar", -id, 100, 100))
                .put("photo_200", image("avatar", -id, 200, 200));
        return o;
    }

    private String image(String kind, int id, int w, int h) {
        return base() + "/files/" + kind + "/" + id + "_" + w + "x" + h + ".png";
    }

    private ObjectNode photo(int ownerId, int id) {
        ObjectNode p = obj();
        // Every photo carries the same fixed date, while VK reports each photo's own date.
        p.put("id", id).put("owner_id", ownerId).put("album_id", -3).put("date", 1700000000).put("text", "").put("has_tags", false);
        ArrayNode sizes = p.putArray("sizes");
        for (String[] s : SIZES) {
            String url = savedPhotos.containsKey(ownerId + "_" + id) ? base() + "/files/saved/" + ownerId + "_" + id + "_" + s[0]
                    : image("photo", id, Integer.parseInt(s[1]), Integer.parseInt(s[2]));
            sizes.addObject().put("type", s[0]).put("url", url).put("width", Integer.parseInt(s[1])).put("height", Integer.parseInt(s[2]));
        }
        return p;
    }

    private ArrayNode frames(int videoId) {
        ArrayNode frames = mapper.createArrayNode();
        for (String[] s : SIZES)
            frames.addObject().put("url", image("frame", videoId, Integer.parseInt(s[1]), Integer.parseInt(s[2])))
                    .put("width", Integer.parseInt(s[1])).put("height", Integer.parseInt(s[2]));
        return frames;
    }

    private ArrayNode attachments(JsonNode source) {
        ArrayNode list = mapper.createArrayNode();
        for (JsonNode id : source.path("photos"))
            list.addObject().put("type", "photo").set("photo", photo(source.get("owner_id").asInt(), id.asInt()));
        if (source.has("video")) {
            ObjectNode video = list.addObject().put("type", "video").putObject("video");
            video.put("id", source.get("video").asInt()).put("owner_id", source.get("owner_id").asInt()).put("title", "Видео");
            video.set("first_frame", frames(source.get("video").asInt()));
        }
        for (JsonNode a : source.path("attachments")) {
            if (a.get("type").asText().equals("photo")) {
                list.addObject().put("type", "photo").set("photo", photo(a.get("owner_id").asInt(), a.get("id").asInt()));
            } else {
                ObjectNode voice = list.addObject().put("type", "audio_message").putObject("audio_message");
                voice.put("id", a.get("id").asInt()).put("owner_id", a.get("owner_id").asInt()).put("duration", a.get("duration").asInt())
                        .put("link_mp3", base() + "/files/voice/" + a.get("id").asInt() + ".mp3")
                        .put("link_ogg", base() + "/files/voice/" + a.get("id").asInt() + ".ogg");
                // The waveform is always empty here, while VK fills it with the recording's
                // levels.
                voice.putArray("waveform");
            }
        }
        return list;
    }

    private ObjectNode post(JsonNode p) {
        ObjectNode item = obj();
        item.put("type", "post").put("id", p.get("id").asInt()).put("post_id", p.get("id").asInt())
                .put("owner_id", p.get("owner_id").asInt()).put("from_id", p.get("from_id").asInt())
                .put("date", p.get("date").asInt()).put("text", p.get("text").asText()).put("marked_as_ads", p.path("ads").asInt())
                .put("post_type", "post").putObject("likes").put("count", p.get("likes").asInt());
        item.set("attachments", attachments(p));
        return item;
    }

    /** Items with profiles and groups for every id that authors or owns one of them. */
    private ObjectNode feedReply(List<ObjectNode> items, String nextFrom) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (ObjectNode i : items) {
            ids.add(i.path("source_id").asInt());
            ids.add(i.path("owner_id").asInt());
        }
        ArrayNode profiles = mapper.createArrayNode(), groups = mapper.createArrayNode();
        for (int id : ids) {
            if (id > 0)
                profiles.add(profile(id));
            else if (id < 0)
                groups.add(group(-id));
        }
        ObjectNode r = obj();
        r.set("items", mapper.valueToTree(items));
        r.set("profiles", profiles);
        r.set("groups", groups);
        if (nextFrom != null)
            r.put("next_from", nextFrom);
        ObjectNode root = obj();
        root.set("response", r);
        return root;
    }

    private ObjectNode wall(int ownerId, int offset, int count) {
        List<ObjectNode> posts = new ArrayList<>();
        for (JsonNode p : data.get("posts")) {
            if (p.get("owner_id").asInt() == ownerId)
                posts.add(post(p));
        }
        posts.sort(Comparator.comparingInt((ObjectNode n) -> n.get("date").asInt()).reversed());
        // This reply has no count field and always carries profiles and groups. VK's wall.get
        // gives a count and adds those lists only with extended=1.
        return feedReply(posts.subList(Math.min(offset, posts.size()), Math.min(offset + count, posts.size())), null);
    }

    /** Posts and other items from the user's friends and groups, newest first; the cursor is an offset. */
    private ObjectNode newsfeed(int self, String startFrom, int count) {
        Set<Integer> sources = new LinkedHashSet<>();
        for (JsonNode id : user(self).get("friends"))
            sources.add(id.asInt());
        for (JsonNode id : user(self).get("groups"))
            sources.add(-id.asInt());

        List<ObjectNode> items = new ArrayList<>();
        for (JsonNode p : data.get("posts")) {
            if (sources.contains(p.get("owner_id").asInt())) {
                ObjectNode item = post(p);
                item.put("source_id", p.get("owner_id").asInt());
                items.add(item);
            }
        }
        for (JsonNode o : data.get("feed_other")) {
            if (!sources.contains(o.get("source_id").asInt()))
                continue;
            ObjectNode item = ((ObjectNode) o.deepCopy()).put("owner_id", o.get("source_id").asInt());
            if (o.has("video")) {
                ObjectNode video = item.putObject("video").put("count", 1);
                video.putArray("items").addObject().put("id", o.get("video").asInt()).put("title", "Видео").set("first_frame", frames(o.get("video").asInt()));
            } else {
                // Every non-video feed_other item points to the same photo id, whatever its data
                // entry holds, while VK lists the photos actually posted.
                item.putObject("photos").put("count", 1).putArray("items").addObject().put("id", 107);
            }
            items.add(item);
        }
        items.sort(Comparator.comparingInt((ObjectNode n) -> n.get("date").asInt()).reversed());

        int offset = startFrom.isEmpty() ? 0 : Integer.parseInt(startFrom);
        int end = Math.min(offset + count, items.size());
        return feedReply(items.subList(Math.min(offset, end), end), end < items.size() ? String.valueOf(end) : null);
    }

    // --- messages ---------------------------------------------------------------------------

    /** The conversation a message belongs to, seen by this user, or 0 when it isn't theirs. */
    private int peerOf(int self, JsonNode m) {
        int from = m.get("from_id").asInt(), to = m.get("to_id").asInt();
        if (to > CHAT_BASE) {
            for (JsonNode member : find("chats", to).get("members"))
                if (member.asInt() == self)
                    return to;
            return 0;
        }
        return from == self ? to : to == self ? from : 0;
    }

    private List<JsonNode> messagesOf(int self, Predicate<Integer> peer) {
        List<JsonNode> list = new ArrayList<>();
        for (JsonNode m : messages) {
            int p = peerOf(self, m);
            if (p != 0 && peer.test(p))
                list.add(m);
        }
        list.sort(Comparator.comparingInt((JsonNode n) -> n.get("id").asInt()).reversed());
        return list;
    }

    private ObjectNode message(int self, JsonNode m) {
        ObjectNode o = obj();
        o.put("id", m.get("id").asInt()).put("date", m.get("date").asInt()).put("from_id", m.get("from_id").asInt())
                .put("peer_id", peerOf(self, m)).put("text", m.get("text").asText()).put("out", m.get("from_id").asInt() == self ? 1 : 0)
                .put("conversation_message_id", m.get("id").asInt());
        ArrayNode attachments = mapper.createArrayNode();
        ObjectNode source = ((ObjectNode) m.deepCopy()).put("owner_id", m.get("from_id").asInt());
        attachments.addAll(attachments(source));
        o.set("attachments", attachments);
        return o;
    }

    private ObjectNode conversations(int self, int count) {
        List<Integer> peers = new ArrayList<>();
        for (JsonNode m : messagesOf(self, p -> true))
            if (!peers.contains(peerOf(self, m)))
                peers.add(peerOf(self, m));

        ArrayNode items = mapper.createArrayNode(), profiles = mapper.createArrayNode(), groups = mapper.createArrayNode();
        int unreadTotal = 0;
        for (int peer : peers.subList(0, Math.min(count, peers.size()))) {
            List<JsonNode> history = messagesOf(self, p -> p == peer);
            int unread = 0;
            for (JsonNode m : history)
                if (m.get("from_id").asInt() != self && !m.get("read").asBoolean())
                    unread++;
            unreadTotal += unread > 0 ? 1 : 0;

            ObjectNode item = items.addObject();
            ObjectNode conv = item.putObject("conversation");
            conv.putObject("peer").put("id", peer).put("type", peer > CHAT_BASE ? "chat" : peer < 0 ? "group" : "user")
                    .put("local_id", peer > CHAT_BASE ? peer - CHAT_BASE : Math.abs(peer));
            conv.put("last_message_id", history.get(0).get("id").asInt()).put("unread_count", unread);
            if (peer > CHAT_BASE)
                conv.putObject("chat_settings").put("title", find("chats", peer).get("title").asText());
            item.set("last_message", message(self, history.get(0)));

            if (peer > 0 && peer < CHAT_BASE)
                profiles.add(profile(peer));
            else if (peer < 0)
                groups.add(group(-peer));
        }

        ObjectNode r = obj();
        r.put("count", peers.size()).put("unread_count", unreadTotal);
        r.set("items", items);
        r.set("profiles", profiles);
        r.set("groups", groups);
        ObjectNode root = obj();
        root.set("response", r);
        return root;
    }

    private ObjectNode history(int self, int peer, int count) {
        List<JsonNode> list = messagesOf(self, p -> p == peer);
        ArrayNode items = mapper.createArrayNode();
        for (JsonNode m : list.subList(0, Math.min(count, list.size())))
            items.add(message(self, m));
        ArrayNode profiles = mapper.createArrayNode();
        profiles.add(profile(self));
        if (peer > 0 && peer < CHAT_BASE && peer != self)
            profiles.add(profile(peer));

        ObjectNode r = obj();
        r.put("count", list.size());
        r.set("items", items);
        r.set("profiles", profiles);
        ObjectNode root = obj();
        root.set("response", r);
        return root;
    }

    private ObjectNode send(int self, int peer, String text, String attachment) {
        // The new id is the highest existing one plus one. random_id is never read, so a repeated
        // send is stored again, while VK drops a repeat that has the same random_id.
        int id = 0;
        for (JsonNode m : messages)
            id = Math.max(id, m.get("id").asInt());
        id++;

        ObjectNode m = obj();
        m.put("id", id).put("from_id", self).put("to_id", peer).put("date", (int) (System.currentTimeMillis() / 1000))
                .put("text", text).put("read", false);
        if (attachment.startsWith("photo")) {
            String[] parts = attachment.substring(5).split("_");
            m.putArray("attachments").addObject().put("type", "photo").put("owner_id", Integer.parseInt(parts[0])).put("id", Integer.parseInt(parts[1]));
        }
        messages.add(m);
        return response(id);
    }

    // --- photo upload -----------------------------------------------------------------------

    private static String hash(String photo) {
        return Integer.toHexString(("stub-salt" + photo).hashCode());
    }

    /** Takes the multipart "photo" part and answers the server, photo and hash that save needs. */
    private Object upload(byte[] body, String contentType) {
        if (contentType == null || !contentType.contains("boundary="))
            return Map.of("error", "no multipart body");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"photo\"");
        if (part < 0)
            return Map.of("server", 1, "photo", "[]", "hash", hash("[]"));
        int start = text.indexOf("\r\n\r\n", part) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        byte[] bytes = java.util.Arrays.copyOfRange(body, start, end);

        String photo = "[{\"photo\":\"upload" + uploads.size() + "\"}]";
        uploads.put(photo, bytes);
        return Map.of("server", 1, "photo", photo, "hash", hash(photo));
    }

    private Object savePhoto(int self, Map<String, String> q) {
        String photo = q.getOrDefault("photo", "");
        byte[] bytes = uploads.remove(photo);
        if (bytes == null || !hash(photo).equals(q.get("hash")) || !"1".equals(q.get("server")))
            return error(100, "One of the parameters specified was missing or invalid: photo is undefined");
        int id = nextPhotoId++;
        savedPhotos.put(self + "_" + id, bytes);
        return response(List.of(photo(self, id)));
    }

    // --- audio relay ------------------------------------------------------------------------

    private String trackUrl(JsonNode t) {
        return base() + "/files/track/" + t.get("owner_id").asInt() + "_" + t.get("id").asInt() + ".mp3";
    }

    private ObjectNode track(JsonNode t, boolean withUrl) {
        ObjectNode o = ((ObjectNode) t.deepCopy()).put("is_licensed", true);
        if (withUrl)
            o.put("url", trackUrl(t));
        return o;
    }

    /** Bytes of a track: a short ID3-tagged body made from its names. */
    private static byte[] trackBytes(JsonNode t) {
        return ("ID3" + t.get("artist").asText() + " - " + t.get("title").asText() + " #" + t.get("id").asInt())
                .repeat(64).getBytes(StandardCharsets.UTF_8);
    }

    private Object relay(Map<String, String> q) {
        String act = q.getOrDefault("act", "");
        List<Object> items = new ArrayList<>();

        switch (act) {
            case "get":
            case "search": {
                String query = q.getOrDefault("query", "").replace('_', ' ').toLowerCase();
                for (JsonNode t : data.get("tracks")) {
                    boolean match = act.equals("get") ? String.valueOf(t.get("owner_id").asInt()).equals(q.get("uid"))
                            : (t.get("artist").asText() + " " + t.get("title").asText()).toLowerCase().contains(query);
                    if (match)
                        items.add(track(t, false));
                }
                return response(Map.of("count", items.size(), "items", items));
            }
            case "getDetails":
                for (JsonNode t : data.get("tracks"))
                    if ((t.get("owner_id").asInt() + "_" + t.get("id").asInt()).equals(q.get("id")))
                        items.add(track(t, true));
                return response(items);
            case "stream":
                for (JsonNode t : data.get("tracks"))
                    if (trackUrl(t).equals(q.get("url")))
                        return trackBytes(t);
                return null;
            default:
                return error(3, "Unknown act passed");
        }
    }

    // --- files ------------------------------------------------------------------------------

    private Object file(String path) throws IOException {
        String[] parts = path.split("/");
        if (parts.length != 4 || !parts[1].equals("files"))
            return null;
        String name = parts[3];

        switch (parts[2]) {
            case "saved":
                return savedPhotos.get(name.substring(0, name.lastIndexOf('_')));
            case "track":
                for (JsonNode t : data.get("tracks"))
                    if (trackUrl(t).endsWith(path))
                        return trackBytes(t);
                return null;
            case "voice":
                return ("ID3 voice " + name).repeat(32).getBytes(StandardCharsets.UTF_8);
            default: {
                // <id>_<w>x<h>.png: a plain picture in a colour taken from the kind and id.
                String[] dims = name.substring(name.indexOf('_') + 1, name.indexOf('.')).split("x");
                BufferedImage img = new BufferedImage(Integer.parseInt(dims[0]), Integer.parseInt(dims[1]), BufferedImage.TYPE_INT_RGB);
                int rgb = Color.HSBtoRGB(((parts[2] + name.substring(0, name.indexOf('_'))).hashCode() & 0xff) / 255f, 0.5f, 0.85f);
                for (int y = 0; y < img.getHeight(); y++)
                    for (int x = 0; x < img.getWidth(); x++)
                        img.setRGB(x, y, rgb);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(img, "png", out);
                return out.toByteArray();
            }
        }
    }
}
