/*
 * Stand-in for the app's backend: moments (posts with pictures, a voice clip and tags), their
 * comments and replies, likes, counters and the tag list.
 */
package server.xy.ixbero.vvlive.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import server.xy.ixbero.vvlive.server.StubServer.Req;

/**
 * Registers post and comment endpoints on the StubServer; each reads the shared Store from the
 * request and fails through StubServer.fail, with 404001 for an unknown post or comment. Likes are
 * toggles: the caller's id is removed from the like set, or added when it was not there, and the
 * reply carries the new counts. Post lists are sorted newest first by numeric id, and "hot"
 * re-sorts by likes plus comments, so the stable List.sort keeps ties newest first. They are paged
 * by a cursor that holds the newest known id and an offset. Posting runs each file through
 * UserRoutes.upload and counts pictures (type 0) against voice clips. Comments and replies share
 * one map, a reply taking its parent's post id, and deleting a post also drops its comments.
 */
final class PostRoutes {

    static final int MAX_PICTURES = 9;
    static final int MAX_TAGS = 3;

    private PostRoutes() {
    }

    static void register(StubServer s) {
        s.route("api/v1/post/taglist", r -> r.store.seed.list("postTags"));
        s.route("api/v1/post/add", PostRoutes::add);
        s.route("api/v1/post/detail", r -> r.store.post(post(r), r.user()));
        s.route("api/v1/post/list", PostRoutes::list);
        s.route("api/v1/post/togglelike", r -> {
            Store.User me = r.me();
            Store.Post p = post(r);
            if (!p.likes.remove(me.id)) p.likes.add(me.id);
            return stats(p.likes.size(), r.store.commentCount(p), p.likes.contains(me.id));
        });
        s.route("api/v1/post/counters", r -> {
            Store.Post p = post(r);
            Store.User me = r.user();
            return stats(p.likes.size(), r.store.commentCount(p), me != null && p.likes.contains(me.id));
        });
        s.route("api/v1/post/delete", r -> {
            Store.User me = r.me();
            Store.Post p = post(r);
            if (!p.userId.equals(me.id)) throw StubServer.fail(403001, "not your post");
            r.store.posts.remove(p.id);
            r.store.comments.values().removeIf(c -> c.postId.equals(p.id));
            return null;
        });
        s.route("api/v1/comment/add", PostRoutes::addComment);
        s.route("api/v1/comment/list", PostRoutes::comments);
        s.route("api/v1/comment/togglelike", r -> {
            Store.User me = r.me();
            Store.Comment c = comment(r.store, r.need("id"));
            if (!c.likes.remove(me.id)) c.likes.add(me.id);
            return stats(c.likes.size(), -1, c.likes.contains(me.id));
        });
        s.route("api/v1/comment/delete", r -> {
            Store.User me = r.me();
            Store.Comment c = comment(r.store, r.need("id"));
            Store.Post p = r.store.posts.get(c.postId);
            if (!c.userId.equals(me.id) && (p == null || !p.userId.equals(me.id))) {
                throw StubServer.fail(403001, "not your comment");
            }
            r.store.comments.remove(c.id);
            return null;
        });
    }

    private static Store.Post post(Req r) {
        Store.Post p = r.store.posts.get(r.need("id"));
        if (p == null) throw StubServer.fail(404001, "no post");
        return p;
    }

    private static Store.Comment comment(Store st, String id) {
        Store.Comment c = st.comments.get(id);
        if (c == null) throw StubServer.fail(404001, "no comment");
        return c;
    }

    private static JsonObject stats(int likes, int comments, boolean liked) {
        JsonObject o = new JsonObject();
        o.addProperty("likecount", likes);
        if (comments >= 0) o.addProperty("commentcount", comments);
        o.addProperty("islike", liked ? 1 : 0);
        return o;
    }

    /** Text and/or uploads (up to 9 pictures and one voice clip), up to 3 tags. */
    private static JsonElement add(Req r) {
        Store st = r.store;
        Store.User me = r.me();
        Store.Post p = new Store.Post();
        p.text = r.str("text", "").trim();
        int pictures = 0;
        int voices = 0;
        for (String id : r.list("mediafiles")) {
            UserRoutes.upload(st, id, -1);
            int type = st.uploads.get(id).type;
            if (type == 0) pictures++; else voices++;
            p.media.add(id);
        }
        if (pictures > MAX_PICTURES || voices > 1) throw StubServer.fail(400002, "too many media files");
        if (p.text.isEmpty() && p.media.isEmpty()) throw StubServer.fail(400001, "empty post");
        p.tags = r.list("tags");
        if (p.tags.size() > MAX_TAGS) throw StubServer.fail(400002, "too many tags");
        p.id = st.newId();
        p.userId = me.id;
        st.posts.put(p.id, p);
        return st.post(p, me);
    }

    /**
     * type hot / new / follow / people (id = a user) / mine; tag filters; paged as {@link #page} says.
     */
    private static JsonElement list(Req r) {
        Store st = r.store;
        Store.User viewer = r.user();
        String type = r.str("type", "new");
        String tag = r.str("tag", "");
        String userId = r.str("id", "");
        if (type.equals("mine")) userId = r.me().id;
        if (type.equals("follow")) r.me();
        List<Store.Post> list = new ArrayList<>();
        for (Store.Post p : st.posts.values()) {
            if (!tag.isEmpty() && !p.tags.contains(tag)) continue;
            if (type.equals("follow") && !viewer.follows.contains(p.userId)) continue;
            if ((type.equals("people") || type.equals("mine")) && !p.userId.equals(userId)) continue;
            Store.User author = st.users.get(p.userId);
            if (viewer != null && author != null && st.blocked(viewer, author)) continue;
            list.add(p);
        }
        list.sort(Comparator.comparingLong((Store.Post p) -> -Long.parseLong(p.id)));
        if (type.equals("hot")) {
            list.sort(Comparator.comparingInt((Store.Post p) -> -(p.likes.size() + st.commentCount(p))));
        }
        int limit = r.num("limit", 12);
        return page(st, viewer, list, r.str("cursor", ""), r.num("direction", 1) < 0, limit > 0 ? limit : 12);
    }

    /**
     * The cursor is "newest post id the client holds_offset of its next page". A refresh (direction
     * -1) with a cursor gives only the posts newer than that id, which the client puts on top; without
     * one it gives the first page. A next page continues at the offset, moved on by the posts added on top.
     */
    private static JsonObject page(Store st, Store.User viewer, List<Store.Post> list, String cursor, boolean refresh, int limit) {
        long newest = 0;
        int offset = 0;
        String[] c = cursor.split("_");
        if (!cursor.isEmpty()) {
            try {
                newest = Long.parseLong(c[0]);
                offset = Integer.parseInt(c[1]);
            } catch (RuntimeException e) {
                throw StubServer.fail(400002, "bad cursor");
            }
        }
        List<Store.Post> picked = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Store.Post p = list.get(i);
            if (refresh && cursor.isEmpty() ? i < limit
                    : refresh ? Long.parseLong(p.id) > newest : i >= offset && i < offset + limit) {
                picked.add(p);
            }
        }
        offset = (refresh && cursor.isEmpty() ? 0 : offset) + picked.size();
        JsonArray data = new JsonArray();
        for (Store.Post p : picked) data.add(st.post(p, viewer));
        for (Store.Post p : list) newest = Math.max(newest, Long.parseLong(p.id));
        JsonObject o = new JsonObject();
        o.addProperty("cursor", newest + "_" + offset);
        o.addProperty("refreshlist", offset < list.size() ? 1 : 0);
        o.add("data", data);
        return o;
    }

    /** A comment on a post (type "post") or a reply to a comment (type "comment"), with text or a voice clip. */
    private static JsonElement addComment(Req r) {
        Store st = r.store;
        Store.User me = r.me();
        Store.Comment c = new Store.Comment();
        String type = r.need("type");
        String id = r.need("id");
        if (type.equals("comment")) {
            Store.Comment parent = comment(st, id);
            c.postId = parent.postId;
            c.parentId = parent.id;
        } else if (type.equals("post")) {
            if (!st.posts.containsKey(id)) throw StubServer.fail(404001, "no post");
            c.postId = id;
        } else {
            throw StubServer.fail(400002, "bad type " + type);
        }
        Store.User author = st.users.get(st.posts.get(c.postId).userId);
        if (author != null && st.blocked(me, author)) throw StubServer.fail(400702, "blacklisted");
        c.text = r.str("text", "").trim();
        for (String m : r.list("mediafiles")) c.media.add(UserRoutes.upload(st, m, -1));
        if (c.text.isEmpty() && c.media.isEmpty()) throw StubServer.fail(400001, "empty comment");
        c.id = st.newId();
        c.userId = me.id;
        st.comments.put(c.id, c);
        return st.moment(c, me);
    }

    /** Comments of a post (type "post"), newest or most liked first (sort "hot"), 20 a page. */
    private static JsonElement comments(Req r) {
        Store st = r.store;
        Store.User viewer = r.user();
        String id = r.need("id");
        String type = r.str("type", "post");
        String postId = type.equals("comment") ? comment(st, id).postId : id;
        if (!st.posts.containsKey(postId)) throw StubServer.fail(404001, "no post");
        List<Store.Comment> list = new ArrayList<>();
        for (Store.Comment c : st.comments.values()) {
            if (c.postId.equals(postId) && (!type.equals("comment") || id.equals(c.parentId))) list.add(c);
        }
        list.sort(Comparator.comparingLong((Store.Comment c) -> -Long.parseLong(c.id)));
        if ("hot".equals(r.str("sort"))) list.sort(Comparator.comparingInt((Store.Comment c) -> -c.likes.size()));
        List<JsonObject> out = new ArrayList<>();
        for (Store.Comment c : list) out.add(st.moment(c, viewer));
        return Store.pageResult(out, r.num("page", 1), 20);
    }
}
