// Stand-in: passport (accounts, SMS codes, tokens, school and grade) and crm (schools) endpoints of the replacement server.
package com.norteno.stub.server;

import com.norteno.stub.server.StubServer.Fail;
import com.norteno.stub.server.StubServer.Req;
import com.norteno.stub.server.StubServer.User;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class Passport {
    static final String[] GRADES = {"", "初一", "初二", "初三", "高一", "高二", "高三"};
    private static final SecureRandom RANDOM = new SecureRandom();

    private Passport() {
    }

    static Object handle(StubServer s, String op, Req r) {
        switch (op) {
            case "initboot": {
                return Data.obj("version_control", s.data.versions);
            }
            case "checklogin":
                return Data.obj("islogin", r.user != null ? 1 : 0);
            case "getuserinfo":
                return user(s, r.need(), r.token);
            case "login":
                return login(s, r);
            case "register": {
                String mobile = phone(r.s("mobile"));
                if (s.userByMobile(mobile) != null) throw new Fail(-1045, "该手机号已注册");
                String password = password(r);
                String name = name(r);
                useCode(s, mobile, 1, r.s("code"));
                User u = create(s, mobile, name, password, r.s("device"));
                return user(s, u, s.newToken(u));
            }
            case "mobilecode": {
                String mobile = phone(r.s("mobile"));
                int register = r.i("register");
                if (register == 1 && s.userByMobile(mobile) != null) throw new Fail(-1045, "该手机号已注册");
                if (register != 1 && s.userByMobile(mobile) == null) throw new Fail(-1027, "该手机号未注册");
                String code = String.format("%06d", s.random.nextInt(1000000));
                s.codes.put(mobile + "#" + register, new String[]{code, String.valueOf(StubServer.now() + 600)});
                s.lastCodes.put(mobile, code);
                // The code is only printed on the server console, so no text message reaches the
                // phone, even though the reply says the code was sent.
                System.out.println("[短信] " + mobile + " 验证码 " + code + "，10分钟内有效");
                r.message = "验证码已发送";
                return Data.obj("mobile", mobile, "expire", 600);
            }
            case "thirdlogincheck": {
                User u = byThird(s, r.i("type"), thirdId(r));
                if (u == null) throw new Fail(-3008, "请绑定手机号");
                u.lastLoginTime = StubServer.now();
                return user(s, u, s.newToken(u));
            }
            case "thirdlogin": {
                String id = thirdId(r);
                if (id.isEmpty()) throw new Fail(-1004, "参数错误");
                String mobile = phone(r.s("mobile"));
                if (s.userByMobile(mobile) != null) throw new Fail(-1045, "该手机号已注册");
                if (byThird(s, r.i("type"), id) != null) throw new Fail(-1045, "该账号已绑定其他手机号");
                String password = password(r);
                String name = name(r);
                useCode(s, mobile, 1, r.s("code"));
                User u = create(s, mobile, name, password, r.s("device"));
                bindThird(u, r);
                return user(s, u, s.newToken(u));
            }
            case "checkoldmobile": {
                String mobile = phone(r.s("mobile"));
                if (s.userByMobile(mobile) == null) throw new Fail(-1027, "该手机号未注册");
                if (r.user != null && !mobile.equals(r.user.mobile)) throw new Fail(-3009, "手机号与当前账号不一致");
                useCode(s, mobile, 0, r.s("code"));
                s.verified.put(mobile, StubServer.now() + 600);
                return null;
            }
            case "uppasswd": {
                User u = s.userByMobile(r.s("mobile"));
                if (u == null) throw new Fail(-1027, "该手机号未注册");
                if (!verified(s, u.mobile)) throw new Fail(-3009, "请先验证手机号");
                setPassword(u, password(r));
                s.verified.remove(u.mobile);
                s.revokeTokens(u);
                r.message = "密码修改成功";
                return null;
            }
            case "upbindmobile": {
                User u = r.need();
                if (!r.s("oldmobile").equals(u.mobile) || !verified(s, u.mobile)) throw new Fail(-3009, "请先验证原手机号");
                String mobile = phone(r.s("newmobile"));
                if (s.userByMobile(mobile) != null) throw new Fail(-1045, "该手机号已注册");
                useCode(s, mobile, 1, r.s("newcode"));
                s.verified.remove(u.mobile);
                u.mobile = mobile;
                s.revokeTokens(u);
                r.message = "修改成功";
                return null;
            }
            case "upname": {
                User u = r.need();
                u.name = name(r);
                return user(s, u, r.token);
            }
            case "logout":
                r.need();
                s.tokens.remove(r.token);
                return null;
            case "thirdbind": {
                User u = r.need();
                String id = thirdId(r);
                if (id.isEmpty()) throw new Fail(-1004, "参数错误");
                User other = byThird(s, r.i("type"), id);
                if (other != null && other != u) throw new Fail(-1045, "该账号已绑定其他用户");
                bindThird(u, r);
                return user(s, u, r.token);
            }
            case "unbind": {
                User u = r.need();
                int type = r.i("type");
                if (thirdOf(u, type).isEmpty()) throw new Fail(-1004, "未绑定");
                if (type == 0) u.qqId = "";
                if (type == 1) u.weixinId = u.wxUnionid = u.wxName = "";
                if (type == 2) u.sinaId = "";
                return user(s, u, r.token);
            }
            case "schoolset":
                return schoolSet(s, r);
            case "gradeset":
                return gradeSet(r);
            default:
                throw new Fail(-1004, "接口不存在");
        }
    }

    /** crm /crm/api/school/... */
    static Object school(StubServer s, String op, Req r) {
        List<Data.School> list = new ArrayList<>(s.data.schools);
        if (op.equals("location")) {
            final double lat = r.d("lat"), lng = r.d("lng");
            list.sort((a, b) -> Double.compare(distance(lat, lng, a.lat, a.lng), distance(lat, lng, b.lat, b.lng)));
            return schools(s, list.subList(0, Math.min(10, list.size())));
        }
        if (op.equals("search")) {
            String key = r.s("search");
            List<Data.School> found = new ArrayList<>();
            for (Data.School sc : list) {
                Data.Region county = s.data.region(s.data.counties, sc.county);
                Data.Region city = s.data.region(s.data.cities, county.parent);
                String names = sc.name + " " + s.data.region(s.data.provinces, city.parent).name + " " + city.name;
                if (names.contains(key)) found.add(sc);
            }
            found.sort((a, b) -> a.name.compareTo(b.name));
            return schools(s, found.subList(0, Math.min(50, found.size())));
        }
        if (op.equals("recommend")) {
            final Map<Integer, Integer> chosen = new HashMap<>();
            for (User u : s.users) chosen.merge(u.schoolId, 1, Integer::sum);
            list.sort((a, b) -> chosen.getOrDefault(a.id, 0).equals(chosen.getOrDefault(b.id, 0))
                    ? Integer.compare(a.id, b.id) : chosen.getOrDefault(b.id, 0) - chosen.getOrDefault(a.id, 0));
            return schools(s, list.subList(0, Math.min(10, list.size())));
        }
        throw new Fail(-1004, "接口不存在");
    }

    private static Object login(StubServer s, Req r) {
        String mobile = r.s("mobile");
        String password = r.p.containsKey("password") ? r.p.get("password") : "";
        User u;
        if (mobile.isEmpty() && password.isEmpty()) {
            String device = r.s("device");
            if (device.isEmpty()) throw new Fail(-1004, "设备信息缺失");
            u = null;
            for (User v : s.users) {
                if (v.visitor == 1 && device.equals(v.device)) u = v;
            }
            if (u == null) {
                u = create(s, "", "", "", device);
                u.visitor = 1;
                u.name = "游客" + u.passportId;
            }
        } else {
            u = s.userByMobile(phone(mobile));
            if (u == null) throw new Fail(-1027, "该手机号未注册");
            if (!u.hash.equals(hash(u.salt, password))) throw new Fail(-1016, "密码错误");
            if (!r.s("device").isEmpty()) u.device = r.s("device");
        }
        u.lastLoginTime = StubServer.now();
        return user(s, u, s.newToken(u));
    }

    private static Object schoolSet(StubServer s, Req r) {
        int schoolId = r.i("school_id");
        if (schoolId > 0) {
            User u = r.need();
            Data.School sc = s.data.school(schoolId);
            if (sc == null) throw new Fail(-1004, "学校不存在");
            Data.Region county = s.data.region(s.data.counties, sc.county);
            Data.Region city = s.data.region(s.data.cities, county.parent);
            u.schoolId = sc.id;
            u.schoolName = sc.name;
            u.schoolType = sc.type;
            u.countyId = county.id;
            u.cityId = city.id;
            u.provinceId = city.parent;
            return null;
        }
        List<Object> items = new ArrayList<>();
        if (r.i("county_id") > 0) {
            for (Data.School sc : s.data.schools) {
                if (sc.county == r.i("county_id")) items.add(Data.obj("id", sc.id, "name", sc.name, "parent", sc.county, "type", sc.type));
            }
            return Data.obj("school", items);
        }
        String key = r.i("city_id") > 0 ? "county" : r.i("province_id") > 0 ? "city" : "province";
        List<Data.Region> regions = key.equals("county") ? s.data.counties : key.equals("city") ? s.data.cities : s.data.provinces;
        int parent = key.equals("county") ? r.i("city_id") : r.i("province_id");
        int level = key.equals("county") ? 2 : key.equals("city") ? 1 : 0;
        for (Data.Region region : regions) {
            if (level == 0 || region.parent == parent) {
                items.add(Data.obj("id", region.id, "name", region.name, "parent", region.parent, "level", level));
            }
        }
        return Data.obj(key, items);
    }

    private static Object gradeSet(Req r) {
        int grade = r.i("grade");
        if (grade == 0) {
            int type = r.i("type");
            Map<String, Object> lists = new LinkedHashMap<>();
            for (int part = 0; part < 2; part++) {
                if (type == (part == 0 ? 4 : 3)) continue;
                List<Object> grades = new ArrayList<>();
                for (int g = 1 + part * 3; g <= 3 + part * 3; g++) grades.add(Data.obj("id", g, "grade", GRADES[g]));
                lists.put(part == 0 ? "junior" : "high", grades);
            }
            return lists;
        }
        if (grade < 1 || grade > 6) throw new Fail(-1004, "年级不存在");
        User u = r.need();
        int month = Calendar.getInstance().get(Calendar.MONTH);
        boolean second = month >= Calendar.MARCH && month <= Calendar.AUGUST;
        u.grade = grade;
        u.gradeName = GRADES[grade];
        u.termId = (grade <= 3 ? 7 + (grade - 1) * 2 : 1 + (grade - 4) * 2) + (second ? 1 : 0);
        return null;
    }

    /** UserBean, with the session token and the membership of each subject. */
    static Map<String, Object> user(StubServer s, User u, String token) {
        long now = StubServer.now();
        List<Object> vipinfo = new ArrayList<>();
        boolean active = false, member = false;
        for (int subject = 1; subject <= 3; subject++) {
            long[] vip = u.vip.get(subject);
            if (vip != null) {
                member = true;
                active |= vip[1] > now;
                vipinfo.add(Data.obj("subject", subject, "begin_time", (int) vip[0], "expire", (int) vip[1], "level", 5,
                        "isexpire", vip[1] > now ? 0 : 1));
            } else {
                int n = Teach.opened(u, subject).size();
                int level = u.visitor == 1 ? (n < Teach.VISITOR_FREE ? 1 : 2) : (n < Teach.TRIAL_MAX ? 3 : 4);
                vipinfo.add(Data.obj("subject", subject, "begin_time", 0, "expire", 0, "level", level, "isexpire", 0));
            }
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(u.lastLoginTime * 1000L));
        return Data.obj("id", u.id, "passport_id", u.passportId, "dahaiToken", token, "name", u.name, "isActivate", 1,
                "sex", 0, "email", "", "mobile", u.mobile, "school_id", u.schoolId, "province_id", u.provinceId,
                "city_id", u.cityId, "county_id", u.countyId, "grade", u.grade, "first_login_time", (int) u.registerTime,
                "register_time", (int) u.registerTime, "updated_at", time, "activate_time", (int) u.registerTime,
                "last_login_time", (int) u.lastLoginTime, "last_modify_time", (int) u.lastLoginTime, "visitor", u.visitor,
                "qq_id", u.qqId, "sina_id", u.sinaId, "weixin_id", u.weixinId, "wx_unionid", u.wxUnionid, "wx_name", u.wxName,
                "register_ip", "127.0.0.1", "pic_url", "", "source_port", 1, "register_way", u.visitor == 1 ? 0 : 1,
                "status", 1, "device", u.device, "remember", 0, "role", 0, "login", 1, "school_name", u.schoolName,
                "school_type", u.schoolType, "grade_name", u.gradeName, "grade_real", u.termId,
                "vipstatus", active ? 2 : member ? 3 : 1, "vipinfo", vipinfo);
    }

    private static User create(StubServer s, String mobile, String name, String password, String device) {
        User u = new User();
        u.id = s.nextId++;
        u.passportId = 100000 + u.id;
        u.mobile = mobile;
        u.name = name;
        u.device = device;
        u.registerTime = u.lastLoginTime = StubServer.now();
        if (!password.isEmpty()) setPassword(u, password);
        s.users.add(u);
        return u;
    }

    private static void setPassword(User u, String password) {
        u.salt = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
        u.hash = hash(u.salt, password);
    }

    static String hash(String salt, String password) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 10000, 256);
            StringBuilder sb = new StringBuilder();
            for (byte b : SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String phone(String mobile) {
        if (!mobile.matches("1\\d{10}")) throw new Fail(-3001, "请输入正确的手机号");
        return mobile;
    }

    private static String password(Req r) {
        String password = r.p.containsKey("password") ? r.p.get("password") : "";
        if (password.length() < 6 || password.length() > 16) throw new Fail(-1008, "密码长度为6-16位");
        return password;
    }

    private static String name(Req r) {
        String name = r.s("name");
        if (name.isEmpty() || name.length() > 16) throw new Fail(-1006, "昵称长度为1-16个字");
        return name;
    }

    /** Checks and consumes the code last sent to the phone for this purpose (register 1: new phone, 0: own phone). */
    private static void useCode(StubServer s, String mobile, int register, String code) {
        String[] sent = s.codes.get(mobile + "#" + register);
        if (sent == null || !sent[0].equals(code) || Long.parseLong(sent[1]) < StubServer.now()) {
            throw new Fail(-1047, "验证码错误或已过期");
        }
        s.codes.remove(mobile + "#" + register);
    }

    private static boolean verified(StubServer s, String mobile) {
        Long until = s.verified.get(mobile);
        return until != null && until >= StubServer.now();
    }

    private static String thirdId(Req r) {
        int type = r.i("type");
        return r.s(type == 0 ? "qq_id" : type == 1 ? "weixin_id" : type == 2 ? "sina_id" : "-");
    }

    private static String thirdOf(User u, int type) {
        return type == 0 ? u.qqId : type == 1 ? u.weixinId : type == 2 ? u.sinaId : "";
    }

    private static User byThird(StubServer s, int type, String id) {
        for (User u : s.users) {
            if (!id.isEmpty() && id.equals(thirdOf(u, type))) return u;
        }
        return null;
    }

    private static void bindThird(User u, Req r) {
        int type = r.i("type");
        if (type == 0) u.qqId = thirdId(r);
        if (type == 2) u.sinaId = thirdId(r);
        if (type == 1) {
            u.weixinId = thirdId(r);
            u.wxUnionid = r.s("wx_unionid");
            u.wxName = r.s("wx_name");
        }
    }

    private static Map<String, Object> schools(StubServer s, List<Data.School> list) {
        List<Object> out = new ArrayList<>();
        for (Data.School sc : list) {
            Data.Region county = s.data.region(s.data.counties, sc.county);
            Data.Region city = s.data.region(s.data.cities, county.parent);
            // The stage is always 0 here, whatever the school's type or term.
            out.add(Data.obj("id", sc.id, "name", sc.name, "type", sc.type, "classId", sc.term, "stage", 0,
                    "province", s.data.region(s.data.provinces, city.parent).name, "city", city.name, "county", county.name));
        }
        return Data.obj("list", out);
    }

    /** Great-circle distance in km. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
