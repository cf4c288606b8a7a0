/*
 * Stand-in for the app's backend: talents and categories, service comments, orders and their
 * timeline, payment, coupons, wallet (top-ups, withdrawals, ledgers) and gifts.
 *
 * Money is in fen. Accounts: 0 balance, 1 income, 2 diamonds (1 diamond = 1 fen), 3 charm tickets.
 * Pay channels: 1 WeChat and 2 Alipay (the stand-in hands out pay parameters and the payment stays
 * unpaid), 3 balance, 4 income, 6 charm tickets (these move money at once).
 *
 * Order status: 0 unpaid, 10 paid (waiting for the talent), 20 accepted, 25 refused, 30 start
 * asked, 35 start put off, 40 in service, 50 refund asked, 59 refund refused, 100 done,
 * 101 cancelled, 102 refunded.
 */
package server.xy.ixbero.vvlive.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import server.xy.ixbero.vvlive.server.StubServer.Req;

final class TradeRoutes {

    static final List<Integer> ENDED = Arrays.asList(25, 100, 101, 102);

    private TradeRoutes() {
    }

    static void register(StubServer s) {
        s.route("api/v1/service/typelist", TradeRoutes::categories);
        s.route("api/v1/service/list", r -> {
            String type = r.str("typeid", ""); // "0" (the home page) or none: all categories
            List<JsonObject> out = new ArrayList<>();
            for (Store.Service sv : r.store.services.values()) {
                if (type.isEmpty() || type.equals("0") || type.equals(sv.typeId)) out.add(r.store.service(sv, r.user()));
            }
            return Store.cursorPage(out, r.str("cursor"), 20);
        });
        s.route("api/v1/service/detail", r -> r.store.service(service(r.store, r.need("serviceid")), r.user()));
        s.route("api/v1/service/commentlist", r -> {
            Store.Service sv = service(r.store, r.need("serviceid"));
            List<JsonObject> out = new ArrayList<>(sv.comments);
            java.util.Collections.reverse(out);
            return Store.cursorPage(out, r.str("cursor"), 20);
        });
        s.route("api/v1/user/servicelist", r -> {
            Store.User u = r.store.user(r.need("userid"));
            JsonArray a = new JsonArray();
            for (Store.Service sv : r.store.services.values()) {
                if (sv.userId.equals(u.id)) a.add(r.store.service(sv, r.user()));
            }
            return a;
        });
        s.route("api/v1/guide", TradeRoutes::guide);
        s.route("api/v1/talent/list", TradeRoutes::talentList);
        s.route("api/v1/talent/info", TradeRoutes::talentInfo);
        s.route("api/v1/talent/apply", TradeRoutes::applyTalent);

        s.route("api/v1/order/prepare", r -> {
            Store.User me = r.me();
            checkOrderable(r.store, me, service(r.store, r.need("service_id")));
            return null;
        });
        s.route("api/v1/order/placeorder", TradeRoutes::placeOrder);
        s.route("api/v1/order/addorder", TradeRoutes::addOrder);
        s.route("api/v1/order/detail", r -> {
            Store.User me = r.me();
            return r.store.order(party(r.store, me, r.need("id")), me);
        });
        s.route("api/v1/order/active", TradeRoutes::activeOrder);
        s.route("api/v1/order/withuser", r -> {
            Store.User me = r.me();
            return r.store.order(withUser(r.store, me, r.store.user(r.need("userid")).id), me);
        });
        s.route("api/v1/order/list", r -> orders(r, true));
        s.route("api/v1/order/servlist", r -> orders(r, false));
        s.route("api/v1/order/comment", TradeRoutes::rateOrder);
        for (String cmd : new String[]{"cancel", "confirm", "deny", "requeststart", "confirmstart", "denystart",
                "reqrefund", "confirmrefund", "refuserefund", "complete"}) {
            s.route("api/v1/order/flow/" + cmd, r -> flow(r, cmd));
        }
        s.route("api/v1/pay/paychannel", TradeRoutes::payChannel);
        s.route("api/v1/pay/unsetchannel", r -> {
            Store.Order o = byTransaction(r);
            if (o.status != 0) throw StubServer.fail(400404, "already paid");
            o.payChannel = 0;
            return null;
        });

        s.route("api/v1/coupon/list", TradeRoutes::coupons);
        s.route("api/v1/coupon/available", TradeRoutes::availableCoupons);

        s.route("api/v1/wallet/topup", TradeRoutes::topUp);
        s.route("api/v1/wallet/withdraw", TradeRoutes::withdraw);
        s.route("api/v1/wallet/verifycode", r -> {
            Store.User me = r.me();
            if (me.phone.isEmpty()) throw StubServer.fail(400109, "no phone");
            AccountRoutes.sendSms(r.store, me.phone, "wallet");
            return null;
        });
        s.route("api/v1/wallet/setcard", r -> {
            Store.User me = r.me();
            if (me.phone.isEmpty()) throw StubServer.fail(400109, "no phone");
            String card = r.need("cardnum").trim();
            AccountRoutes.checkCode(r.store, me.phone, r.need("verifycode"));
            me.bank = r.str("bank", "").trim();
            me.bankCity = r.str("city", "").trim();
            me.bankBranch = r.str("branch", "").trim();
            me.cardNum = card;
            return null;
        });
        s.route("api/v1/wallet/bankcard", r -> {
            Store.User me = r.me();
            JsonObject o = new JsonObject();
            o.addProperty("bank", me.bank);
            o.addProperty("city", me.bankCity);
            o.addProperty("branch", me.bankBranch);
            o.addProperty("cardnum", me.cardNum);
            return o;
        });
        s.route("api/v1/wallet/list", r -> {
            Store.User me = r.me();
            int account = r.num("account", 0);
            List<JsonObject> out = new ArrayList<>();
            for (Store.Ledger l : me.ledger) {
                if (l.account != account) continue;
                JsonObject o = new JsonObject();
                o.addProperty("id", l.id);
                o.addProperty("type", l.type);
                o.addProperty("amount", l.amount);
                o.addProperty("description", l.description);
                o.addProperty("createtime", l.time);
                out.add(o);
            }
            return Store.pageResult(out, r.num("page", 1), 20);
        });
        s.route("api/v1/wallet/charmtickettormb", r -> charmRmb(r.store, r.me()));

        s.route("api/v1/gift/list", r -> {
            JsonArray a = new JsonArray();
            for (JsonElement e : r.store.seed.list("gifts")) a.add(gift(r.store, e.getAsJsonObject()));
            return a;
        });
        s.route("api/v1/gift/send", TradeRoutes::sendGift);
    }

    // ---- talents ----

    private static JsonElement categories(Req r) {
        JsonArray a = new JsonArray();
        for (JsonElement e : r.store.seed.list("categories")) {
            a.add(r.store.category(e.getAsJsonObject().get("id").getAsString()));
        }
        return a;
    }

    static Store.Service service(Store st, String id) {
        Store.Service sv = st.services.get(id);
        if (sv == null) throw StubServer.fail(404001, "no service " + id);
        return sv;
    }

    /** The first talents for the guide: those with a voice clip first. */
    private static JsonElement guide(Req r) {
        List<Store.Service> list = new ArrayList<>(r.store.services.values());
        list.sort((a, b) -> Boolean.compare(!b.voice.isEmpty(), !a.voice.isEmpty()));
        List<JsonObject> out = new ArrayList<>();
        for (Store.Service sv : list) out.add(r.store.service(sv, r.user()));
        return Store.cursorPage(out, r.str("cursor"), 10);
    }

    private static Store.Service talentOf(Store st, Store.User u, String typeId) {
        for (Store.Service sv : st.services.values()) {
            if (sv.userId.equals(u.id) && sv.typeId.equals(typeId)) return sv;
        }
        return null;
    }

    private static JsonElement talentList(Req r) {
        Store.User me = r.me();
        JsonArray mine = new JsonArray();
        for (Store.Service sv : r.store.services.values()) {
            if (sv.userId.equals(me.id)) mine.add(r.store.category(sv.typeId));
        }
        JsonObject o = new JsonObject();
        o.add("usertalent", mine);
        o.add("talent", categories(r));
        return o;
    }

    private static JsonElement talentInfo(Req r) {
        Store.User me = r.me();
        String typeId = r.need("id");
        Store.Service sv = talentOf(r.store, me, typeId);
        JsonObject o = new JsonObject();
        o.addProperty("name", r.store.seed.categoryName(typeId));
        // not applied yet: the category's empty application
        if (sv == null) {
            o.add("coverimage", new JsonArray());
            return o;
        }
        o.addProperty("id", sv.id);
        o.add("coverimage", r.store.images(sv.covers));
        o.add("voice", r.store.image(sv.voice));
        o.add("video", r.store.image(sv.video));
        o.addProperty("introduction", sv.introduction);
        return o;
    }

    /** Apply (or update) a talent of a category: covers needed, voice and video optional; approved at once. */
    private static JsonElement applyTalent(Req r) {
        Store st = r.store;
        Store.User me = r.me();
        String typeId = r.need("id");
        if (st.seed.category(typeId) == null) throw StubServer.fail(404001, "no category " + typeId);
        List<String> covers = r.list("coverimageids");
        Store.Service sv = talentOf(st, me, typeId);
        if (covers.isEmpty() && sv == null) throw StubServer.fail(400001, "missing coverimageids");
        for (String c : covers) UserRoutes.upload(st, c, 0);
        String voice = r.str("voiceid") == null ? null : UserRoutes.upload(st, r.str("voiceid"), 1);
        String video = r.str("videoid") == null ? null : UserRoutes.upload(st, r.str("videoid"), 2);
        if (sv == null) {
            sv = new Store.Service();
            sv.id = st.newId();
            sv.userId = me.id;
            sv.typeId = typeId;
            sv.price = st.seed.defaultPrice(typeId);
            st.services.put(sv.id, sv);
        }
        if (!covers.isEmpty()) sv.covers = covers;
        if (voice != null) sv.voice = voice;
        if (video != null) sv.video = video;
        if (r.str("introduction") != null) sv.introduction = r.str("introduction").trim();
        return null;
    }

    // ---- orders ----

    private static void checkOrderable(Store st, Store.User me, Store.Service sv) {
        Store.User server = st.user(sv.userId);
        if (server == me) throw StubServer.fail(400002, "own service");
        if (st.blocked(me, server)) throw StubServer.fail(400702, "blacklisted");
    }

    private static JsonObject transaction(Store.Order o) {
        JsonObject t = new JsonObject();
        t.addProperty("id", o.id);
        t.addProperty("transaction_id", o.transactionId);
        return t;
    }

    private static Store.Order newOrder(Store st, Store.User me, Store.Service sv, int quantity) {
        if (quantity < 1) throw StubServer.fail(400002, "bad quantity");
        Store.Order o = new Store.Order();
        o.id = st.newId();
        o.transactionId = "T" + o.id + Store.hex(4);
        o.serviceId = sv.id;
        o.customerId = me.id;
        o.serverId = sv.userId;
        o.typeId = sv.typeId;
        o.price = sv.price;
        o.discountedPrice = sv.price;
        o.quantity = quantity;
        o.amount = sv.price * quantity;
        st.orders.put(o.id, o);
        return o;
    }

    private static JsonElement placeOrder(Req r) {
        Store st = r.store;
        Store.User me = r.me();
        Store.Service sv = service(st, r.need("service_id"));
        checkOrderable(st, me, sv);
        int quantity = r.num("quantity", 0);
        if (quantity < 1) throw StubServer.fail(400002, "bad quantity");
        String couponId = r.str("coupon_id", "");
        int discount = 0;
        if (!couponId.isEmpty()) {
            Store.Coupon c = coupon(me, couponId);
            discount = discount(c.template, sv.price * quantity);
            if (discount <= 0) throw StubServer.fail(400408, "coupon not usable");
        }
        Store.Order o = newOrder(st, me, sv, quantity);
        o.couponId = couponId;
        o.couponDiscount = discount;
        o.amount -= discount;
        o.serviceTime = r.str("servicetime", "");
        o.comment = r.str("comment", "");
        o.serviceAfter = r.num("serviceafter", 0);
        return transaction(o);
    }

    /** An add-on order to an order in progress: same service, more units. */
    private static JsonElement addOrder(Req r) {
        Store st = r.store;
        Store.User me = r.me();
        Store.Order parent = party(st, me, r.need("id"));
        if (!parent.customerId.equals(me.id)) throw StubServer.fail(403001, "not your order");
        if (parent.status < 10 || parent.status >= 100 || parent.status == 25) {
            throw StubServer.fail(400202, "order not in progress");
        }
        Store.Order o = newOrder(st, me, service(st, parent.serviceId), r.num("quantity", 1));
        o.parentId = parent.id;
        o.serviceTime = parent.serviceTime;
        return transaction(o);
    }

    private static Store.Order party(Store st, Store.User me, String id) {
        Store.Order o = st.orders.get(id);
        if (o == null) throw StubServer.fail(404001, "no order " + id);
        if (!o.customerId.equals(me.id) && !o.serverId.equals(me.id)) throw StubServer.fail(403001, "not your order");
        return o;
    }

    /** An order by id, or the latest order in progress between the caller and the user of that id. */
    private static JsonElement activeOrder(Req r) {
        Store st = r.store;
        Store.User me = r.me();
        String id = r.need("id");
        if (st.orders.containsKey(id)) return st.order(party(st, me, id), me);
        return st.order(withUser(st, me, id), me);
    }

    /** The latest paid order not ended yet between the caller and another user (either side). */
    private static Store.Order withUser(Store st, Store.User me, String userId) {
        Store.Order found = null;
        for (Store.Order o : st.orders.values()) {
            boolean between = o.customerId.equals(me.id) && o.serverId.equals(userId)
                    || o.serverId.equals(me.id) && o.customerId.equals(userId);
            if (between && o.status >= 10 && !ENDED.contains(o.status)) found = o;
        }
        if (found == null) throw StubServer.fail(404001, "no order in progress");
        return found;
    }

    /** type 0 all, 1 not ended, 2 ended; 10 a page, newest first. Talents do not see unpaid orders. */
    private static JsonElement orders(Req r, boolean asCustomer) {
        Store st = r.store;
        Store.User me = r.me();
        int type = r.num("type", 0);
        List<JsonObject> out = new ArrayList<>();
        List<Store.Order> all = new ArrayList<>(st.orders.values());
        java.util.Collections.reverse(all);
        for (Store.Order o : all) {
            if (!(asCustomer ? o.customerId : o.serverId).equals(me.id)) continue;
            if (!asCustomer && o.status == 0) continue;
            boolean ended = ENDED.contains(o.status);
            if (type == 1 && ended || type == 2 && !ended) continue;
            out.add(st.order(o, me));
        }
        return Store.pageResult(out, r.num("page", 1), 10);
    }

    private static JsonElement flow(Req r, String cmd) {
        Store st = r.store;
        Store.User me = r.me();
        Store.Order o = party(st, me, r.need("id"));
        boolean customer = o.customerId.equals(me.id);
        boolean forCustomer = Arrays.asList("cancel", "confirmstart", "denystart", "reqrefund", "complete").contains(cmd);
        if (customer != forCustomer) throw StubServer.fail(403001, "not your step");
        long now = Store.nowSec();
        int s = o.status;
        switch (cmd) {
            case "cancel":
                need(s == 10);
                o.status = 101;
                o.cancelTime = now;
                refund(st, o, "订单取消退款");
                break;
            case "confirm":
                need(s == 10);
                o.status = 20;
                o.confirmTime = now;
                break;
            case "deny":
                need(s == 10);
                o.status = 25;
                o.confirmTime = now;
                refund(st, o, "对方拒绝接单退款");
                break;
            case "requeststart":
                need(s == 20 || s == 35);
                o.status = 30;
                o.requestStartTime = now;
                break;
            case "confirmstart":
                need(s == 30);
                o.status = 40;
                o.serviceStartTime = now;
                break;
            case "denystart":
                need(s == 30);
                o.status = 35;
                break;
            case "reqrefund":
                need(s == 20 || s == 30 || s == 35 || s == 40);
                o.status = 50;
                o.reqRefundTime = now;
                break;
            case "confirmrefund":
                need(s == 50);
                o.status = 102;
                o.confirmRefundTime = now;
                refund(st, o, "订单退款");
                break;
            case "refuserefund":
                need(s == 50);
                o.status = 59;
                o.confirmRefundTime = now;
                break;
            case "complete":
                need(s == 30 || s == 35 || s == 40 || s == 59);
                o.status = 100;
                o.serviceEndTime = now;
                Store.User server = st.user(o.serverId);
                server.income += o.paidAmount;
                st.ledger(server, 1, o.paidAmount, "订单收入 " + st.seed.categoryName(o.typeId));
                Store.Service sv = st.services.get(o.serviceId);
                if (sv != null) sv.serverCount++;
                break;
            default:
                throw StubServer.fail(400201, "bad command " + cmd);
        }
        return null;
    }

    private static void need(boolean state) {
        if (!state) throw StubServer.fail(400202, "wrong order status");
    }

    private static void refund(Store st, Store.Order o, String why) {
        if (o.paidAmount <= 0) return;
        Store.User customer = st.user(o.customerId);
        customer.balance += o.paidAmount;
        st.ledger(customer, 0, o.paidAmount, why);
    }

    /** Rate a finished order once (1 to 5); the comment shows on the talent's page. */
    private static JsonElement rateOrder(Req r) {
        Store st = r.store;
        Store.User me = r.me();
        Store.Order o = party(st, me, r.need("id"));
        if (!o.customerId.equals(me.id)) throw StubServer.fail(403001, "not your order");
        if (o.status != 100 || o.commentStatus != 0) throw StubServer.fail(400202, "cannot rate now");
        int rating = r.num("rating", 0);
        if (rating < 1 || rating > 5) throw StubServer.fail(400002, "bad rating");
        o.commentStatus = 1;
        Store.Service sv = st.services.get(o.serviceId);
        if (sv != null) {
            JsonObject c = new JsonObject();
            c.addProperty("id", o.id);
            c.addProperty("userid", me.id);
            c.add("headimage", st.image(me.head));
            c.addProperty("nickname", me.nickname);
            c.addProperty("rating", rating);
            c.addProperty("comment", r.str("comment", ""));
            c.addProperty("commenttime", Store.now());
            sv.comments.add(c);
            sv.ratingSum += rating;
            sv.ratingCount++;
        }
        return null;
    }

    // ---- payment ----

    private static Store.Order byTransaction(Req r) {
        Store.User me = r.me();
        String tx = r.need("transaction_id");
        for (Store.Order o : r.store.orders.values()) {
            if (o.transactionId.equals(tx)) {
                if (!o.customerId.equals(me.id)) throw StubServer.fail(403001, "not your order");
                return o;
            }
        }
        throw StubServer.fail(404001, "no transaction " + tx);
    }

    /** WeChat / Alipay set the channel and stay unpaid; balance and income pay at once. */
    private static JsonElement payChannel(Req r) {
        Store st = r.store;
        Store.Order o = byTransaction(r);
        Store.User me = st.user(o.customerId);
        if (o.status != 0) throw StubServer.fail(400404, "not payable");
        if (o.payChannel != 0) throw StubServer.fail(400402, "channel already set");
        int channel = r.num("paychannel", 0);
        JsonObject result = new JsonObject();
        switch (channel) {
            case 1:
            case 2:
                o.payChannel = channel;
                return externalPay(result, channel, o.transactionId, o.amount);
            case 3:
            case 4:
                if ((channel == 3 ? me.balance : me.income) < o.amount) throw StubServer.fail(400403, "not enough money");
                if (channel == 3) me.balance -= o.amount; else me.income -= o.amount;
                st.ledger(me, channel == 3 ? 0 : 1, -o.amount, "订单支付 " + st.seed.categoryName(o.typeId));
                o.payChannel = channel;
                o.paidAmount = o.amount;
                o.payTime = Store.nowSec();
                o.status = 10;
                me.totalSpend += o.amount;
                if (!o.couponId.isEmpty()) {
                    Store.Coupon c = coupon(me, o.couponId);
                    c.used = true;
                    c.usedTime = Store.now();
                }
                Store.Order parent = st.orders.get(o.parentId);
                if (parent != null) parent.addOrderCount++;
                result.add(channel == 3 ? "balance_result" : "income_result", new JsonObject());
                return result;
            default:
                throw StubServer.fail(400401, "bad channel " + channel);
        }
    }

    /** Pay parameters for the WeChat or Alipay SDK; nothing here ever marks them paid. */
    private static JsonObject externalPay(JsonObject result, int channel, String tx, long amount) {
        if (channel == 1) {
            JsonObject wx = new JsonObject();
            // WeChat's app payment needs the merchant's registered app id, and it signs all of
            // these fields with the merchant key; here the app id is empty and the sign is only an
            // MD5 of the transaction id and amount, so WeChat's own checks would not accept these
            // parameters.
            wx.addProperty("appid", "");
            wx.addProperty("partnerid", "stub");
            wx.addProperty("prepayid", "wx" + tx);
            wx.addProperty("package", "Sign=WXPay");
            wx.addProperty("noncestr", Store.hex(8));
            wx.addProperty("timestamp", String.valueOf(Store.nowSec()));
            wx.addProperty("sign", Store.digest("MD5", tx + amount));
            result.add("wechat_payinfo", wx);
        } else {
            JsonObject ali = new JsonObject();
            // A real Alipay order string also carries the app id, the method and a signature over
            // its fields; this one has only the trade number and the amount in yuan, so 1999 fen
            // becomes total_amount=19.99.
            ali.addProperty("orderinfo", "out_trade_no=" + tx + "&total_amount=" + String.format("%.2f", amount / 100.0));
            result.add("alipay_payinfo", ali);
        }
        return result;
    }

    // ---- coupons ----

    static Store.Coupon grantCoupon(Store st, Store.User u, String key) {
        JsonObject t = st.seed.find("couponTemplates", "key", key);
        if (t == null) throw new IllegalStateException("seed: no coupon template " + key);
        Store.Coupon c = new Store.Coupon();
        c.id = st.newId();
        c.template = t.deepCopy();
        c.template.remove("key");
        c.template.remove("days");
        long now = System.currentTimeMillis();
        c.untilMs = now + t.get("days").getAsLong() * 86400000L;
        c.since = Store.format(now);
        c.until = Store.format(c.untilMs);
        u.coupons.add(0, c);
        return c;
    }

    private static Store.Coupon coupon(Store.User me, String id) {
        for (Store.Coupon c : me.coupons) {
            if (c.id.equals(id)) {
                if (c.used) throw StubServer.fail(400410, "coupon used");
                if (Store.overdue(c)) throw StubServer.fail(400409, "coupon overdue");
                return c;
            }
        }
        throw StubServer.fail(400408, "no coupon " + id);
    }

    /** The discount as model2.Coupon computes it: discountrate is the part paid. */
    static int discount(JsonObject t, int amount) {
        if (amount < t.get("minimalamount").getAsInt()) return 0;
        int fixed = t.get("fixeddiscountamount").getAsInt();
        int d;
        if (fixed != 0) {
            d = fixed;
        } else {
            d = (int) (amount * (1f - t.get("discountrate").getAsFloat()));
            int max = t.get("maxdiscountamount").getAsInt();
            if (max > 0 && d > max) d = max;
        }
        return Math.min(d, amount);
    }

    /** type 0 all, 1 usable, 2 used, 3 overdue. */
    private static JsonElement coupons(Req r) {
        Store.User me = r.me();
        int type = r.num("type", 0);
        List<JsonObject> out = new ArrayList<>();
        for (Store.Coupon c : me.coupons) {
            boolean overdue = Store.overdue(c);
            if (type == 1 && (c.used || overdue) || type == 2 && !c.used || type == 3 && !overdue) continue;
            out.add(r.store.coupon(c));
        }
        return Store.pageResult(out, r.num("page", 1), 20);
    }

    /** Coupons usable for an order request (service_id, quantity). */
    private static JsonElement availableCoupons(Req r) {
        Store.User me = r.me();
        Store.Service sv = service(r.store, r.need("service_id"));
        int amount = sv.price * Math.max(1, r.num("quantity", 1));
        List<JsonObject> out = new ArrayList<>();
        for (Store.Coupon c : me.coupons) {
            if (!c.used && !Store.overdue(c) && discount(c.template, amount) > 0) out.add(r.store.coupon(c));
        }
        return Store.pageResult(out, 1, Math.max(1, out.size()));
    }

    // ---- wallet ----

    static JsonObject charmRmb(Store st, Store.User u) {
        int perFen = st.seed.integer("charmTicketsPerFen", 2);
        long rmb = u.charm / perFen;
        JsonObject o = new JsonObject();
        o.addProperty("rmb", rmb);
        o.addProperty("rmblimit", rmb - rmb % 100);
        return o;
    }

    /** Into the balance (account 0) or diamonds (account 2), from a pay channel. */
    private static JsonElement topUp(Req r) {
        Store st = r.store;
        Store.User me = r.me();
        int account = r.num("account", 0);
        int amount = r.num("amount", 0);
        int channel = r.num("paychannel", 0);
        if (account != 0 && account != 2) throw StubServer.fail(400420, "bad account");
        if (amount <= 0) throw StubServer.fail(400002, "bad amount");
        String target = account == 0 ? "余额" : "钻石";
        JsonObject result = new JsonObject();
        switch (channel) {
            case 1:
            case 2: {
                JsonObject pending = new JsonObject();
                pending.addProperty("account", account);
                pending.addProperty("amount", amount);
                pending.addProperty("paychannel", channel);
                pending.addProperty("time", Store.now());
                me.pendingTopups.add(pending);
                return externalPay(result, channel, "R" + me.id + Store.hex(4), amount);
            }
            case 3:
                if (account == 0) throw StubServer.fail(400401, "balance into balance");
                if (me.balance < amount) throw StubServer.fail(400403, "not enough balance");
                me.balance -= amount;
                st.ledger(me, 0, -amount, "余额兑换钻石");
                result.add("balance_result", new JsonObject());
                break;
            case 4:
                if (me.income < amount) throw StubServer.fail(400403, "not enough income");
                me.income -= amount;
                st.ledger(me, 1, -amount, "收入转入" + target);
                result.add("income_result", new JsonObject());
                break;
            case 6: {
                long tickets = (long) amount * st.seed.integer("charmTicketsPerFen", 2);
                if (me.charm < tickets) throw StubServer.fail(400403, "not enough charm tickets");
                me.charm -= tickets;
                st.ledger(me, 3, -tickets, "魅力券兑换" + target);
                break;
            }
            default:
                throw StubServer.fail(400401, "bad channel " + channel);
        }
        if (account == 0) me.balance += amount; else me.diamonds += amount;
        st.ledger(me, account, amount, "充值" + target);
        if (channel == 6) result.add("charmticket_result", charmRmb(st, me));
        return result;
    }

    /** Income (account 1, at least 100 yuan, whole 10 yuan) or charm tickets (account 3, up to the limit). */
    private static JsonElement withdraw(Req r) {
        Store st = r.store;
        Store.User me = r.me();
        int account = r.num("account", 0);
        int amount = r.num("amount", 0);
        if (account != 1 && account != 3) throw StubServer.fail(400420, "bad account");
        if (me.cardNum.isEmpty()) throw StubServer.fail(400406, "no withdrawal account");
        if (account == 1) {
            if (amount < 10000 || amount % 1000 != 0) throw StubServer.fail(400423, "bad amount");
            if (me.income < amount) throw StubServer.fail(400403, "not enough income");
            me.income -= amount;
            st.ledger(me, 1, -amount, "提现到 " + me.cardNum);
        } else {
            long limit = charmRmb(st, me).get("rmblimit").getAsLong();
            if (amount <= 0 || amount > limit) throw StubServer.fail(400423, "bad amount");
            long tickets = (long) amount * st.seed.integer("charmTicketsPerFen", 2);
            me.charm -= tickets;
            st.ledger(me, 3, -tickets, "魅力券提现到 " + me.cardNum);
        }
        return null;
    }

    // ---- gifts ----

    private static JsonObject gift(Store st, JsonObject seed) {
        JsonObject g = seed.deepCopy();
        for (String k : new String[]{"previewimg1x", "previewimg2x", "previewimg3x", "effects"}) {
            g.addProperty(k, st.url(g.get(k).getAsString()));
        }
        return g;
    }

    /**
     * Diamonds of the sender go to the receivers as charm tickets; in a room it counts for the ranks,
     * and every open room's group gets it as a broadcast gift: {"type": 60, "data": {"motion": GiftMessage}}, no seq.
     */
    private static JsonElement sendGift(Req r) {
        Store st = r.store;
        Store.User me = r.me();
        JsonObject g = st.seed.gift(r.need("giftid"));
        if (g == null) throw StubServer.fail(400421, "no gift");
        if (!r.str("parcelid", "").isEmpty()) throw StubServer.fail(400422, "no parcel");
        int count = r.num("count", 1);
        if (count < 1) throw StubServer.fail(400002, "bad count");
        List<Store.User> receivers = new ArrayList<>();
        for (String id : r.list("receiverid")) receivers.add(st.user(id));
        if (receivers.isEmpty()) throw StubServer.fail(400001, "missing receiverid");
        String roomId = r.str("roomid", "");
        Store.Room room = roomId.isEmpty() ? null : st.roomOf(roomId);
        long each = g.get("price").getAsLong() * count;
        long cost = each * receivers.size();
        if (me.diamonds < cost) throw StubServer.fail(400403, "not enough diamonds");
        me.diamonds -= cost;
        me.totalSpend += cost;
        String name = g.get("name").getAsString();
        st.ledger(me, 2, -cost, "送出" + name + " x" + count);
        for (Store.User to : receivers) {
            to.charm += each;
            st.ledger(to, 3, each, "收到" + name + " x" + count);
            Store.GiftRecord rec = new Store.GiftRecord();
            rec.roomId = roomId;
            rec.senderId = me.id;
            rec.receiverId = to.id;
            rec.value = each;
            st.giftRecords.add(rec);
            if (room != null) {
                room.contribution += each;
                room.popularity += (int) each;
                JsonObject roomRef = new JsonObject();
                roomRef.addProperty("id", room.id);
                roomRef.addProperty("name", room.name);
                JsonObject motion = new JsonObject();
                motion.add("room", roomRef);
                motion.add("sender", st.user(me, null));
                motion.add("receiver", st.user(to, null));
                motion.add("gift", gift(st, g));
                motion.addProperty("count", count);
                motion.addProperty("hitCount", 1);
                RoomRoutes.bump(st, room, 12, motion);
                JsonObject broadcast = new JsonObject();
                broadcast.addProperty("type", 60);
                broadcast.add("data", new JsonObject());
                broadcast.getAsJsonObject("data").add("motion", motion);
                for (Store.Room open : st.rooms.values()) {
                    if (open.status == 1) StubServer.sendGroup(open.id, StubServer.GSON.toJson(broadcast));
                }
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("balance", me.diamonds);
        o.addProperty("parentid", "");
        o.addProperty("parcelid", "");
        return o;
    }
}
