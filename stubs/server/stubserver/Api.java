/*
 * Stand-in backend (not the real service): the in-memory store, seeded from stubs/server/seed.json,
 * and the replies of every host the app calls (service.videoapp.example, service.videohub.example,
 * service.app.example, updates.example, media.example, the m.* pages, and the WeChat / Weibo
 * token and user-info addresses). Replies are computed from the store, in the shapes the app parses.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class Api {

    static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply text(int status, String s) {
            return new Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Reply NOT_FOUND = Reply.text(404, "not found");
    private static final String DEFAULT_HEAD = "http://media.example/pic/head/head0.jpg";
    private static final String SQUARE = "http://m.lorvitor.cn/guangchang/";

    private final Map<String, List<JsonObject>> tables = new HashMap<String, List<JsonObject>>();
    private final Map<String, Integer> ids = new HashMap<String, Integer>();
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();
    private JsonObject seed;
    private Map<String, String> p;

    Api() {
        seed();
    }

    // ---------------------------------------------------------------- store

    synchronized void seed() {
        tables.clear();
        ids.clear();
        images.clear();
        try {
            Reader r = new InputStreamReader(Backend.open("seed.json"), StandardCharsets.UTF_8);
            seed = JsonParser.parseReader(r).getAsJsonObject();
            r.close();
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("images").entrySet()) {
                int w = e.getKey().contains("/head/") ? 64 : 160;
                images.put(e.getKey(), png(Integer.parseInt(e.getValue().getAsString().substring(1), 16), w, w == 64 ? 64 : 90));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        for (String t : new String[]{"users", "videos", "pictexts", "talks", "votes"}) {
            for (JsonElement e : seed.getAsJsonArray(t)) insert(t, e.getAsJsonObject().deepCopy());
        }
        for (JsonObject v : list("votes")) {
            for (JsonElement e : v.getAsJsonArray("voteItems")) insert("voteItems", e.getAsJsonObject());
        }
        for (JsonObject u : list("users")) {
            follow(i(u, "userid"), i(u, "userid"));
            follow(i(u, "userid"), 2387);
        }
        for (JsonElement e : seed.getAsJsonArray("follows")) {
            follow(e.getAsJsonArray().get(0).getAsInt(), e.getAsJsonArray().get(1).getAsInt());
        }
        list("news").clear();
        ids.remove("news");
        List<JsonObject> posts = new ArrayList<JsonObject>();
        for (JsonObject v : list("videos")) posts.add(obj("kind", "video", "element", i(v, "id"), "user_id", i(v, "user_id"), "addTime", s(v, "addTime")));
        for (JsonObject t : list("pictexts")) posts.add(obj("kind", "teletext", "element", i(t, "id"), "user_id", i(t, "user_id"), "addTime", s(t, "createdate")));
        Collections.sort(posts, new Comparator<JsonObject>() {
            public int compare(JsonObject a, JsonObject b) {
                return s(a, "addTime").compareTo(s(b, "addTime"));
            }
        });
        for (JsonObject f : posts) feed(f, "add");
        JsonArray hw = seed.getAsJsonArray("hotwords");
        for (int n = 0; n < hw.size(); n++) insert("hotwords", obj("words", hw.get(n).getAsString(), "count", hw.size() - n));
    }

    /** A run's look at a table of the store (e.g. "feedback"), as JSON. */
    synchronized String rows(String t) {
        return GSON.toJson(list(t));
    }

    /** A run's setting until the next seed: the version code the update address offers. */
    synchronized void offerUpdate(int key) {
        seed.getAsJsonObject("update").addProperty("key", key);
    }

    private List<JsonObject> list(String t) {
        List<JsonObject> l = tables.get(t);
        if (l == null) tables.put(t, l = new ArrayList<JsonObject>());
        return l;
    }

    private JsonObject insert(String t, JsonObject o) {
        String k = t.equals("users") ? "userid" : "id";
        int max = ids.containsKey(t) ? ids.get(t) : 0, id = i(o, k);
        if (id <= 0) o.addProperty(k, id = max + 1);
        ids.put(t, Math.max(max, id));
        list(t).add(o);
        return o;
    }

    /** Rows of table t whose keys equal the given values (pairs key, value), oldest first. */
    private List<JsonObject> where(String t, Object... kv) {
        List<JsonObject> r = new ArrayList<JsonObject>();
        outer:
        for (JsonObject o : list(t)) {
            for (int n = 0; n < kv.length; n += 2) {
                if (!s(o, (String) kv[n]).equals(String.valueOf(kv[n + 1]))) continue outer;
            }
            r.add(o);
        }
        return r;
    }

    private JsonObject one(String t, Object... kv) {
        List<JsonObject> r = where(t, kv);
        return r.isEmpty() ? null : r.get(0);
    }

    private JsonObject user(int id) {
        return one("users", "userid", id);
    }

    private static String table(String kind) {
        return kind.equals("video") ? "videos" : kind.equals("teletext") ? "pictexts" : kind + "s";
    }

    private JsonObject element(String kind, int id) {
        return one(table(kind), "id", id);
    }

    private static List<JsonObject> newest(List<JsonObject> l) {
        List<JsonObject> r = new ArrayList<JsonObject>(l);
        Collections.reverse(r);
        return r;
    }

    private List<JsonObject> page(List<JsonObject> l) {
        int n = Math.max(1, pi("pageNum")), size = pi("pageSize"), from = (n - 1) * size;
        if (size <= 0) return l;
        return from >= l.size() ? new ArrayList<JsonObject>() : l.subList(from, Math.min(l.size(), from + size));
    }

    private void follow(int a, int b) {
        if (user(a) == null || user(b) == null || one("follows", "user_id", a, "touser_id", b) != null) return;
        insert("follows", obj("user_id", a, "touser_id", b));
        news(a, b, "concernUsers", a, "");
    }

    private Set<String> following(int a) {
        Set<String> r = new HashSet<String>();
        r.add("" + a);
        for (JsonObject f : where("follows", "user_id", a)) r.add(s(f, "touser_id"));
        return r;
    }

    private void news(int actor, int to, String type, int element, String content) {
        if (actor == to || user(actor) == null || user(to) == null) return;
        insert("news", obj("user_id", actor, "to_id", to, "news_type", type, "element", element, "content", content,
                "addTime", now(), "status", 0));
    }

    private JsonObject feed(JsonObject f, String state) {
        JsonObject e = element(s(f, "kind"), i(f, "element"));
        f.addProperty("state", state);
        f.addProperty("title", s(e, "title"));
        f.addProperty("display", 1);
        return insert("feeds", f);
    }

    private JsonObject newUser(String name, String pwd, String nick) {
        JsonObject u = insert("users", obj("username", name, "password", pwd, "nickName", nick, "headPic", DEFAULT_HEAD,
                "users_bg", "", "email", "", "gender", "", "selfIntro", "", "point", 0, "lastLoginTime", now()));
        follow(i(u, "userid"), i(u, "userid"));
        follow(i(u, "userid"), 2387);
        return u;
    }

    // ---------------------------------------------------------------- views (the shapes the app parses)

    private JsonElement view(String kind, JsonObject o) {
        if (o == null) return JsonNull.INSTANCE;
        JsonObject r;
        if (kind.equals("user")) {
            r = obj("userid", i(o, "userid"));
            for (String k : new String[]{"username", "headPic", "users_bg", "email", "gender", "selfIntro", "lastLoginTime"}) r.addProperty(k, s(o, k));
            r.add("nickName", s(o, "nickName").isEmpty() ? JsonNull.INSTANCE : new JsonPrimitive(s(o, "nickName")));
            int point = i(o, "point");
            r.addProperty("point", point);
            r.addProperty("score", point);
            r.addProperty("grade", Math.min(10, 1 + point / 100));
            return r;
        }
        if (kind.equals("video") || kind.equals("teletext")) {
            r = o.deepCopy();
            JsonObject u = user(i(o, "user_id"));
            r.addProperty("user_name", name(u));
            r.addProperty("user_pic", s(u, "headPic"));
            return r;
        }
        if (kind.equals("feed")) {
            JsonObject u = user(i(o, "user_id")), e = element(s(o, "kind"), i(o, "element"));
            r = obj("id", i(o, "id"), "display", i(o, "display"), "addTime", s(o, "addTime"), "title", s(o, "title"), "state", s(o, "state"),
                    "user_id", i(o, "user_id"), "user_name", name(u), "user_pic", s(u, "headPic"));
            r.add("videoVO", s(o, "kind").equals("video") ? view("video", e) : JsonNull.INSTANCE);
            r.add("teletextVO", s(o, "kind").equals("teletext") ? view("teletext", e) : JsonNull.INSTANCE);
            return r;
        }
        if (kind.equals("talk") || kind.equals("vote")) {
            r = obj("id", i(o, "id"), "title", s(o, "title"), "subHeading", s(o, "subHeading"), "addTime", s(o, "addTime"),
                    "visible", i(o, "visible"), "display", i(o, "display"));
            r.add("users", view("user", user(i(o, "user_id"))));
            if (kind.equals("vote")) r.add("voteItems", o.getAsJsonArray("voteItems").deepCopy());
            return r;
        }
        JsonObject u = user(i(o, "user_id")), to = user(replyTo(o));
        if (kind.equals("comment")) {   // video and pictext comments: users = writer, toUsers = reply target
            return obj("id", i(o, "id"), "addTime", s(o, "addTime"), "content", s(o, "content"), "users", view("user", u), "toUsers", view("user", to));
        }
        if (kind.equals("vc")) {        // poll comments: the app reads the writer from toUsers and the target from users (the writer when not a reply)
            return obj("id", i(o, "id"), "addTime", s(o, "addTime"), "content", s(o, "content"), "toUsers", view("user", u), "users", view("user", to == null ? u : to));
        }
        if (kind.equals("tc")) {        // topic comments: from_* = reply target (the writer when not a reply)
            if (to == null) to = u;
            return obj("id", i(o, "id"), "user_id", i(o, "user_id"), "talk_id", i(o, "element"), "addTime", s(o, "addTime"),
                    "content", s(o, "content"), "niceName", name(u), "userHeadPic", s(u, "headPic"),
                    "from_id", i(to, "userid"), "from_niceName", name(to), "from_userHeadPic", s(to, "headPic"));
        }
        if (kind.equals("news")) {
            return obj("id", i(o, "id"), "status", i(o, "status"), "news_type", s(o, "news_type"), "content", s(o, "content"),
                    "addTime", s(o, "addTime"), "element", i(o, "element"), "users", view("user", u), "toUsers", view("user", user(i(o, "to_id"))));
        }
        if (kind.equals("pm")) {
            JsonObject a = view("user", user(i(o, "sender_id"))).getAsJsonObject(), b = view("user", user(i(o, "recipient_id"))).getAsJsonObject();
            return obj("id", i(o, "id"), "is_read", i(o, "is_read"), "messageText", s(o, "messageText"), "addTime", s(o, "addTime"),
                    "dilogid", s(o, "dilogid"), "sender", a, "recipient", b);
        }
        // "lm": a board message or a reply to one; fromUsersVO = board owner (message) or replied-to user (reply)
        r = obj("id", i(o, "id"), "content", s(o, "content"), "addTime", s(o, "addTime"), "usersVO", view("user", u),
                "fromUsersVO", view("user", user(i(o, "to_id"))));
        if (i(o, "lm_id") == 0) r.add("lMessageCommentVOs", arr("lm", where("lm", "lm_id", i(o, "id"))));
        return r;
    }

    /** The replied-to user of a comment, or 0 when it is addressed to the item's owner, to the writer or to no one. */
    private int replyTo(JsonObject c) {
        int to = i(c, "to_id");
        JsonObject e = c.has("kind") ? element(s(c, "kind"), i(c, "element")) : null;
        return to == i(c, "user_id") || (e != null && to == i(e, "user_id")) ? 0 : to;
    }

    private JsonArray arr(String kind, List<JsonObject> l) {
        JsonArray a = new JsonArray();
        for (JsonObject o : l) a.add(view(kind, o));
        return a;
    }

    private static String name(JsonObject u) {
        return s(u, "nickName").isEmpty() ? s(u, "username") : s(u, "nickName");
    }

    // ---------------------------------------------------------------- routing

    synchronized Reply route(String host, String path, Map<String, String> params) {
        p = params;
        if (host.equals("service.videoapp.example") || host.equals("service.videohub.example")) return service(path.substring(1));
        // This stub answers the WeChat and Weibo addresses itself, from the request parameters
        // alone and with no accounts behind them.
        if (host.equals("api.weixin.qq.com") || host.equals("api.weibo.com")) return oauth(path);
        if (host.equals("service.app.example") && path.equals("/getLoading")) return Reply.text(200, seed.get("loading").getAsString());
        if (host.equals("updates.example") && path.equals("/getUpdateInfo")) return json(obj("ru", arr(seed.getAsJsonObject("update"))));
        if (host.equals("updates.example") && path.equals("/FileDownload")) {
            return new Reply(200, "application/vnd.android.package-archive", new byte[i(seed.getAsJsonObject("update"), "size")]);
        }
        if (host.equals("media.example") || host.equals("service.app.example")) return media(path);
        if (host.startsWith("m.")) return page(path);
        return NOT_FOUND;
    }

    private Reply service(String name) {
        int uid = pi("user_id");
        JsonObject u, e;
        switch (name) {
            // ---- accounts
            case "userLogin":
                u = one("users", "username", ps("username"));
                if (u == null || s(u, "password").isEmpty() || !s(u, "password").equals(ps("password"))) return json(obj("usersVOList", new JsonArray()));
                u.addProperty("lastLoginTime", now());
                return json(obj("usersVOList", arr(view("user", u))));
            case "userExist":
                return text(one("users", "username", ps("username")) != null ? "true" : "false");
            case "userReg":
                if (!ps("username").matches("[0-9a-zA-Z]{6,16}") || !ps("password").matches("[0-9a-zA-Z]{6,16}")
                        || one("users", "username", ps("username")) != null) return text("0");
                return text("" + i(newUser(ps("username"), ps("password"), ps("username")), "userid"));
            case "relatedLogin": {
                String type = ps("relatedUsers.fromType"), rid = ps(type.equals("sina") ? "relatedUsers.userid" : "relatedUsers.openid");
                if (type.isEmpty() || rid.isEmpty()) return json(obj("usersVOList", new JsonArray()));
                u = one("users", "fromType", type, "relatedId", rid);
                if (u == null) {
                    u = newUser("", "", ps("relatedUsers.nickName"));
                    u.addProperty("username", type + i(u, "userid"));
                    for (String k : new String[]{"headPic", "gender", "selfIntro"}) u.addProperty(k, ps("relatedUsers." + k));
                    u.addProperty("fromType", type);
                    u.addProperty("relatedId", rid);
                }
                u.addProperty("lastLoginTime", now());
                return json(obj("usersVOList", arr(view("user", u))));
            }
            case "updateUsers":
                if ((u = user(pi("userid"))) == null) return NOT_FOUND;
                for (String k : new String[]{"email", "headPic", "users_bg", "nickName", "selfIntro"}) {
                    if (p.containsKey(k) && !ps(k).equals("null")) u.addProperty(k, ps(k));
                }
                return json(obj("usersVO", view("user", u)));
            case "getUsersInfo":
                return (u = user(uid)) == null ? NOT_FOUND : json(obj("usersVO", view("user", u)));
            case "getCountByUsers":
                uid = pi("users_id");
                return json(obj("fensi_num", where("follows", "touser_id", uid).size(), "guanzhu_num", where("follows", "user_id", uid).size(),
                        "liuyan_num", where("lm", "board", uid, "lm_id", 0).size()));
            case "addPoint": {
                String today = now().substring(0, 10);
                if ((u = user(uid)) == null || (ps("type").equals("qiandao") && today.equals(s(u, "signDate")))) return text("false");
                u.addProperty("point", i(u, "point") + pi("point"));
                if (ps("type").equals("qiandao")) u.addProperty("signDate", today);
                return text("true");
            }
            case "feedback":
                insert("feedback", obj("d_key", ps("d_key"), "problem", ps("problem"), "email", ps("email"), "addTime", now()));
                return text("true");
            // ---- following
            case "addConcernUser":
                if (user(uid) == null || user(pi("touser_id")) == null) return text("error");
                follow(uid, pi("touser_id"));
                return text("true");
            case "cancelConcernUser":
                return text(list("follows").remove(one("follows", "user_id", uid, "touser_id", pi("touser_id"))) ? "true" : "false");
            case "addConcernUserList":
                for (JsonElement x : pseudo(ps("user_id_json"))) follow(uid, i(x.getAsJsonObject(), "user_id"));
                return text("true");
            case "getUserConcernList":
            case "getConcernUserList": {
                boolean fans = name.equals("getConcernUserList");
                List<JsonObject> l = new ArrayList<JsonObject>();
                for (JsonObject f : where("follows", fans ? "touser_id" : "user_id", uid)) l.add(user(i(f, fans ? "user_id" : "touser_id")));
                return json(obj("userVOs", arr("user", page(l))));
            }
            case "getRecommendUsers": {
                uid = pi("users_id");
                Set<String> tags = new HashSet<String>(), mine = following(uid);
                for (JsonElement x : pseudo(ps("tags"))) tags.add(s(x.getAsJsonObject(), "tag"));
                List<JsonObject> l = new ArrayList<JsonObject>();
                for (JsonObject o : list("users")) {
                    boolean hit = false;
                    for (JsonElement t : o.has("tags") ? o.getAsJsonArray("tags") : new JsonArray()) hit |= tags.contains(t.getAsString());
                    if (hit && !mine.contains(s(o, "userid"))) l.add(o);
                }
                return json(obj("usersList", arr("user", l)));
            }
            case "searchUsers":
                return json(obj("usersVOList", arr("user", page(match(list("users"), "username", "nickName")))));
            // ---- videos
            case "getVideoInfo":
                if ((e = element("video", pi("video_id"))) == null) return json(obj("videoInfoList", arr())); // none (any more) with that id
                e.addProperty("total_vv", i(e, "total_vv") + 1);
                return json(obj("videoInfoList", arr(view("video", e))));
            case "getRelatedVideo2": {
                e = element("video", pi("video_id"));
                List<JsonObject> same = new ArrayList<JsonObject>(), other = new ArrayList<JsonObject>();
                for (JsonObject v : newest(list("videos"))) {
                    if (v != e) (e != null && s(v, "tag").equals(s(e, "tag")) ? same : other).add(v);
                }
                same.addAll(other);
                return json(obj("list", arr("video", page(same))));
            }
            case "search":
                if (!ps("words").trim().isEmpty()) {
                    JsonObject h = one("hotwords", "words", ps("words").trim());
                    if (h == null) h = insert("hotwords", obj("words", ps("words").trim(), "count", 0));
                    h.addProperty("count", i(h, "count") + 1);
                }
                return json(obj("videoList", arr("video", page(match(newest(list("videos")), "title", "deschead", "tag")))));
            case "getUsersVideoBySearch":
                return json(obj("videoList", arr("video", page(match(newest(where("videos", "user_id", uid)), "title", "deschead", "tag")))));
            case "getRecommendHW": {
                List<JsonObject> l = new ArrayList<JsonObject>(list("hotwords"));
                Collections.sort(l, new Comparator<JsonObject>() {
                    public int compare(JsonObject a, JsonObject b) {
                        return i(b, "count") - i(a, "count");
                    }
                });
                JsonArray a = new JsonArray();
                for (JsonObject h : l.subList(0, Math.min(10, l.size()))) a.add(obj("words", s(h, "words")));
                return json(obj("list", a));
            }
            case "getCommentList":
                return json(obj("comList", arr("comment", page(newest(where("comments", "kind", "video", "element", pi("video_id")))))));
            case "getOpenAPIComment":   // comments fetched from other sites: none here
                return json(obj("comList", new JsonArray()));
            case "addComment":
                return comment("video", pi("video_id"), pi("userid"), pi("toUsers_id"), "true", "false");
            case "getShareUrl": {
                if ((e = element("video", pi("video_id"))) == null) return NOT_FOUND;
                String code = md5(i(e, "id") + "/" + ps("shareTo") + "/" + list("shares").size() + "/" + now());
                insert("shares", obj("code", code, "video_id", i(e, "id"), "shareTo", ps("shareTo"), "addTime", now()));
                return text(code);
            }
            case "addShareRecord":
                insert("shares", obj("video_id", pi("video_id"), "shareTo", ps("shareTo"), "userid", pi("userid"), "addTime", now()));
                return text("true");
            case "addShareVideo":
                return share("video", uid, pi("video_id"));
            case "addShareTeletext":
                return share("teletext", uid, pi("teletext_id"));
            case "addCollect": {
                uid = pi("userid");
                if (user(uid) == null || element("video", pi("video_id")) == null) return text("error");
                JsonObject c = one("collects", "kind", "video", "user_id", uid, "element", pi("video_id"));
                if (c == null) c = insert("collects", obj("kind", "video", "user_id", uid, "element", pi("video_id"), "addTime", now()));
                return text("" + i(c, "id"));
            }
            case "delCollect":
                return text(list("collects").remove(one("collects", "kind", "video", "id", pi("collectId"))) ? "true" : "false");
            case "getCollectVideos": {
                JsonArray a = new JsonArray();
                for (JsonObject c : newest(where("collects", "kind", "video", "user_id", pi("userid")))) {
                    JsonObject v = view("video", element("video", i(c, "element"))).getAsJsonObject();
                    v.addProperty("video_id", i(c, "element"));
                    v.addProperty("collectId", i(c, "id"));
                    v.addProperty("collectTime", s(c, "addTime"));
                    a.add(v);
                }
                return json(obj("collectList", a));
            }
            // ---- pictexts
            case "getTeletextInfo":
                if ((e = element("teletext", pi("teletext_id"))) == null) return NOT_FOUND;
                e.addProperty("count", i(e, "count") + 1);
                return json(obj("tvo", view("teletext", e)));
            case "getTeleTextBywords":
                return json(obj("tvoList", arr("teletext", page(match(newest(list("pictexts")), "title", "memo", "tag")))));
            case "getfeedTeletexts": {
                Set<String> f = following(uid);
                List<JsonObject> l = new ArrayList<JsonObject>();
                for (JsonObject t : newest(list("pictexts"))) if (f.contains(s(t, "user_id"))) l.add(t);
                return json(obj("tvoList", arr("teletext", page(l))));
            }
            case "getCTeleByuser": {
                List<JsonObject> l = new ArrayList<JsonObject>();
                for (JsonObject c : newest(where("collects", "kind", "teletext", "user_id", uid))) l.add(element("teletext", i(c, "element")));
                return json(obj("tvoList", arr("teletext", l)));
            }
            case "addTeletextCollect":
                if (user(uid) == null || element("teletext", pi("teletext_id")) == null) return text("error");
                if (one("collects", "kind", "teletext", "user_id", uid, "element", pi("teletext_id")) != null) return text("exists");
                insert("collects", obj("kind", "teletext", "user_id", uid, "element", pi("teletext_id"), "addTime", now()));
                return text("success");
            case "delTeletextCollect":
                return text(list("collects").remove(one("collects", "kind", "teletext", "user_id", uid, "element", pi("teletext_id"))) ? "success" : "error");
            case "getTeleCommentList":
                return json(obj("comList", arr("comment", page(newest(where("comments", "kind", "teletext", "element", pi("teletext_id")))))));
            case "addTeleComment":
                return comment("teletext", pi("teletext_id"), uid, pi("toUsers_id"), "success", "error");
            case "addTeletext": {
                uid = pi("users_id");
                JsonArray photos = new JsonArray();
                for (JsonElement x : pseudo(ps("imgList"))) if (!s(x.getAsJsonObject(), "url").isEmpty()) photos.add(s(x.getAsJsonObject(), "url"));
                if (user(uid) == null || photos.size() == 0) return text("false");
                JsonObject t = insert("pictexts", obj("type", 1, "title", ps("title"), "memo", "", "tag", "", "contentUrl", "", "photos", photos,
                        "user_id", uid, "createdate", now(), "count", 0, "fromWebsite", ""));
                feed(obj("kind", "teletext", "element", i(t, "id"), "user_id", uid, "addTime", now()), "add");
                return text("true");
            }
            // ---- feeds
            case "getMyFeeds": {
                Set<String> f = following(uid);
                List<JsonObject> l = new ArrayList<JsonObject>();
                for (JsonObject o : newest(list("feeds"))) if (f.contains(s(o, "user_id"))) l.add(o);
                return json(obj("messageList", arr("feed", page(l))));
            }
            case "getMyContent":
                return json(obj("messageList", arr("feed", page(newest(where("feeds", "user_id", uid))))));
            // ---- topics and polls
            case "getVoteByUsers":
                return json(obj("vvoList", arr("vote", page(newest(where("votes", "user_id", uid))))));
            case "getVoteList":
                return json(obj("vvoList", arr("vote", ps("vc_type").equals("video") ? linked("votes", pi("vc_id")) : new ArrayList<JsonObject>())));
            case "getTalkListByUsers":
                return json(obj("talkVOList", arr("talk", page(newest(where("talks", "user_id", uid))))));
            case "getTalkListByVideo":
                return json(obj("talkVOList", arr("talk", page(linked("talks", pi("video_id"))))));
            case "getVoteInfo":
                return (e = element("vote", pi("vote_id"))) == null ? NOT_FOUND : json(obj("voteVO", view("vote", e)));
            case "getTalkInfo":
                return (e = element("talk", pi("talk_id"))) == null ? NOT_FOUND : json(obj("talkVO", view("talk", e)));
            case "findVote":
                return json(obj("vvoList", arr("vote", page(match(newest(list("votes")), "title", "subHeading")))));
            case "findTalk":
                return json(obj("talkVOList", arr("talk", page(match(newest(list("talks")), "title", "subHeading")))));
            case "setVoteItemsNums":
                if ((e = one("voteItems", "id", pi("voteItems_id"))) == null) return text("false");
                e.addProperty("voteNum", i(e, "voteNum") + 1);
                return text("true");
            case "addTalk":
            case "addVote": {
                boolean vote = name.equals("addVote");
                if (user(uid) == null || ps("title").trim().isEmpty()) return text("false");
                JsonArray videos = new JsonArray(), items = new JsonArray();
                for (JsonElement x : pseudo(ps("video_id_json"))) videos.add(i(x.getAsJsonObject(), "id"));
                for (JsonElement x : pseudo(ps("voteItemsJson"))) {
                    items.add(insert("voteItems", obj("itemName", s(x.getAsJsonObject(), "itemName"), "seatNo", i(x.getAsJsonObject(), "seatNo"), "voteNum", 0)));
                }
                if (vote && items.size() == 0) return text("false");
                e = insert(vote ? "votes" : "talks", obj("user_id", uid, "title", ps("title"), "subHeading", ps(vote ? "subHeading" : "subHeadString"),
                        "addTime", now(), "visible", p.containsKey("visible") ? pi("visible") : 1, "display", pi("display"), "videos", videos));
                if (vote) e.add("voteItems", items);
                return json(obj(vote ? "voteVO" : "talkVO", view(vote ? "vote" : "talk", e)));
            }
            case "delTalk":
                return text(list("talks").remove(element("talk", pi("talk_id"))) ? "true" : "false");
            case "delVote":
                return text(list("votes").remove(element("vote", pi("vote_id"))) ? "true" : "false");
            case "getTalkCommentList":
                return json(obj("talkCommentList", arr("tc", page(where("comments", "kind", "talk", "element", pi("talk_id"))))));
            case "getVoteCommentByVote":
                return json(obj("vcvoList", arr("vc", page(where("comments", "kind", "vote", "element", pi("vote_id"))))));
            case "addTalkComment":
                return comment("talk", pi("talk_id"), uid, pi("fromuser_id"), "true", "false");
            case "addVoteComment":
                return comment("vote", pi("vote_id"), uid, pi("toUser_id"), "true", "false");
            // ---- news, message boards, private messages
            case "getMyNews":
                return json(obj("newsVOs", arr("news", page(newest(where("news", "to_id", uid))))));
            case "getLMessages":
                return json(obj("lMessageVOs", arr("lm", page(newest(where("lm", "board", uid, "lm_id", 0))))));
            case "addLMessage": {
                int owner = pi("toUser_id");
                if (user(uid) == null || user(owner) == null || ps("content").trim().isEmpty()) return text("false");
                e = insert("lm", obj("user_id", uid, "to_id", owner, "board", owner, "lm_id", 0, "content", ps("content"), "addTime", now()));
                news(uid, owner, "lmessage", i(e, "id"), ps("content"));
                return text("true");
            }
            case "addLMessageComment": {
                int to = pi("toUser_id");
                e = one("lm", "id", pi("lm_id"));
                if (e != null && i(e, "lm_id") != 0) e = one("lm", "id", i(e, "lm_id"));
                if (e == null) {    // a row posted in this session has id 0 in the app: the replied user's newest message
                    List<JsonObject> l = newest(where("lm", "user_id", to, "lm_id", 0));
                    e = l.isEmpty() ? null : l.get(0);
                }
                if (e == null || user(uid) == null || ps("content").trim().isEmpty()) return text("false");
                JsonObject c = insert("lm", obj("user_id", uid, "to_id", to, "board", i(e, "board"), "lm_id", i(e, "id"), "content", ps("content"), "addTime", now()));
                news(uid, to, "lmessageComment", i(c, "lm_id"), ps("content"));
                return text("true");
            }
            case "findPrivateMessage": {
                int a = pi("sender_id"), b = pi("recipient_id");
                List<JsonObject> l = new ArrayList<JsonObject>(where("pms", "dilogid", dialog(a, b)));
                Reply r = json(obj("privateMessageList", arr("pm", page(newest(l)))));
                for (JsonObject m : l) if (i(m, "recipient_id") == b) m.addProperty("is_read", 1);
                return r;
            }
            case "sendMessage": {
                int a = pi("sender_id"), b = pi("recipient_id");
                if (user(a) == null || user(b) == null || ps("messageText").isEmpty()) return NOT_FOUND;
                e = insert("pms", obj("sender_id", a, "recipient_id", b, "messageText", ps("messageText"), "addTime", now(), "is_read", 0, "dilogid", dialog(a, b)));
                news(a, b, "privateMessage", i(e, "id"), ps("messageText"));
                return json(obj("pm", view("pm", e)));
            }
            default:
                return NOT_FOUND;
        }
    }

    private Reply comment(String kind, int id, int uid, int to, String ok, String fail) {
        JsonObject e = element(kind, id);
        if (e == null || user(uid) == null || ps("content").trim().isEmpty()) return text(fail);
        JsonObject c = insert("comments", obj("kind", kind, "element", id, "user_id", uid, "to_id", to, "content", ps("content"), "addTime", now()));
        String type = kind.equals("talk") ? "talkcomment" : kind + "Comment";
        news(uid, i(e, "user_id"), type, id, ps("content"));
        if (replyTo(c) != 0) news(uid, to, type, id, ps("content"));
        return text(ok);
    }

    private Reply share(String kind, int uid, int id) {
        if (user(uid) == null || element(kind, id) == null) return text("false");
        feed(obj("kind", kind, "element", id, "user_id", uid, "addTime", now()), "share");
        return text("true");
    }

    private List<JsonObject> linked(String t, int videoId) {
        List<JsonObject> r = new ArrayList<JsonObject>();
        for (JsonObject o : newest(list(t))) if (o.getAsJsonArray("videos").contains(new JsonPrimitive(videoId))) r.add(o);
        return r;
    }

    private List<JsonObject> match(List<JsonObject> l, String... keys) {
        String w = ps("words").trim().toLowerCase();
        List<JsonObject> r = new ArrayList<JsonObject>();
        for (JsonObject o : l) {
            boolean hit = w.isEmpty();
            for (String k : keys) hit |= s(o, k).toLowerCase().contains(w);
            if (hit) r.add(o);
        }
        return r;
    }

    private static String dialog(int a, int b) {
        return Math.min(a, b) + "_" + Math.max(a, b);
    }

    // ---------------------------------------------------------------- WeChat / Weibo stand-ins

    /** Any code gives a token and an openid derived from it; any valid token gives a user. */
    private Reply oauth(String path) {
        if (path.equals("/sns/oauth2/access_token")) {
            // Unlike WeChat, which checks appid, secret and code together, this stub ignores appid
            // and secret and accepts any non-empty code; only an empty code gives 40029.
            if (ps("code").isEmpty()) return json(obj("errcode", 40029, "errmsg", "invalid code"));
            // Here the openid is computed from the code, so the same code always gives the same
            // openid and a new code a new one. WeChat instead keeps one openid per user and app,
            // whatever the code.
            String openid = "o" + md5("weixin:" + ps("code")).substring(0, 27);
            return json(obj("access_token", "wx-" + openid, "expires_in", 7200, "refresh_token", "wxr-" + openid, "openid", openid, "scope", "snsapi_userinfo"));
        }
        if (path.equals("/sns/userinfo")) {
            String openid = ps("openid");
            // Accepts only a token of the form this stub itself hands out for that openid.
            if (openid.isEmpty() || !ps("access_token").equals("wx-" + openid)) return json(obj("errcode", 40001, "errmsg", "invalid credential"));
            // Unlike WeChat, which returns the account's real profile, this stub makes up the
            // nickname from the openid and always gives the same avatar address.
            return json(obj("openid", openid, "nickname", "微信用户" + openid.substring(1, 5), "sex", 1, "province", "", "city", "", "country", "CN",
                    "headimgurl", "http://media.example/pic/head/weixin.png"));
        }
        if (path.equals("/2/users/show.json")) {
            String id = ps("uid");
            // Unlike Weibo, which validates the token against the uid, this stub accepts any
            // non-empty token for any uid.
            if (id.isEmpty() || ps("access_token").isEmpty()) return new Reply(403, "application/json; charset=utf-8",
                    "{\"error\":\"invalid_access_token\",\"error_code\":21332}".getBytes(StandardCharsets.UTF_8));
            JsonObject r = obj("idstr", id, "name", "微博用户" + id, "screen_name", "微博用户" + id, "description", "", "gender", "m",
                    "avatar_large", "http://media.example/pic/head/weibo.png");
            r.add("id", id.matches("\\d{1,18}") ? new JsonPrimitive(Long.parseLong(id)) : new JsonPrimitive(id));
            return json(r);
        }
        return NOT_FOUND;
    }

    // ---------------------------------------------------------------- images and web pages

    private Reply media(String path) {
        File f = new File(Backend.ftpHome, path);
        if (Backend.ftpHome != null && !path.contains("..") && f.isFile()) {
            try {
                String n = path.toLowerCase();
                return new Reply(200, n.endsWith(".png") ? "image/png" : n.endsWith(".gif") ? "image/gif" : "image/jpeg", Files.readAllBytes(f.toPath()));
            } catch (IOException e) {
                return NOT_FOUND;
            }
        }
        return images.containsKey(path) ? new Reply(200, "image/png", images.get(path)) : NOT_FOUND;
    }

    private Reply page(String path) {
        StringBuilder b = new StringBuilder();
        JsonObject e = null;
        if (path.startsWith("/guangchang")) {
            b.append("<h3>视频</h3>");
            for (JsonObject v : newest(list("videos"))) link(b, SQUARE + "video.html?videoId=" + i(v, "id"), s(v, "title"));
            b.append("<h3>图文</h3>");
            for (JsonObject t : newest(list("pictexts"))) link(b, SQUARE + "pic.html?picId=" + i(t, "id"), s(t, "title"));
            b.append("<h3>投票</h3>");
            for (JsonObject v : newest(list("votes"))) link(b, SQUARE + "vote.html?voteId=" + i(v, "id"), s(v, "title"));
            b.append("<h3>用户</h3>");
            for (JsonObject u : list("users")) link(b, SQUARE + "user.html?userId=" + i(u, "userid"), name(u));
            return html("广场", b);
        }
        if (path.startsWith("/tuwen/list")) {
            for (JsonObject t : newest(where("pictexts", "type", 0))) link(b, "http://m.lorvitor.cn/static/teletext/detail/" + s(t, "contentUrl"), s(t, "title"));
            return html("图文", b);
        }
        if (path.startsWith("/static/teletext/detail/")) {
            e = one("pictexts", "contentUrl", path.substring(24));
            if (e == null) return NOT_FOUND;
            b.append("<p>").append(esc(name(user(i(e, "user_id"))))).append(" ").append(esc(s(e, "createdate"))).append("</p><p>").append(esc(s(e, "memo"))).append("</p>");
            for (JsonElement ph : e.getAsJsonArray("photos")) b.append("<img width=\"100%\" src=\"").append(esc(ph.getAsString())).append("\">");
            return html(s(e, "title"), b);
        }
        if (path.startsWith("/share-")) {
            JsonObject sh = one("shares", "code", path.substring(7).replace(".html", ""));
            if (sh != null) e = element("video", i(sh, "video_id"));
        } else if (path.startsWith("/video/")) {
            e = element("video", toInt(path.substring(7).replace(".html", "")));
        }
        if (e == null) return NOT_FOUND;
        b.append("<img width=\"100%\" src=\"").append(esc(s(e, "thumburl"))).append("\"><p>").append(esc(s(e, "deschead")))
                .append("</p><p>").append(i(e, "total_vv")).append(" 次播放</p>");
        return html(s(e, "title"), b);
    }

    private static void link(StringBuilder b, String href, String text) {
        b.append("<p><a href=\"").append(esc(href)).append("\">").append(esc(text)).append("</a></p>");
    }

    private static Reply html(String title, StringBuilder body) {
        String s = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + esc(title) + "</title></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A w x h PNG of one colour. */
    static byte[] png(int rgb, int w, int h) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream(), z = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        byte[] row = new byte[1 + 3 * w];
        for (int x = 0; x < w; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        for (int y = 0; y < h; y++) raw.write(row);
        DeflaterOutputStream d = new DeflaterOutputStream(z);
        d.write(raw.toByteArray());
        d.close();
        out.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream o = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        o.writeInt(data.length);
        o.write(t);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- small helpers

    private String ps(String k) {
        String v = p.get(k);
        return v == null ? "" : v;
    }

    private int pi(String k) {
        return toInt(ps(k));
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int i(JsonObject o, String k) {
        try {
            return o.get(k).getAsInt();
        } catch (Exception e) {
            return 0;
        }
    }

    /** The app's hand-made JSON: single quotes, raw values. */
    private static JsonArray pseudo(String s) {
        try {
            return JsonParser.parseString(s).getAsJsonArray();
        } catch (RuntimeException e) {
            return new JsonArray();
        }
    }

    /** A JsonObject from key, value pairs (JsonElement, Number, Boolean or text). */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int n = 0; n < kv.length; n += 2) {
            Object v = kv[n + 1];
            o.add((String) kv[n], v instanceof JsonElement ? (JsonElement) v : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : v == null ? JsonNull.INSTANCE : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private static JsonArray arr(JsonElement... es) {
        JsonArray a = new JsonArray();
        for (JsonElement e : es) a.add(e);
        return a;
    }

    private static Reply json(JsonElement e) {
        return new Reply(200, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(String s) {
        return Reply.text(200, s);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
