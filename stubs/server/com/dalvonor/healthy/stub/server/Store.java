// Stand-in server for runs and tests on this machine, replacing the app's backend and the public
// weather service. This class holds the data in memory (seeded from seed.txt) and does the work of
// each form endpoint; StubServer does the HTTP side.
package com.dalvonor.healthy.stub.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

class Store {

    /** A form lacks a field the endpoint needs: the server answers HTTP 400. */
    static class MissingField extends RuntimeException {
        MissingField(String name) {
            super("missing field: " + name);
        }
    }

    // Every row is a map of the JSON keys the app reads, all values strings.
    private final List<Map<String, String>> users = new ArrayList<>();
    private final List<Map<String, String>> devices = new ArrayList<>();
    private final List<Map<String, String>> families = new ArrayList<>();
    private final List<Map<String, String>> settings = new ArrayList<>();
    private final List<Map<String, String>> temps = new ArrayList<>();
    private final List<Map<String, String>> details = new ArrayList<>();
    private final List<Map<String, String>> logs = new ArrayList<>();
    private final Map<String, String> resetCodes = new LinkedHashMap<>();
    private final List<String> unitCodes = new ArrayList<>();
    private final Map<String, String> appVersion = new LinkedHashMap<>();
    private final Properties seed = new Properties();
    private final Random random = new Random();
    private int nextDevId = 1, nextFamId = 1, nextSetId = 1, nextTempId = 1;

    Store(File seedFile) throws IOException {
        Reader reader = new InputStreamReader(new FileInputStream(seedFile), StandardCharsets.UTF_8);
        try {
            seed.load(reader);
        } finally {
            reader.close();
        }
        for (int i = 1; seed.getProperty("user." + i + ".phone") != null; i++) {
            String p = "user." + i + ".";
            Map<String, String> u = new LinkedHashMap<>();
            u.put("phone", seed.getProperty(p + "phone"));
            u.put("userPassword", seed.getProperty(p + "password", ""));
            u.put("userId", String.valueOf(i));
            u.put("userName", seed.getProperty(p + "name", ""));
            u.put("userBirthday", seed.getProperty(p + "birthday", ""));
            u.put("userEmail", seed.getProperty(p + "email", ""));
            u.put("userIcon", seed.getProperty(p + "icon", ""));
            u.put("userPhoneModel", seed.getProperty(p + "phoneModel", ""));
            u.put("userCreateTime", seed.getProperty(p + "createTime", ""));
            users.add(u);
        }
        unitCodes.addAll(Arrays.asList(seed.getProperty("unitCodes", "").split("\\s*,\\s*")));
        for (String key : new String[]{"appCode", "appName", "appUrl", "appDesc", "appDescEn"}) {
            appVersion.put(key, seed.getProperty("app." + key, ""));
        }
    }

    /**
     * Runs one form endpoint. Returns the value for "result" (a String, a Map or a List), or null
     * for an unknown path. host is the request's Host header, for absolute URLs.
     */
    synchronized Object call(String path, Map<String, String> f, String host) {
        switch (path) {
            case "userCtrl/userPassLogin.do": {
                Map<String, String> u = find(users, "phone", need(f, "phone"));
                String password = need(f, "userPassword");
                if (u == null) return "HasNotRegister";
                return u.get("userPassword").equals(password) ? u : "PassError";
            }
            case "userCtrl/getUserByUserId.do": {
                Map<String, String> u = find(users, "userId", need(f, "userId"));
                return u == null ? "HasNotRegister" : u;
            }
            case "userCtrl/checkPassword.do": {
                Map<String, String> u = find(users, "userId", need(f, "userId"));
                String password = need(f, "password");
                if (u == null) return "HasNotRegister";
                return u.get("userPassword").equals(password) ? "Success" : "PassError";
            }
            case "userCtrl/addUintCode.do":
                need(f, "userId");
                return unitCodes.contains(need(f, "unitCode")) ? "Success" : "UnitCodeError";
            case "sendMsgCtrl/getResetPassCode.do": {
                String phone = need(f, "phone");
                if (find(users, "phone", phone) == null) return "HasNotRegister";
                String code = String.valueOf(100000 + random.nextInt(900000));
                resetCodes.put(phone, code);
                return code;
            }
            case "userCtrl/userResetPass.do": {
                Map<String, String> u = find(users, "phone", need(f, "phone"));
                String password = need(f, "userPassword");
                String code = need(f, "code");
                if (u == null) return "HasNotRegister";
                // The app verifies the SMS code itself and sends ""; a code sent must be the last one given.
                if (!code.isEmpty() && !code.equals(resetCodes.get(u.get("phone")))) return "CodeError";
                u.put("userPassword", password);
                return "ResetPassSuccess";
            }
            case "userCtrl/updUserApp.do": {
                Map<String, String> u = find(users, "userId", need(f, "userId"));
                String name = need(f, "userName"), birthday = need(f, "userBirthday");
                if (u == null) return "HasNotRegister";
                u.put("userName", name);
                u.put("userBirthday", birthday);
                return "UpdateSuccess";
            }

            case "deviceCtrl/selDeviceByUserId.do": {
                // A logged-out app sends an empty userId: no such user, so no device list.
                String userId = need(f, "userId");
                if (find(users, "userId", userId) == null) return "HasNotRegister";
                return findAll(devices, "userId", userId);
            }
            case "deviceCtrl/addDeviceApp.do": {
                String userId = need(f, "userId"), mac = need(f, "devMacAddress");
                need(f, "devType");
                Map<String, String> values = new LinkedHashMap<>();
                for (String key : new String[]{"devName", "serviceUUID", "notifyUUID", "writeUUID"}) {
                    values.put(key, need(f, key));
                }
                // The same thermometer added again by the same user keeps its devId.
                Map<String, String> d = null;
                for (Map<String, String> row : findAll(devices, "userId", userId)) {
                    if (row.get("devMacAddress").equalsIgnoreCase(mac)) d = row;
                }
                if (d == null) {
                    d = new LinkedHashMap<>();
                    d.put("devId", String.valueOf(nextDevId++));
                    d.put("userId", userId);
                    d.put("devMacAddress", mac);
                    d.put("devIsCheck", "0");
                    devices.add(d);
                }
                d.putAll(values);
                return d.get("devId");
            }
            case "deviceCtrl/updDeviceNameApp.do": {
                Map<String, String> d = find(devices, "devId", need(f, "devId"));
                String name = need(f, "devName");
                if (d == null) return "UpdateFail";
                d.put("devName", name);
                return "UpdateSuccess";
            }
            case "deviceCtrl/delDeviceApp.do":
                return devices.remove(find(devices, "devId", need(f, "devId"))) ? "DeleteSuccess" : "DeleteFail";

            case "familyCtrl/selFamilyUserByUserId.do": {
                List<Map<String, String>> list = findAll(families, "userId", need(f, "userId"));
                return list.isEmpty() ? "HasNoFamily" : list;
            }
            case "familyCtrl/addFamilyApp.do": {
                Map<String, String> fam = new LinkedHashMap<>();
                fam.put("famId", String.valueOf(nextFamId));
                fam.put("userId", need(f, "userId"));
                putFamilyFields(fam, f);
                fam.put("famIcon", "");
                // a user's first member is the chosen one
                fam.put("famIsCheck", findAll(families, "userId", fam.get("userId")).isEmpty() ? "1" : "0");
                fam.put("famCreateTime", now());
                families.add(fam);
                return String.valueOf(nextFamId++);
            }
            case "familyCtrl/updFamilyApp.do": {
                Map<String, String> fam = find(families, "famId", need(f, "famId"));
                Map<String, String> values = new LinkedHashMap<>();
                putFamilyFields(values, f);
                if (fam == null) return "UpdateFail";
                fam.putAll(values);
                return "UpdateSuccess";
            }
            case "familyCtrl/delFamilyApp.do":
                return families.remove(find(families, "famId", need(f, "famId"))) ? "DeleteSuccess" : "DeleteFail";
            case "familyCtrl/updFamilyIsCheck.do": {
                String famId = need(f, "famId");
                List<Map<String, String>> list = findAll(families, "userId", need(f, "userId"));
                if (find(list, "famId", famId) == null) return "UpdateFail";
                for (Map<String, String> fam : list) {
                    fam.put("famIsCheck", fam.get("famId").equals(famId) ? "1" : "0");
                }
                return "UpdateSuccess";
            }

            case "settingCtrl/selSettingApp.do":
                return settingOf(need(f, "userId"));
            case "settingCtrl/updSettingApp.do": {
                need(f, "setId");
                Map<String, String> values = new LinkedHashMap<>();
                for (String key : new String[]{"setTempmode", "setHighTempAlarm", "setLowTempAlarm", "setAlarmPromptTone",
                        "setAlarmVibrationPrompt", "setEndPromptTone", "setEndVibrationPrompt", "setAutoShutLowest"}) {
                    values.put(key, need(f, key));
                }
                settingOf(need(f, "userId")).putAll(values);
                return "UpdateSuccess";
            }

            case "tempCtrl/addTempApp.do": {
                Map<String, String> t = new LinkedHashMap<>();
                t.put("tempId", String.valueOf(nextTempId));
                for (String key : new String[]{"devId", "userId", "famId", "tempTimeTodegree", "tempCreateTime", "tempUpdateTime"}) {
                    t.put(key, need(f, key));
                }
                temps.add(t);
                return String.valueOf(nextTempId++);
            }
            case "tempCtrl/addTempDetailApp.do": {
                String tempId = need(f, "tempId"), time = need(f, "detectionTime");
                Map<String, String> d = new LinkedHashMap<>();
                d.put("tempId", tempId);
                d.put("famId", need(f, "famId"));
                d.put("detectionTime", time);
                d.put("temperatureValue", need(f, "temperatureValue"));
                if (find(temps, "tempId", tempId) == null) return "HasNoTemp";
                // A reading sent again (same measurement and time) replaces the stored one.
                for (Map<String, String> row : findAll(details, "tempId", tempId)) {
                    if (row.get("detectionTime").equals(time)) details.remove(row);
                }
                details.add(d);
                return "Success";
            }
            case "tempCtrl/updTempEndTimeApp.do": {
                Map<String, String> t = find(temps, "tempId", need(f, "tempId"));
                String end = need(f, "tempUpdateTime");
                if (t == null) return "HasNoTemp";
                t.put("tempUpdateTime", end);
                return "UpdateSuccess";
            }
            case "tempCtrl/selTempHeadByFamIdPage.do": {
                List<Map<String, String>> list = findAll(temps, "famId", need(f, "famId"));
                int num;
                try {
                    num = Integer.parseInt(need(f, "num").trim());
                } catch (NumberFormatException e) {
                    throw new MissingField("num");
                }
                List<Map<String, String>> page = new ArrayList<>();
                // Newest first: ids grow with each new measurement.
                for (int i = list.size() - 1 - (num - 1) * 10; i >= 0 && page.size() < 10 && num >= 1; i--) {
                    page.add(list.get(i));
                }
                return page.isEmpty() ? "HasNoTemp" : page;
            }
            case "tempCtrl/selTempDetailByTempId.do": {
                List<Map<String, String>> out = new ArrayList<>();
                for (Map<String, String> d : findAll(details, "tempId", need(f, "tempId"))) {
                    Map<String, String> row = new LinkedHashMap<>();
                    row.put("detectionTime", d.get("detectionTime"));
                    row.put("temperatureValue", d.get("temperatureValue"));
                    out.add(row);
                }
                return out.isEmpty() ? "HasNoTemp" : out;
            }

            case "appCtrl/selNewAppVersion.do": {
                Map<String, String> v = new LinkedHashMap<>(appVersion);
                v.put("appUrl", "http://" + host + "/" + appVersion.get("appUrl"));
                return v;
            }
            case "logCtrl/addLogApp.do": {
                Map<String, String> log = new LinkedHashMap<>();
                for (String key : new String[]{"account", "message", "time"}) {
                    log.put(key, need(f, key));
                }
                logs.add(log);
                return "Success";
            }
            default:
                return null;
        }
    }

    /** Sets a known user's icon to the path of the stored file. */
    synchronized void setUserIcon(String userId, String path) {
        find(users, "userId", userId).put("userIcon", path);
    }

    synchronized boolean hasUser(String userId) {
        return find(users, "userId", userId) != null;
    }

    /** The weather of a seeded city as {city, ganmao, wendu, forecast}, or null. "广州市" finds "广州". */
    synchronized Map<String, Object> weather(String city) {
        if (seed.getProperty("weather." + city + ".wendu") == null && city.endsWith("市")) {
            city = city.substring(0, city.length() - 1);
        }
        String p = "weather." + city + ".";
        if (seed.getProperty(p + "wendu") == null) return null;
        List<Map<String, String>> forecast = new ArrayList<>();
        Calendar day = Calendar.getInstance();
        String[] weekdays = {"日", "一", "二", "三", "四", "五", "六"};
        for (int i = 1; seed.getProperty(p + "forecast." + i) != null; i++) {
            String[] v = seed.getProperty(p + "forecast." + i).split("\\|", -1);
            Map<String, String> row = new LinkedHashMap<>();
            row.put("date", day.get(Calendar.DAY_OF_MONTH) + "日星期" + weekdays[day.get(Calendar.DAY_OF_WEEK) - 1]);
            row.put("high", "高温 " + v[0] + "℃");
            row.put("low", "低温 " + v[1] + "℃");
            row.put("fengxiang", v[2]);
            row.put("fengli", v[3]);
            row.put("type", v[4]);
            forecast.add(row);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("city", city);
        data.put("ganmao", seed.getProperty(p + "ganmao", ""));
        data.put("wendu", seed.getProperty(p + "wendu"));
        data.put("forecast", forecast);
        return data;
    }

    private Map<String, String> settingOf(String userId) {
        Map<String, String> s = find(settings, "userId", userId);
        if (s == null) {
            s = new LinkedHashMap<>();
            s.put("setId", String.valueOf(nextSetId++));
            s.put("userId", userId);
            s.put("setTempmode", "℃");
            s.put("setHighTempAlarm", "37.5");
            s.put("setLowTempAlarm", "35.0");
            s.put("setAlarmPromptTone", "1");
            s.put("setAlarmVibrationPrompt", "1");
            s.put("setEndPromptTone", "1");
            s.put("setEndVibrationPrompt", "1");
            s.put("setAutoShutLowest", "32.0");
            settings.add(s);
        }
        return s;
    }

    private static void putFamilyFields(Map<String, String> fam, Map<String, String> f) {
        for (String key : new String[]{"famName", "famSex", "famBirthday", "famHeight", "famWeight", "famBloodType"}) {
            fam.put(key, need(f, key));
        }
    }

    private static String need(Map<String, String> f, String name) {
        String v = f.get(name);
        if (v == null) throw new MissingField(name);
        return v;
    }

    private static Map<String, String> find(List<Map<String, String>> rows, String key, String value) {
        for (Map<String, String> row : rows) {
            if (row.get(key).equals(value)) return row;
        }
        return null;
    }

    private static List<Map<String, String>> findAll(List<Map<String, String>> rows, String key, String value) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> row : rows) {
            if (row.get(key).equals(value)) out.add(row);
        }
        return out;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
