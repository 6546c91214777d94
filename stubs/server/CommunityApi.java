// Part of the stand-in for the app's server (stubs/server): the community. Topics with their
// replies and images, questions with their answers: lists with search and paging, the reply
// view filters, and posting topics, replies, questions and answers.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

class CommunityApi implements StubServer.Api {
    private final Store store;

    CommunityApi(StubServer server) {
        this.store = server.store;
    }

    @Override
    public Object handle(String path, StubServer.Req req) {
        if (path.equals("topicList.html") || path.equals("questionList.html")) {
            boolean topics = path.startsWith("topic");
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonObject t : topics ? store.topics : store.questions) {
                if (Store.s(t, "title").contains(req.get("title"))) {
                    rows.add(0, post(t, topics));
                }
            }
            return StubServer.ok(StubServer.page(rows, req));
        } else if (path.equals("topicReplyList.html")) {
            return replies(find(store.topics, req.need("topic_id")), req);
        } else if (path.equals("questionReplyList.html")) {
            JsonObject q = find(store.questions, req.need("question_id"));
            List<JsonObject> rows = new ArrayList<JsonObject>();
            int floor = 1;
            for (JsonElement e : Store.array(q, "answers")) {
                rows.add(reply(e.getAsJsonObject(), floor++, false));
            }
            return StubServer.ok(StubServer.page(rows, req));
        } else if (path.equals("topicReply.html")) {
            JsonObject user = store.auth(req);
            JsonObject t = find(store.topics, req.need("topic_id"));
            JsonArray images = store.saveImages(req.get("reply_image"));
            if (req.get("reply_content").isEmpty() && images.size() == 0) {
                throw new StubServer.Bad(400, "请输入内容");
            }
            Store.array(t, "replies").add(written(user, req.get("reply_content"), images));
            return StubServer.ok();
        } else if (path.equals("questionReply.html")) {
            JsonObject user = store.auth(req);
            JsonObject q = find(store.questions, req.need("question_id"));
            if (req.get("reply_content").isEmpty()) {
                throw new StubServer.Bad(400, "请输入内容");
            }
            Store.array(q, "answers").add(written(user, req.get("reply_content"), null));
            return StubServer.ok();
        } else if (path.equals("submitTopic.html") || path.equals("submitQuestion.html")) {
            JsonObject user = store.auth(req);
            boolean topic = path.equals("submitTopic.html");
            if (req.get("title").isEmpty()) {
                throw new StubServer.Bad(400, topic ? "请输入标题" : "请输入内容");
            }
            JsonArray images = topic ? store.saveImages(req.get("image_content")) : null;
            if (topic && req.get("text_content").isEmpty() && images.size() == 0) {
                throw new StubServer.Bad(400, "请输入内容");
            }
            List<JsonObject> list = topic ? store.topics : store.questions;
            int id = 0;
            for (JsonObject t : list) {
                id = Math.max(id, Integer.parseInt(Store.s(t, "id")));
            }
            JsonObject t = written(user, req.get("text_content"), images);
            t.addProperty("id", String.valueOf(id + 1));
            t.addProperty("title", req.get("title"));
            list.add(t);
            return StubServer.ok();
        }
        return null;
    }

    private static JsonObject find(List<JsonObject> list, String id) {
        for (JsonObject t : list) {
            if (Store.s(t, "id").equals(id)) {
                return t;
            }
        }
        throw new StubServer.Bad(404, "帖子不存在");
    }

    /** A new topic, reply or answer by the user, written now. */
    private static JsonObject written(JsonObject user, String text, JsonArray images) {
        JsonObject o = new JsonObject();
        o.addProperty("phone", Store.s(user, "phone"));
        o.addProperty("text", text);
        o.addProperty("time", Store.now());
        if (images != null) {
            o.add("image_content", images);
        }
        return o;
    }

    /** A topic or question row; floor_num is its number of replies. */
    private JsonObject post(JsonObject t, boolean topic) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Store.s(t, "id"));
        store.author(t, o);
        o.addProperty("title", Store.s(t, "title"));
        o.addProperty("time", Store.s(t, "time"));
        o.addProperty("floor_num", String.valueOf(Store.array(t, topic ? "replies" : "answers").size()));
        if (topic) {
            o.addProperty("text_content", Store.s(t, "text"));
            o.add("image_content", Store.array(t, "image_content"));
        }
        return o;
    }

    private JsonObject reply(JsonObject r, int floor, boolean images) {
        JsonObject o = new JsonObject();
        store.author(r, o);
        o.addProperty("text_content", Store.s(r, "text"));
        o.addProperty("time", Store.s(r, "time"));
        o.addProperty("floor", String.valueOf(floor));
        if (images) {
            o.add("image_content", Store.array(r, "image_content"));
        }
        return o;
    }

    /** view_type "0" all, "1" the author's only, "2" newest first, "3" with images only. */
    private JsonObject replies(JsonObject t, StubServer.Req req) {
        String view = req.get("view_type").isEmpty() ? "0" : req.get("view_type");
        if (!view.matches("[0-3]")) {
            throw new StubServer.Bad(400, "查看方式参数错误");
        }
        List<JsonObject> rows = new ArrayList<JsonObject>();
        int floor = 1;
        for (JsonElement e : Store.array(t, "replies")) {
            JsonObject r = e.getAsJsonObject();
            boolean keep = !view.equals("1") || Store.authorKey(r).equals(Store.authorKey(t));
            if (keep && (!view.equals("3") || Store.array(r, "image_content").size() > 0)) {
                if (view.equals("2")) {
                    rows.add(0, reply(r, floor, true));
                } else {
                    rows.add(reply(r, floor, true));
                }
            }
            floor++;
        }
        return StubServer.ok(StubServer.page(rows, req));
    }
}
