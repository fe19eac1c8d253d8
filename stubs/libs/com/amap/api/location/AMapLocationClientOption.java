/*
 * Stand-in written for this project: replaces the AMap location SDK's option class
 * com.amap.api.location.AMapLocationClientOption with the setters the app calls. AMapLocationClient
 * reads the one-shot flag, interval and address flag; the other settings are only kept.
 */
package com.amap.api.location;

public class AMapLocationClientOption {

    public enum AMapLocationMode {
        Hight_Accuracy
    }

    AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    boolean onceLocation;
    boolean onceLocationLatest;
    long interval = 2000;
    boolean needAddress = true;
    boolean mockEnable;
    long httpTimeOut = 30000;
    boolean locationCacheEnable = true;

    public void setLocationMode(AMapLocationMode mode) {
        locationMode = mode;
    }

    public void setOnceLocation(boolean once) {
        onceLocation = once;
    }

    public void setOnceLocationLatest(boolean latest) {
        onceLocationLatest = latest;
    }

    public void setInterval(long millis) {
        interval = millis;
    }

    public void setNeedAddress(boolean need) {
        needAddress = need;
    }

    public void setMockEnable(boolean enable) {
        mockEnable = enable;
    }

    public void setHttpTimeOut(long millis) {
        httpTimeOut = millis;
    }

    public void setLocationCacheEnable(boolean enable) {
        locationCacheEnable = enable;
    }
}
