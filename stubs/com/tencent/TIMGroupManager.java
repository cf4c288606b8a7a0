// Stand-in for the Tencent IM SDK (old com.tencent API, not served by any registry): TIMGroupManager,
// the in-memory groups of this process (id, type, name, members). A group created on another device
// is not known here, so joining an unknown id joins it as an existing group. The server stand-in posts
// its room commands to groups through sendFromServer.
package com.tencent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class TIMGroupManager {
    static final int ERR_NOT_MEMBER = 10007;
    static final int ERR_ALREADY_MEMBER = 10013;
    static final int ERR_GROUP_ID_USED = 10025;

    private static final TIMGroupManager instance = new TIMGroupManager();

    private static final class Group {
        final String type;
        final String name;
        final Set<String> members = new LinkedHashSet<>();

        Group(String type, String name) {
            this.type = type;
            this.name = name;
        }
    }

    private final Map<String, Group> groups = new HashMap<>();

    public static TIMGroupManager getInstance() {
        return instance;
    }

    /** Creates the group with the logged-in user and members in it; an empty groupId gets a new id. */
    public void createGroup(String type, List<String> members, String name, String groupId,
                            final TIMValueCallBack<String> cb) {
        String self = TIMManager.getInstance().getLoginUser();
        int code = 0;
        String desc = null;
        String id = groupId == null || groupId.isEmpty()
                ? "@TGS#" + UUID.randomUUID().toString().replace("-", "").substring(0, 10) : groupId;
        synchronized (this) {
            if (self == null) {
                code = TIMManager.ERR_NOT_LOGGED_IN;
                desc = "not logged in";
            } else if (groups.containsKey(id)) {
                code = ERR_GROUP_ID_USED;
                desc = "group id has been used: " + id;
            } else {
                Group g = new Group(type, name);
                g.members.add(self);
                if (members != null) {
                    g.members.addAll(members);
                }
                groups.put(id, g);
            }
        }
        final int errCode = code;
        final String errDesc = desc;
        final String created = id;
        TIMManager.post(new Runnable() {
            @Override
            public void run() {
                if (errDesc == null) {
                    cb.onSuccess(created);
                } else {
                    cb.onError(errCode, errDesc);
                }
            }
        });
    }

    /**
     * Joining succeeds at once for any group type and any id: an unknown id becomes a group with
     * an empty type and the id as its name. The real server fails for a group that does not exist,
     * and it does not admit applicants to Private groups this way.
     */
    public void applyJoinGroup(String groupId, String reason, TIMCallBack cb) {
        String self = TIMManager.getInstance().getLoginUser();
        synchronized (this) {
            if (self == null) {
                reply(cb, TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
                return;
            }
            Group g = groups.get(groupId);
            if (g == null) {
                g = new Group("", groupId);
                groups.put(groupId, g);
            }
            if (!g.members.add(self)) {
                reply(cb, ERR_ALREADY_MEMBER, "already a member of group " + groupId);
                return;
            }
        }
        reply(cb, 0, null);
    }

    /**
     * Any member, the creator included, can quit here. On the real server the owner of a Public,
     * Private or ChatRoom group cannot quit it and must dismiss it instead.
     */
    public void quitGroup(String groupId, TIMCallBack cb) {
        String self = TIMManager.getInstance().getLoginUser();
        synchronized (this) {
            if (self == null) {
                reply(cb, TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
                return;
            }
            Group g = groups.get(groupId);
            if (g == null || !g.members.remove(self)) {
                reply(cb, ERR_NOT_MEMBER, "not a member of group " + groupId);
                return;
            }
        }
        reply(cb, 0, null);
    }

    // ---- stand-in plumbing (the real IM server takes these from the app's server through its API) ----

    /** The app's server posts data (a custom element) to the group: every member gets it. */
    public void sendFromServer(String groupId, byte[] data) {
        TIMMessage msg = new TIMMessage();
        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(data);
        msg.addElement(elem);
        msg.setSender("admin");
        List<TIMMessage> delivered = null;
        TIMManager manager = TIMManager.getInstance();
        synchronized (manager) {
            for (String member : membersOf(groupId)) {
                TIMConversation inbox = manager.conversationOf(member, TIMConversationType.Group, groupId);
                TIMMessage copy = new TIMMessage(msg, inbox);
                inbox.store(copy);
                if (member.equals(manager.getLoginUser())) {
                    delivered = new ArrayList<>();
                    delivered.add(copy);
                }
            }
        }
        if (delivered != null) {
            manager.deliver(delivered);
        }
    }

    synchronized boolean isMember(String groupId, String user) {
        Group g = groups.get(groupId);
        return g != null && g.members.contains(user);
    }

    synchronized List<String> membersOf(String groupId) {
        Group g = groups.get(groupId);
        return g == null ? new ArrayList<String>() : new ArrayList<>(g.members);
    }

    private static void reply(final TIMCallBack cb, final int code, final String desc) {
        TIMManager.post(new Runnable() {
            @Override
            public void run() {
                if (desc == null) {
                    cb.onSuccess();
                } else {
                    cb.onError(code, desc);
                }
            }
        });
    }
}
