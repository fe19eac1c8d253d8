/*
 * Describes one day of a weather forecast: date, high, low, wind direction, wind force and weather
 * type, all strings filled directly from the parsed response.
 */
package com.dalvonor.healthy.entity;

/**
 * 天气预报中的一天（weather_mini 返回的 data.forecast 数组元素）。
 */
public class Forecast {
    private String date;
    private String high;
    private String low;
    private String fengxiang;
    /**
     * This value can arrive wrapped in CDATA markers, and WeatherListViewItemAdapter strips them
     * before display.
     */
    private String fengli;
    private String type;

    public String getDate() {
        return date;
    }

    public String getHigh() {
        return high;
    }

    public String getLow() {
        return low;
    }

    public String getFengxiang() {
        return fengxiang;
    }

    public String getFengli() {
        return fengli;
    }

    public String getType() {
        return type;
    }
}
