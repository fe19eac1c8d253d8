/*
 * Holds one reading as a time string and a value string, and unlike the other holders here it can
 * be changed through setters. The DAOs build it with the two-argument constructor, and whether
 * temp is in Celsius or the display unit depends on which DAO made it.
 */
package com.dalvonor.healthy.entity;

/**
 * 一个体温点：time为"yyyy-MM-dd HH:mm:ss"，temp为数值字符串。
 */
public class Temperature {
    private String time;
    private String temp;

    public Temperature() {
    }

    public Temperature(String time, String temp) {
        this.time = time;
        this.temp = temp;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTemp() {
        return temp;
    }

    public void setTemp(String temp) {
        this.temp = temp;
    }
}
