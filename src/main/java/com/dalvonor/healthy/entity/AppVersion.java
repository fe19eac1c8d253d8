/*
 * Holds the latest app version details: download URL, name, descriptions in two languages and the
 * version code. The fields are filled directly rather than through setters.
 */
package com.dalvonor.healthy.entity;

/**
 * 最新版本信息（appCtrl/selNewAppVersion.do 的result）。
 */
public class AppVersion {
    private String appUrl;
    private String appName;
    private String appDesc;
    private String appDescEn;
    /**
     * This is the only numeric field, and it is 0 unless filled.
     */
    private int appCode;

    public String getAppUrl() {
        return appUrl;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppDesc() {
        return appDesc;
    }

    public String getAppDescEn() {
        return appDescEn;
    }

    public int getAppCode() {
        return appCode;
    }
}
