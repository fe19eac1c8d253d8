/*
 * Holds a user's device settings as returned by the server: temperature unit, high and low alarm
 * thresholds, prompt tone and vibration switches, and an auto-shutdown value. There are no setters
 * and no constructor taking values, so every field is filled directly by whatever builds the
 * object and is read back through getters.
 */
package com.dalvonor.healthy.entity;

/**
 * 用户的设备设置（settingCtrl/selSettingApp.do 的result）。
 */
public class AppSetting {
    private String setId;
    // "℃" 或 "℉"
    private String setTempmode;
    /**
     * The threshold is kept as a string, and no unit or range is enforced here.
     */
    private String setHighTempAlarm;
    private String setLowTempAlarm;
    // 以下四项为"1"或"0"
    private String setAlarmPromptTone;
    private String setAlarmVibrationPrompt;
    private String setEndPromptTone;
    private String setEndVibrationPrompt;
    private String setAutoShutLowest;

    public String getSetId() {
        return setId;
    }

    public String getSetTempmode() {
        return setTempmode;
    }

    public String getSetHighTempAlarm() {
        return setHighTempAlarm;
    }

    public String getSetLowTempAlarm() {
        return setLowTempAlarm;
    }

    public String getSetAlarmPromptTone() {
        return setAlarmPromptTone;
    }

    public String getSetAlarmVibrationPrompt() {
        return setAlarmVibrationPrompt;
    }

    public String getSetEndPromptTone() {
        return setEndPromptTone;
    }

    public String getSetEndVibrationPrompt() {
        return setEndVibrationPrompt;
    }

    public String getSetAutoShutLowest() {
        return setAutoShutLowest;
    }
}
