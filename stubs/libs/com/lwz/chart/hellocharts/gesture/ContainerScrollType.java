/*
 * Stand-in written for this project. It replaces the repackaged chart library "com.lwz.chart.hellocharts"
 * (not served by any reachable registry); only the members TemperatureFragment uses are here.
 */
package com.lwz.chart.hellocharts.gesture;

/** 图表放在可横向滚动的容器里时的滚动方向（替身里只保存设置） */
public enum ContainerScrollType {
    HORIZONTAL
}
