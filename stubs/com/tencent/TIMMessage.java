// Stand-in for the Tencent IM SDK (old com.tencent API, not served by any registry): TIMMessage, a
// list of elements with sender, time (seconds), status and the conversation it belongs to once
// sent (TIMConversation.sendMessage) or received.
package com.tencent;

import java.util.ArrayList;
import java.util.List;

public class TIMMessage {
    final List<TIMElem> elems;
    private String sender;
    private long timestamp = System.currentTimeMillis() / 1000;
    private TIMMessageStatus status = TIMMessageStatus.Sending;
    TIMConversation conversation;
    /** Order in the in-memory store; 0 until stored. */
    long seq;

    public TIMMessage() {
        elems = new ArrayList<>();
    }

    /** The receiver's copy of a sent message. */
    TIMMessage(TIMMessage sent, TIMConversation conversation) {
        elems = new ArrayList<>(sent.elems);
        sender = sent.sender;
        timestamp = sent.timestamp;
        status = TIMMessageStatus.SendSucc;
        this.conversation = conversation;
    }

    public int addElement(TIMElem elem) {
        if (elem == null) {
            return 1;
        }
        elems.add(elem);
        return 0;
    }

    public TIMElem getElement(int i) {
        return i >= 0 && i < elems.size() ? elems.get(i) : null;
    }

    public long getElementCount() {
        return elems.size();
    }

    public TIMConversation getConversation() {
        if (conversation == null) {
            conversation = new TIMConversation("", TIMConversationType.Invalid, "");
        }
        return conversation;
    }

    public String getSender() {
        return sender == null ? "" : sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    /** A message not sent yet is being written by this user, so it counts as its own. */
    public boolean isSelf() {
        return sender == null || sender.equals(TIMManager.getInstance().getLoginUser());
    }

    public long timestamp() {
        return timestamp;
    }

    public TIMMessageStatus status() {
        return status;
    }

    void setStatus(TIMMessageStatus status) {
        this.status = status;
    }

    /** Deletes the message from its conversation's stored history. */
    public boolean remove() {
        boolean removed = conversation != null && conversation.removeMessage(this);
        if (removed) {
            status = TIMMessageStatus.HasDeleted;
        }
        return removed;
    }

    /** A printable summary of the message. */
    public String getMsg() {
        StringBuilder sb = new StringBuilder("TIMMessage{from=").append(getSender()).append(", elems=[");
        for (TIMElem e : elems) {
            sb.append(e.getType()).append(' ');
        }
        return sb.append("]}").toString();
    }

    @Override
    public String toString() {
        return getMsg();
    }
}
