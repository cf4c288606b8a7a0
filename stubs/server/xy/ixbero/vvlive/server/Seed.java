/*
 * Stand-in for the app's backend: the fixed data it serves (seed.json beside this file): gift list,
 * room types, talent categories, report reasons, banners, post tags, room notices, VIP levels,
 * coupon templates, activity codes, a few seed users with talents, and the default city (the server's
 * configured location, answered to IP location lookups).
 * Looked up as the class-path resource server/xy/ixbero/vvlive/server/seed.json, else the file named by
 * -Dvvlive.server.seed, else stubs/server/xy/ixbero/vvlive/server/seed.json under the working
 * directory or one of its parents.
 */
package server.xy.ixbero.vvlive.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Seed {

    static final String PATH = "stubs/server/xy/ixbero/vvlive/server/seed.json";

    final JsonObject root;
    final List<Integer> vipLevels = new ArrayList<>();

    private Seed(JsonObject root) {
        this.root = root;
        for (JsonElement e : root.getAsJsonArray("vipLevels")) vipLevels.add(e.getAsInt());
    }

    static Seed load() throws IOException {
        InputStream in = Seed.class.getResourceAsStream("seed.json");
        if (in == null) {
            String prop = System.getProperty("vvlive.server.seed");
            File file = prop != null ? new File(prop) : null;
            File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
            while (file == null && dir != null) {
                File f = new File(dir, PATH);
                if (f.isFile()) file = f;
                dir = dir.getParentFile();
            }
            if (file == null) throw new IOException("seed.json not found (class path, -Dvvlive.server.seed, " + PATH + ")");
            in = new FileInputStream(file);
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Seed(new JsonParser().parse(reader).getAsJsonObject());
        }
    }

    JsonArray list(String name) {
        return root.getAsJsonArray(name);
    }

    JsonObject find(String list, String key, String value) {
        if (value == null) return null;
        for (JsonElement e : list(list)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && value.equals(o.get(key).getAsString())) return o;
        }
        return null;
    }

    JsonObject category(String id) {
        return find("categories", "id", id);
    }

    String categoryName(String id) {
        JsonObject c = category(id);
        return c == null ? "" : c.get("name").getAsString();
    }

    JsonObject gift(String id) {
        return find("gifts", "id", id);
    }

    int integer(String name, int def) {
        return root.has(name) ? root.get(name).getAsInt() : def;
    }

    /** Seed users (with md5 passwords, as the app sends them) and their talents. */
    void populate(Store store) {
        for (JsonElement e : list("users")) {
            JsonObject o = e.getAsJsonObject();
            Store.User u = new Store.User();
            u.id = o.get("id").getAsString();
            u.displayId = u.id;
            u.nickname = o.get("nickname").getAsString();
            u.gender = o.get("gender").getAsInt();
            u.head = "/static/avatar/" + u.id + ".png";
            if (o.has("phone")) u.phone = o.get("phone").getAsString();
            if (o.has("password")) u.password = Store.digest("MD5", o.get("password").getAsString());
            if (o.has("tagline")) u.tagline = o.get("tagline").getAsString();
            if (o.has("birthday")) u.birthday = o.get("birthday").getAsString();
            if (o.has("age")) u.age = o.get("age").getAsInt();
            if (o.has("balance")) u.balance = o.get("balance").getAsLong();
            if (o.has("diamonds")) u.diamonds = o.get("diamonds").getAsLong();
            store.users.put(u.id, u);
            if (!u.phone.isEmpty()) {
                for (JsonElement key : list("newUserCoupons")) TradeRoutes.grantCoupon(store, u, key.getAsString());
            }
            if (o.has("talents")) {
                for (JsonElement t : o.getAsJsonArray("talents")) {
                    JsonObject to = t.getAsJsonObject();
                    Store.Service s = new Store.Service();
                    s.id = store.newId();
                    s.userId = u.id;
                    s.typeId = to.get("type").getAsString();
                    s.price = to.has("price") ? to.get("price").getAsInt() : defaultPrice(s.typeId);
                    s.introduction = to.has("introduction") ? to.get("introduction").getAsString() : "";
                    s.covers.add("/static/cover/" + s.id + ".png");
                    if (to.has("tags")) {
                        for (JsonElement tag : to.getAsJsonArray("tags")) s.tags.add(tag.getAsString());
                    }
                    s.level = to.has("level") ? to.get("level").getAsString() : "";
                    store.services.put(s.id, s);
                }
            }
        }
    }

    int defaultPrice(String typeId) {
        JsonObject c = category(typeId);
        return c != null && c.has("price") ? c.get("price").getAsInt() : 1000;
    }

    /** The effect package of a gift: manifest.json, VERSION (= effectsuuid), preview.png and effect.json (an empty one-second Lottie). */
    static byte[] giftEffects(Seed seed, String id) {
        JsonObject gift = seed.gift(id);
        if (gift == null) return null;
        JsonObject manifest = new JsonObject();
        manifest.addProperty("id", id);
        manifest.addProperty("name", gift.get("name").getAsString());
        manifest.addProperty("preview", "preview.png");
        manifest.addProperty("hardware", 0);
        manifest.add("anim", StubServer.GSON.fromJson("[{\"effect\": \"effect.json\"}]", JsonArray.class));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, "manifest.json", StubServer.GSON.toJson(manifest).getBytes(StandardCharsets.UTF_8));
            put(zip, "VERSION", gift.get("effectsuuid").getAsString().getBytes(StandardCharsets.UTF_8));
            put(zip, "preview.png", StubServer.png(id.hashCode()));
            put(zip, "effect.json", "{\"v\":\"5.1.13\",\"fr\":30,\"ip\":0,\"op\":30,\"w\":100,\"h\":100,\"layers\":[]}".getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }
}
