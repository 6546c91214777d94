// Part of the stand-in for the app's server (stubs/server): the account paths. Logging in,
// registering and resetting a password with SMS codes (the SMS service is a plain stand-in
// inside Store that writes the code to the log), feedback, and the technician and shop
// registration pages of the "join us" tab.
package server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

class AccountApi implements StubServer.Api {
    private final StubServer server;
    private final Store store;

    AccountApi(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    @Override
    public Object handle(String path, StubServer.Req req) {
        if (path.equals("login.html")) {
            return login(req);
        } else if (path.equals("register.html")) {
            store.sendCode("register", phone(req));
            return StubServer.ok();
        } else if (path.equals("forgetPassword.html")) {
            String phone = phone(req);
            if (!store.users.containsKey(phone)) {
                throw new StubServer.Bad(404, "该手机号未注册");
            }
            store.sendCode("reset", phone);
            return StubServer.ok();
        } else if (path.equals("submitRegisterInfo.html")) {
            return submitRegisterInfo(req);
        } else if (path.equals("userFeedback.html")) {
            JsonObject user = store.auth(req);
            String content = req.get("content");
            if (content.isEmpty()) {
                throw new StubServer.Bad(400, "反馈内容不能为空");
            }
            String phone = Store.s(user, "phone");
            if (!store.feedback.containsKey(phone)) {
                store.feedback.put(phone, new ArrayList<String>());
            }
            store.feedback.get(phone).add(content);
            return StubServer.ok();
        } else if (path.equals("artificerRegister.html")) {
            return joinPage(req, "artificer");
        } else if (path.equals("shopRegister.html")) {
            return joinPage(req, "shop");
        }
        return null;
    }

    private static String phone(StubServer.Req req) {
        String phone = req.get("phone");
        if (!phone.matches("1\\d{10}")) {
            throw new StubServer.Bad(400, "手机号码格式错误(11位手机号码)");
        }
        return phone;
    }

    private JsonObject login(StubServer.Req req) {
        String phone = req.get("phone");
        if (phone.isEmpty() || req.get("password").isEmpty()) {
            throw new StubServer.Bad(400, "请输入手机号和密码");
        }
        JsonObject user = store.users.get(phone);
        if (user == null || !Store.s(user, "password").equals(req.get("password"))) {
            throw new StubServer.Bad(403, "用户名或密码错误");
        }
        JsonObject reply = StubServer.ok();
        reply.addProperty("phone", phone);
        reply.addProperty("name", store.nameOf(user));
        reply.addProperty("icon", store.iconOf(user));
        return reply;
    }

    /** Registers a new phone with its register code, or sets a known phone's new password with its reset code. */
    private JsonObject submitRegisterInfo(StubServer.Req req) {
        String phone = phone(req);
        String password = req.need("password");
        String code = req.need("register_code");
        if (password.length() < 6 || password.length() > 15) {
            throw new StubServer.Bad(400, "密码格式错误(6-15位)");
        }
        JsonObject user = store.users.get(phone);
        if (user == null) {
            if (!store.useCode("register", phone, code)) {
                throw new StubServer.Bad(400, "验证码错误或已过期");
            }
            user = new JsonObject();
            user.addProperty("phone", phone);
            user.addProperty("password", password);
            user.addProperty("name", "");
            store.users.put(phone, user);
        } else if (store.useCode("reset", phone, code)) {
            user.addProperty("password", password);
        } else if (store.smsCodes.containsKey("reset:" + phone)) {
            throw new StubServer.Bad(400, "验证码错误或已过期");
        } else {
            throw new StubServer.Bad(409, "该手机号已注册");
        }
        return StubServer.ok();
    }

    /**
     * The registration page of a technician or a shop for the logged-in user: a form, which
     * posts back to the same page with the token; then the application it recorded.
     */
    private StubServer.Page joinPage(StubServer.Req req, String type) {
        JsonObject user = store.auth(req);
        String phone = Store.s(user, "phone");
        String title = type.equals("artificer") ? "技师注册" : "商家注册";
        String key = type + ":" + phone;
        if (!req.get("name").isEmpty()) {
            JsonObject application = new JsonObject();
            application.addProperty("name", req.get("name"));
            application.addProperty("kind", req.get("kind"));
            application.addProperty("address", req.need("address"));
            application.addProperty("time", Store.now());
            store.applications.put(key, application);
        }
        JsonObject application = store.applications.get(key);
        if (application != null) {
            return new StubServer.Page(200, title, "<p>申请已提交，等待审核。</p>"
                    + "<p>手机号：" + phone + "</p><p>名称：" + StubServer.html(Store.s(application, "name"))
                    + "</p><p>" + (type.equals("artificer") ? "擅长项目：" : "品牌：")
                    + StubServer.html(Store.s(application, "kind")) + "</p><p>地址：" + StubServer.html(Store.s(application, "address"))
                    + "</p><p>提交时间：" + Store.s(application, "time") + "</p>");
        }
        List<String> kinds = type.equals("artificer") ? store.categories : store.brands;
        StringBuilder options = new StringBuilder();
        for (String kind : kinds) {
            options.append("<option>").append(StubServer.html(kind)).append("</option>");
        }
        String path = type.equals("artificer") ? "artificerRegister.html" : "shopRegister.html";
        return new StubServer.Page(200, title, "<form method=\"post\" action=\"" + server.baseUrl + "/beauty/" + path + "\">"
                + "<input type=\"hidden\" name=\"token\" value=\"" + StubServer.encrypt(req.token.toString()) + "\">"
                + "<p>手机号：" + phone + "</p>"
                + "<p>" + (type.equals("artificer") ? "姓名" : "店名") + "：<input name=\"name\"></p>"
                + "<p>" + (type.equals("artificer") ? "擅长项目" : "品牌") + "：<select name=\"kind\">" + options + "</select></p>"
                + "<p>" + (type.equals("artificer") ? "服务区域" : "门店地址") + "：<input name=\"address\"></p>"
                + "<p><button type=\"submit\">提交申请</button></p></form>");
    }
}
