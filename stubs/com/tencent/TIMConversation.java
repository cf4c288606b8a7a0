// Stand-in for the Tencent IM SDK (old com.tencent API, not served by any registry): TIMConversation,
// one C2C or group conversation of the logged-in user, kept in memory by TIMManager: its history
// (unless storage is disabled), unread count and read mark. Sending stores the message, puts a copy
// into the receivers' conversations and hands it to this process's message listeners when the
// logged-in user receives it (a C2C message to oneself, or a group the user is a member of).
package com.tencent;

import java.util.ArrayList;
import java.util.List;

public class TIMConversation {
    private final String owner;
    private final TIMConversationType type;
    private final String peer;
    private final List<TIMMessage> history = new ArrayList<>();
    private boolean storage = true;
    private long readSeq;

    TIMConversation(String owner, TIMConversationType type, String peer) {
        this.owner = owner;
        this.type = type;
        this.peer = peer;
    }

    public String getPeer() {
        return peer;
    }

    public TIMConversationType getType() {
        return type;
    }

    /** Messages of this conversation are no longer kept in its history. */
    public void disableStorage() {
        storage = false;
    }

    public boolean hasDraft() {
        return false;
    }

    public TIMMessageDraft getDraft() {
        return null;
    }

    public void sendMessage(final TIMMessage msg, final TIMValueCallBack<TIMMessage> cb) {
        final TIMManager manager = TIMManager.getInstance();
        int code = 0;
        String desc = null;
        List<TIMMessage> delivered = null;
        synchronized (manager) {
            msg.setStatus(TIMMessageStatus.Sending);
            String self = manager.getLoginUser();
            if (self == null || !self.equals(owner)) {
                code = TIMManager.ERR_NOT_LOGGED_IN;
                desc = "not logged in as the owner of this conversation";
            } else if (type != TIMConversationType.C2C && type != TIMConversationType.Group) {
                code = TIMManager.ERR_INVALID;
                desc = "invalid conversation";
            } else if (type == TIMConversationType.Group && !TIMGroupManager.getInstance().isMember(peer, self)) {
                code = TIMGroupManager.ERR_NOT_MEMBER;
                desc = "not a member of group " + peer;
            } else {
                for (TIMElem e : msg.elems) {
                    desc = e.upload();
                    if (desc != null) {
                        code = TIMManager.ERR_FILE;
                        break;
                    }
                }
            }
            if (desc == null) {
                if (msg.getSender().isEmpty()) {
                    msg.setSender(self);
                }
                msg.conversation = this;
                msg.setStatus(TIMMessageStatus.SendSucc);
                store(msg);
                List<String> receivers = new ArrayList<>();
                if (type == TIMConversationType.C2C) {
                    receivers.add(peer);
                } else {
                    receivers.addAll(TIMGroupManager.getInstance().membersOf(peer));
                }
                for (String receiver : receivers) {
                    if (receiver.equals(self)) {
                        delivered = new ArrayList<>();
                        delivered.add(msg);
                    } else {
                        TIMConversation inbox = manager.conversationOf(receiver, type,
                                type == TIMConversationType.C2C ? self : peer);
                        inbox.store(new TIMMessage(msg, inbox));
                    }
                }
            } else {
                msg.setStatus(TIMMessageStatus.SendFail);
            }
        }
        final int errCode = code;
        final String errDesc = desc;
        TIMManager.post(new Runnable() {
            @Override
            public void run() {
                if (errDesc == null) {
                    cb.onSuccess(msg);
                } else {
                    cb.onError(errCode, errDesc);
                }
            }
        });
        if (delivered != null) {
            manager.deliver(delivered);
        }
    }

    /**
     * Gives up to count messages, newest first, older than lastMsg (or the newest ones when
     * lastMsg is null).
     */
    public void getMessage(int count, TIMMessage lastMsg, final TIMValueCallBack<List<TIMMessage>> cb) {
        final List<TIMMessage> page = new ArrayList<>();
        synchronized (TIMManager.getInstance()) {
            long before = lastMsg != null && lastMsg.seq > 0 ? lastMsg.seq : Long.MAX_VALUE;
            for (int i = history.size() - 1; i >= 0 && page.size() < count; i--) {
                TIMMessage m = history.get(i);
                if (m.seq < before) {
                    page.add(m);
                }
            }
        }
        TIMManager.post(new Runnable() {
            @Override
            public void run() {
                cb.onSuccess(page);
            }
        });
    }

    /** Marks every message as read. */
    public void setReadMessage() {
        synchronized (TIMManager.getInstance()) {
            if (!history.isEmpty()) {
                readSeq = Math.max(readSeq, history.get(history.size() - 1).seq);
            }
        }
    }

    /** Marks the messages up to msg as read. */
    public void setReadMessage(TIMMessage msg) {
        synchronized (TIMManager.getInstance()) {
            if (msg != null) {
                readSeq = Math.max(readSeq, msg.seq);
            }
        }
    }

    /** Stored messages from others after the read mark. */
    public long getUnreadMessageNum() {
        synchronized (TIMManager.getInstance()) {
            long n = 0;
            for (TIMMessage m : history) {
                if (m.seq > readSeq && !owner.equals(m.getSender())) {
                    n++;
                }
            }
            return n;
        }
    }

    void store(TIMMessage msg) {
        msg.seq = TIMManager.getInstance().nextSeq();
        if (storage) {
            history.add(msg);
        }
    }

    boolean removeMessage(TIMMessage msg) {
        synchronized (TIMManager.getInstance()) {
            return history.remove(msg);
        }
    }
}
