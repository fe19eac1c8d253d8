/*
 * Stand-in written for this project. It replaces the repackaged chart library "com.lwz.chart.hellocharts"
 * (not served by any reachable registry); only the members TemperatureFragment uses are here.
 */
package com.lwz.chart.hellocharts.gesture;

/** 缩放方向（替身不做缩放手势，只保存设置） */
public enum ZoomType {
    HORIZONTAL_AND_VERTICAL
}
