// Stand-in: teach (access rules, missions, attempts, history, goods, orders, downloads) and pay endpoints of the replacement server.
package com.norteno.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norteno.stub.server.StubServer.Attempt;
import com.norteno.stub.server.StubServer.Fail;
import com.norteno.stub.server.StubServer.Order;
import com.norteno.stub.server.StubServer.Req;
import com.norteno.stub.server.StubServer.User;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Teach {
    /** Distinct missions of a subject a visitor may open (-4001 before, -4002 after). */
    static final int VISITOR_FREE = 5;
    /** A registered non-member opens this many freely, then is asked (-4003) up to TRIAL_MAX, then refused (-4004). */
    static final int TRIAL_FREE = 7;
    static final int TRIAL_MAX = 10;
    private static final String[] GATE_MESSAGES = {"", "登录后可免费体验更多关卡", "游客体验次数已用完，请登录后继续学习",
            "你正在试用该学科，开通会员可学习全部关卡", "试用次数已用完，开通会员可继续学习", "会员已过期，请续费后继续学习"};

    private Teach() {
    }

    static Set<Integer> opened(User u, int subject) {
        Set<Integer> set = u.opened.get(subject);
        if (set == null) u.opened.put(subject, set = new HashSet<>());
        return set;
    }

    /** 1, or the gate code of checkrule: member of the subject, expired member, visitor or registered trial. */
    static int rule(User u, int subject) {
        long[] vip = u.vip.get(subject);
        if (vip != null) return vip[1] > StubServer.now() ? 1 : -4005;
        int n = opened(u, subject).size();
        if (u.visitor == 1) return n < VISITOR_FREE ? -4001 : -4002;
        return n < TRIAL_FREE ? 1 : n < TRIAL_MAX ? -4003 : -4004;
    }

    private static Fail gate(int code) {
        return new Fail(code, GATE_MESSAGES[-4000 - code]);
    }

    /** Downloads are for members: a visitor gets -4001, a non-member of the subject -4006, an expired member -4005. */
    private static void downloadGate(User u, int subject) {
        long[] vip = u.vip.get(subject);
        if (u.visitor == 1) throw new Fail(-4001, "请先登录");
        if (vip == null) throw new Fail(-4006, "开通会员后可下载视频");
        if (vip[1] <= StubServer.now()) throw gate(-4005);
    }

    static Object handle(StubServer s, String op, Req r) {
        User u = r.need();
        switch (op) {
            case "rule/checkrule": {
                int subject = r.i("subject");
                if (subject < 1 || subject > 3) throw new Fail(-1004, "参数错误");
                int code = rule(u, subject);
                if (code != 1) throw gate(code);
                return null;
            }
            case "mission/missionlist":
                return missionList(s, u, r);
            case "mission/missiondetails": {
                Data.M m = mission(s, r.i("mission_id"));
                Set<Integer> opened = opened(u, m.one.subject);
                if (!opened.contains(m.id)) {
                    int code = rule(u, m.one.subject);
                    if (code == -4002 || code == -4004 || code == -4005) throw gate(code);
                    opened.add(m.id);
                }
                return details(s, u, m);
            }
            case "mission/uploadlog":
                upload(s, u, r);
                r.message = "ok";
                return null;
            case "mission/missionresult":
                return result(s, find(s, u, r.i("mission_id"), r.s("mission_unique")));
            case "mission/search": {
                String key = r.s("search").toLowerCase();
                List<Object> classes = new ArrayList<>(), missions = new ArrayList<>();
                for (Data.ClassTwo two : s.data.classTwos.values()) {
                    if (!key.isEmpty() && two.name.toLowerCase().contains(key)) {
                        classes.add(Data.obj("id", two.id, "parent_id", two.one.id, "name", two.name));
                    }
                }
                for (Data.M m : s.data.missions.values()) {
                    if (!key.isEmpty() && m.name.toLowerCase().contains(key)) missions.add(missionBean(u, m));
                }
                return Data.obj("class", classes, "mission", missions);
            }
            case "mission/searchbyclass": {
                Data.ClassTwo two = s.data.classTwos.get(r.i("cate_id"));
                String key = r.s("search").toLowerCase();
                List<Object> missions = new ArrayList<>();
                if (two != null && two.one.id == r.i("parent_id")) {
                    for (Data.M m : two.missions) {
                        if (!key.isEmpty() && m.name.toLowerCase().contains(key)) missions.add(missionBean(u, m));
                    }
                }
                return Data.obj("class", new ArrayList<>(), "mission", missions);
            }
            case "goods/listbytime":
                return s.data.goods;
            case "order/create":
                return createOrder(s, u, r.i("goodsId"));
            case "profile/missionlog":
                return history(s, u, r);
            case "profile/wrongquelog":
                return wrongQuestions(s, u, r);
            case "download/list": {
                int subject = r.i("subject");
                downloadGate(u, subject);
                List<Data.M> list = new ArrayList<>();
                if (r.i("mission_id") > 0) {
                    Data.M m = s.data.missions.get(r.i("mission_id"));
                    if (m != null && m.one.subject == subject) list.add(m);
                } else {
                    Data.ClassTwo two = s.data.classTwos.get(r.i("class_two"));
                    if (two != null && two.one.subject == subject) list.addAll(two.missions);
                }
                return downloads(u, list);
            }
            case "download/detail": {
                List<Data.M> list = new ArrayList<>();
                for (String id : Data.split(r.s("missionIds"))) {
                    Data.M m = s.data.missions.get(Integer.parseInt(id));
                    if (m != null) {
                        downloadGate(u, m.one.subject);
                        list.add(m);
                    }
                }
                return downloads(u, list);
            }
            default:
                throw new Fail(-1004, "接口不存在");
        }
    }

    /** pay /pay/api/pay/... ; never marks an order paid (only StubServer.markOrderPaid does). */
    static Object pay(StubServer s, String op, Req r) {
        User u = r.need();
        Order o = s.orders.get(r.s("order_id"));
        if (o == null || o.userId != u.id) throw new Fail(-1004, "订单不存在");
        if (op.equals("orderstatus")) {
            if (!o.paid) throw new Fail(0, "未支付");
            return Data.obj("desc", Data.obj("title", o.title, "current_price", String.format("%.2f", o.goods.current_price),
                    "expire", o.goods.expire));
        }
        if (!op.equals("tradeorder")) throw new Fail(-1004, "接口不存在");
        if (o.paid) throw new Fail(-1004, "订单已支付");
        String payway = r.s("payway");
        String orderString;
        if (payway.equals("wxpay")) {
            Map<String, Object> fields = new TreeMap<>();
            // The appid is fixed, and the partnerid, prepayid, noncestr and sign are made locally
            // from HMACs of the order id under a fixed key. WeChat Pay instead issues the prepay
            // id from its own order API and checks the sign against the merchant's registered key,
            // so the WeChat SDK cannot complete a payment with these fields.
            fields.put("appid", "wx_stub_appid");
            fields.put("partnerid", String.valueOf(Long.parseLong(hmac(o.id + "|partner").substring(0, 8), 16)));
            fields.put("prepayid", "wx" + hmac(o.id + "|prepay").substring(0, 30));
            fields.put("package", "Sign=WXPay");
            fields.put("noncestr", hmac(o.id + "|nonce").substring(0, 32));
            fields.put("timestamp", String.valueOf(StubServer.now()));
            StringBuilder signed = new StringBuilder();
            for (Map.Entry<String, Object> e : fields.entrySet()) {
                signed.append(signed.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
            }
            fields.put("sign", hmac(signed.toString()).toUpperCase());
            orderString = StubServer.GSON.toJson(fields);
        } else if (payway.equals("alipay")) {
            String unsigned = "app_id=2021000000000000&biz_content=" + StubServer.GSON.toJson(Data.obj("out_trade_no", o.id,
                    "total_amount", String.format("%.2f", o.goods.current_price), "subject", o.title))
                    + "&charset=utf-8&method=alipay.trade.app.pay&version=1.0";
            // The sign is a hex HMAC-SHA256 under a fixed key, and the string has no sign_type or
            // timestamp field. Alipay's app payment expects an RSA-type signature over its
            // parameters, so this string works only with code that passes it on without checking
            // it.
            orderString = unsigned + "&sign=" + hmac(unsigned);
        } else {
            throw new Fail(-1004, "不支持的支付方式");
        }
        o.payway = payway;
        return Data.obj("orderString", orderString);
    }

    private static Data.M mission(StubServer s, int id) {
        Data.M m = s.data.missions.get(id);
        if (m == null) throw new Fail(-1004, "关卡不存在");
        return m;
    }

    private static Map<String, Object> missionBean(User u, Data.M m) {
        Integer last = u.last.get(m.one.subject);
        return Data.obj("id", m.id, "name", m.name, "level", level(u, m), "rate", m.rate, "doing", u.done.contains(m.id) ? 1 : 0,
                "last", last != null && last == m.id ? 1 : 0, "class_one", m.one.id, "class_two", m.two.id, "subject", m.one.subject);
    }

    private static int level(User u, Data.M m) {
        Integer level = u.level.get(m.id);
        return level == null ? 0 : level;
    }

    /** A page of the map after the mission max_id, grouped class_one > class_two > mission; maxid = its last mission. */
    private static Object missionList(StubServer s, User u, Req r) {
        int subject = r.i("subject"), classId = r.i("class_id"), limit = r.i("limit") > 0 ? r.i("limit") : 10;
        List<Data.M> all = s.data.map(subject, classId, r.i("stage"));
        int from = 0;
        if (r.i("max_id") > 0) {
            from = all.size();
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).id == r.i("max_id")) from = i + 1;
            }
        }
        List<Data.M> page = all.subList(from, Math.min(all.size(), from + limit));
        Map<String, Object> out = Data.obj("map_id", subject + "-" + (classId > 0 ? "c" + classId : "s" + r.i("stage")),
                "subject", subject, "maxid", page.isEmpty() ? 0 : page.get(page.size() - 1).id);
        if (page.isEmpty()) return out;
        List<Object> ones = new ArrayList<>();
        List<Object> twos = null, missions = null;
        Data.M prev = null;
        for (Data.M m : page) {
            if (prev == null || prev.one != m.one) {
                twos = new ArrayList<>();
                ones.add(Data.obj("id", m.one.id, "name", m.one.name, "class_two", twos));
            }
            if (prev == null || prev.two != m.two) {
                missions = new ArrayList<>();
                twos.add(Data.obj("id", m.two.id, "name", m.two.name, "mission", missions));
            }
            missions.add(missionBean(u, m));
            prev = m;
        }
        out.put("class_one", ones);
        return out;
    }

    private static Object details(StubServer s, User u, Data.M m) {
        List<Object> points = new ArrayList<>();
        for (Data.Point p : m.points) {
            List<Object> questions = new ArrayList<>();
            for (int id : p.questions) {
                Data.Q q = s.data.questionById.get(id);
                if (q != null) questions.add(s.data.content(q, m));
            }
            points.add(Data.obj("set_id", p.set_id, "set_name", p.set_name, "time", p.time,
                    "time_point", Data.mmss((int) p.time), "questions", questions));
        }
        return Data.obj("id", m.id, "name", m.name, "subject", m.one.subject, "level", level(u, m),
                "doing", u.done.contains(m.id) ? 1 : 0, "rate", m.rate, "video_id", Data.videoId(m),
                "polyv_id", Data.polyvId(m), "video_points", points, "polyv_info", Data.polyvInfo(m));
    }

    /** Stores the attempt of a mission the user opened (one per mission_unique), judging every question against the stored answers. */
    private static void upload(StubServer s, User u, Req r) {
        JsonObject log;
        try {
            log = new JsonParser().parse(r.p.containsKey("log") ? r.p.get("log") : "").getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail(-1004, "参数错误");
        }
        Data.M m = mission(s, log.has("mission_id") ? log.get("mission_id").getAsInt() : 0);
        if (!opened(u, m.one.subject).contains(m.id)) throw new Fail(-1004, "关卡未打开");
        String unique = log.has("mission_unique") && !log.get("mission_unique").isJsonNull() ? log.get("mission_unique").getAsString() : "";
        Attempt a = null;
        for (Attempt old : s.attempts) {
            if (old.userId == u.id && old.mission.id == m.id && old.unique.equals(unique)) a = old;
        }
        if (a == null) {
            a = new Attempt();
            a.id = s.nextId++;
            a.beforeLevel = u.level.containsKey(m.id) ? u.level.get(m.id) : -1;
        }
        s.attempts.remove(a);
        a.userId = u.id;
        a.mission = m;
        a.unique = unique;
        a.doneStatus = log.has("done_status") ? log.get("done_status").getAsInt() : 0;
        a.begin = StubServer.now();
        try {
            a.begin = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(log.get("begin_time").getAsString()).getTime() / 1000L;
        } catch (ParseException | RuntimeException ignored) {
            // keeps the upload time
        }
        a.updated = StubServer.now();
        Map<Integer, List<String>> submitted = new LinkedHashMap<>();
        JsonObject video = log.has("videoLog") ? log.getAsJsonObject("videoLog") : new JsonObject();
        JsonArray questionLog = video.has("question_log") ? video.getAsJsonArray("question_log") : new JsonArray();
        for (JsonElement e : questionLog) {
            JsonObject q = e.getAsJsonObject();
            List<String> submit = new ArrayList<>();
            if (q.has("submit_answer") && q.get("submit_answer").isJsonArray()) {
                for (JsonElement answer : q.getAsJsonArray("submit_answer")) submit.add(answer.getAsString());
            }
            submitted.put(q.get("question_id").getAsInt(), submit);
        }
        a.answers.clear();
        a.correct = 0;
        for (Data.Q q : s.data.questionsOf(m)) {
            List<String> submit = submitted.containsKey(q.id) ? submitted.get(q.id) : new ArrayList<String>();
            int judge = !submit.isEmpty() && new HashSet<>(submit).equals(new HashSet<>(q.answer)) ? 1 : 0;
            a.answers.put(q.id, new Object[]{judge, submit});
            a.correct += judge;
        }
        a.total = a.answers.size();
        boolean done = a.doneStatus == 1;
        a.level = a.total == 0 ? (done ? 3 : 0) : a.correct == a.total ? 3 : a.correct * 100 >= 60 * a.total ? 2 : a.correct > 0 ? 1 : 0;
        s.attempts.add(a);
        if (done) {
            u.level.put(m.id, a.level);
            u.done.add(m.id);
        }
        u.last.put(m.one.subject, m.id);
    }

    private static Attempt find(StubServer s, User u, int missionId, String unique) {
        for (Attempt a : s.attempts) {
            if (a.userId == u.id && a.mission.id == missionId && a.unique.equals(unique)) return a;
        }
        throw new Fail(-1004, "记录不存在");
    }

    private static Object result(StubServer s, Attempt a) {
        Map<String, Object> log = new LinkedHashMap<>();
        List<Object> content = new ArrayList<>();
        for (Map.Entry<Integer, Object[]> e : a.answers.entrySet()) {
            Map<String, Object> judged = Data.obj("judge", e.getValue()[0], "submit_answer", e.getValue()[1]);
            log.put(String.valueOf(e.getKey()), judged);
            Map<String, Object> c = s.data.content(s.data.questionById.get(e.getKey()), a.mission);
            c.put("log", judged);
            content.add(c);
        }
        Map<String, Object> out = Data.obj("id", a.mission.id, "name", a.mission.name, "before_level", a.beforeLevel, "level", a.level,
                "question_total", a.total, "question_correct", a.correct,
                "rate", (a.total == 0 ? 0 : Math.round(100f * a.correct / a.total)) + "%", "log", log, "content", content);
        if (content.isEmpty()) out.remove("content");   // a mission without questions has no content
        return out;
    }

    /** The user's latest attempt of each mission, filtered, newest first, one page. */
    private static Object history(StubServer s, User u, Req r) {
        Map<Integer, Attempt> latest = new LinkedHashMap<>();
        for (Attempt a : s.attempts) {
            if (a.userId == u.id) latest.put(a.mission.id, a);
        }
        List<Attempt> list = new ArrayList<>();
        for (Attempt a : latest.values()) {
            if (matches(r, a.mission, a.level, a.begin)) list.add(a);
        }
        list.sort((x, y) -> x.begin != y.begin ? Long.compare(y.begin, x.begin) : y.id - x.id);
        List<Object> history = new ArrayList<>();
        for (Attempt a : page(list, r)) {
            Data.M m = a.mission;
            history.add(Data.obj("id", a.id, "name", m.name, "class_one", m.one.name, "class_two", m.two.name, "rate", m.rate,
                    "level", a.level, "begin_time", (int) a.begin, "doing", a.doneStatus == 1 ? 0 : 1,
                    "question_correct", a.correct, "question_total", a.total, "mission_id", m.id,
                    "question_incorrect", a.total - a.correct, "subject", m.one.subject));
        }
        return Data.obj("total", list.size(), "history", history);
    }

    /** Questions whose latest answer (non-empty submit) was wrong, filtered, newest first, one page. */
    private static Object wrongQuestions(StubServer s, User u, Req r) {
        Map<Integer, Attempt> latest = new LinkedHashMap<>();
        for (Attempt a : s.attempts) {
            if (a.userId != u.id) continue;
            for (Map.Entry<Integer, Object[]> e : a.answers.entrySet()) {
                if (!((List<?>) e.getValue()[1]).isEmpty()) {
                    latest.remove(e.getKey());
                    latest.put(e.getKey(), a);
                }
            }
        }
        List<Integer> wrong = new ArrayList<>();
        for (Map.Entry<Integer, Attempt> e : latest.entrySet()) {
            Attempt a = e.getValue();
            Data.Q q = s.data.questionById.get(e.getKey());
            if ((Integer) a.answers.get(q.id)[0] == 0 && (r.i("subject") == 0 || q.subject == r.i("subject"))
                    && matches(r, a.mission, level(u, a.mission), a.updated)) {
                wrong.add(0, q.id);
            }
        }
        List<Object> list = new ArrayList<>();
        for (int id : page(wrong, r)) {
            Attempt a = latest.get(id);
            Data.Q q = s.data.questionById.get(id);
            Map<String, Object> c = s.data.content(q, a.mission);
            c.put("log", Data.obj("judge", a.answers.get(id)[0], "submit_answer", a.answers.get(id)[1]));
            c.put("updated_at", (int) a.updated);
            List<Object> all = new ArrayList<>();
            for (Data.M m : s.data.missionsWith(q)) all.add(Data.missionLast(m));
            c.put("mission_last", java.util.Collections.singletonList(Data.missionLast(a.mission)));
            c.put("mission", all);
            list.add(c);
        }
        return Data.obj("total", wrong.size(), "list", list);
    }

    /** Filters of the history screens: subject, class_id (term), level (1 = one star or less), rate ("1,2"/"3"), time. */
    private static boolean matches(Req r, Data.M m, int level, long time) {
        long age = StubServer.now() - time, day = 86400L;
        int t = r.i("time");
        return (r.i("subject") == 0 || m.one.subject == r.i("subject"))
                && (r.i("class_id") == 0 || m.one.term == r.i("class_id"))
                && (r.i("level") == 0 || (r.i("level") == 1 ? level <= 1 : level == r.i("level")))
                && (r.s("rate").isEmpty() || Data.split(r.s("rate")).contains(String.valueOf(m.rate)))
                && (t == 1 ? age <= 7 * day : t == 2 ? age <= 30 * day : t == 3 ? age <= 183 * day : t != 4 || age > 183 * day);
    }

    private static <T> List<T> page(List<T> list, Req r) {
        int limit = r.i("limit") > 0 ? r.i("limit") : 10, from = Math.max(0, r.i("page") - 1) * limit;
        return from >= list.size() ? new ArrayList<T>() : list.subList(from, Math.min(list.size(), from + limit));
    }

    private static Object createOrder(StubServer s, User u, int goodsId) {
        if (u.visitor == 1) throw new Fail(-4001, "请先登录");
        Data.Goods goods = s.data.goods(goodsId);
        if (goods == null) throw new Fail(-1004, "商品不存在");
        Order o = new Order();
        o.id = "DH" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", s.orders.size() + 1);
        o.userId = u.id;
        o.goods = goods;
        for (Data.Combo c : s.data.goods) {
            if (c.goods_list.contains(goods)) o.title = goods.goods_name + c.name;
        }
        s.orders.put(o.id, o);
        return Data.obj("order_id", o.id, "title", o.title, "current_price", goods.current_price, "price", goods.price,
                "parent_pay_url", s.webBase() + "/web/pay/?order_id=" + o.id);
    }

    private static Object downloads(User u, List<Data.M> missions) {
        List<Object> list = new ArrayList<>();
        for (Data.M m : missions) {
            list.add(Data.obj("id", m.id, "name", m.name, "class_one", m.one.name, "class_two", m.two.name,
                    "video_id", String.valueOf(Data.videoId(m)), "polyv_id", Data.polyvId(m), "polyv_info", Data.polyvInfo(m),
                    "rate", m.rate, "level", level(u, m), "doing", u.done.contains(m.id) ? 1 : 0, "subject", m.one.subject,
                    "duration", Data.mmss(m.duration)));
        }
        return Data.obj("list", list);
    }

    private static String hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec("stub-pay-key".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
