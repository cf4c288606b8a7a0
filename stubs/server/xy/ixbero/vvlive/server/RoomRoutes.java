/*
 * Stand-in for the app's backend: voice chat rooms (open, join, leave, close, seats and mics, mic
 * queue, admins, kick, notice, name, lock and passcode, ranks, online users, random games).
 *
 * Every change of a room raises its seq by one and goes out as a group command to the room's IM
 * group (group id = room id) through StubServer.setGroupSender:
 *   {"type": T, "seq": S, "data": {<fields of the payload object>, "seq": S}}
 * with the types ChatRoomPresenter2 handles: 1 user entered (User), 2 seat changed (Mic),
 * 3 room info changed, 4 user left (User), 5 user put on a seat (Mic), 6 user taken off a seat
 * (Mic with that user), 7 user kicked out (User), 8 admins changed, 9 room closed, 12 gift
 * (GiftMessage), 13 mic queue changed, 14 mute (MuteNotice: {"type": t, "entry": {"userid",
 * "since", "until", "duration"}}; type 0 lifts it). A command whose seq is not the room's current seq is
 * refused with 400601, so the app reloads the room and retries.
 */
package server.xy.ixbero.vvlive.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import server.xy.ixbero.vvlive.server.StubServer.Req;

/**
 * Registers chat-room endpoints that read and change the Store.Room objects kept in the Store.
 * Most changes first go through managed or checkSeq, which refuse a request whose seq is not the
 * room's current one, and then end in bump, which raises the seq, sends the group command and
 * returns the new seq that the endpoint answers with. Permission rests on isManager: the caller is
 * the host, or an admin whose end time, compared as a string with Store.now(), has not passed; an
 * expired admin is removed when checked. A new room gets nine mics, index 0 for the host and 1 to
 * 8 for others, and opening one needs a talent service. Entering a room leaves any previous one,
 * while leaving, kicking and closing clear the user's seat, queue place and roomId, and a kick
 * also bars the user for ten minutes. Rankings sum gift records per sender or receiver, filtered
 * by room and by a span of days when these are given.
 */
final class RoomRoutes {

    static final int SEATS = 8;
    static final long KICK_MS = 10 * 60 * 1000L;

    private RoomRoutes() {
    }

    static void register(StubServer s) {
        s.route("api/v1/chatroom/open", RoomRoutes::open);
        s.route("api/v1/chatroom/info", r -> r.store.room(r.store.roomOf(r.need("id")), r.user()));
        s.route("api/v1/chatroom/join", RoomRoutes::join);
        s.route("api/v1/chatroom/opened", r -> {
            Store.Room room = r.store.roomOf(r.need("id"));
            if (room.status == 0) throw StubServer.fail(400618, "room closed");
            return r.store.room(room, r.user());
        });
        s.route("api/v1/chatroom/checkpassword", r -> {
            Store.Room room = r.store.roomOf(r.need("id"));
            if (!room.password.isEmpty() && !room.password.equals(r.str("password", ""))) {
                throw StubServer.fail(400604, "wrong passcode");
            }
            return null;
        });
        s.route("api/v1/chatroom/users", RoomRoutes::users);
        s.route("api/v1/chatroom/adminlist", r -> r.store.admins(r.store.roomOf(r.need("id"))));
        s.route("api/v1/chatroom/changename", RoomRoutes::changeName);
        s.route("api/v1/chatroom/changenotice", RoomRoutes::changeNotice);
        s.route("api/v1/chatroom/lock", RoomRoutes::lock);
        s.route("api/v1/chatroom/changemicstatus", RoomRoutes::changeMicStatus);
        s.route("api/v1/chatroom/getmic", RoomRoutes::getMic);
        s.route("api/v1/chatroom/dropmic", RoomRoutes::dropMic);
        s.route("api/v1/chatroom/takemic", RoomRoutes::takeMic);
        s.route("api/v1/chatroom/takedownmic", RoomRoutes::takeMic);
        s.route("api/v1/chatroom/muteuser", RoomRoutes::mute);
        s.route("api/v1/chatroom/givemic", RoomRoutes::giveMic);
        s.route("api/v1/chatroom/kickuser", RoomRoutes::kick);
        s.route("api/v1/chatroom/grantadmin", RoomRoutes::grantAdmin);
        s.route("api/v1/chatroom/close", RoomRoutes::close);
        s.route("api/v1/chatroom/leave", r -> {
            Store.User me = r.me();
            Store.Room room = r.store.roomOf(r.need("id"));
            if (room.users.contains(me.id)) leave(r.store, room, me);
            return null;
        });
        s.route("api/v1/chatroom/micwaitqueue", r -> {
            Store.Room room = r.store.roomOf(r.need("id"));
            JsonArray a = new JsonArray();
            for (String id : room.micQueue) a.add(r.store.user(r.store.users.get(id), r.user()));
            return a;
        });
        s.route("api/v1/chatroom/cancelmicwait", RoomRoutes::cancelMicWait);
        s.route("api/v1/chatroom/heartbeat", r -> {
            Store.User me = r.me();
            if (!me.roomId.equals(r.need("id"))) throw StubServer.fail(400600, "not in this room");
            return null;
        });
        s.route("api/v1/chatroom/charmranklist", r -> rank(r, false));
        s.route("api/v1/chatroom/contributionlist", r -> rank(r, true));
        s.route("api/v1/chatroom/wealthranklist", r -> rank(r, true));
        s.route("api/v1/chatroom/playrandomgame", r -> {
            Store.User me = r.me();
            Store.Room room = r.store.roomOf(r.need("id"));
            if (!room.users.contains(me.id)) throw StubServer.fail(400614, "not in the room");
            JsonObject o = new JsonObject();
            o.addProperty("id", r.str("game", ""));
            o.addProperty("value", Store.RANDOM.nextInt(r.store.seed.integer("randomGameSides", 6)));
            return o;
        });
        s.route("api/v1/chatroom/systemnotices", r -> r.store.seed.list("roomNotices"));
        s.route("api/v1/chatroom/list", r -> Store.cursorPage(openRooms(r), r.str("cursor"), 20));
        s.route("api/v1/chatroom/recommend", r -> Store.cursorPage(openRooms(r), r.str("cursor"), 20));
        s.route("api/v1/chatroom/random", r -> {
            List<JsonObject> open = openRooms(r);
            if (open.isEmpty()) throw StubServer.fail(400602, "no open room");
            return open.get(Store.RANDOM.nextInt(open.size()));
        });
        s.route("api/v1/chatroom/roomtypes", r -> r.store.seed.list("roomTypes"));
        s.route("api/v1/user/inchatroom", r -> {
            Store.User u = r.store.user(r.need("userid"));
            Store.Room room = r.store.rooms.get(u.roomId);
            if (room == null) throw StubServer.fail(400614, "not in a room");
            return r.store.room(room, r.user());
        });
        s.route("api/v1/user/chatroom", r -> {
            Store.User me = r.me();
            Store.Room room = hosted(r.store, me);
            if (room == null) throw StubServer.fail(400602, "no room yet");
            return r.store.room(room, me);
        });
    }

    // ---- rules ----

    static Store.Room hosted(Store st, Store.User u) {
        for (Store.Room room : st.rooms.values()) {
            if (room.hostId.equals(u.id)) return room;
        }
        return null;
    }

    static boolean isAdmin(Store.Room room, String userId) {
        String[] slot = room.admins.get(userId);
        if (slot == null) return false;
        if (!slot[1].isEmpty() && Store.now().compareTo(slot[1]) > 0) {
            room.admins.remove(userId);
            return false;
        }
        return true;
    }

    static boolean isManager(Store.Room room, Store.User u) {
        return room.hostId.equals(u.id) || isAdmin(room, u.id);
    }

    private static void checkSeq(Req r, Store.Room room) {
        if (r.num("seq", -1) != room.seq) throw StubServer.fail(400601, "seq " + room.seq);
    }

    private static Store.Room managed(Req r, Store.User me, int code) {
        Store.Room room = r.store.roomOf(r.need("id"));
        if (!isManager(room, me)) throw StubServer.fail(code, "no permission");
        checkSeq(r, room);
        return room;
    }

    private static Store.Mic mic(Store.Room room, String micId) {
        for (Store.Mic m : room.mics) {
            if (m.id.equals(micId) || String.valueOf(m.index).equals(micId)) return m;
        }
        throw StubServer.fail(400002, "no mic " + micId);
    }

    /** Raises the seq and sends the command to the room's group; returns the new seq. */
    static int bump(Store st, Store.Room room, int type, JsonObject payload) {
        room.seq++;
        JsonObject p = payload == null ? new JsonObject() : payload;
        p.addProperty("seq", room.seq);
        JsonObject msg = new JsonObject();
        msg.addProperty("type", type);
        msg.addProperty("seq", room.seq);
        msg.add("data", p);
        StubServer.sendGroup(room.id, StubServer.GSON.toJson(msg));
        return room.seq;
    }

    private static JsonObject seqResult(int seq) {
        return Store.seq(seq);
    }

    private static void enter(Store st, Store.Room room, Store.User u) {
        Store.Room previous = st.rooms.get(u.roomId);
        if (previous != null && previous != room && previous.users.contains(u.id)) leave(st, previous, u);
        room.users.add(u.id);
        u.roomId = room.id;
        room.popularity++;
    }

    static void leave(Store st, Store.Room room, Store.User u) {
        room.users.remove(u.id);
        room.micQueue.remove(u.id);
        Store.Mic mic = st.micOf(room, u.id);
        if (mic != null) mic.userId = null;
        if (room.id.equals(u.roomId)) u.roomId = "";
        bump(st, room, 4, st.user(u, null));
    }

    // ---- endpoints ----

    /** Opens (or reopens) the caller's own room; a user without an approved talent gets 400619. */
    private static JsonElement open(Req r) {
        Store st = r.store;
        Store.User me = r.me();
        boolean talent = false;
        for (Store.Service s : st.services.values()) talent |= s.userId.equals(me.id);
        if (!talent) throw StubServer.fail(400619, "no talent");
        Store.Room room = hosted(st, me);
        if (room == null) {
            room = new Store.Room();
            room.id = st.newId();
            room.hostId = me.id;
            for (int i = 0; i <= SEATS; i++) {
                Store.Mic m = new Store.Mic();
                m.index = i;
                m.id = room.id + "_" + i;
                room.mics.add(m);
            }
            st.rooms.put(room.id, room);
        }
        String name = r.str("name", "").trim();
        if (!name.isEmpty()) room.name = name;
        room.roomType = r.num("roomtype", room.roomType);
        if (room.status == 0) {
            room.status = 1;
            room.openTime = Store.now();
        }
        enter(st, room, me);
        room.mics.get(0).userId = me.id;
        bump(st, room, 3, null);
        return st.room(room, me);
    }

    private static JsonElement join(Req r) {
        Store st = r.store;
        Store.User me = r.me();
        Store.Room room = st.roomOf(r.need("id"));
        boolean host = room.hostId.equals(me.id);
        if (room.status == 0) throw StubServer.fail(400618, "room not open");
        Long kicked = room.kicked.get(me.id);
        if (kicked != null && kicked > System.currentTimeMillis()) throw StubServer.fail(400605, "kicked");
        if (!room.password.isEmpty() && !isManager(room, me) && !room.password.equals(r.str("password", ""))) {
            throw StubServer.fail(400604, "wrong passcode");
        }
        if (!room.users.contains(me.id)) {
            enter(st, room, me);
            if (host) room.mics.get(0).userId = me.id;
            bump(st, room, 1, st.user(me, null));
        }
        return st.room(room, me);
    }

    private static JsonElement users(Req r) {
        Store.Room room = r.store.roomOf(r.need("id"));
        List<String> ids = new ArrayList<>(room.users);
        if (ids.remove(room.hostId)) ids.add(0, room.hostId);
        Store.User viewer = r.user();
        List<JsonObject> list = new ArrayList<>();
        for (String id : ids) list.add(r.store.user(r.store.users.get(id), viewer));
        return Store.cursorPage(list, r.str("cursor"), 20);
    }

    private static JsonElement changeName(Req r) {
        Store.Room room = managed(r, r.me(), 400603);
        room.name = r.need("name").trim();
        room.roomType = r.num("roomtype", room.roomType);
        JsonObject p = new JsonObject();
        p.addProperty("name", room.name);
        p.addProperty("roomtype", room.roomType);
        return seqResult(bump(r.store, room, 3, p));
    }

    private static JsonElement changeNotice(Req r) {
        Store.Room room = managed(r, r.me(), 400603);
        room.notice = r.str("notice", "");
        JsonObject p = new JsonObject();
        p.addProperty("notice", room.notice);
        return seqResult(bump(r.store, room, 3, p));
    }

    /** A non-empty passcode locks the room, an empty one unlocks it. */
    private static JsonElement lock(Req r) {
        Store.Room room = managed(r, r.me(), 400603);
        room.password = r.str("password", "").trim();
        JsonObject p = new JsonObject();
        p.addProperty("islocked", room.password.isEmpty() ? 0 : 1);
        return seqResult(bump(r.store, room, 3, p));
    }

    /** Managers open/close a seat and mute it; the user on a seat may mute his own mic. */
    private static JsonElement changeMicStatus(Req r) {
        Store st = r.store;
        Store.User me = r.me();
        Store.Room room = st.roomOf(r.need("id"));
        checkSeq(r, room);
        Store.Mic mic = mic(room, r.need("mic_id"));
        int status = r.num("status", mic.status);
        boolean own = me.id.equals(mic.userId);
        if (!isManager(room, me) && !(own && status == mic.status)) throw StubServer.fail(400603, "no permission");
        mic.status = status;
        mic.muted = r.num("ismuted", mic.muted);
        if (status == 0 && mic.index != 0) mic.userId = null;
        return seqResult(bump(st, room, 2, st.mic(mic, null)));
    }

    /** Takes a seat; no mic id = the first free seat, or the mic queue when all are taken. */
    private static JsonElement getMic(Req r) {
        Store st = r.store;
        Store.User me = r.me();
        Store.Room room = st.roomOf(r.need("id"));
        if (!room.users.contains(me.id)) throw StubServer.fail(400614, "not in the room");
        checkSeq(r, room);
        if (room.hostId.equals(me.id)) throw StubServer.fail(400616, "host keeps the host seat");
        String micId = r.str("mic_id", "");
        Store.Mic mic = null;
        if (micId.isEmpty()) {
            for (Store.Mic m : room.mics) {
                if (mic == null && m.index > 0 && m.status == 1 && m.userId == null) mic = m;
            }
            if (mic == null) {
                if (!room.micQueue.contains(me.id)) room.micQueue.add(me.id);
                JsonObject o = seqResult(bump(st, room, 13, st.user(me, null)));
                return o;
            }
        } else {
            mic = mic(room, micId);
        }
        if (mic.index == 0) throw StubServer.fail(400603, "host seat");
        if (mic.status == 0) throw StubServer.fail(400610, "seat closed");
        if (mic.userId != null && !mic.userId.equals(me.id)) throw StubServer.fail(400611, "seat taken");
        Store.Mic old = st.micOf(room, me.id);
        if (old != null) old.userId = null;
        mic.userId = me.id;
        room.micQueue.remove(me.id);
        JsonObject o = seqResult(bump(st, room, 2, st.mic(mic, null)));
        o.add("mic", st.mic(mic, me));
        return o;
    }

    private static JsonElement dropMic(Req r) {
        Store st = r.store;
        Store.User me = r.me();
        Store.Room room = st.roomOf(r.need("id"));
        checkSeq(r, room);
        if (room.hostId.equals(me.id)) throw StubServer.fail(400617, "host cannot leave the host seat");
        Store.Mic mic = mic(room, r.need("mic_id"));
        if (!me.id.equals(mic.userId)) throw StubServer.fail(400612, "not on this seat");
        mic.userId = null;
        return seqResult(bump(st, room, 2, st.mic(mic, null)));
    }

    /** A manager takes a user off a seat (command 6 names the user taken off). */
    private static JsonElement takeMic(Req r) {
        Store st = r.store;
        Store.User me = r.me();
        Store.Room room = managed(r, me, 400613);
        Store.Mic mic = mic(room, r.need("mic_id"));
        if (mic.userId == null) throw StubServer.fail(400612, "seat is empty");
        if (mic.index == 0) throw StubServer.fail(400603, "host seat");
        if (isAdmin(room, mic.userId) && !room.hostId.equals(me.id)) throw StubServer.fail(400607, "an admin");
        JsonObject payload = st.mic(mic, null);
        mic.userId = null;
        return seqResult(bump(st, room, 6, payload));
    }

    private static JsonElement giveMic(Req r) {
        Store st = r.store;
        Store.Room room = managed(r, r.me(), 400613);
        Store.Mic mic = mic(room, r.need("mic_id"));
        Store.User target = st.user(r.need("user_id"));
        if (!room.users.contains(target.id)) throw StubServer.fail(400614, "not in the room");
        if (mic.index == 0) throw StubServer.fail(400603, "host seat");
        if (mic.status == 0) throw StubServer.fail(400610, "seat closed");
        if (mic.userId != null) throw StubServer.fail(400611, "seat taken");
        Store.Mic old = st.micOf(room, target.id);
        if (old != null) old.userId = null;
        mic.userId = target.id;
        room.micQueue.remove(target.id);
        return seqResult(bump(st, room, 5, st.mic(mic, null)));
    }

    private static JsonElement kick(Req r) {
        Store st = r.store;
        Store.User me = r.me();
        Store.Room room = managed(r, me, 400606);
        Store.User target = st.user(r.need("user_id"));
        if (!room.users.contains(target.id)) throw StubServer.fail(400614, "not in the room");
        if (room.hostId.equals(target.id)) throw StubServer.fail(400606, "cannot kick the host");
        if (isAdmin(room, target.id) && !room.hostId.equals(me.id)) throw StubServer.fail(400607, "an admin");
        room.users.remove(target.id);
        room.micQueue.remove(target.id);
        Store.Mic mic = st.micOf(room, target.id);
        if (mic != null) mic.userId = null;
        if (room.id.equals(target.roomId)) target.roomId = "";
        room.kicked.put(target.id, System.currentTimeMillis() + KICK_MS);
        return seqResult(bump(st, room, 7, st.user(target, null)));
    }

    /** Host only: type 1 makes the user an admin (for `time` seconds, none = no end), 0 removes. */
    private static JsonElement grantAdmin(Req r) {
        Store st = r.store;
        Store.User me = r.me();
        Store.Room room = st.roomOf(r.need("id"));
        if (!room.hostId.equals(me.id)) throw StubServer.fail(400608, "host only");
        checkSeq(r, room);
        Store.User target = st.user(r.need("user_id"));
        if (target == me) throw StubServer.fail(400002, "the host");
        int type = r.num("type", 1);
        if (type == 0) {
            room.admins.remove(target.id);
        } else {
            long time = (long) r.dbl("time", 0);
            String until = time > 0 ? Store.format(System.currentTimeMillis() + time * 1000) : "";
            room.admins.put(target.id, new String[]{Store.now(), until});
        }
        JsonObject p = new JsonObject();
        p.addProperty("type", type);
        p.add("admin", st.admins(room));
        p.addProperty("user_id", target.id);
        return seqResult(bump(st, room, 8, p));
    }

    /** A manager mutes a user in the room (type 0 lifts it; `time` seconds, none = no end). */
    private static JsonElement mute(Req r) {
        Store st = r.store;
        Store.Room room = managed(r, r.me(), 400615);
        Store.User target = st.user(r.need("user_id"));
        if (room.hostId.equals(target.id)) throw StubServer.fail(400603, "the host");
        int type = r.num("type", 1);
        long time = (long) r.dbl("time", 0);
        JsonObject entry = new JsonObject();
        entry.addProperty("userid", target.id);
        entry.addProperty("type", type);
        entry.addProperty("since", Store.now());
        entry.addProperty("until", time > 0 ? Store.format(System.currentTimeMillis() + time * 1000) : "");
        entry.addProperty("duration", time);
        if (type == 0) room.mutes.remove(target.id); else room.mutes.put(target.id, entry);
        JsonObject p = new JsonObject();
        p.addProperty("type", type);
        p.add("entry", entry);
        return seqResult(bump(st, room, 14, p));
    }

    private static JsonElement close(Req r) {
        Store st = r.store;
        Store.User me = r.me();
        Store.Room room = st.roomOf(r.need("id"));
        if (!room.hostId.equals(me.id)) throw StubServer.fail(400603, "host only");
        checkSeq(r, room);
        room.status = 0;
        for (String id : room.users) {
            Store.User u = st.users.get(id);
            if (u != null && room.id.equals(u.roomId)) u.roomId = "";
        }
        room.users.clear();
        room.micQueue.clear();
        for (Store.Mic m : room.mics) m.userId = null;
        bump(st, room, 9, null);
        return null;
    }

    private static JsonElement cancelMicWait(Req r) {
        Store st = r.store;
        Store.User me = r.me();
        Store.Room room = st.roomOf(r.need("id"));
        String userId = r.str("userid", me.id);
        if (!userId.equals(me.id) && !isManager(room, me)) throw StubServer.fail(400603, "no permission");
        if (room.micQueue.remove(userId)) bump(st, room, 13, st.user(st.user(userId), null));
        return null;
    }

    /** Open rooms, the busiest first. */
    private static List<JsonObject> openRooms(Req r) {
        List<Store.Room> open = new ArrayList<>();
        for (Store.Room room : r.store.rooms.values()) {
            if (room.status == 1) open.add(room);
        }
        open.sort((a, b) -> a.users.size() != b.users.size() ? b.users.size() - a.users.size()
                : b.popularity - a.popularity);
        Store.User viewer = r.user();
        List<JsonObject> out = new ArrayList<>();
        for (Store.Room room : open) out.add(r.store.room(room, viewer));
        return out;
    }

    /** Wealth (senders' contribution) or charm (receivers') ranking; room id "0" or "" = all rooms. */
    private static JsonElement rank(Req r, boolean wealth) {
        Store st = r.store;
        String roomId = r.str("id", "");
        boolean all = roomId.isEmpty() || roomId.equals("0");
        if (!all) st.roomOf(roomId);
        int days = r.num("timespan", 0);
        int limit = r.num("limit", 0);
        long since = days > 0 ? System.currentTimeMillis() - days * 86400000L : 0;
        Map<String, long[]> sums = new HashMap<>(); // user id -> contribution, charm
        for (Store.GiftRecord g : st.giftRecords) {
            if (g.time < since || !all && !roomId.equals(g.roomId)) continue;
            String key = wealth ? g.senderId : g.receiverId;
            long[] sum = sums.get(key);
            if (sum == null) sums.put(key, sum = new long[2]);
            if (wealth) sum[0] += g.value; else sum[1] += g.value;
        }
        List<Map.Entry<String, long[]>> list = new ArrayList<>(sums.entrySet());
        int at = wealth ? 0 : 1;
        list.sort((a, b) -> Long.compare(b.getValue()[at], a.getValue()[at]));
        Store.User viewer = r.user();
        JsonArray out = new JsonArray();
        for (Map.Entry<String, long[]> e : list) {
            if (out.size() >= (limit > 0 ? limit : 50)) break;
            JsonObject o = new JsonObject();
            o.add("user", st.user(st.users.get(e.getKey()), viewer));
            o.addProperty("contribution", e.getValue()[0]);
            o.addProperty("charmticket", e.getValue()[1]);
            out.add(o);
        }
        return out;
    }
}
