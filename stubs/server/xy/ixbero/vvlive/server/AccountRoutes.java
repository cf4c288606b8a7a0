/*
 * Stand-in for the app's backend: the account host (register, login, SMS codes, passwords, tokens,
 * third-party login), UserApi's users/login and the tracking host. SMS codes are not sent anywhere:
 * the server prints them and StubServer.smsCode(phone) returns them.
 */
package server.xy.ixbero.vvlive.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import server.xy.ixbero.vvlive.server.StubServer.Req;

/**
 * Maps account endpoints to handlers that read and change the in-memory Store carried by each Req,
 * and report errors by throwing StubServer.fail with a numeric code. Phone sign-up runs in order:
 * send/random issues a random for the phone, send/verify uses it up and checks its SHA-256 digest
 * before storing a code, phone/verify uses up that code and marks the phone verified for ten
 * minutes, and user/register or reset/password then require that mark and clear it. A phone gets
 * at most one code a minute. Login and registration return the token in an output header, while
 * token exchange, password change and third-party login return it in the body. Changing or
 * resetting a password drops the user's old tokens. Tracking calls are only appended to the store.
 */
final class AccountRoutes {

    static final long CODE_TTL_MS = 10 * 60 * 1000L;
    static final long RESEND_MS = 60 * 1000L;

    private AccountRoutes() {
    }

    static void register(StubServer s) {
        s.route("send/random", AccountRoutes::random);
        s.route("send/verify", AccountRoutes::sendCode);
        s.route("phone/verify", AccountRoutes::verifyPhone);
        s.route("user/register", AccountRoutes::registerUser);
        s.route("user/login", AccountRoutes::login);
        s.route("user/exchangetoken", r -> token(r.store.issueToken(r.me())));
        s.route("modify/password", AccountRoutes::changePassword);
        s.route("reset/password", AccountRoutes::resetPassword);
        s.route("weixin/login", r -> thirdParty(r, "weixin:" + r.need("code")));
        s.route("qq/login", r -> thirdParty(r, "qq:" + r.need("openid")));
        s.route("users/login", AccountRoutes::userApiLogin);
        s.route("api/v1/user/a", AccountRoutes::track);
    }

    static JsonObject token(String token) {
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        return o;
    }

    /** A new account; it gets the new-user coupons of the seed. */
    static Store.User newUser(Store st) {
        Store.User u = new Store.User();
        u.id = st.newId();
        u.displayId = u.id;
        st.users.put(u.id, u);
        for (JsonElement key : st.seed.list("newUserCoupons")) {
            TradeRoutes.grantCoupon(st, u, key.getAsString());
        }
        return u;
    }

    static String phone(Req r) {
        String phone = r.need("phone").trim();
        if (!phone.matches("\\+?\\d{10,15}")) throw StubServer.fail(400102, "bad phone " + phone);
        return phone;
    }

    private static JsonElement random(Req r) {
        String phone = phone(r);
        String random = Store.hex(8);
        r.store.randoms.put(phone, random);
        JsonObject o = new JsonObject();
        o.addProperty("random", random);
        return o;
    }

    /** Sends a code; `random` must be sha256("acme" + the issued random + phone), as RandomKey hashes it. */
    private static JsonElement sendCode(Req r) {
        String phone = phone(r);
        String issued = r.store.randoms.remove(phone);
        if (issued == null || !Store.digest("SHA-256", "acme" + issued + phone).equals(r.str("random"))) {
            throw StubServer.fail(400002, "bad random");
        }
        sendSms(r.store, phone, r.str("type", ""));
        return null;
    }

    static void sendSms(Store st, String phone, String type) {
        Store.Sms last = st.sms.get(phone);
        if (last != null && System.currentTimeMillis() - last.sentAt < RESEND_MS) {
            throw StubServer.fail(400105, "too often");
        }
        Store.Sms sms = new Store.Sms();
        sms.code = Store.code6();
        sms.sentAt = System.currentTimeMillis();
        sms.type = type;
        st.sms.put(phone, sms);
        System.out.println("[stub server] SMS to " + phone + ": code " + sms.code);
    }

    /** Checks a code sent to the phone; a wrong or expired one is 400103. Used once. */
    static void checkCode(Store st, String phone, String code) {
        Store.Sms sms = st.sms.get(phone);
        if (sms == null || code == null || !sms.code.equals(code.trim())
                || System.currentTimeMillis() - sms.sentAt > CODE_TTL_MS) {
            throw StubServer.fail(400103, "wrong code");
        }
        st.sms.remove(phone);
    }

    private static JsonElement verifyPhone(Req r) {
        String phone = phone(r);
        checkCode(r.store, phone, r.need("code"));
        r.store.verifiedPhones.put(phone, System.currentTimeMillis());
        return null;
    }

    private static void needVerified(Store st, String phone) {
        Long at = st.verifiedPhones.get(phone);
        if (at == null || System.currentTimeMillis() - at > CODE_TTL_MS) {
            throw StubServer.fail(400109, "phone not verified");
        }
    }

    /** Register with phone and password; with no password and a token, binds the phone to that user. */
    private static JsonElement registerUser(Req r) {
        Store st = r.store;
        String phone = phone(r);
        String password = r.str("password", "");
        String bindToken = r.str("token", "");
        needVerified(st, phone);
        Store.User other = st.userByPhone(phone);
        String token;
        if (password.isEmpty() && !bindToken.isEmpty()) {
            String id = st.tokens.get(bindToken);
            if (id == null) throw StubServer.fail(401001, "token invalid");
            Store.User u = st.users.get(id);
            if (other != null && other != u) throw StubServer.fail(400107, "phone in use");
            u.phone = phone;
            token = bindToken;
        } else {
            if (password.isEmpty()) throw StubServer.fail(400001, "missing password");
            if (other != null) throw StubServer.fail(400107, "account exists");
            Store.User u = newUser(st);
            u.phone = phone;
            u.password = password;
            token = st.issueToken(u);
        }
        st.verifiedPhones.remove(phone);
        r.outHeaders.put("token", token);
        return null;
    }

    private static JsonElement login(Req r) {
        Store.User u = r.store.userByPhone(r.need("phone").trim());
        if (u == null) throw StubServer.fail(400101, "no such user");
        if (u.password.isEmpty() || !u.password.equals(r.need("password"))) {
            throw StubServer.fail(400106, "wrong phone or password");
        }
        r.outHeaders.put("token", r.store.issueToken(u));
        return null;
    }

    private static JsonElement changePassword(Req r) {
        Store.User u = r.me();
        if (!u.password.equals(r.need("oldpassword"))) throw StubServer.fail(400108, "wrong password");
        u.password = r.need("newpassword");
        r.store.dropTokens(u);
        return token(r.store.issueToken(u));
    }

    private static JsonElement resetPassword(Req r) {
        String phone = phone(r);
        needVerified(r.store, phone);
        Store.User u = r.store.userByPhone(phone);
        if (u == null) throw StubServer.fail(400101, "no such user");
        u.password = r.need("newpassword");
        r.store.dropTokens(u);
        r.store.verifiedPhones.remove(phone);
        return null;
    }

    /** QQ / WeChat: one account per open id or code; answers account.UserProfile (token, nickname, avatar). */
    private static JsonElement thirdParty(Req r, String key) {
        Store.User found = null;
        for (Store.User u : r.store.users.values()) {
            if (key.equals(u.thirdParty)) found = u;
        }
        if (found == null) {
            found = newUser(r.store);
            found.thirdParty = key;
        }
        JsonObject o = token(r.store.issueToken(found));
        o.addProperty("nickname", found.nickname);
        JsonObject head = r.store.image(found.head);
        o.addProperty("avatar", head == null ? "" : head.get("url").getAsString());
        return o;
    }

    /** UserApi: username (phone or id) and plain password; the user comes back with its IM signature. */
    private static JsonElement userApiLogin(Req r) {
        String name = r.need("username").trim();
        String password = r.need("password");
        Store.User u = r.store.userByPhone(name);
        if (u == null) u = r.store.users.get(name);
        if (u == null) throw StubServer.fail(400101, "no such user");
        if (u.password.isEmpty()
                || !(u.password.equals(Store.digest("MD5", password)) || u.password.equals(password))) {
            throw StubServer.fail(400106, "wrong user name or password");
        }
        JsonObject o = r.store.user(u, u);
        o.addProperty("sign", u.userSig);
        r.outHeaders.put("token", r.store.issueToken(u));
        return o;
    }

    private static JsonElement track(Req r) {
        JsonObject o = new JsonObject();
        o.addProperty("m", r.str("m", ""));
        o.addProperty("i", r.str("i", ""));
        o.addProperty("aid", r.str("aid", ""));
        o.addProperty("time", Store.now());
        r.store.tracks.add(o);
        return null;
    }
}
