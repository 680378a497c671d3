// Stand-in: seed data model of the replacement backend server, read from stubs/server-data.json.
package com.norteno.stub.server;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Regions, schools, the mission map with its questions, goods and versions; plus the JSON shapes built from them. */
final class Data {
    static final String[] SUBJECTS = {"", "英语", "语文", "数学"};
    static final int BITRATES = 3;
    /** Where the server serves /static/images/ (set when it starts); question images are given as URLs under it. */
    static volatile String webBase = "";

    static final class Region { int id; String name; int parent; }
    static final class School { int id; String name; int county; int type; int term; double lat; double lng; }
    static final class ClassOne { int id; String name; int subject; int term; List<ClassTwo> class_two; }
    static final class ClassTwo { int id; String name; List<M> missions; transient ClassOne one; }
    static final class M {
        int id; String name; int rate; int duration = 30; List<Point> points;
        transient ClassOne one; transient ClassTwo two; transient int rev;
    }
    static final class Point { int set_id; String set_name; float time; List<Integer> questions; }
    static final class Q { int id; int subject; int type_id; String text; List<String> images; List<String> options; List<String> answer; String analysis; }
    static final class Goods { int id; String goods_name; float price; float current_price; int expire; String subject; }
    static final class Combo { String name; String desc; List<Goods> goods_list; }

    List<Map<String, Object>> versions;
    List<Region> provinces, cities, counties;
    List<School> schools;
    List<ClassOne> classes;
    List<Q> questions;
    List<Combo> goods;

    final transient Map<Integer, M> missions = new LinkedHashMap<>();
    final transient Map<Integer, ClassTwo> classTwos = new LinkedHashMap<>();
    final transient Map<Integer, Q> questionById = new LinkedHashMap<>();

    static Data load(String path) {
        try (Reader in = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            Data d = new Gson().fromJson(in, Data.class);
            for (ClassOne one : d.classes) {
                for (ClassTwo two : one.class_two) {
                    two.one = one;
                    d.classTwos.put(two.id, two);
                    for (M m : two.missions) {
                        m.one = one;
                        m.two = two;
                        Collections.sort(m.points, (a, b) -> Float.compare(a.time, b.time));
                        d.missions.put(m.id, m);
                    }
                }
            }
            for (Q q : d.questions) {
                d.questionById.put(q.id, q);
            }
            return d;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read server data " + path, e);
        }
    }

    School school(int id) {
        for (School s : schools) {
            if (s.id == id) return s;
        }
        return null;
    }

    Region region(List<Region> list, int id) {
        for (Region r : list) {
            if (r.id == id) return r;
        }
        return null;
    }

    Goods goods(int id) {
        for (Combo c : goods) {
            for (Goods g : c.goods_list) {
                if (g.id == id) return g;
            }
        }
        return null;
    }

    /** Missions of the map in map order: one term (classId), all terms of a stage (1 junior 7-12, 2 high 1-6), or all. */
    List<M> map(int subject, int classId, int stage) {
        List<M> out = new ArrayList<>();
        for (M m : missions.values()) {
            int term = m.one.term;
            boolean inStage = stage == 1 ? term >= 7 : stage != 2 || term <= 6;
            if (m.one.subject == subject && (classId > 0 ? term == classId : inStage)) out.add(m);
        }
        return out;
    }

    /** Questions of a mission in point order. */
    List<Q> questionsOf(M m) {
        List<Q> out = new ArrayList<>();
        for (Point p : m.points) {
            for (int id : p.questions) {
                Q q = questionById.get(id);
                if (q != null && !out.contains(q)) out.add(q);
            }
        }
        return out;
    }

    List<M> missionsWith(Q q) {
        List<M> out = new ArrayList<>();
        for (M m : missions.values()) {
            if (questionsOf(m).contains(q)) out.add(m);
        }
        return out;
    }

    String gradeName(M m) {
        int term = m.one.term;
        return term >= 7 ? new String[]{"初一", "初二", "初三"}[(term - 7) / 2] : new String[]{"高一", "高二", "高三"}[(term - 1) / 2];
    }

    /**
     * The id is made up from the mission id and rev through MD5. It stays fixed for a mission and
     * changes when rev changes. It names no video held by the Polyv service, which assigns its own
     * ids.
     */
    static String polyvId(M m) {
        return md5("video-" + m.id + "-" + m.rev).substring(0, 32) + "_s";
    }

    static int videoId(M m) {
        return 1000 + m.id;
    }

    /**
     * The size is computed, not taken from a file. For example, mission 5 with rev 0 at bitrate 2
     * gives 8192*2 + 97*5 = 16869.
     */
    static long fileSize(M m, int bitrate) {
        return 8192L * bitrate + 97L * m.id + m.rev;
    }

    static String mmss(int seconds) {
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    static Map<String, Object> polyvInfo(M m) {
        Map<String, Object> sizes = new LinkedHashMap<>();
        for (int b = 1; b <= BITRATES; b++) sizes.put(String.valueOf(b), fileSize(m, b));
        // The duration comes from the seed data, not from any video. It is 30 seconds when the
        // JSON leaves it out, which shows as 00:30.
        return obj("duration", mmss(m.duration), "file_size", sizes);
    }

    Map<String, Object> question(Q q, M context) {
        List<List<Map<String, Object>>> options = new ArrayList<>();
        for (int i = 0; i < q.options.size(); i++) {
            options.add(Collections.singletonList(option(String.valueOf((char) ('A' + i)), q.options.get(i))));
        }
        List<List<String>> answer = new ArrayList<>();
        for (String a : q.answer) answer.add(Collections.singletonList(a));
        return obj("type_id", q.type_id, "subject_name", SUBJECTS[q.subject], "grade_name", gradeName(context),
                "content", q.text, "text", q.text, "images", images(q.images), "options", options,
                "answer", answer, "analysis", Collections.singletonList(option("", q.analysis)));
    }

    private static List<String> images(List<String> paths) {
        List<String> urls = new ArrayList<>();
        for (String path : paths == null ? new ArrayList<String>() : paths) urls.add(webBase + path);
        return urls;
    }

    private static Map<String, Object> option(String index, String text) {
        return obj("index", index, "text", text, "images", new ArrayList<>());
    }

    /** QuestionContent without log. */
    Map<String, Object> content(Q q, M context) {
        return obj("originId", q.id, "subject", q.subject, "subject_name", SUBJECTS[q.subject], "obj", question(q, context));
    }

    static Map<String, Object> missionLast(M m) {
        return obj("mission_id", m.id, "subject", m.one.subject, "name", m.name);
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    static List<String> split(String csv) {
        List<String> out = new ArrayList<>();
        for (String s : Arrays.asList(csv.split(","))) {
            if (!s.trim().isEmpty()) out.add(s.trim());
        }
        return out;
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
