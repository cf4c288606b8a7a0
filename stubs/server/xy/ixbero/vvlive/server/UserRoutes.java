/*
 * Stand-in for the app's backend: users and profiles, follows, fans, blacklist, search, nearby
 * people, uploads, identity check, reports, banners, shares, VIP levels, activity codes and the IM
 * helpers (user signature, call room numbers, call notices).
 */
package server.xy.ixbero.vvlive.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import server.xy.ixbero.vvlive.server.StubServer.Req;

final class UserRoutes {

    private UserRoutes() {
    }

    static void register(StubServer s) {
        s.route("api/v1/user/info", UserRoutes::info);
        s.route("api/v1/modify/userinfo", UserRoutes::modify);
        s.route("api/v1/user/fanlist", UserRoutes::fans);
        s.route("api/v1/user/followlist", r -> profiles(r, r.me().follows));
        s.route("api/v1/user/blacklist", r -> profiles(r, r.me().blacklist));
        s.route("api/v1/add/followlist", UserRoutes::follow);
        s.route("api/v1/add/unfollowlist", r -> {
            r.me().follows.remove(r.store.user(r.need("unfollowuserid")).id);
            return null;
        });
        s.route("api/v1/add/blacklist", UserRoutes::block);
        s.route("api/v1/add/unblacklist", r -> {
            r.me().blacklist.remove(r.store.user(r.need("unblacklistuserid")).id);
            return null;
        });
        s.route("api/v1/user/recommendfollowlist", UserRoutes::recommend);
        s.route("api/v1/search/user", UserRoutes::search);
        s.route("api/v1/neighbors/user", UserRoutes::neighbors);
        s.route("v3/ip", UserRoutes::ipLocation);
        s.route("api/v1/file/upload", UserRoutes::upload);
        s.route("api/v1/realman/verify", UserRoutes::verifyRealName);
        s.route("api/v1/report/reasons", r -> r.store.seed.list("reportReasons"));
        s.route("api/v1/report/add", UserRoutes::report);
        s.route("api/v1/banner/list", UserRoutes::banners);
        s.route("api/v1/share/liveroom", r -> share(r, "liveroom", r.store.roomOf(r.need("id")).name));
        s.route("api/v1/share/post", r -> {
            Store.Post p = r.store.posts.get(r.need("id"));
            if (p == null) throw StubServer.fail(404001, "no post");
            return share(r, "post", p.text);
        });
        s.route("api/v1/viplevels/list", r -> StubServer.GSON.toJsonTree(r.store.seed.vipLevels));
        s.route("api/v1/activity/join", UserRoutes::joinActivity);
        s.route("api/v1/im/usersig", r -> {
            JsonObject o = new JsonObject();
            o.addProperty("usersig", r.me().userSig);
            return o;
        });
        s.route("api/v1/im/roomnum", r -> {
            r.me();
            JsonObject o = new JsonObject();
            o.addProperty("roomid", r.store.nextRoomNumber++);
            return o;
        });
        s.route("api/v1/im/makecall", UserRoutes::makeCall);
    }

    private static JsonElement info(Req r) {
        String id = r.str("userid", "");
        if (id.isEmpty()) {
            Store.User me = r.me();
            return r.store.user(me, me);
        }
        return r.store.user(r.store.user(id), r.user());
    }

    /** Profile fields of UserInfoRequest; uploads are named by id. */
    private static JsonElement modify(Req r) {
        Store st = r.store;
        Store.User u = r.me();
        String nickname = r.str("nickname");
        if (nickname != null) {
            nickname = nickname.trim();
            if (nickname.isEmpty()) throw StubServer.fail(400001, "missing nickname");
            for (Store.User o : st.users.values()) {
                if (o != u && nickname.equals(o.nickname)) throw StubServer.fail(400113, "nickname in use");
            }
            u.nickname = nickname;
        }
        if (r.str("gender") != null) {
            int g = r.num("gender", -1);
            if (g != 0 && g != 1) throw StubServer.fail(400002, "bad gender");
            u.gender = g;
        }
        String birthday = r.str("birthday");
        if (birthday != null) {
            if (!birthday.matches("\\d{4}-\\d{1,2}-\\d{1,2}.*")) throw StubServer.fail(400002, "bad birthday");
            u.birthday = birthday;
            u.age = Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(birthday.substring(0, 4));
        }
        if (r.str("age") != null) u.age = r.num("age", u.age);
        if (r.str("tagline") != null) u.tagline = r.str("tagline");
        if (r.str("occupation") != null) u.occupation = r.str("occupation");
        if (r.str("school") != null) u.school = r.str("school");
        if (r.str("interests") != null) u.interests = r.list("interests");
        if (r.str("headimageid") != null) u.head = upload(st, r.str("headimageid"), 0);
        if (r.str("voiceid") != null) u.voice = upload(st, r.str("voiceid"), 1);
        if (r.str("album") != null) {
            List<String> album = new ArrayList<>();
            for (String id : r.list("album")) album.add(upload(st, id, 0));
            u.album = album;
        }
        return null;
    }

    /** An upload id of the given kind (-1 = any); an empty id clears; an unknown one is 400002. */
    static String upload(Store st, String id, int type) {
        if (id == null || id.isEmpty()) return "";
        Store.Upload up = st.uploads.get(id);
        if (up == null || (type >= 0 && up.type != type)) throw StubServer.fail(400002, "no upload " + id);
        return id;
    }

    private static List<JsonObject> users(Req r, Iterable<Store.User> users) {
        Store.User viewer = r.user();
        List<JsonObject> out = new ArrayList<>();
        for (Store.User u : users) out.add(r.store.user(u, viewer));
        return out;
    }

    private static JsonElement fans(Req r) {
        Store.User me = r.me();
        List<Store.User> fans = new ArrayList<>();
        for (Store.User u : r.store.users.values()) {
            if (u.follows.contains(me.id)) fans.add(u);
        }
        return Store.cursorPage(users(r, fans), r.str("cursor"), 20);
    }

    private static JsonElement profiles(Req r, Iterable<String> ids) {
        JsonArray a = new JsonArray();
        for (String id : ids) {
            Store.User u = r.store.users.get(id);
            if (u != null) a.add(r.store.profile(u));
        }
        return a;
    }

    private static JsonElement follow(Req r) {
        Store.User me = r.me();
        Store.User other = r.store.user(r.need("followuserid"));
        if (other == me) throw StubServer.fail(400002, "cannot follow oneself");
        if (r.store.blocked(me, other)) throw StubServer.fail(400702, "blacklisted");
        if (!me.follows.add(other.id)) throw StubServer.fail(400701, "already followed");
        return null;
    }

    /** Blocking also ends the follows both ways. */
    private static JsonElement block(Req r) {
        Store.User me = r.me();
        Store.User other = r.store.user(r.need("blacklistuserid"));
        if (other == me) throw StubServer.fail(400002, "cannot block oneself");
        if (!me.blacklist.add(other.id)) throw StubServer.fail(400702, "already blacklisted");
        me.follows.remove(other.id);
        other.follows.remove(me.id);
        return null;
    }

    /** Users the caller does not follow yet, most fans first. */
    private static JsonElement recommend(Req r) {
        Store.User me = r.me();
        List<Store.User> list = new ArrayList<>();
        for (Store.User u : r.store.users.values()) {
            if (u != me && !me.follows.contains(u.id) && !r.store.blocked(me, u) && !u.nickname.isEmpty()) list.add(u);
        }
        list.sort(Comparator.comparingInt(u -> -r.store.fans(u)));
        int limit = r.num("limit", 10);
        JsonArray a = new JsonArray();
        for (JsonObject o : users(r, list.subList(0, Math.min(limit > 0 ? limit : 10, list.size())))) a.add(o);
        return a;
    }

    private static JsonElement search(Req r) {
        String q = r.str("searchcontent", "").trim();
        List<Store.User> found = new ArrayList<>();
        if (!q.isEmpty()) {
            for (Store.User u : r.store.users.values()) {
                if (u.id.equals(q) || u.displayId.equals(q) || u.nickname.contains(q)) found.add(u);
            }
        }
        return Store.cursorPage(users(r, found), r.str("cursor"), 20);
    }

    /** Records the caller's place, then lists the others with a known place, nearest first. */
    private static JsonElement neighbors(Req r) {
        Store.User me = r.me();
        me.lat = r.dbl("latitude", 0);
        me.lng = r.dbl("longitude", 0);
        int gender = r.num("gender", -1);
        List<Store.User> near = new ArrayList<>();
        for (Store.User u : r.store.users.values()) {
            if (u != me && u.lat != null && (gender != 0 && gender != 1 || u.gender == gender)
                    && !r.store.blocked(me, u)) {
                near.add(u);
            }
        }
        near.sort(Comparator.comparingDouble(u -> Store.distance(me.lat, me.lng, u.lat, u.lng)));
        return Store.cursorPage(users(r, near), r.str("cursor"), 20);
    }

    /**
     * The amap IP location reply (location/LocationProvider reads province, city and the rectangle's
     * centre). The stand-in has no geo database: every caller gets the server's configured location,
     * the seed's defaultCity.
     */
    private static JsonElement ipLocation(Req r) {
        // Every reply from this stub has the success status set and no error code, whatever the
        // request holds, and the caller's address is never read; the real IP location service can
        // answer with a failure status and locates each caller by address.
        JsonObject o = new JsonObject();
        o.addProperty("status", "1");
        o.addProperty("info", "OK");
        o.addProperty("infocode", "10000");
        for (Map.Entry<String, JsonElement> e : r.store.seed.root.getAsJsonObject("defaultCity").entrySet()) {
            o.add(e.getKey(), e.getValue());
        }
        return o;
    }

    /** Multipart part "file"; kept in memory and served back at /files/{id}. */
    private static JsonElement upload(Req r) {
        Store.User me = r.me();
        if (r.file == null || r.file.length == 0) throw StubServer.fail(400001, "missing file");
        Store.Upload up = new Store.Upload();
        up.id = Store.hex(12);
        up.bytes = r.file;
        up.ownerId = me.id;
        up.mime = r.fileType != null ? r.fileType : "application/octet-stream";
        String name = r.fileName == null ? "" : r.fileName.toLowerCase();
        if (up.mime.startsWith("audio/") || name.endsWith(".m4a") || name.endsWith(".aac") || name.endsWith(".amr")
                || name.endsWith(".mp3")) {
            up.type = 1;
        } else if (up.mime.startsWith("video/") || name.endsWith(".mp4")) {
            up.type = 2;
        } else {
            up.type = 0;
            int[] size = imageSize(up.bytes);
            up.width = size[0];
            up.height = size[1];
        }
        r.store.uploads.put(up.id, up);
        JsonObject o = new JsonObject();
        o.addProperty("id", up.id);
        o.addProperty("url", r.store.url("/files/" + up.id));
        return o;
    }

    /** Width and height of a PNG, GIF or JPEG (0, 0 if unknown). */
    static int[] imageSize(byte[] b) {
        if (b.length > 24 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return new int[]{int32(b, 16), int32(b, 20)};
        }
        if (b.length > 10 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
            return new int[]{(b[6] & 0xff) | (b[7] & 0xff) << 8, (b[8] & 0xff) | (b[9] & 0xff) << 8};
        }
        if (b.length > 4 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
            int i = 2;
            while (i + 9 < b.length && (b[i] & 0xff) == 0xff) {
                int marker = b[i + 1] & 0xff;
                int len = (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
                if (marker >= 0xc0 && marker <= 0xc3) {
                    return new int[]{(b[i + 7] & 0xff) << 8 | (b[i + 8] & 0xff), (b[i + 5] & 0xff) << 8 | (b[i + 6] & 0xff)};
                }
                i += 2 + len;
            }
        }
        return new int[]{0, 0};
    }

    private static int int32(byte[] b, int at) {
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
    }

    private static JsonElement verifyRealName(Req r) {
        Store.User u = r.me();
        String name = r.need("realname").trim();
        String idNum = r.need("idnum").trim();
        if (!idNum.matches("\\d{17}[\\dXx]")) throw StubServer.fail(400002, "bad id number");
        upload(r.store, r.need("frontimageid"), 0);
        upload(r.store, r.need("backimageid"), 0);
        u.realName = name;
        u.idNum = idNum;
        u.realManVerify = 1;
        return null;
    }

    private static JsonElement report(Req r) {
        Store.User me = r.me();
        JsonObject o = new JsonObject();
        o.addProperty("reporter", me.id);
        o.addProperty("type", r.need("type"));
        for (String k : new String[]{"targetid", "serviceid", "userid", "reasonid", "reason"}) {
            o.addProperty(k, r.str(k, ""));
        }
        if (o.get("targetid").getAsString().isEmpty() && o.get("userid").getAsString().isEmpty()) {
            throw StubServer.fail(400001, "missing targetid");
        }
        if (o.get("reasonid").getAsString().isEmpty() && o.get("reason").getAsString().isEmpty()) {
            throw StubServer.fail(400001, "missing reason");
        }
        o.add("pictures", StubServer.GSON.toJsonTree(r.list("pictures")));
        o.addProperty("time", Store.now());
        r.store.reports.add(o);
        return null;
    }

    private static JsonElement banners(Req r) {
        String position = r.str("position", "");
        int limit = r.num("limit", 0);
        JsonArray a = new JsonArray();
        for (JsonElement e : r.store.seed.list("banners")) {
            JsonObject b = e.getAsJsonObject().deepCopy();
            if (!position.isEmpty() && !position.equals(b.get("position").getAsString())) continue;
            if (limit > 0 && a.size() >= limit) break;
            b.addProperty("imageurl", r.store.url(b.get("imageurl").getAsString()));
            a.add(b);
        }
        return a;
    }

    private static JsonElement share(Req r, String kind, String title) {
        r.me();
        String id = r.need("id");
        JsonObject o = new JsonObject();
        o.addProperty("title", title == null || title.isEmpty() ? "快来和我一起玩" : title);
        o.addProperty("description", "来语音房间一起聊天");
        o.addProperty("url", r.store.url("/share/" + kind + "/" + id));
        o.addProperty("picurl", r.store.url("/static/share/" + kind + ".png"));
        return o;
    }

    private static JsonElement joinActivity(Req r) {
        Store.User me = r.me();
        String code = r.need("code").trim();
        JsonObject activity = r.store.seed.find("activities", "code", code);
        if (activity == null) throw StubServer.fail(400412, "bad code");
        String key = activity.get("coupon").getAsString();
        for (Store.Coupon c : me.coupons) {
            if (code.equals(c.template.has("activity") ? c.template.get("activity").getAsString() : null)) {
                throw StubServer.fail(400413, "code used");
            }
        }
        Store.Coupon c = TradeRoutes.grantCoupon(r.store, me, key);
        c.template.addProperty("activity", code);
        return activity.get("action");
    }

    private static JsonElement makeCall(Req r) {
        Store.User me = r.me();
        Store.User other = r.store.user(r.need("uid"));
        if (other == me) throw StubServer.fail(400002, "cannot call oneself");
        if (r.store.blocked(me, other)) throw StubServer.fail(400702, "blacklisted");
        JsonObject o = new JsonObject();
        o.addProperty("from", me.id);
        o.addProperty("to", other.id);
        o.addProperty("type", r.num("type", 0));
        o.addProperty("roomid", r.str("roomid", ""));
        o.addProperty("orderid", r.str("orderid", ""));
        o.addProperty("time", Store.now());
        r.store.calls.add(o);
        return null;
    }
}
