/*
 * Stand-in written for this project. It replaces the repackaged chart library "com.lwz.chart.hellocharts"
 * (not served by any reachable registry); only the members TemperatureFragment uses are here.
 */
package com.lwz.chart.hellocharts.model;

import java.util.ArrayList;
import java.util.List;

/** 坐标轴：刻度和画法 */
public class Axis {
    private List<AxisValue> values = new ArrayList<>();
    private int textSize = 12; // sp
    private int textColor = 0xFF888888;
    private boolean hasTiltedLabels;
    private boolean hasLines;
    private int maxLabelChars = 3;

    public Axis() {
    }

    public List<AxisValue> getValues() {
        return values;
    }

    public Axis setValues(List<AxisValue> values) {
        this.values = values == null ? new ArrayList<AxisValue>() : values;
        return this;
    }

    public int getTextSize() {
        return textSize;
    }

    public Axis setTextSize(int textSize) {
        this.textSize = textSize;
        return this;
    }

    public int getTextColor() {
        return textColor;
    }

    public Axis setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public boolean hasTiltedLabels() {
        return hasTiltedLabels;
    }

    public Axis setHasTiltedLabels(boolean hasTiltedLabels) {
        this.hasTiltedLabels = hasTiltedLabels;
        return this;
    }

    public boolean hasLines() {
        return hasLines;
    }

    public Axis setHasLines(boolean hasLines) {
        this.hasLines = hasLines;
        return this;
    }

    public int getMaxLabelChars() {
        return maxLabelChars;
    }

    public Axis setMaxLabelChars(int maxLabelChars) {
        this.maxLabelChars = maxLabelChars;
        return this;
    }
}
