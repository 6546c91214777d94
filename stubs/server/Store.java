// Part of the stand-in for the app's server (stubs/server): the state. It loads the seed data
// (stubs/server/seed.json from the working directory, or the file named by the system property
// "stubserver.seed") and keeps in memory everything users do afterwards.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

class Store {
    static final String SEED_PROPERTY = "stubserver.seed";
    static final String SEED_PATH = "stubs/server/seed.json";
    /** Validity of an SMS code. */
    static final long CODE_MILLIS = 10 * 60 * 1000L;

    final String baseUrl;
    List<String> brands, categories;
    List<JsonObject> banners, coupons, gifts, comments, topics, questions;
    Map<String, JsonObject> users, shops, artificers, projects, orders;
    Map<String, List<String>> feedback;
    Map<String, JsonObject> applications;
    Map<String, byte[]> uploads;
    Map<String, String[]> smsCodes;
    Map<String, String> lastSms;
    int nextId;
    private final Random random = new Random();

    Store(String baseUrl) {
        this.baseUrl = baseUrl;
        load();
    }

    /** (Re)loads the seed: every change users made is dropped. */
    void load() {
        JsonObject seed = readSeed();
        brands = strings(seed.getAsJsonArray("brands"));
        categories = strings(seed.getAsJsonArray("categories"));
        banners = rows(seed, "banners");
        coupons = rows(seed, "coupons");
        gifts = rows(seed, "gifts");
        comments = rows(seed, "comments");
        topics = rows(seed, "topics");
        questions = rows(seed, "questions");
        users = byKey(rows(seed, "users"), "phone");
        shops = byKey(rows(seed, "shops"), "id");
        artificers = byKey(rows(seed, "artificers"), "id");
        projects = byKey(rows(seed, "projects"), "id");
        for (JsonObject d : rows(seed, "discounts")) {
            d.addProperty("discount", true);
            projects.put(s(d, "id"), d);
        }
        orders = byKey(rows(seed, "orders"), "order_id");
        feedback = new LinkedHashMap<String, List<String>>();
        applications = new LinkedHashMap<String, JsonObject>();
        uploads = new LinkedHashMap<String, byte[]>();
        smsCodes = new LinkedHashMap<String, String[]>();
        lastSms = new LinkedHashMap<String, String>();
        nextId = 1;
        for (JsonObject o : orders.values()) {
            // "+N HH:mm" in the seed means N days from today at that hour.
            String t = s(o, "order_time");
            if (t.startsWith("+")) {
                String[] parts = t.substring(1).split(" ");
                o.addProperty("order_time", day(Integer.parseInt(parts[0])) + " " + parts[1]);
            }
            JsonObject p = projects.get(s(o, "project_id"));
            String owner = p.has("shop_id") ? "shop_id" : "artificer_id";
            o.addProperty(owner, s(p, owner));
        }
        // Seed rows give a number of images: they become placeholder images.
        for (JsonObject c : comments) {
            c.addProperty("id", "c" + (nextId++));
            c.add("show_image", placeholders("comment-" + s(c, "id").substring(1), (int) num(c, "images")));
        }
        for (JsonObject t : topics) {
            t.add("image_content", placeholders("topic-" + s(t, "id"), (int) num(t, "images")));
            int floor = 1;
            for (JsonElement e : array(t, "replies")) {
                JsonObject r = e.getAsJsonObject();
                r.add("image_content", placeholders("reply-" + s(t, "id") + "-" + floor++, (int) num(r, "images")));
            }
        }
    }

    private static JsonObject readSeed() {
        String path = System.getProperty(SEED_PROPERTY, SEED_PATH);
        try {
            Reader in = new InputStreamReader(new FileInputStream(new File(path)), "UTF-8");
            try {
                return JsonParser.parseReader(in).getAsJsonObject();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the seed data " + new File(path).getAbsolutePath(), e);
        }
    }

    private static List<JsonObject> rows(JsonObject seed, String name) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        if (seed.has(name)) {
            for (JsonElement e : seed.getAsJsonArray(name)) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    private static Map<String, JsonObject> byKey(List<JsonObject> list, String key) {
        Map<String, JsonObject> map = new LinkedHashMap<String, JsonObject>();
        for (JsonObject o : list) {
            map.put(s(o, key), o);
        }
        return map;
    }

    static List<String> strings(JsonArray array) {
        List<String> list = new ArrayList<String>();
        if (array != null) {
            for (JsonElement e : array) {
                list.add(e.getAsString());
            }
        }
        return list;
    }

    /** A field as text, "" when absent or null. */
    static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static double num(JsonObject o, String key) {
        String v = s(o, key);
        return v.isEmpty() ? 0 : Double.parseDouble(v);
    }

    static JsonArray array(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) {
            o.add(key, new JsonArray());
        }
        return o.getAsJsonArray(key);
    }

    // ---- time ----

    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    // ---- users ----

    /** The user named by the request's phone and password, or a failure with its reason. */
    JsonObject auth(StubServer.Req req) {
        String phone = req.get("phone");
        if (phone.isEmpty()) {
            throw new StubServer.Bad(403, "请先登录");
        }
        JsonObject user = users.get(phone);
        if (user == null || !s(user, "password").equals(req.get("password"))) {
            throw new StubServer.Bad(403, "用户名或密码错误");
        }
        return user;
    }

    String iconOf(JsonObject user) {
        return imageUrl("user-" + s(user, "phone"));
    }

    String nameOf(JsonObject user) {
        String name = s(user, "name");
        String phone = s(user, "phone");
        return name.isEmpty() ? "用户" + phone.substring(Math.max(0, phone.length() - 4)) : name;
    }

    /** Fills icon and name of a row written by a user ("phone") or by a seed name ("name"). */
    void author(JsonObject row, JsonObject out) {
        JsonObject user = users.get(s(row, "phone"));
        if (user != null) {
            out.addProperty("icon", iconOf(user));
            out.addProperty("name", nameOf(user));
        } else {
            out.addProperty("icon", imageUrl("face-" + Math.abs(s(row, "name").hashCode())));
            out.addProperty("name", s(row, "name"));
        }
    }

    static String authorKey(JsonObject row) {
        return row.has("phone") ? "phone:" + s(row, "phone") : "name:" + s(row, "name");
    }

    // ---- SMS codes (a plain stand-in for the SMS service: the code goes to the log) ----

    String sendCode(String purpose, String phone) {
        String key = purpose + ":" + phone;
        String[] old = smsCodes.get(key);
        String code;
        if (old != null && Long.parseLong(old[1]) > System.currentTimeMillis()) {
            code = old[0]; // a repeated request gets the same code while it is valid
        } else {
            code = String.format("%06d", random.nextInt(1000000));
        }
        smsCodes.put(key, new String[] { code, String.valueOf(System.currentTimeMillis() + CODE_MILLIS) });
        lastSms.put(phone, code);
        System.out.println("SMS to " + phone + ": " + code);
        return code;
    }

    /** True and the code is used up when it is the valid code of that purpose for that phone. */
    boolean useCode(String purpose, String phone, String code) {
        String[] sent = smsCodes.get(purpose + ":" + phone);
        if (sent == null || !sent[0].equals(code) || Long.parseLong(sent[1]) < System.currentTimeMillis()) {
            return false;
        }
        smsCodes.remove(purpose + ":" + phone);
        return true;
    }

    // ---- images ----

    String imageUrl(String name) {
        return baseUrl + "/beauty/img/" + name + ".png";
    }

    /** {imageUrl, imageWidth} of a placeholder image. */
    JsonObject placeholder(String name) {
        JsonObject o = new JsonObject();
        o.addProperty("imageUrl", imageUrl(name));
        o.addProperty("imageWidth", String.valueOf(StubServer.placeholderWidth(name)));
        return o;
    }

    /** count placeholder images named prefix-1..prefix-count. */
    JsonArray placeholders(String prefix, int count) {
        JsonArray list = new JsonArray();
        for (int i = 1; i <= count; i++) {
            list.add(placeholder(prefix + "-" + i));
        }
        return list;
    }

    /**
     * Decodes the app's image string ("ext,base64" per image, joined by ";"), stores each image
     * and answers their {imageUrl, imageWidth}. An entry "null" (a file the app could not read)
     * is skipped; an entry that is not an image fails.
     */
    JsonArray saveImages(String encoded) {
        JsonArray list = new JsonArray();
        if (encoded == null || encoded.trim().isEmpty()) {
            return list;
        }
        for (String part : encoded.split(";")) {
            part = part.trim();
            if (part.isEmpty() || "null".equals(part) || part.endsWith(",null")) {
                continue;
            }
            int comma = part.indexOf(',');
            BufferedImage image = null;
            byte[] bytes = null;
            try {
                bytes = Base64.getMimeDecoder().decode(part.substring(comma + 1));
                image = ImageIO.read(new ByteArrayInputStream(bytes));
            } catch (IllegalArgumentException e) {
                image = null;
            } catch (IOException e) {
                image = null;
            }
            if (comma < 0 || image == null) {
                throw new StubServer.Bad(400, "图片格式错误");
            }
            String name = "up" + (nextId++);
            uploads.put(name, bytes);
            JsonObject o = new JsonObject();
            o.addProperty("imageUrl", imageUrl(name));
            o.addProperty("imageWidth", String.valueOf(image.getWidth()));
            list.add(o);
        }
        return list;
    }
}
