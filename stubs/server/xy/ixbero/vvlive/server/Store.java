/*
 * Stand-in for the app's backend: its in-memory state (see StubServer) and the JSON views of it in
 * the shapes the app's models parse (model2.User, ImageInfo, enums.Room, Mic, ServiceItem, ...).
 * Callers hold the lock of the Store.
 */
package server.xy.ixbero.vvlive.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import server.xy.ixbero.vvlive.server.StubServer.ApiError;

final class Store {

    static final SecureRandom RANDOM = new SecureRandom();

    final Seed seed;
    /** Scheme and host of the request being served, for the URLs handed out. */
    String base = "http://127.0.0.1";
    private long nextId = 10010;

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, Sms> sms = new HashMap<>();
    final Map<String, String> randoms = new HashMap<>();
    final Map<String, Long> verifiedPhones = new HashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    final Map<String, Room> rooms = new LinkedHashMap<>();
    final Map<String, Service> services = new LinkedHashMap<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final Map<String, Post> posts = new LinkedHashMap<>();
    final Map<String, Comment> comments = new LinkedHashMap<>();
    final List<GiftRecord> giftRecords = new ArrayList<>();
    final List<JsonObject> reports = new ArrayList<>();
    final List<JsonObject> tracks = new ArrayList<>();
    final List<JsonObject> calls = new ArrayList<>();
    int nextRoomNumber = 100000;

    Store(Seed seed) {
        this.seed = seed;
        seed.populate(this);
    }

    // ---- entities ----

    static final class Sms {
        String code;
        long sentAt;
        String type;
    }

    static final class Upload {
        String id;
        byte[] bytes;
        String mime;
        int type; // 0 image, 1 voice, 2 video
        int width;
        int height;
        int length;
        String ownerId;
    }

    static final class User {
        String id;
        String displayId;
        String phone = "";
        String password = "";
        String nickname = "";
        int gender = -1;
        String birthday = "";
        int age;
        String head = ""; // upload id or a seed path
        String tagline = "";
        String occupation = "";
        String school = "";
        List<String> interests = new ArrayList<>();
        String voice = "";
        List<String> album = new ArrayList<>();
        String realName = "";
        String idNum = "";
        int realManVerify;
        int idVip;
        long balance; // fen
        long income; // fen
        long diamonds;
        long charm;
        long totalSpend; // fen
        Double lat;
        Double lng;
        long lastActive = nowSec();
        String userSig = hex(16);
        String roomId = ""; // the room the user is in
        final Set<String> follows = new LinkedHashSet<>();
        final Set<String> blacklist = new LinkedHashSet<>();
        final List<Ledger> ledger = new ArrayList<>();
        final List<Coupon> coupons = new ArrayList<>();
        final List<JsonObject> pendingTopups = new ArrayList<>();
        String bank = "";
        String bankCity = "";
        String bankBranch = "";
        String cardNum = "";
        String thirdParty = "";
    }

    static final class Ledger {
        String id;
        int account; // 0 balance, 1 income, 2 diamonds, 3 charm tickets
        int type; // below 0: an expense
        long amount;
        String description;
        String time;
    }

    static final class Coupon {
        String id;
        JsonObject template;
        String since;
        String until;
        long untilMs;
        boolean used;
        String usedTime = "";
    }

    static final class Mic {
        int index;
        String id;
        String userId;
        int status = 1; // 1 open, 0 closed
        int muted;
    }

    static final class Room {
        String id;
        String hostId;
        String name = "";
        String notice = "";
        int roomType = 1;
        String password = "";
        int status;
        int seq;
        int publicMuted;
        String createTime = now();
        String openTime = "";
        final Set<String> users = new LinkedHashSet<>();
        final List<Mic> mics = new ArrayList<>();
        final Map<String, String[]> admins = new LinkedHashMap<>(); // user id -> since, until
        final Map<String, Long> kicked = new HashMap<>(); // user id -> until (ms)
        final Map<String, JsonObject> mutes = new LinkedHashMap<>(); // user id -> mute entry
        final List<String> micQueue = new ArrayList<>();
        int popularity;
        long contribution;
    }

    /** One gift sent: the sender's contribution and the receiver's charm (in diamonds). */
    static final class GiftRecord {
        String roomId;
        String senderId;
        String receiverId;
        long value;
        long time = System.currentTimeMillis();
    }

    static final class Service {
        String id;
        String userId;
        String typeId;
        List<String> covers = new ArrayList<>();
        String video = "";
        String voice = "";
        String introduction = "";
        List<String> tags = new ArrayList<>();
        int price;
        String level = "";
        int serverCount;
        int ratingSum;
        int ratingCount;
        int cornerMark;
        final List<JsonObject> comments = new ArrayList<>();
    }

    static final class Order {
        String id;
        String transactionId;
        String serviceId;
        String customerId;
        String serverId;
        String typeId;
        String parentId = "";
        int price;
        int discountedPrice;
        int quantity;
        int amount;
        String couponId = "";
        int couponDiscount;
        int status;
        int payChannel;
        int paidAmount;
        long createTime = nowSec();
        long payTime;
        long cancelTime;
        long confirmTime;
        long requestStartTime;
        long serviceStartTime;
        long serviceEndTime;
        long reqRefundTime;
        long confirmRefundTime;
        int addOrderCount;
        String comment = "";
        String serviceTime = "";
        int serviceAfter;
        int commentStatus;
    }

    static final class Post {
        String id;
        String userId;
        String text = "";
        List<String> media = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        String time = now();
        final Set<String> likes = new LinkedHashSet<>();
    }

    static final class Comment {
        String id;
        String postId;
        String parentId = "";
        String userId;
        String text = "";
        List<String> media = new ArrayList<>();
        String time = now();
        final Set<String> likes = new LinkedHashSet<>();
    }

    // ---- helpers ----

    String newId() {
        return String.valueOf(nextId++);
    }

    static long nowSec() {
        return System.currentTimeMillis() / 1000;
    }

    static String now() {
        return format(System.currentTimeMillis());
    }

    static String format(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String digest(String algorithm, String text) {
        try {
            byte[] d = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String code6() {
        return String.format("%06d", RANDOM.nextInt(1000000));
    }

    String url(String path) {
        if (path == null || path.isEmpty()) return "";
        return path.startsWith("/") ? base + path : path;
    }

    User user(String id) {
        User u = id == null ? null : users.get(id);
        if (u == null) throw StubServer.fail(404001, "no user " + id);
        return u;
    }

    User userByPhone(String phone) {
        for (User u : users.values()) {
            if (phone.equals(u.phone)) return u;
        }
        return null;
    }

    String issueToken(User u) {
        String t = hex(16);
        tokens.put(t, u.id);
        return t;
    }

    void dropTokens(User u) {
        tokens.values().removeIf(id -> id.equals(u.id));
    }

    boolean blocked(User a, User b) {
        return a.blacklist.contains(b.id) || b.blacklist.contains(a.id);
    }

    int fans(User u) {
        int n = 0;
        for (User o : users.values()) {
            if (o.follows.contains(u.id)) n++;
        }
        return n;
    }

    int vipLevel(User u) {
        int level = 0;
        List<Integer> levels = seed.vipLevels;
        for (int i = 0; i < levels.size(); i++) {
            if (u.totalSpend >= levels.get(i)) level = i + 1;
        }
        return level;
    }

    void ledger(User u, int account, long amount, String description) {
        Ledger l = new Ledger();
        l.id = hex(8);
        l.account = account;
        l.type = amount < 0 ? -1 : 1;
        l.amount = Math.abs(amount);
        l.description = description;
        l.time = now();
        u.ledger.add(0, l);
    }

    Room roomOf(String id) {
        Room r = id == null ? null : rooms.get(id);
        if (r == null) throw StubServer.fail(400602, "no room " + id);
        return r;
    }

    Mic micOf(Room room, String userId) {
        for (Mic m : room.mics) {
            if (userId.equals(m.userId)) return m;
        }
        return null;
    }

    // ---- JSON views ----

    /** An ImageInfo of an upload id, or of a seed path / URL. */
    JsonObject image(String ref) {
        if (ref == null || ref.isEmpty()) return null;
        JsonObject o = new JsonObject();
        Upload up = uploads.get(ref);
        if (up != null) {
            o.addProperty("id", up.id);
            o.addProperty("url", url("/files/" + up.id));
            o.addProperty("preview", up.type == 0 ? url("/files/" + up.id) : "");
            o.addProperty("type", up.type);
            o.addProperty("length", up.length);
            o.addProperty("width", up.width);
            o.addProperty("height", up.height);
        } else {
            o.addProperty("id", "");
            o.addProperty("url", url(ref));
            o.addProperty("preview", url(ref));
            o.addProperty("type", 0);
            o.addProperty("length", 0);
            o.addProperty("width", 8);
            o.addProperty("height", 8);
        }
        return o;
    }

    JsonArray images(Collection<String> refs) {
        JsonArray a = new JsonArray();
        for (String r : refs) {
            JsonObject o = image(r);
            if (o != null) a.add(o);
        }
        return a;
    }

    /** A user as model2.User; `viewer` sets the follow flag; own view adds phone and wallet. */
    JsonObject user(User u, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("displayid", u.displayId);
        o.addProperty("nickname", u.nickname);
        o.addProperty("gender", u.gender);
        o.add("headimage", image(u.head));
        o.addProperty("birthday", u.birthday);
        o.addProperty("age", u.age);
        o.addProperty("viplevel", vipLevel(u));
        o.addProperty("vipstatus", 1);
        o.addProperty("realmanverify", u.realManVerify);
        o.addProperty("tagline", u.tagline);
        o.addProperty("occupation", u.occupation);
        o.addProperty("school", u.school);
        JsonArray interests = new JsonArray();
        for (String s : u.interests) interests.add(s);
        o.add("interests", interests);
        o.add("voice", image(u.voice));
        o.add("album", images(u.album));
        o.addProperty("fans", fans(u));
        o.addProperty("lastactivetime", u.lastActive);
        o.addProperty("idvip", u.idVip);
        JsonArray service = new JsonArray();
        for (Service s : services.values()) {
            if (s.userId.equals(u.id)) service.add(seed.categoryName(s.typeId));
        }
        o.add("service", service);
        o.addProperty("roomid", u.roomId);
        Room room = rooms.get(u.roomId);
        Mic mic = room == null ? null : micOf(room, u.id);
        o.addProperty("micid", mic == null ? "" : mic.id);
        if (viewer != null && viewer != u) {
            o.addProperty("follow", viewer.follows.contains(u.id) ? 1 : 0);
            if (viewer.lat != null && u.lat != null) {
                o.addProperty("distance", (int) distance(viewer.lat, viewer.lng, u.lat, u.lng));
            }
        }
        if (viewer == u) {
            o.addProperty("phone", u.phone);
            o.addProperty("realname", u.realName);
            JsonObject w = new JsonObject();
            w.addProperty("balance", u.balance);
            w.addProperty("income", u.income);
            w.addProperty("totalspend", u.totalSpend);
            w.addProperty("diamonds", u.diamonds);
            w.addProperty("charmticket", u.charm);
            o.add("wallet", w);
        }
        return o;
    }

    /** A user as the short UserProfile of the follow and black lists. */
    JsonObject profile(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("displayid", u.displayId);
        o.addProperty("nickname", u.nickname);
        JsonObject head = image(u.head);
        o.addProperty("headimageurl", head == null ? "" : head.get("url").getAsString());
        o.addProperty("gender", u.gender);
        o.addProperty("age", u.age);
        o.addProperty("birthday", u.birthday);
        return o;
    }

    JsonObject mic(Mic m, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("index", m.index);
        o.addProperty("status", m.status);
        o.addProperty("ismuted", m.muted);
        User u = m.userId == null ? null : users.get(m.userId);
        o.add("user", u == null ? null : user(u, viewer));
        return o;
    }

    JsonObject room(Room r, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("seq", r.seq);
        o.addProperty("id", r.id);
        o.addProperty("createtime", r.createTime);
        o.addProperty("publicmuted", r.publicMuted);
        o.addProperty("name", r.name);
        o.addProperty("notice", r.notice);
        o.addProperty("opentime", r.openTime);
        o.addProperty("roomtype", r.roomType);
        o.addProperty("usercount", r.users.size());
        o.addProperty("popularity", r.popularity);
        o.addProperty("contribution", r.contribution);
        o.add("host", user(users.get(r.hostId), viewer));
        o.addProperty("islocked", r.password.isEmpty() ? 0 : 1);
        o.addProperty("status", r.status);
        JsonArray mics = new JsonArray();
        for (Mic m : r.mics) mics.add(mic(m, viewer));
        o.add("mics", mics);
        o.add("admins", admins(r));
        JsonArray mutes = new JsonArray();
        for (JsonObject m : r.mutes.values()) mutes.add(m);
        o.add("mutes", mutes);
        return o;
    }

    JsonArray admins(Room r) {
        JsonArray a = new JsonArray();
        for (Map.Entry<String, String[]> e : r.admins.entrySet()) {
            JsonObject t = new JsonObject();
            t.addProperty("id", e.getKey());
            t.addProperty("since", e.getValue()[0]);
            t.addProperty("until", e.getValue()[1]);
            a.add(t);
        }
        return a;
    }

    JsonObject category(String typeId) {
        JsonObject c = seed.category(typeId);
        if (c == null) return null;
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "name", "logo", "unit", "status"}) {
            if (c.has(k)) o.add(k, c.get(k));
        }
        if (o.has("logo")) o.addProperty("logo", url(o.get("logo").getAsString()));
        return o;
    }

    JsonObject service(Service s, User viewer) {
        JsonObject o = new JsonObject();
        o.add("server", user(users.get(s.userId), viewer));
        o.addProperty("id", s.id);
        o.add("type", category(s.typeId));
        o.addProperty("level", s.level);
        o.add("coverimage", images(s.covers));
        o.addProperty("price", s.price);
        o.addProperty("servercount", s.serverCount);
        o.addProperty("rating", s.ratingCount == 0 ? 5f : (float) s.ratingSum / s.ratingCount);
        o.add("video", image(s.video));
        o.add("voice", image(s.voice));
        o.addProperty("introduction", s.introduction);
        JsonArray tags = new JsonArray();
        for (String t : s.tags) tags.add(t);
        o.add("tags", tags);
        o.addProperty("cornermark", s.cornerMark);
        return o;
    }

    JsonObject order(Order d, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id);
        o.addProperty("transaction_id", d.transactionId);
        o.addProperty("price", d.price);
        o.addProperty("discountedprice", d.discountedPrice);
        o.addProperty("quantity", d.quantity);
        o.addProperty("amount", d.amount);
        o.addProperty("paytime", d.payTime);
        o.addProperty("canceltime", d.cancelTime);
        o.addProperty("confirmtime", d.confirmTime);
        o.addProperty("requeststarttime", d.requestStartTime);
        o.addProperty("servicestarttime", d.serviceStartTime);
        o.addProperty("serviceendtime", d.serviceEndTime);
        o.addProperty("reqrefundtime", d.reqRefundTime);
        o.addProperty("confirmrefundtime", d.confirmRefundTime);
        o.addProperty("addordercount", d.addOrderCount);
        o.addProperty("coupondiscount", d.couponDiscount);
        o.addProperty("transactionamount", d.amount);
        o.add("type", category(d.typeId));
        o.add("customer", user(users.get(d.customerId), viewer));
        o.add("server", user(users.get(d.serverId), viewer));
        o.addProperty("parentid", d.parentId);
        o.addProperty("orderstatus", d.status);
        o.addProperty("service_id", d.serviceId);
        o.addProperty("servicetime", d.serviceTime);
        o.addProperty("comment", d.comment);
        o.addProperty("commentstatus", d.commentStatus);
        return o;
    }

    JsonObject coupon(Coupon c) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : c.template.entrySet()) {
            o.add(e.getKey(), e.getValue());
        }
        o.addProperty("id", c.id);
        if (o.has("logo")) o.addProperty("logo", url(o.get("logo").getAsString()));
        o.addProperty("availablesince", c.since);
        o.addProperty("availableuntil", c.until);
        o.addProperty("overdue", overdue(c) ? 1 : 0);
        o.addProperty("used", c.used ? 1 : 0);
        o.addProperty("usedtime", c.usedTime);
        return o;
    }

    static boolean overdue(Coupon c) {
        return !c.used && System.currentTimeMillis() > c.untilMs;
    }

    JsonObject post(Post p, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("pubtime", p.time);
        o.add("publisher", user(users.get(p.userId), viewer));
        o.addProperty("text", p.text);
        o.add("mediafiles", images(p.media));
        JsonArray tags = new JsonArray();
        for (String t : p.tags) tags.add(t);
        o.add("tags", tags);
        o.addProperty("commentcount", commentCount(p));
        o.addProperty("likecount", p.likes.size());
        o.addProperty("liked", viewer != null && p.likes.contains(viewer.id) ? 1 : 0);
        return o;
    }

    int commentCount(Post p) {
        int n = 0;
        for (Comment c : comments.values()) {
            if (c.postId.equals(p.id)) n++;
        }
        return n;
    }

    JsonObject moment(Comment c, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("pubtime", c.time);
        o.add("publisher", user(users.get(c.userId), viewer));
        o.addProperty("text", c.text);
        o.add("mediafiles", images(c.media));
        o.addProperty("likecount", c.likes.size());
        o.addProperty("liked", viewer != null && c.likes.contains(viewer.id) ? 1 : 0);
        return o;
    }

    /** A CursorPage: the cursor is the offset of the next page. */
    static JsonObject cursorPage(List<? extends JsonElement> all, String cursor, int size) {
        int from = 0;
        try {
            from = cursor == null || cursor.isEmpty() ? 0 : Integer.parseInt(cursor);
        } catch (NumberFormatException e) {
            throw StubServer.fail(400002, "bad cursor");
        }
        from = Math.max(0, Math.min(from, all.size()));
        int to = Math.min(all.size(), from + size);
        JsonArray data = new JsonArray();
        for (JsonElement e : all.subList(from, to)) data.add(e);
        JsonObject o = new JsonObject();
        o.addProperty("cursor", String.valueOf(to));
        o.addProperty("refreshlist", to < all.size() ? 1 : 0);
        o.add("data", data);
        return o;
    }

    /** A PageResult: pages count from 1. */
    static JsonObject pageResult(List<? extends JsonElement> all, int page, int size) {
        int p = Math.max(1, page);
        int from = Math.min(all.size(), (p - 1) * size);
        int to = Math.min(all.size(), from + size);
        JsonArray data = new JsonArray();
        for (JsonElement e : all.subList(from, to)) data.add(e);
        JsonObject o = new JsonObject();
        o.addProperty("pagecount", (all.size() + size - 1) / size);
        o.addProperty("refreshlist", to < all.size() ? 1 : 0);
        o.add("data", data);
        return o;
    }

    static JsonObject seq(int seq) {
        JsonObject o = new JsonObject();
        o.addProperty("seq", seq);
        return o;
    }

    /** Metres between two points (haversine). */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    static ApiError fail(int code, String msg) {
        return StubServer.fail(code, msg);
    }
}
