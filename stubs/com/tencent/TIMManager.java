// Stand-in for the Tencent IM SDK (old com.tencent API, not served by any registry): TIMManager, an
// in-memory IM for this process. It knows the logged-in user (set by the iLive stand-in's
// ILiveLoginManager, as the real iLive SDK logs into IM), keeps every user's conversations, and
// hands received messages to the message listeners on the main thread. Callbacks come on the main
// thread too, after the call returns.
package com.tencent;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TIMManager {
    /** Error codes of the stand-in. */
    static final int ERR_NOT_LOGGED_IN = 6014;
    static final int ERR_INVALID = 6017;
    static final int ERR_FILE = 6004;

    private static final TIMManager instance = new TIMManager();
    private static Handler mainHandler;

    private final List<TIMMessageListener> messageListeners = new CopyOnWriteArrayList<>();
    private volatile TIMRefreshListener refreshListener;
    private TIMLogLevel logLevel = TIMLogLevel.WARN;
    private volatile String loginUser;
    private final Map<String, TIMConversation> conversations = new HashMap<>();
    private long seq;

    public static TIMManager getInstance() {
        return instance;
    }

    public void setLogLevel(TIMLogLevel level) {
        logLevel = level;
    }

    public void addMessageListener(TIMMessageListener listener) {
        messageListeners.add(listener);
    }

    public void setRefreshListener(TIMRefreshListener listener) {
        refreshListener = listener;
    }

    /** The conversation of the logged-in user with peer (a user id or a group id). */
    public TIMConversation getConversation(TIMConversationType type, String peer) {
        String self = loginUser;
        return conversationOf(self == null ? "" : self, type, peer);
    }

    /** Every conversation of the logged-in user (none while logged out). */
    public synchronized List<TIMConversation> getConversionList() {
        List<TIMConversation> list = new ArrayList<>();
        String self = loginUser;
        if (self != null) {
            String prefix = self + "\n";
            for (Map.Entry<String, TIMConversation> e : conversations.entrySet()) {
                if (e.getKey().startsWith(prefix)) {
                    list.add(e.getValue());
                }
            }
        }
        return list;
    }

    // ---- stand-in plumbing (the real SDK does this inside iLive's login) ----

    /** Logs identifier in; the refresh listener hears of it. */
    public void login(String identifier) {
        loginUser = identifier;
        post(new Runnable() {
            @Override
            public void run() {
                TIMRefreshListener l = refreshListener;
                if (l != null) {
                    l.onRefresh();
                }
            }
        });
    }

    public void logout() {
        loginUser = null;
    }

    /** The logged-in user id, or null. */
    public String getLoginUser() {
        return loginUser;
    }

    synchronized TIMConversation conversationOf(String owner, TIMConversationType type, String peer) {
        String key = owner + "\n" + type + "\n" + peer;
        TIMConversation c = conversations.get(key);
        if (c == null) {
            c = new TIMConversation(owner, type, peer);
            conversations.put(key, c);
        }
        return c;
    }

    synchronized long nextSeq() {
        return ++seq;
    }

    void deliver(final List<TIMMessage> msgs) {
        post(new Runnable() {
            @Override
            public void run() {
                for (TIMMessageListener l : messageListeners) {
                    l.onNewMessages(new ArrayList<>(msgs));
                }
            }
        });
    }

    static synchronized void post(Runnable r) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(r);
    }
}
