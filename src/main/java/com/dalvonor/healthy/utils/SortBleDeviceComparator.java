/*
 * Orders BLE devices by descending RSSI, so sorting a scan list puts the strongest signal first.
 */
package com.dalvonor.healthy.utils;

import com.clj.fastble.data.BleDevice;

import java.util.Comparator;

/**
 * 蓝牙设备按信号强度排序，信号强的在前
 */
public class SortBleDeviceComparator implements Comparator<BleDevice> {

    @Override
    public int compare(BleDevice device1, BleDevice device2) {
        return Integer.compare(device2.getRssi(), device1.getRssi());
    }
}
