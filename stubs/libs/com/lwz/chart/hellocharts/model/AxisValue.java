/*
 * Stand-in written for this project. It replaces the repackaged chart library "com.lwz.chart.hellocharts"
 * (not served by any reachable registry); only the members TemperatureFragment uses are here.
 */
package com.lwz.chart.hellocharts.model;

/** 坐标轴上的一个刻度：数值位置和显示的文字 */
public class AxisValue {
    private float value;
    private String label;

    public AxisValue(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public AxisValue setLabel(String label) {
        this.label = label;
        return this;
    }
}
