/*
 * Holds one stored Bluetooth device and never changes after construction: its id, name and MAC,
 * the three UUID strings for its service, notify and write channels, and three string flags. All
 * values are set once in the constructor and only read back through getters.
 */
package com.dalvonor.healthy.blebluetooth;

/**
 * 本地bluetoothDevices表中的一行（由BluetoothDevicesDao创建）。
 */
public class MyBluetoothDevice {
    private String devId;
    private String deviceName;
    private String deviceMac;
    private String serviceUUID;
    private String notifyUUID;
    private String writeUUID;
    /**
     * "1" marks the currently selected device and "0" any other, and BluetoothDevicesDao writes
     * both values.
     */
    private String isChecked;
    /**
     * BluetoothDevicesDao reads this as true only when it equals "1".
     */
    private String isCanAutoReconnect;
    /**
     * Holds "" when the device was saved without a bound member.
     */
    private String bindFamId;

    public MyBluetoothDevice(String devId, String deviceName, String deviceMac, String serviceUUID,
                             String notifyUUID, String writeUUID, String isChecked,
                             String isCanAutoReconnect, String bindFamId) {
        this.devId = devId;
        this.deviceName = deviceName;
        this.deviceMac = deviceMac;
        this.serviceUUID = serviceUUID;
        this.notifyUUID = notifyUUID;
        this.writeUUID = writeUUID;
        this.isChecked = isChecked;
        this.isCanAutoReconnect = isCanAutoReconnect;
        this.bindFamId = bindFamId;
    }

    public String getDevId() {
        return devId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getServiceUUID() {
        return serviceUUID;
    }

    public String getNotifyUUID() {
        return notifyUUID;
    }

    public String getWriteUUID() {
        return writeUUID;
    }

    public String getIsChecked() {
        return isChecked;
    }

    public String getIsCanAutoReconnect() {
        return isCanAutoReconnect;
    }

    public String getBindFamId() {
        return bindFamId;
    }
}
