// Part of the stand-in for the app's server (stubs/server): booking, orders and the user's
// lists. The order pages posted with an AES token record the order (payment is a billing
// service: its stand-in answers unpaid, and only StubServer.markPaid, a test's own call, marks
// an order paid), the order list and its status moves, order comments with images, coupons,
// gifts and the gift page, and the collected technicians, shops and projects.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class OrderApi implements StubServer.Api {
    private final Store store;
    private final HomeApi home;

    OrderApi(StubServer server) {
        this.store = server.store;
        this.home = server.home;
    }

    @Override
    public Object handle(String path, StubServer.Req req) {
        if (path.equals("userOrderList.html")) {
            return orders(req);
        } else if (path.equals("orderFinish.html")) {
            JsonObject order = order(store.auth(req), req);
            if (!Store.s(order, "status").equals("1")) {
                throw new StubServer.Bad(409, "该订单不在进行中，不能确认完成");
            }
            order.addProperty("status", "2");
            return StubServer.ok();
        } else if (path.equals("submitOrderComment.html")) {
            return comment(req);
        } else if (path.equals("userCouponList.html") || path.equals("usableCouponList.html")) {
            String phone = Store.s(store.auth(req), "phone");
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonObject c : store.coupons) {
                String status = couponStatus(c);
                if (Store.s(c, "phone").equals(phone) && (path.startsWith("user") || status.equals("0"))) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", Store.s(c, "id"));
                    o.addProperty("price", Store.s(c, "price"));
                    o.addProperty("time", Store.s(c, "time"));
                    o.addProperty("status", status);
                    rows.add(o);
                }
            }
            return StubServer.ok(StubServer.page(rows, req));
        } else if (path.equals("userGiftList.html")) {
            String phone = Store.s(store.auth(req), "phone");
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonObject g : store.gifts) {
                if (Store.s(g, "phone").equals(phone)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", Store.s(g, "id"));
                    o.addProperty("name", Store.s(g, "name"));
                    o.addProperty("time", Store.s(g, "time"));
                    o.addProperty("status", expired(g) ? "1" : "0");
                    rows.add(o);
                }
            }
            return StubServer.ok(StubServer.page(rows, req));
        } else if (path.equals("userGiftInfo.html")) {
            String phone = Store.s(store.auth(req), "phone");
            for (JsonObject g : store.gifts) {
                if (Store.s(g, "id").equals(req.need("gift_id")) && Store.s(g, "phone").equals(phone)) {
                    return new StubServer.Page(200, Store.s(g, "name"), "<img style=\"width:100%\" src=\""
                            + store.imageUrl("gift-" + Store.s(g, "id")) + "\"><p>" + StubServer.html(Store.s(g, "detail"))
                            + "</p><p>截止时间：" + Store.s(g, "time") + "</p><p>状态：" + (expired(g) ? "已过期" : "未过期") + "</p>");
                }
            }
            throw new StubServer.Bad(404, "礼品不存在");
        } else if (path.equals("shopProjectOrder.html") || path.equals("artificerProjectOrder.html")) {
            return placeOrder(req, path.startsWith("shop"));
        } else if (path.equals("userArtificerList.html") || path.equals("userShopList.html") || path.equals("userProjectList.html")) {
            return collected(path, req);
        }
        return null;
    }

    /** "0" unused, "1" used, "2" expired. */
    private static String couponStatus(JsonObject c) {
        return c.has("used") && c.get("used").getAsBoolean() ? "1" : expired(c) ? "2" : "0";
    }

    private static boolean expired(JsonObject row) {
        return Store.s(row, "time").compareTo(Store.day(0)) < 0;
    }

    /** The user's order named by order_id. */
    private JsonObject order(JsonObject user, StubServer.Req req) {
        JsonObject order = store.orders.get(req.need("order_id"));
        if (order == null || !Store.s(order, "phone").equals(Store.s(user, "phone"))) {
            throw new StubServer.Bad(404, "订单不存在");
        }
        return order;
    }

    /** type "1" all, "2" in progress (status 1), "3" waiting for a comment (status 2); newest first. */
    private JsonObject orders(StubServer.Req req) {
        String phone = Store.s(store.auth(req), "phone");
        String type = req.need("type");
        if (!type.matches("[123]")) {
            throw new StubServer.Bad(400, "类型参数错误");
        }
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject o : store.orders.values()) {
            String status = Store.s(o, "status");
            if (Store.s(o, "phone").equals(phone)
                    && (type.equals("1") || (type.equals("2") && status.equals("1")) || (type.equals("3") && status.equals("2")))) {
                JsonObject p = store.projects.get(Store.s(o, "project_id"));
                JsonObject row = new JsonObject();
                row.addProperty("order_id", Store.s(o, "order_id"));
                row.addProperty("name", Store.s(p, "name"));
                row.addProperty("total_price", Store.s(o, "total_price"));
                row.addProperty("order_status", status);
                row.add("cover_image", store.placeholder("project-" + Store.s(p, "id")));
                row.addProperty("project_id", Store.s(p, "id"));
                row.addProperty("order_time", Store.s(o, "order_time"));
                row.addProperty("paid", o.has("paid") && o.get("paid").getAsBoolean() ? "1" : "0");
                rows.add(0, row);
            }
        }
        return StubServer.ok(StubServer.page(rows, req));
    }

    /** A comment on an order waiting for one: it goes to the order's shop or technician, and the order is done. */
    private JsonObject comment(StubServer.Req req) {
        JsonObject user = store.auth(req);
        JsonObject order = order(user, req);
        int type = req.number("comment_type");
        if (type < 1 || type > 3) {
            throw new StubServer.Bad(400, "请选择评价");
        }
        String content = req.need("comment_content");
        String status = Store.s(order, "status");
        if (!status.equals("2")) {
            throw new StubServer.Bad(409, status.equals("1") ? "订单尚未完成，不能评价" : "该订单已评价");
        }
        JsonObject c = new JsonObject();
        c.addProperty("id", "c" + (store.nextId++));
        c.addProperty("target", Store.s(order, order.has("shop_id") ? "shop_id" : "artificer_id"));
        c.addProperty("phone", Store.s(user, "phone"));
        c.addProperty("type", String.valueOf(type));
        c.addProperty("title", req.get("title"));
        c.addProperty("content", content);
        c.addProperty("time", Store.now());
        c.addProperty("order_id", Store.s(order, "order_id"));
        c.add("show_image", store.saveImages(req.get("comment_image")));
        store.comments.add(c);
        order.addProperty("status", "3");
        return StubServer.ok();
    }

    /**
     * The order of the pay page: the user's project at a shop, or a technician's at an address,
     * at a free future time, with a usable coupon, for the price less the coupon. It is recorded
     * in progress and unpaid.
     */
    private StubServer.Page placeOrder(StubServer.Req req, boolean atShop) {
        JsonObject user = store.auth(req);
        JsonObject p = home.project(req.need("project_id"));
        String owner = atShop ? "shop_id" : "artificer_id";
        if (!p.has(owner) || !Store.s(p, owner).equals(req.need(owner))) {
            throw new StubServer.Bad(400, atShop ? "门店与项目不符" : "技师与项目不符");
        }
        String time = req.need("order_time");
        Date when;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            format.setLenient(false);
            when = format.parse(time);
            time = format.format(when);
        } catch (ParseException e) {
            throw new StubServer.Bad(400, "预约时间格式错误");
        }
        if (when.before(new Date())) {
            throw new StubServer.Bad(409, "预约时间已过");
        }
        if (!atShop && home.booked(Store.s(p, owner), time.substring(0, 13))) {
            throw new StubServer.Bad(409, "该时间段已被预约");
        }
        String address = atShop ? Store.s(home.owner(p), "address") : req.need("service_address");
        JsonObject coupon = null;
        if (!req.get("coupon_id").isEmpty()) {
            for (JsonObject c : store.coupons) {
                if (Store.s(c, "id").equals(req.get("coupon_id")) && Store.s(c, "phone").equals(Store.s(user, "phone"))) {
                    coupon = c;
                }
            }
            if (coupon == null || !couponStatus(coupon).equals("0")) {
                throw new StubServer.Bad(409, "优惠券不可用");
            }
        }
        double total = Math.max(0, Store.num(p, "present_price") - (coupon == null ? 0 : Store.num(coupon, "price")));
        double sent;
        try {
            sent = Double.parseDouble(req.need("total_price"));
        } catch (NumberFormatException e) {
            sent = -1;
        }
        if (Math.abs(sent - total) > 0.005) {
            throw new StubServer.Bad(409, "订单金额不符，应付 ￥" + price(total));
        }
        int id = 100001;
        while (store.orders.containsKey(String.valueOf(id))) {
            id++;
        }
        JsonObject order = new JsonObject();
        order.addProperty("order_id", String.valueOf(id));
        order.addProperty("phone", Store.s(user, "phone"));
        order.addProperty("project_id", Store.s(p, "id"));
        order.addProperty(owner, Store.s(p, owner));
        order.addProperty("order_time", time);
        order.addProperty("service_address", address);
        order.addProperty("coupon_id", coupon == null ? "" : Store.s(coupon, "id"));
        order.addProperty("total_price", price(total));
        order.addProperty("pay_type", req.get("pay_type"));
        order.addProperty("status", "1");
        order.addProperty("paid", false);
        store.orders.put(String.valueOf(id), order);
        if (coupon != null) {
            coupon.addProperty("used", true);
        }
        p.addProperty("order_num", (int) Store.num(p, "order_num") + 1);
        return new StubServer.Page(200, "订单已提交", "<p>订单号：" + id + "</p><p>项目：" + StubServer.html(Store.s(p, "name"))
                + "</p><p>" + (atShop ? "门店：" : "技师：") + StubServer.html(Store.s(home.owner(p), "name"))
                + "</p><p>预约时间：" + time + "</p><p>服务地址：" + StubServer.html(address)
                + "</p><p>应付金额：￥" + price(total) + (coupon == null ? "" : "（已使用 ￥" + Store.s(coupon, "price") + " 优惠券）")
                + "</p><p>支付状态：未支付</p><p>支付服务暂不可用，订单已保存，请稍后支付。</p>");
    }

    private static String price(double value) {
        return value == Math.floor(value) ? String.valueOf((long) value) : String.format("%.2f", value);
    }

    /** The technicians, shops or projects the user collected, last collected first. */
    private JsonObject collected(String path, StubServer.Req req) {
        JsonObject user = store.auth(req);
        List<JsonObject> rows = new ArrayList<JsonObject>();
        if (path.equals("userArtificerList.html")) {
            for (JsonElement id : Store.array(user, "collect_artificers")) {
                rows.add(home.artificerRow(store.artificers.get(id.getAsString())));
            }
        } else if (path.equals("userShopList.html")) {
            for (JsonElement id : Store.array(user, "collect_shops")) {
                rows.add(home.shopRow(store.shops.get(id.getAsString())));
            }
        } else {
            for (JsonElement id : Store.array(user, "collect_projects")) {
                JsonObject p = store.projects.get(id.getAsString());
                JsonObject row = home.projectRow(p);
                // Here service_type tells a project ("1") from a discount ("2"); a shop's project also names its shop.
                row.addProperty("service_type", p.has("discount") ? "2" : "1");
                if (p.has("shop_id")) {
                    row.addProperty("type", "shop");
                    row.addProperty("address", Store.s(store.shops.get(Store.s(p, "shop_id")), "address"));
                }
                rows.add(row);
            }
        }
        return StubServer.ok(StubServer.page(rows, req));
    }
}
