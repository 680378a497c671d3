// Stand-in: the app's backend (passport, crm, teach, pay, web pages, video bytes) as a small working server on the JDK's HttpServer.
package com.norteno.stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;

/**
 * The replacement backend. Every API answer is HTTP 200 with {status, message, error_code, result}; requests are
 * form posts signed as the app's HttpRequestManager signs them. State lives in memory, seeded from the data file
 * (system property dahai.stub.data, default stubs/server-data.json relative to the working directory).
 * Test-only controls are the public methods below; they have no HTTP route.
 * Run alone: java com.norteno.stub.server.StubServer [port] [host]
 */
public class StubServer {
    /** The dahaiKey value HttpRequestManager.addCommonParams signs with and never sends. */
    static final String SIGN_KEY = "YOUR_API_KEY";
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    final SecureRandom random = new SecureRandom();
    Data data;
    final List<User> users = new ArrayList<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<String, String[]> codes = new HashMap<>();
    final Map<String, String> lastCodes = new HashMap<>();
    final Map<String, Long> verified = new HashMap<>();
    final List<Attempt> attempts = new ArrayList<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final Map<String, Data.M> videos = new HashMap<>();
    volatile int videoChunkMillis;
    int nextId = 1;

    private final String dataPath;
    private HttpServer http;

    static final class User {
        int id, passportId, visitor, schoolId, grade, termId, schoolType;
        long registerTime, lastLoginTime;
        String name = "", mobile = "", device = "", salt = "", hash = "", gradeName = "", schoolName = "";
        String qqId = "", sinaId = "", weixinId = "", wxUnionid = "", wxName = "";
        int provinceId, cityId, countyId;
        /** subject -> {begin, expire} epoch seconds */
        final Map<Integer, long[]> vip = new HashMap<>();
        final Map<Integer, Set<Integer>> opened = new HashMap<>();
        final Map<Integer, Integer> level = new HashMap<>();
        final Set<Integer> done = new HashSet<>();
        final Map<Integer, Integer> last = new HashMap<>();
    }

    static final class Attempt {
        int id, userId, doneStatus, level, beforeLevel, correct, total;
        long begin, updated;
        String unique;
        Data.M mission;
        /** question id -> {judge, submit} in content order */
        final Map<Integer, Object[]> answers = new LinkedHashMap<>();
    }

    static final class Order {
        String id, title, payway;
        int userId;
        Data.Goods goods;
        boolean paid;
    }

    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One API request: its form fields and the signed-in user (null when passport_id + dahaiToken don't match). */
    static final class Req {
        final Map<String, String> p;
        final User user;
        final String token;
        String message = "成功";

        Req(Map<String, String> p, User user, String token) {
            this.p = p;
            this.user = user;
            this.token = token;
        }

        String s(String key) {
            String v = p.get(key);
            return v == null ? "" : v.trim();
        }

        int i(String key) {
            try {
                return Integer.parseInt(s(key));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        double d(String key) {
            try {
                return Double.parseDouble(s(key));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        User need() {
            if (user == null) throw new Fail(-3003, "登录已过期，请重新登录");
            return user;
        }
    }

    public StubServer() {
        this(System.getProperty("dahai.stub.data", "stubs/server-data.json"));
    }

    public StubServer(String dataPath) {
        this.dataPath = dataPath;
        reset();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer server = new StubServer().start(args.length > 1 ? args[1] : "127.0.0.1", port);
        System.out.println("StubServer: " + server.baseUrl() + " (data " + server.dataPath + ")");
    }

    /** Starts listening; port 0 picks a free one. */
    public StubServer start(String host, int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        Data.webBase = baseUrl();
        return this;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://" + http.getAddress().getHostString() + ":" + getPort();
    }

    // ---- test-only controls (in-process, no HTTP route) ----

    /** Back to the seed data: no users, codes, attempts, orders or added versions. */
    public synchronized void reset() {
        data = Data.load(dataPath);
        users.clear();
        tokens.clear();
        codes.clear();
        lastCodes.clear();
        verified.clear();
        attempts.clear();
        orders.clear();
        nextId = 1;
        videoChunkMillis = 0;
        indexVideos();
    }

    /** The last SMS code sent to a phone, or null. */
    public synchronized String lastCode(String mobile) {
        return lastCodes.get(mobile);
    }

    /** Adds a version entry at the end of initboot's version_control list; action 1 forced, 2 optional. */
    public synchronized void addVersion(int action, int code, String number, String content, String downloadUrl) {
        data.versions.add(Data.obj("version_action", action, "version_code", code, "version_number", number,
                "update_content", content, "download_url", downloadUrl));
    }

    /** Marks an order paid, as the payment channel's notification would: adds or extends the goods' memberships. */
    public synchronized void markOrderPaid(String orderId) {
        Order order = orders.get(orderId);
        if (order == null) throw new IllegalArgumentException("no order " + orderId);
        if (!order.paid) {
            order.paid = true;
            User user = userById(order.userId);
            long now = now();
            for (String subject : Data.split(order.goods.subject)) {
                long[] vip = user.vip.get(Integer.parseInt(subject));
                boolean active = vip != null && vip[1] > now;
                user.vip.put(Integer.parseInt(subject), new long[]{active ? vip[0] : now, (active ? vip[1] : now) + order.goods.expire * 86400L});
            }
        }
    }

    /** Sets a user's membership of a subject directly: days left, 0 or less for one that has expired. */
    public synchronized void setMembership(String mobile, int subject, int daysLeft) {
        User user = userByMobile(mobile);
        if (user == null) throw new IllegalArgumentException("no user " + mobile);
        long now = now();
        user.vip.put(subject, new long[]{now - 86400L, daysLeft > 0 ? now + daysLeft * 86400L : now - 1 + daysLeft * 86400L});
    }

    /** Serves video bytes slowly, as a slow network would: a pause of this many ms before each 8 KiB (0: none). */
    public void slowVideos(int millisPerChunk) {
        videoChunkMillis = millisPerChunk;
    }

    /** Withdraws a mission from the map (download/detail then reports it gone). */
    public synchronized void removeMission(int missionId) {
        Data.M m = data.missions.remove(missionId);
        if (m != null) m.two.missions.remove(m);
        indexVideos();
    }

    /** Gives a mission a new video (new polyv_id and sizes). */
    public synchronized void changeVideo(int missionId) {
        data.missions.get(missionId).rev++;
        indexVideos();
    }

    // ---- shared state helpers ----

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    User userById(int id) {
        for (User u : users) {
            if (u.id == id) return u;
        }
        return null;
    }

    User userByMobile(String mobile) {
        for (User u : users) {
            if (!mobile.isEmpty() && mobile.equals(u.mobile)) return u;
        }
        return null;
    }

    String newToken(User user) {
        String token = Data.md5(user.id + ":" + random.nextLong() + ":" + System.nanoTime());
        tokens.put(token, user.id);
        return token;
    }

    void revokeTokens(User user) {
        tokens.values().removeAll(Collections.singleton(user.id));
    }

    String webBase() {
        return System.getProperty("dahai.web.base", baseUrl());
    }

    private void indexVideos() {
        videos.clear();
        for (Data.M m : data.missions.values()) videos.put(Data.polyvId(m), m);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/polyv/video")) {
                video(ex);
            } else if (path.startsWith("/static/images/")) {
                send(ex, 200, "image/png", Web.image(path));
            } else if (path.startsWith("/app/") || path.equals("/app/articles") || path.startsWith("/static/") || path.startsWith("/web/")) {
                send(ex, 200, "text/html; charset=utf-8", Web.page(this, path, query(ex)).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", api(path, readForm(ex)).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 200, "application/json; charset=utf-8", envelope(0, "服务器错误", 500, null).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private synchronized String api(String path, Map<String, String> form) {
        if (!signed(form)) return envelope(0, "签名错误", -1001, null);
        String token = form.get("dahaiToken");
        Integer uid = token == null ? null : tokens.get(token);
        User user = uid == null ? null : userById(uid);
        if (user != null && !String.valueOf(user.passportId).equals(form.get("passport_id"))) user = null;
        Req r = new Req(form, user, token);
        try {
            Object result;
            if (path.startsWith("/passport/api/passport/")) {
                result = Passport.handle(this, path.substring("/passport/api/passport/".length()), r);
            } else if (path.startsWith("/crm/api/school/")) {
                result = Passport.school(this, path.substring("/crm/api/school/".length()), r);
            } else if (path.startsWith("/teach/api/")) {
                result = Teach.handle(this, path.substring("/teach/api/".length()), r);
            } else if (path.startsWith("/pay/api/pay/")) {
                result = Teach.pay(this, path.substring("/pay/api/pay/".length()), r);
            } else {
                throw new Fail(-1004, "接口不存在");
            }
            return envelope(1, r.message, 0, result);
        } catch (Fail f) {
            return envelope(0, f.getMessage(), f.code, null);
        }
    }

    static String envelope(int status, String message, int code, Object result) {
        return GSON.toJson(Data.obj("status", status, "message", message, "error_code", code, "result", result));
    }

    /** dahaiSign = lower-case hex MD5 of "k1=v1&k2=v2..." over every field but dahaiSign plus dahaiKey, keys sorted. */
    static boolean signed(Map<String, String> form) {
        String sign = form.get("dahaiSign");
        Map<String, String> fields = new TreeMap<>(form);
        fields.remove("dahaiSign");
        fields.put("dahaiKey", SIGN_KEY);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        return sign != null && Data.md5(sb.toString()).equals(sign);
    }

    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return decode(new String(buf.toByteArray(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange ex) {
        String q = ex.getRequestURI().getRawQuery();
        return decode(q == null ? "" : q);
    }

    private static Map<String, String> decode(String s) {
        Map<String, String> map = new HashMap<>();
        try {
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                map.put(URLDecoder.decode(k, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return map;
    }

    /** GET /polyv/video?vid=&bitrate= : the generated bytes of a mission video, honouring "Range: bytes=N-". */
    private void video(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        Data.M m;
        synchronized (this) {
            m = videos.get(q.get("vid"));
        }
        int bitrate;
        try {
            bitrate = Integer.parseInt(q.get("bitrate"));
        } catch (NumberFormatException e) {
            bitrate = Data.BITRATES;
        }
        if (m == null || bitrate < 1 || bitrate > Data.BITRATES) {
            send(ex, 404, "text/plain", "no such video".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long length = Data.fileSize(m, bitrate);
        long from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only a single "bytes=N-" or "bytes=N-M" range is honoured, and any end M is ignored, so
        // the reply always runs from N to the last byte. HTTP range requests ask for bytes N
        // through M only. A suffix range ("bytes=-N") or a list of ranges does not match the
        // pattern and gets the whole file with status 200.
        boolean partial = range != null && range.matches("bytes=\\d+-\\d*");
        if (partial) {
            from = Long.parseLong(range.substring(6, range.indexOf('-')));
            if (from >= length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        ex.getResponseHeaders().set("Content-Type", "video/mp4");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(partial ? 206 : 200, length - from);
        OutputStream out = ex.getResponseBody();
        byte[] chunk = new byte[8192];
        for (long pos = from; pos < length; ) {
            int n = (int) Math.min(chunk.length, length - pos);
            if (videoChunkMillis > 0) {
                try {
                    Thread.sleep(videoChunkMillis);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            // The body is a byte pattern built from the position and the mission id, not encoded
            // video, even though it is labelled video/mp4. Only its length and its range handling
            // behave like a real video file, so a player that decodes the data cannot play it.
            for (int i = 0; i < n; i++) chunk[i] = (byte) ((pos + i) * 31 + m.id);
            out.write(chunk, 0, n);
            pos += n;
        }
        out.close();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
