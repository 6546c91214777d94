// Part of the stand-in for the app's server (stubs/server): home and browsing. Banners, the
// lists of discounts, shops, technicians and projects with their city, sort, brand and category
// filters and paging, project details, free time slots, comments, collecting, and the banner
// and discount description pages. It also builds the object shapes the other areas reuse.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class HomeApi implements StubServer.Api {
    /** The hours of the six time slots of a day. */
    static final int[] HOURS = { 10, 12, 14, 16, 18, 20 };

    private final Store store;

    HomeApi(StubServer server) {
        this.store = server.store;
    }

    @Override
    public Object handle(String path, StubServer.Req req) {
        if (path.equals("top.html")) {
            JsonArray list = new JsonArray();
            for (JsonObject b : store.banners) {
                JsonObject o = new JsonObject();
                o.addProperty("id", Store.s(b, "id"));
                o.add("cover_image", store.placeholder("banner-" + Store.s(b, "id")));
                list.add(o);
            }
            return StubServer.ok(list);
        } else if (path.equals("discountProjectList.html")) {
            return discounts(req);
        } else if (path.equals("shopList.html")) {
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonObject s : store.shops.values()) {
                if (inCity(s, req.get("city"))) {
                    rows.add(shopRow(s));
                }
            }
            return StubServer.ok(StubServer.page(sort(rows, req.need("sort_type"), "price"), req));
        } else if (path.equals("artificerList.html")) {
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonObject a : store.artificers.values()) {
                if (inCity(a, req.get("city"))) {
                    rows.add(artificerRow(a));
                }
            }
            return StubServer.ok(StubServer.page(sort(rows, req.need("sort_type"), "credit_level"), req));
        } else if (path.equals("artificerProjectList.html")) {
            String artificerId = req.get("artificer_id");
            if (!artificerId.isEmpty()) {
                artificer(artificerId);
            }
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonObject p : store.projects.values()) {
                boolean mine = artificerId.isEmpty() ? inCity(owner(p), req.get("city")) : artificerId.equals(Store.s(p, "artificer_id"));
                if (!p.has("discount") && p.has("artificer_id") && mine) {
                    rows.add(projectRow(p));
                }
            }
            return StubServer.ok(StubServer.page(sort(rows, req.need("sort_type"), "present_price"), req));
        } else if (path.equals("shopProjectList.html")) {
            String shopId = Store.s(shop(req.need("shop_id")), "id");
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonObject p : store.projects.values()) {
                if (!p.has("discount") && shopId.equals(Store.s(p, "shop_id"))) {
                    rows.add(projectRow(p));
                }
            }
            return StubServer.ok(StubServer.page(sort(rows, req.need("sort_type"), "present_price"), req));
        } else if (path.equals("brandList.html")) {
            // Every brand whose name holds the keyword, all on the first page that the app asks for.
            List<String> names = new ArrayList<String>();
            for (String brand : store.brands) {
                if (brand.contains(req.get("search_keyword"))) {
                    names.add(brand);
                }
            }
            JsonObject reply = StubServer.ok();
            reply.addProperty("data", join(names));
            return reply;
        } else if (path.equals("categoryList.html")) {
            JsonObject reply = StubServer.ok();
            reply.addProperty("data", join(store.categories));
            return reply;
        } else if (path.equals("artificerCommentList.html")) {
            return comments(Store.s(artificer(req.need("artificer_id")), "id"), req);
        } else if (path.equals("shopCommentList.html")) {
            return comments(Store.s(shop(req.need("shop_id")), "id"), req);
        } else if (path.equals("discountProjectInfo.html")) {
            JsonObject p = project(req.need("project_id"));
            if (!p.has("discount")) {
                throw new StubServer.Bad(404, "该特惠项目不存在");
            }
            return StubServer.ok(detail(p));
        } else if (path.equals("shopProjectInfo.html") || path.equals("artificerProjectInfo.html")) {
            JsonObject p = project(req.need("project_id"));
            if (!p.has(path.startsWith("shop") ? "shop_id" : "artificer_id")) {
                throw new StubServer.Bad(404, path.startsWith("shop") ? "该项目不是门店项目" : "该项目不是技师项目");
            }
            return StubServer.ok(detail(p));
        } else if (path.equals("artificerTime.html")) {
            return times(req.need("artificer_id"));
        } else if (path.startsWith("userFrom") || path.startsWith("userTo") || path.startsWith("userCancle")) {
            return collect(path, req);
        } else if (path.equals("topView.html")) {
            for (JsonObject b : store.banners) {
                if (Store.s(b, "id").equals(req.need("top_id"))) {
                    return new StubServer.Page(200, Store.s(b, "title"), "<img style=\"width:100%\" src=\""
                            + store.imageUrl("banner-" + Store.s(b, "id")) + "\"><p>" + StubServer.html(Store.s(b, "text")) + "</p>");
                }
            }
            throw new StubServer.Bad(404, "该信息不存在");
        } else if (path.equals("discountContentInfo.html")) {
            JsonObject p = project(req.need("project_id"));
            JsonObject owner = owner(p);
            return new StubServer.Page(200, Store.s(p, "name"), "<p>" + StubServer.html(discountText(p)) + "</p>"
                    + "<p>" + StubServer.html(Store.s(p, "description")) + "</p>"
                    + "<p>" + StubServer.html(serviceInfo(p)) + "</p>"
                    + "<p>" + (p.has("shop_id") ? "门店：" + StubServer.html(Store.s(owner, "name") + "，" + Store.s(owner, "address"))
                            : "技师：" + StubServer.html(Store.s(owner, "name"))) + "</p>"
                    + "<p>现价 ￥" + Store.s(p, "present_price") + "，原价 ￥" + Store.s(p, "original_price") + "</p>");
        }
        return null;
    }

    // ---- lookups ----

    JsonObject project(String id) {
        JsonObject p = store.projects.get(id);
        if (p == null) {
            throw new StubServer.Bad(404, "项目不存在");
        }
        return p;
    }

    JsonObject shop(String id) {
        JsonObject s = store.shops.get(id);
        if (s == null) {
            throw new StubServer.Bad(404, "门店不存在");
        }
        return s;
    }

    JsonObject artificer(String id) {
        JsonObject a = store.artificers.get(id);
        if (a == null) {
            throw new StubServer.Bad(404, "技师不存在");
        }
        return a;
    }

    /** The shop or the technician of a project. */
    JsonObject owner(JsonObject p) {
        return p.has("shop_id") ? store.shops.get(Store.s(p, "shop_id")) : store.artificers.get(Store.s(p, "artificer_id"));
    }

    /** An empty city is every city; "上海市" is "上海". */
    private static boolean inCity(JsonObject row, String city) {
        city = city.replace("市", "");
        return city.isEmpty() || city.equals(Store.s(row, "city"));
    }

    private static String join(List<String> list) {
        StringBuilder text = new StringBuilder();
        for (String s : list) {
            text.append(text.length() == 0 ? "" : ",").append(s);
        }
        return text.toString();
    }

    // ---- lists ----

    /**
     * sort_type "0" all in their order, "1" ascending and "2" descending by the key (price or
     * level), "3"+name one brand, "4"+name one category.
     */
    private static List<JsonObject> sort(List<JsonObject> rows, String sortType, final String key) {
        if (sortType.startsWith("3") || sortType.startsWith("4")) {
            String field = sortType.startsWith("3") ? "brand" : "category";
            List<JsonObject> out = new ArrayList<JsonObject>();
            for (JsonObject o : rows) {
                if (Store.s(o, field).equals(sortType.substring(1))) {
                    out.add(o);
                }
            }
            return out;
        }
        if (sortType.equals("1") || sortType.equals("2")) {
            final int sign = sortType.equals("1") ? 1 : -1;
            Collections.sort(rows, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return sign * Double.compare(Store.num(a, key), Store.num(b, key));
                }
            });
        } else if (!sortType.equals("0")) {
            throw new StubServer.Bad(400, "排序参数错误");
        }
        return rows;
    }

    /**
     * The discounts of a city. type "0" all, "1" home visits, "2" in a shop; sort_type as the
     * other lists: "0" in their order, "1" price ascending, "2" price descending.
     */
    private JsonObject discounts(StubServer.Req req) {
        String type = req.need("type");
        if (!type.matches("[012]")) {
            throw new StubServer.Bad(400, "类型参数错误");
        }
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject p : store.projects.values()) {
            if (p.has("discount") && inCity(owner(p), req.get("city"))
                    && (type.equals("0") || type.equals(p.has("artificer_id") ? "1" : "2"))) {
                rows.add(projectRow(p));
            }
        }
        return StubServer.ok(StubServer.page(sort(rows, req.need("sort_type"), "present_price"), req));
    }

    /** The comments of a shop or a technician: sort_type "0" all, "1" good, "2" neutral, "3" bad, with the counts. */
    private JsonObject comments(String target, StubServer.Req req) {
        String sortType = req.need("sort_type");
        if (!sortType.matches("[0-3]")) {
            throw new StubServer.Bad(400, "排序参数错误");
        }
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject c : commentsOf(target)) {
            if (sortType.equals("0") || sortType.equals(Store.s(c, "type"))) {
                JsonObject o = new JsonObject();
                store.author(c, o);
                o.addProperty("time", Store.s(c, "time"));
                o.addProperty("content", Store.s(c, "content"));
                o.addProperty("comment_type", Store.s(c, "type"));
                o.add("show_image", Store.array(c, "show_image"));
                rows.add(o);
            }
        }
        JsonObject reply = StubServer.ok(StubServer.page(rows, req));
        int[] counts = commentCounts(target);
        reply.addProperty("comment_num", String.valueOf(counts[0]));
        reply.addProperty("positive_comment_num", String.valueOf(counts[1]));
        reply.addProperty("moderate_comment_num", String.valueOf(counts[2]));
        reply.addProperty("negative_comment_num", String.valueOf(counts[3]));
        return reply;
    }

    /** The comments of a shop or a technician, newest first. */
    private List<JsonObject> commentsOf(String target) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject c : store.comments) {
            if (target.equals(Store.s(c, "target"))) {
                list.add(0, c);
            }
        }
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Store.s(b, "time").compareTo(Store.s(a, "time"));
            }
        });
        return list;
    }

    /** All, good, neutral and bad comment counts. */
    private int[] commentCounts(String target) {
        int[] counts = new int[4];
        for (JsonObject c : commentsOf(target)) {
            counts[0]++;
            counts[Integer.parseInt(Store.s(c, "type"))]++;
        }
        return counts;
    }

    /** Free time slots of today and the next two days: "0" when past or booked by an order of that technician. */
    private JsonObject times(String id) {
        boolean shop = store.shops.containsKey(id);
        if (!shop) {
            artificer(id);
        }
        Calendar now = Calendar.getInstance();
        JsonObject reply = StubServer.ok();
        for (int d = 0; d < 3; d++) {
            String date = Store.day(d);
            StringBuilder flags = new StringBuilder();
            for (int h : HOURS) {
                boolean past = d == 0 && now.get(Calendar.HOUR_OF_DAY) >= h;
                boolean booked = !shop && booked(id, date + " " + String.format("%02d", h));
                flags.append(flags.length() == 0 ? "" : ",").append(past || booked ? "0" : "1");
            }
            JsonObject day = new JsonObject();
            day.addProperty("date", date);
            day.addProperty("time", flags.toString());
            reply.add("data" + (d + 1), day);
        }
        return reply;
    }

    /** Whether an order of the technician is at that hour ("yyyy-MM-dd HH"). */
    boolean booked(String artificerId, String hour) {
        for (JsonObject o : store.orders.values()) {
            if (artificerId.equals(Store.s(o, "artificer_id")) && Store.s(o, "order_time").startsWith(hour)) {
                return true;
            }
        }
        return false;
    }

    /** userFrom* answers is_store; userTo* and userCancle* add and remove (both may be repeated). */
    private JsonObject collect(String path, StubServer.Req req) {
        String list = path.endsWith("Project.html") ? "collect_projects" : path.endsWith("Shop.html") ? "collect_shops"
                : path.endsWith("Artificer.html") ? "collect_artificers" : null;
        if (list == null) {
            return null;
        }
        JsonObject user = store.auth(req);
        String id = list.equals("collect_projects") ? Store.s(project(req.need("project_id")), "id")
                : list.equals("collect_shops") ? Store.s(shop(req.need("shop_id")), "id")
                : Store.s(artificer(req.need("artificer_id")), "id");
        List<String> ids = Store.strings(Store.array(user, list));
        if (path.startsWith("userFrom")) {
            JsonObject reply = StubServer.ok();
            reply.addProperty("is_store", ids.contains(id) ? "1" : "0");
            return reply;
        }
        ids.remove(id);
        if (path.startsWith("userTo")) {
            ids.add(0, id);
        }
        JsonArray out = new JsonArray();
        for (String s : ids) {
            out.add(s);
        }
        user.add(list, out);
        return StubServer.ok();
    }

    // ---- object shapes ----

    JsonObject projectRow(JsonObject p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Store.s(p, "id"));
        o.addProperty("name", Store.s(p, "name"));
        o.addProperty("present_price", Store.s(p, "present_price"));
        o.addProperty("original_price", Store.s(p, "original_price"));
        o.addProperty("order_num", Store.s(p, "order_num"));
        o.addProperty("service_type", p.has("artificer_id") ? "1" : "2");
        o.add("cover_image", store.placeholder("project-" + Store.s(p, "id")));
        o.addProperty("brand", Store.s(p, "brand"));
        o.addProperty("category", Store.s(p, "category"));
        return o;
    }

    /** The sum of the orders of the projects of a shop or a technician. */
    private int orderNum(String ownerId) {
        int n = 0;
        for (JsonObject p : store.projects.values()) {
            if (ownerId.equals(Store.s(p, "shop_id")) || ownerId.equals(Store.s(p, "artificer_id"))) {
                n += (int) Store.num(p, "order_num");
            }
        }
        return n;
    }

    JsonObject shopRow(JsonObject s) {
        String id = Store.s(s, "id");
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", Store.s(s, "name"));
        o.addProperty("user_num", Store.s(s, "user_num"));
        o.addProperty("address", Store.s(s, "address"));
        o.addProperty("phone", Store.s(s, "phone"));
        o.addProperty("credit_level", Store.s(s, "credit_level"));
        o.add("cover_image", store.placeholder("shop-" + id));
        o.addProperty("order_num", String.valueOf(orderNum(id)));
        o.addProperty("comment_num", String.valueOf(commentCounts(id)[0]));
        o.add("show_image", store.placeholders("shopimg-" + id, 3));
        o.addProperty("location_x", Store.s(s, "lng"));
        o.addProperty("location_y", Store.s(s, "lat"));
        o.addProperty("brand", Store.s(s, "brand"));
        o.addProperty("category", Store.s(s, "category"));
        double price = 0;
        for (JsonObject p : store.projects.values()) {
            if (id.equals(Store.s(p, "shop_id")) && !p.has("discount") && (price == 0 || Store.num(p, "present_price") < price)) {
                price = Store.num(p, "present_price");
            }
        }
        o.addProperty("price", String.valueOf((int) price));
        JsonArray content = new JsonArray();
        content.add(text(Store.s(s, "name") + "位于" + Store.s(s, "address") + "，主营" + Store.s(s, "category")
                + "，使用" + Store.s(s, "brand") + "品牌产品。"));
        content.add(image(store.imageUrl("shopimg-" + id + "-1")));
        o.add("content", content);
        return o;
    }

    JsonObject artificerRow(JsonObject a) {
        String id = Store.s(a, "id");
        int[] counts = commentCounts(id);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("icon", store.imageUrl("artificer-" + id));
        o.addProperty("name", Store.s(a, "name"));
        o.addProperty("order_num", String.valueOf(orderNum(id)));
        o.addProperty("credit_level", Store.s(a, "credit_level"));
        o.addProperty("profession_level", Store.s(a, "profession_level"));
        o.addProperty("communication_level", Store.s(a, "communication_level"));
        o.addProperty("punctuality_level", Store.s(a, "punctuality_level"));
        o.addProperty("comment_num", String.valueOf(counts[0]));
        o.addProperty("positive_comment_num", String.valueOf(counts[1]));
        o.addProperty("moderate_comment_num", String.valueOf(counts[2]));
        o.addProperty("negative_comment_num", String.valueOf(counts[3]));
        o.addProperty("service_area", Store.s(a, "service_area"));
        o.addProperty("location_x", Store.s(a, "lng"));
        o.addProperty("location_y", Store.s(a, "lat"));
        o.addProperty("brand", Store.s(a, "brand"));
        o.addProperty("category", Store.s(a, "category"));
        return o;
    }

    /** The details of a project or a discount, with its shop or its technician. */
    JsonObject detail(JsonObject p) {
        String id = Store.s(p, "id");
        JsonObject o = projectRow(p);
        o.addProperty("description", Store.s(p, "description"));
        o.addProperty("service_info", serviceInfo(p));
        o.add("show_image", store.placeholder("project-" + id));
        if (p.has("discount")) {
            o.addProperty("discount_type", Store.s(p, "discount_type"));
            o.addProperty("discount_content", Store.s(p, "discount_content"));
        }
        JsonArray content = new JsonArray();
        content.add(text(Store.s(p, "description")));
        content.add(image(store.imageUrl("projectimg-" + id + "-1")));
        content.add(text(serviceInfo(p)));
        o.add("content", content);
        JsonObject owner = owner(p);
        if (p.has("shop_id")) {
            JsonObject shop = new JsonObject();
            shop.addProperty("id", Store.s(owner, "id"));
            shop.addProperty("name", Store.s(owner, "name"));
            shop.addProperty("address", Store.s(owner, "address"));
            o.add("shop", shop);
        } else {
            JsonObject a = artificerRow(owner);
            JsonObject artificer = new JsonObject();
            for (String key : new String[] { "id", "name", "icon", "profession_level", "communication_level",
                    "punctuality_level", "comment_num", "service_area", "credit_level" }) {
                artificer.add(key, a.get(key));
            }
            o.add("artificer", artificer);
        }
        return o;
    }

    private String serviceInfo(JsonObject p) {
        if (p.has("service_info")) {
            return Store.s(p, "service_info");
        }
        JsonObject owner = owner(p);
        return p.has("shop_id") ? "到店服务，约60分钟，请按预约时间到店：" + Store.s(owner, "address")
                : "技师上门服务，约60分钟，服务区域：" + Store.s(owner, "service_area");
    }

    /** The offer of a discount as the app shows it. */
    static String discountText(JsonObject p) {
        String type = Store.s(p, "discount_type");
        String content = Store.s(p, "discount_content");
        return type.equals("1") ? content + "元现金优惠" : type.equals("2") ? content + "元优惠卷" : content;
    }

    private static JsonObject text(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("style", "text");
        o.addProperty("textContent", text);
        return o;
    }

    private static JsonObject image(String url) {
        JsonObject o = new JsonObject();
        o.addProperty("style", "image");
        o.addProperty("imageUrl", url);
        return o;
    }
}
