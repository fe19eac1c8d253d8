/*
 * Reads and writes the bluetoothDevices table through SqliteDataHelper, turning rows (maps from
 * column name to string) into MyBluetoothDevice objects with toDevice. Every method is static and
 * takes a Context only to reach the helper. Lookups and updates are keyed by MAC, and
 * updateDeviceCheckByMac keeps a single selected device by clearing the flag on every other MAC
 * before setting it on the target. The bulk readers return maps keyed by MAC, so when MACs repeat,
 * one row replaces another.
 */
package com.dalvonor.healthy.db;

import android.content.ContentValues;
import android.content.Context;

import com.dalvonor.healthy.blebluetooth.MyBluetoothDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设备表bluetoothDevices的读写
 */
public class BluetoothDevicesDao {
    private static final String TABLE = "bluetoothDevices";

    /**
     * A column missing from the map comes back as null, so a partial row yields a device with null
     * fields.
     */
    private static MyBluetoothDevice toDevice(Map<String, String> map) {
        return new MyBluetoothDevice(map.get("devId"), map.get("deviceName"), map.get("deviceMac"),
                map.get("serviceUUID"), map.get("notifyUUID"), map.get("writeUUID"),
                map.get("isChecked"), map.get("isCanAutoReconnect"), map.get("bindFamId"));
    }

    /**
     * 插入一台设备
     */
    public static boolean insertDevice(Context context, String devId, String deviceName, String deviceMac,
                                       String serviceUUID, String notifyUUID, String writeUUID,
                                       String isCanAutoReconnect, String bindFamId) {
        ContentValues values = new ContentValues();
        values.put("devId", devId);
        values.put("deviceName", deviceName);
        values.put("deviceMac", deviceMac);
        values.put("serviceUUID", serviceUUID);
        values.put("notifyUUID", notifyUUID);
        values.put("writeUUID", writeUUID);
        // New devices always start unselected, and updateDeviceCheckByMac sets the flag later.
        values.put("isChecked", "0");
        values.put("isCanAutoReconnect", isCanAutoReconnect);
        // A null bind id is stored as "", so reads of bindFamId give "" rather than null for such
        // rows.
        values.put("bindFamId", bindFamId == null ? "" : bindFamId);
        return SqliteDataHelper.getHelper(context).InsertDb(TABLE, null, values);
    }

    /**
     * 按mac删除设备，mac为空时删除全部
     */
    public static int deleteDeviceByMac(Context context, String mac) {
        SqliteDataHelper.getHelper(context);
        // A null or "" mac passes a null where clause, which removes every device row.
        if (mac == null || mac.isEmpty()) {
            return SqliteDataHelper.DeleteDB(TABLE, null, null);
        }
        return SqliteDataHelper.DeleteDB(TABLE, "deviceMac=?", new String[]{mac});
    }

    /**
     * 按mac查找设备，没有时返回null
     */
    public static MyBluetoothDevice findDeviceByDeviceMac(Context context, String mac) {
        Map<String, String> map = SqliteDataHelper.getHelper(context).QueryDbMap(TABLE, "deviceMac=?", new String[]{mac});
        // An empty map means no row matched, and that is reported as null rather than as a device
        // with all-null fields.
        if (map.isEmpty()) {
            return null;
        }
        return toDevice(map);
    }

    /**
     * 全部设备，按保存顺序
     */
    public static ArrayList<MyBluetoothDevice> getAllDevices(Context context) {
        ArrayList<MyBluetoothDevice> list = new ArrayList<>();
        // Null columns, selection and arguments request every column of every row.
        List<Map<String, String>> rows = SqliteDataHelper.getHelper(context).QueryDbList(TABLE, null, null, null);
        for (Map<String, String> row : rows) {
            list.add(toDevice(row));
        }
        return list;
    }

    /**
     * mac -> 是否可自动重连
     */
    public static Map<String, Boolean> getAllDevicesIsCanReconnect(Context context) {
        Map<String, Boolean> map = new HashMap<>();
        List<Map<String, String>> rows = SqliteDataHelper.getHelper(context).QueryDbList(TABLE,
                new String[]{"deviceMac", "isCanAutoReconnect"}, null, null);
        for (Map<String, String> row : rows) {
            // Only the exact string "1" counts as true, and "0", null or any other value gives
            // false. For example, a row with deviceMac "A" and isCanAutoReconnect "1" maps A to
            // true.
            map.put(row.get("deviceMac"), "1".equals(row.get("isCanAutoReconnect")));
        }
        return map;
    }

    /**
     * mac -> 绑定的成员famId
     */
    public static Map<String, String> getAllDevicesBindFamId(Context context) {
        Map<String, String> map = new HashMap<>();
        List<Map<String, String>> rows = SqliteDataHelper.getHelper(context).QueryDbList(TABLE,
                new String[]{"deviceMac", "bindFamId"}, null, null);
        for (Map<String, String> row : rows) {
            // The value can be "" for devices inserted without a member.
            map.put(row.get("deviceMac"), row.get("bindFamId"));
        }
        return map;
    }

    public static boolean isEsixtDeviceByMac(Context context, String mac) {
        // The mac is passed as a bound argument to the raw query, and the result is whatever
        // IsExist reports for that query.
        return SqliteDataHelper.getHelper(context).IsExist("select deviceMac from bluetoothDevices where deviceMac=?", new String[]{mac});
    }

    public static int updateDeviceBindFamId(Context context, String mac, String famId) {
        ContentValues values = new ContentValues();
        values.put("bindFamId", famId);
        return SqliteDataHelper.getHelper(context).UpdateDb(TABLE, values, "deviceMac=?", new String[]{mac});
    }

    /**
     * 把该设备标为当前选中（最近连接），其余设备取消选中
     */
    public static int updateDeviceCheckByMac(Context context, String mac) {
        SqliteDataHelper helper = SqliteDataHelper.getHelper(context);
        ContentValues values = new ContentValues();
        values.put("isChecked", "0");
        // This clears the other devices first, then sets the target, and the second put overwrites
        // "isChecked" in the same ContentValues. If mac matches no row, every device ends up
        // unselected and 0 is returned.
        helper.UpdateDb(TABLE, values, "deviceMac<>?", new String[]{mac});
        values.put("isChecked", "1");
        // The returned count covers only the rows set to "1", not the rows cleared above.
        return helper.UpdateDb(TABLE, values, "deviceMac=?", new String[]{mac});
    }

    /**
     * The flag is stored as given, and getAllDevicesIsCanReconnect treats only "1" as enabled.
     */
    public static int updateDeviceIsCanReConnByMac(Context context, String mac, String isCanAutoReconnect) {
        ContentValues values = new ContentValues();
        values.put("isCanAutoReconnect", isCanAutoReconnect);
        return SqliteDataHelper.getHelper(context).UpdateDb(TABLE, values, "deviceMac=?", new String[]{mac});
    }

    public static int updateDeviceNameByMac(Context context, String mac, String newName) {
        ContentValues values = new ContentValues();
        values.put("deviceName", newName);
        return SqliteDataHelper.getHelper(context).UpdateDb(TABLE, values, "deviceMac=?", new String[]{mac});
    }
}
