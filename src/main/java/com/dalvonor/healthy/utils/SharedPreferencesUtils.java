/*
 * Wraps one private SharedPreferences file with typed getters and setters for agreement consent,
 * the cached user profile, login time, temperature and alarm settings, device data and location.
 * Every string getter goes through getString, which never returns null, and uses "" or a fixed
 * default. Every write uses apply(). The login expiry check parses the stored last-login text, so
 * setLastLoginTime must be given yyyy-MM-dd HH:mm:ss text. Temperature compensation is stored
 * under a separate key for each device MAC.
 */
package com.dalvonor.healthy.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 本地配置（一个SharedPreferences文件）
 */
public class SharedPreferencesUtils {

    /**
     * Every instance opens this same file, so values written through one instance are seen by all
     * the others.
     */
    private static final String FILE_NAME = "healthy_config";
    /**
     * 登录有效期：30天
     */
    private static final long LOGIN_VALID_MILLIS = 30L * 24 * 60 * 60 * 1000;

    private static final String KEY_AGREEMENT = "agreement";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_USER_CODE = "userCode";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_LAST_LOGIN_TIME = "lastLoginTime";
    private static final String KEY_USER_UNIT_CODE = "userUnitCode";
    private static final String KEY_USER_NAME = "userName";
    private static final String KEY_USER_BIRTHDAY = "userBirthday";
    private static final String KEY_USER_ICON = "userIcon";
    private static final String KEY_USER_PHONE = "userPhone";
    private static final String KEY_USER_EMAIL = "userEmail";
    private static final String KEY_USER_PHONE_MODEL = "userPhoneModel";
    private static final String KEY_USER_CREATE_TIME = "userCreateTime";
    private static final String KEY_TEMPERATURE_UNIT = "temperatureUnit";
    private static final String KEY_HEIGHT_WARN_TEMP = "heightWarnTemp";
    private static final String KEY_LOW_WARN_TEMP = "lowWarnTemp";
    private static final String KEY_AUTO_SHUTDOWN_TEMP = "autoShutdownTemp";
    private static final String KEY_ALARM_PROMPT_TONE = "alarmPromptTone";
    private static final String KEY_ALARM_VIBRATION_PROMPT = "alarmVibrationPrompt";
    private static final String KEY_END_PROMPT_TONE = "endPromptTone";
    private static final String KEY_END_VIBRATION_PROMPT = "endVibrationPrompt";
    private static final String KEY_DEVICE_SETTING_ID = "deviceSettingId";
    private static final String KEY_IS_RECEIVE_AFTER_SET_UNIT = "isReceiveAfterSetUnit";
    private static final String KEY_LAST_CONNECT_DEVICE_MAC = "lastConnectDeviceMac";
    /**
     * Joined with the MAC to form one key per device, such as the prefix followed by the address
     * text.
     */
    private static final String KEY_COMPENSATION_PREFIX = "compensation_";
    private static final String KEY_TEMP_ID = "tempId";
    private static final String KEY_CITY = "city";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_PROVINCE = "province";
    private static final String KEY_ADDRESS = "address";

    private final SharedPreferences sp;

    public SharedPreferencesUtils(Context context) {
        // MODE_PRIVATE limits the file to this app.
        sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    private String getString(String key, String defValue) {
        String value = sp.getString(key, defValue);
        // Replaces a null result with defValue; since every caller here passes a non-null default,
        // string getters never return null.
        return value == null ? defValue : value;
    }

    private void putString(String key, String value) {
        // apply() updates memory at once and writes to disk in the background, so a following get
        // sees the new value even before the write finishes.
        sp.edit().putString(key, value).apply();
    }

    //用户协议
    public boolean getArgeement() {
        // Defaults to false, so the agreement counts as not accepted until saveArgeemet(true) is
        // called.
        return sp.getBoolean(KEY_AGREEMENT, false);
    }

    public void saveArgeemet(boolean agree) {
        sp.edit().putBoolean(KEY_AGREEMENT, agree).apply();
    }

    //用户信息
    public String getUserId() {
        // An empty string means no user is stored.
        return getString(KEY_USER_ID, "");
    }

    public void setUserId(String userId) {
        putString(KEY_USER_ID, userId);
    }

    public String getUserCode() {
        return getString(KEY_USER_CODE, "");
    }

    public void setUserCode(String userCode) {
        putString(KEY_USER_CODE, userCode);
    }

    public String getPassword() {
        return getString(KEY_PASSWORD, "");
    }

    public void setPassword(String password) {
        putString(KEY_PASSWORD, password);
    }

    public void setLastLoginTime(String time) {
        // Must be yyyy-MM-dd HH:mm:ss, because isLoginTimeOut parses this value with that exact
        // pattern.
        putString(KEY_LAST_LOGIN_TIME, time);
    }

    /**
     * 上次登录（yyyy-MM-dd HH:mm:ss）距今超过30天，或没有记录，视为登录过期
     */
    public boolean isLoginTimeOut() {
        String lastLoginTime = getString(KEY_LAST_LOGIN_TIME, "");
        if (lastLoginTime.isEmpty()) {
            // A missing login time counts as expired.
            return true;
        }
        try {
            Date last = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(lastLoginTime);
            // A strict comparison, so exactly 30 days after login is still valid and one
            // millisecond more is expired. The text is parsed in the device's time zone.
            return System.currentTimeMillis() - last.getTime() > LOGIN_VALID_MILLIS;
        } catch (ParseException e) {
            // Unparsable stored text also counts as expired.
            return true;
        }
    }

    public String getUserUnitCode() {
        return getString(KEY_USER_UNIT_CODE, "");
    }

    public void setUserUnitCode(String unitCode) {
        putString(KEY_USER_UNIT_CODE, unitCode);
    }

    public String getUserName() {
        return getString(KEY_USER_NAME, "");
    }

    public void setUserName(String userName) {
        putString(KEY_USER_NAME, userName);
    }

    public String getUserBirthday() {
        return getString(KEY_USER_BIRTHDAY, "");
    }

    public void setUserBirthday(String birthday) {
        putString(KEY_USER_BIRTHDAY, birthday);
    }

    public String getUserIcon() {
        return getString(KEY_USER_ICON, "");
    }

    public void setUserIcon(String icon) {
        putString(KEY_USER_ICON, icon);
    }

    public String getUserPhone() {
        return getString(KEY_USER_PHONE, "");
    }

    public void setUserPhone(String phone) {
        putString(KEY_USER_PHONE, phone);
    }

    public void setUserEmail(String email) {
        putString(KEY_USER_EMAIL, email);
    }

    public void setUserPhoneModel(String phoneModel) {
        putString(KEY_USER_PHONE_MODEL, phoneModel);
    }

    public void setUserCreateTime(String createTime) {
        putString(KEY_USER_CREATE_TIME, createTime);
    }

    //体温设置
    public String getTemperatureUnit() {
        // Unit text defaults to the escaped character until setTemperatureUnit stores another
        // value.
        return getString(KEY_TEMPERATURE_UNIT, "\u2103");
    }

    public void setTemperatureUnit(String unit) {
        putString(KEY_TEMPERATURE_UNIT, unit);
    }

    public String getHeightWarnTemp() {
        // Thresholds are stored and returned as text; callers must parse them. The defaults are
        // "37.5", "35.0" and "32.0".
        return getString(KEY_HEIGHT_WARN_TEMP, "37.5");
    }

    public void setHeightWarnTemp(String temp) {
        putString(KEY_HEIGHT_WARN_TEMP, temp);
    }

    public String getLowWarnTemp() {
        return getString(KEY_LOW_WARN_TEMP, "35.0");
    }

    public void setLowWarnTemp(String temp) {
        putString(KEY_LOW_WARN_TEMP, temp);
    }

    public String getAutoShutdownTemp() {
        return getString(KEY_AUTO_SHUTDOWN_TEMP, "32.0");
    }

    public void setAutoShutdownTemp(String temp) {
        putString(KEY_AUTO_SHUTDOWN_TEMP, temp);
    }

    public String getAlarmPromptTone() {
        // The prompt settings are "1"/other text flags, each defaulting to "1".
        return getString(KEY_ALARM_PROMPT_TONE, "1");
    }

    public void setAlarmPromptTone(String value) {
        putString(KEY_ALARM_PROMPT_TONE, value);
    }

    public String getAlarmVibrationPrompt() {
        return getString(KEY_ALARM_VIBRATION_PROMPT, "1");
    }

    public void setAlarmVibrationPrompt(String value) {
        putString(KEY_ALARM_VIBRATION_PROMPT, value);
    }

    public String getEndPromptTone() {
        return getString(KEY_END_PROMPT_TONE, "1");
    }

    public void setEndPromptTone(String value) {
        putString(KEY_END_PROMPT_TONE, value);
    }

    public String getEndVibrationPrompt() {
        return getString(KEY_END_VIBRATION_PROMPT, "1");
    }

    public void setEndVibrationPrompt(String value) {
        putString(KEY_END_VIBRATION_PROMPT, value);
    }

    public String getDeviceSettingId() {
        return getString(KEY_DEVICE_SETTING_ID, "");
    }

    public void setIsReceiveAfterSetUnit(boolean isReceive) {
        // Stored as a boolean, unlike the text-valued settings.
        sp.edit().putBoolean(KEY_IS_RECEIVE_AFTER_SET_UNIT, isReceive).apply();
    }

    //设备
    public void setLastConnectDeviceMac(String mac) {
        putString(KEY_LAST_CONNECT_DEVICE_MAC, mac);
    }

    /**
     * 每个设备（MAC）各自的温度补偿值，没有时为""
     */
    public String getCompensationTemperature(String mac) {
        // The value depends only on the MAC string, so the same device keeps its compensation
        // across reconnects; "" means none has been saved.
        return getString(KEY_COMPENSATION_PREFIX + mac, "");
    }

    public void setCompensationTemperature(String mac, String value) {
        putString(KEY_COMPENSATION_PREFIX + mac, value);
    }

    //当前测温记录
    public String getTempId() {
        // An empty string means no temperature record is stored.
        return getString(KEY_TEMP_ID, "");
    }

    public void setTempId(String tempId) {
        putString(KEY_TEMP_ID, tempId);
    }

    //定位
    public String getCity() {
        return getString(KEY_CITY, "");
    }

    public void savetCity(String city) {
        putString(KEY_CITY, city);
    }

    public void saveLongitude(String longitude) {
        // Coordinates are stored as text exactly as given.
        putString(KEY_LONGITUDE, longitude);
    }

    public void saveLatitude(String latitude) {
        putString(KEY_LATITUDE, latitude);
    }

    public void saveProvince(String province) {
        putString(KEY_PROVINCE, province);
    }

    public void savetAddress(String address) {
        putString(KEY_ADDRESS, address);
    }
}
