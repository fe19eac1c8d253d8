/*
 * Stand-in written for this project. It replaces the repackaged chart library "com.lwz.chart.hellocharts"
 * (not served by any reachable registry); only the members TemperatureFragment uses are here.
 */
package com.lwz.chart.hellocharts.formatter;

import com.lwz.chart.hellocharts.model.PointValue;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** 点的标签文字：点有自己的 label 时用 label，否则按给定的小数位数显示 y 值 */
public class SimpleLineChartValueFormatter {
    private int decimalDigits;

    public SimpleLineChartValueFormatter(int decimalDigits) {
        this.decimalDigits = decimalDigits;
    }

    public String format(PointValue value) {
        if (value.getLabel() != null) {
            return value.getLabel();
        }
        return new BigDecimal(Float.toString(value.getY())).setScale(decimalDigits, RoundingMode.HALF_UP).toPlainString();
    }
}
