// Part of the stand-in for the app's server (stubs/server): a small working replacement of the
// server that the app calls under /beauty/, run in the same JVM by the tests and by the start.
// This file holds the HTTP side: start and stop, routing, request parameters, paging, JSON and
// HTML replies, the AES token of the WebView pages, and the images it serves.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class StubServer {
    /** The key the app encrypts its WebView posts with (untils.AES, "YOUR_AES_KEY"). */
    static final String AES_KEY = "YOUR_AES_KEY";
    /** The pages posted by the app's WebViews with an AES "token=" body; they answer HTML. */
    static final List<String> TOKEN_PAGES = Arrays.asList("topView.html", "discountContentInfo.html",
            "userGiftInfo.html", "artificerRegister.html", "shopRegister.html", "shopProjectOrder.html",
            "artificerProjectOrder.html");

    private static StubServer running;

    final String baseUrl;
    final Store store;
    final HomeApi home;
    private final Api[] apis;
    private final HttpServer http;
    private final Thread keeper;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, byte[]> placeholderCache = new HashMap<String, byte[]>();

    // ---- the API for tests and for the start ----

    /**
     * Starts the server at baseUrl (for example "http://127.0.0.1:6060", the app's server_url).
     * When it already runs, the running one is answered.
     */
    public static synchronized StubServer start(String baseUrl) throws IOException {
        if (running != null && running.keeper.isAlive()) {
            return running;
        }
        running = new StubServer(baseUrl);
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.keeper.interrupt();
            try {
                running.keeper.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            running = null;
        }
    }

    /** Reloads the seed data: users' changes, SMS codes and uploaded images are dropped. */
    public static synchronized void reset() {
        if (running != null) {
            synchronized (running.store) {
                running.store.load();
            }
        }
    }

    /** The last SMS code sent to the phone (register.html or forgetPassword.html), or null. */
    public static String lastSmsCode(String phone) {
        Store store = runningStore();
        synchronized (store) {
            return store.lastSms.get(phone);
        }
    }

    /** For tests only: what the billing service would do once an order is paid. */
    public static boolean markPaid(String orderId) {
        Store store = runningStore();
        synchronized (store) {
            JsonObject order = store.orders.get(orderId);
            if (order == null) {
                return false;
            }
            order.addProperty("paid", true);
            return true;
        }
    }

    /** The feedback texts the user sent through userFeedback.html. */
    public static List<String> feedback(String phone) {
        Store store = runningStore();
        synchronized (store) {
            List<String> list = store.feedback.get(phone);
            return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
        }
    }

    private static synchronized Store runningStore() {
        if (running == null) {
            throw new IllegalStateException("the stub server is not running");
        }
        return running.store;
    }

    // ---- the server ----

    private StubServer(String baseUrl) throws IOException {
        URI uri = URI.create(baseUrl);
        this.baseUrl = uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort();
        store = new Store(this.baseUrl);
        home = new HomeApi(this);
        apis = new Api[] { new AccountApi(this), home, new OrderApi(this), new CommunityApi(this) };
        // A server started by another class loader (Robolectric's sandbox, say) in this JVM holds
        // the port through a thread of this name: stop it first.
        String name = "stub-server " + this.baseUrl;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (name.equals(t.getName())) {
                t.interrupt();
                try {
                    t.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        http = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        final ExecutorService pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server worker");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(pool);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.start();
        keeper = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Thread.sleep(60000);
                    }
                } catch (InterruptedException e) {
                    http.stop(0);
                    pool.shutdownNow();
                }
            }
        }, name);
        keeper.setDaemon(true);
        keeper.start();
        System.out.println("Stub server listening at " + this.baseUrl + "/beauty/");
    }

    private void serve(HttpExchange exchange) throws IOException {
        int code = 200;
        String type = "application/json;charset=UTF-8";
        byte[] out;
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            if (path.startsWith("/beauty/img/")) {
                out = image(path.substring("/beauty/img/".length()));
                if (out == null) {
                    code = 404;
                    out = new byte[0];
                }
                type = out.length > 2 && (out[0] & 0xff) == 0xff && (out[1] & 0xff) == 0xd8 ? "image/jpeg" : "image/png";
            } else {
                String name = path.startsWith("/beauty/") ? path.substring("/beauty/".length()) : path;
                boolean page = TOKEN_PAGES.contains(name);
                Object reply;
                try {
                    Req req = new Req(exchange.getRequestURI().getRawQuery(), new String(body, "UTF-8"));
                    synchronized (store) {
                        if (page) {
                            req.token = decrypt(req.raw);
                        }
                        reply = route(name, req);
                    }
                    if (reply == null) {
                        throw new Bad(404, "没有这个接口: " + name);
                    }
                } catch (Bad bad) {
                    reply = page ? new Page(bad.code, "出错了", "<p>" + html(bad.getMessage()) + "</p>") : fail(bad.getMessage());
                }
                if (reply instanceof Page) {
                    code = ((Page) reply).code;
                    type = "text/html;charset=UTF-8";
                    out = ((Page) reply).text().getBytes("UTF-8");
                } else {
                    out = ascii(gson.toJson((JsonElement) reply)).getBytes("UTF-8");
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            out = ascii(gson.toJson(fail("服务器错误"))).getBytes("UTF-8");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private Object route(String name, Req req) {
        for (Api api : apis) {
            Object reply = api.handle(name, req);
            if (reply != null) {
                return reply;
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    // ---- requests ----

    /** One area of paths: answers a JsonObject, a Page, or null when the path is not its own. */
    interface Api {
        Object handle(String path, Req req);
    }

    /** A failed request: the reason goes back as "0" + reason, or as an HTML page with the code. */
    static class Bad extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Bad(int code, String reason) {
            super(reason);
            this.code = code;
        }
    }

    /** The parameters of a request: the form body and the query, or the decrypted token. */
    static class Req {
        final Map<String, String> params = new LinkedHashMap<String, String>();
        final String raw;
        JsonObject token;

        Req(String query, String body) {
            raw = body.isEmpty() && query != null ? query : body;
            parse(query);
            parse(body);
        }

        private void parse(String form) {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                } catch (IllegalArgumentException e) {
                    throw new Bad(400, "参数格式错误");
                }
            }
        }

        /** The value, trimmed, "" when absent. The token's fields come first. */
        String get(String key) {
            if (token != null && token.has(key) && !token.get(key).isJsonNull()) {
                return token.get(key).getAsString().trim();
            }
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }

        /** A required value. */
        String need(String key) {
            String v = get(key);
            if (v.isEmpty()) {
                throw new Bad(400, "缺少参数 " + key);
            }
            return v;
        }

        int number(String key) {
            try {
                return Integer.parseInt(need(key));
            } catch (NumberFormatException e) {
                throw new Bad(400, "参数 " + key + " 不是数字");
            }
        }
    }

    // ---- replies ----

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("status", "1");
        return o;
    }

    static JsonObject ok(JsonElement data) {
        JsonObject o = ok();
        o.add("data", data);
        return o;
    }

    static JsonObject fail(String reason) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "0");
        o.addProperty("reason", reason);
        return o;
    }

    /**
     * JSON with every non-ASCII character written as a JSON unicode escape, so that a client
     * that decodes the reply with its platform's default charset still reads the Chinese right.
     */
    static String ascii(String json) {
        StringBuilder out = new StringBuilder(json.length());
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c < 0x80) {
                out.append(c);
            } else {
                out.append(String.format("\\u%04x", (int) c));
            }
        }
        return out.toString();
    }

    /** The rows of page "page" (from 0) of "total" rows each. */
    static JsonArray page(List<JsonObject> rows, Req req) {
        int page = req.number("page");
        int total = req.number("total");
        if (page < 0 || total <= 0) {
            throw new Bad(400, "分页参数错误");
        }
        JsonArray out = new JsonArray();
        for (int i = page * total; i < rows.size() && i < (page + 1) * total; i++) {
            out.add(rows.get(i));
        }
        return out;
    }

    /** An HTML page of the WebView posts. */
    static class Page {
        final int code;
        final String title;
        final String body;

        Page(int code, String title, String body) {
            this.code = code;
            this.title = title;
            this.body = body;
        }

        String text() {
            return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\">"
                    + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                    + "<title>" + html(title) + "</title></head><body style=\"font-family:sans-serif;padding:12px\">"
                    + "<h2>" + html(title) + "</h2>" + body + "</body></html>";
        }
    }

    static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- the AES token ----

    /**
     * The JSON inside the "token=" body. The app does not URL-encode it, so a '+' may arrive as
     * it is or as a space; "%xx" escapes are undone when present.
     */
    static JsonObject decrypt(String body) {
        String token = null;
        for (String pair : body.split("&")) {
            if (pair.startsWith("token=")) {
                token = pair.substring("token=".length());
            }
        }
        if (token == null || token.isEmpty()) {
            throw new Bad(400, "缺少 token");
        }
        token = percentDecode(token.replace(' ', '+')).replaceAll("\\s", "");
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey());
            String json = new String(cipher.doFinal(Base64.getDecoder().decode(token)), "UTF-8");
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (Exception e) {
            throw new Bad(400, "无效的请求：token 无法解密");
        }
    }

    /** The same scheme as the app's untils.AES.encryptAES: for the tests and checks. */
    public static String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey());
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static SecretKeySpec aesKey() throws Exception {
        return new SecretKeySpec(MessageDigest.getInstance("MD5").digest(AES_KEY.getBytes("UTF-8")), "AES");
    }

    private static String percentDecode(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9A-Fa-f]{2}")) {
                out.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    // ---- images ----

    /** An uploaded image as stored, or a placeholder PNG generated for the name. */
    private byte[] image(String file) throws IOException {
        String name = file.endsWith(".png") ? file.substring(0, file.length() - 4) : file;
        synchronized (store) {
            byte[] upload = store.uploads.get(name);
            if (upload != null) {
                return upload;
            }
        }
        if (!name.matches("[a-z]+(-[0-9A-Za-z]+)*") || name.startsWith("up")) {
            return null;
        }
        synchronized (placeholderCache) {
            byte[] png = placeholderCache.get(name);
            if (png == null) {
                png = placeholderPng(name);
                placeholderCache.put(name, png);
            }
            return png;
        }
    }

    /** The width of a placeholder image: small squares for faces, wide for banners. */
    static int placeholderWidth(String name) {
        String kind = name.split("-")[0];
        if (kind.equals("user") || kind.equals("face") || kind.equals("artificer")) {
            return 120;
        }
        return kind.equals("banner") ? 640 : 320;
    }

    /** A solid-colour PNG: the hue tells the kind (the part before "-"), the shade the name. */
    private static byte[] placeholderPng(String name) throws IOException {
        String kind = name.split("-")[0];
        int width = placeholderWidth(name);
        int height = width == 120 ? 120 : width == 640 ? 280 : 240;
        float hue = (Math.abs(kind.hashCode()) % 12) / 12f + (Math.abs(name.hashCode()) % 7) / 100f;
        float brightness = 0.70f + (Math.abs(name.hashCode()) % 5) * 0.05f;
        int rgb = Color.HSBtoRGB(hue, 0.45f, brightness);
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
