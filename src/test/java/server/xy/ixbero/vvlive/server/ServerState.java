package server.xy.ixbero.vvlive.server;

import com.google.gson.JsonObject;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Test-only view of what the running server stand-in holds (reports, pending top-ups), for assertions. */
public final class ServerState {

    private ServerState() {
    }

    private static Store store() {
        try {
            Field current = StubServer.class.getDeclaredField("current");
            current.setAccessible(true);
            Field store = StubServer.class.getDeclaredField("store");
            store.setAccessible(true);
            return (Store) store.get(current.get(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The reports filed so far, as JSON objects (reporter, type, targetid, reasonid, reason...). */
    public static List<JsonObject> reports() {
        Store st = store();
        synchronized (st) {
            return new ArrayList<>(st.reports);
        }
    }

    /** The WeChat / Alipay top-ups of this user still waiting for payment. */
    public static List<JsonObject> pendingTopups(String userId) {
        Store st = store();
        synchronized (st) {
            return new ArrayList<>(st.users.get(userId).pendingTopups);
        }
    }

    /** Test code only: credits income to a user, as a paid order would. */
    public static void addIncome(String userId, long fen) {
        Store st = store();
        synchronized (st) {
            st.users.get(userId).income += fen;
        }
    }

    /** Test code only: adds to a user's total spend, as paid orders and gifts would. */
    public static void addSpend(String userId, long fen) {
        Store st = store();
        synchronized (st) {
            st.users.get(userId).totalSpend += fen;
        }
    }

    /** Test code only: adds charm tickets to a user, as received gifts would. */
    public static void addCharm(String userId, long tickets) {
        Store st = store();
        synchronized (st) {
            st.users.get(userId).charm += tickets;
        }
    }

    /**
     * Test code only: the payment provider's notice that this phone's pending WeChat / Alipay top-ups are
     * paid (the stand-in has no payment provider, so it stays unpaid otherwise): credits each to its account.
     */
    public static void payTopUps(String phone) {
        Store st = store();
        synchronized (st) {
            Store.User u = st.userByPhone(phone);
            for (JsonObject p : u.pendingTopups) {
                int account = p.get("account").getAsInt();
                long amount = p.get("amount").getAsLong();
                if (account == 0) u.balance += amount; else u.diamonds += amount;
                st.ledger(u, account, amount, "充值" + (account == 0 ? "余额" : "钻石"));
            }
            u.pendingTopups.clear();
        }
    }
}
