/*
 * Stores the readings of the current measurement in the temperature table as Celsius strings and
 * returns them in the unit the user prefers. Every read goes through toCurrentUnit, which checks
 * the saved unit on each call, so a unit change affects later reads without rewriting stored rows.
 * Max and min come from SQL aggregates over one member and device pair, with "0" standing for no
 * data or a failed query.
 */
package com.dalvonor.healthy.db;

import android.content.ContentValues;
import android.content.Context;

import com.dalvonor.healthy.entity.Temperature;
import com.dalvonor.healthy.utils.MyTextUtils;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 本次测量的体温曲线数据（表temperature）。
 * 库中一律存摄氏度，读出时换算为当前单位。
 */
public class TemperatureDao {
    private static final String TABLE = "temperature";

    // 摄氏度字符串换算为当前单位，保留一位小数（库中37.0可能读出为"37"）
    private static String toCurrentUnit(Context context, String celsius) {
        // When the saved unit equals the escaped character, the value goes through
        // centigradeToFahrenheit, and any other setting keeps Celsius.
        if ("\u2109".equals(new SharedPreferencesUtils(context).getTemperatureUnit())) {
            return MyTextUtils.centigradeToFahrenheit(Double.parseDouble(celsius));
        }
        // This rounds half-up to one decimal, so "37" gives "37.0" and "36.85" gives "36.9". A
        // non-numeric string throws NumberFormatException.
        return new BigDecimal(celsius).setScale(1, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * 保存一个体温值（摄氏度）
     */
    public static boolean insertTemperature(Context context, String famId, String devId, String detectionTime, String temperatureValue) {
        ContentValues values = new ContentValues();
        values.put("famId", famId);
        values.put("devId", devId);
        values.put("detectionTime", detectionTime);
        values.put("temperatureValue", temperatureValue);
        return SqliteDataHelper.getHelper(context).InsertDb(TABLE, null, values);
    }

    /**
     * 删除该设备的体温数据
     */
    public static int deleteTemepDatasByDevId(Context context, String devId) {
        SqliteDataHelper.getHelper(context);
        return SqliteDataHelper.DeleteDB(TABLE, "devId=?", new String[]{devId});
    }

    /**
     * 该成员在该设备上的全部体温，按检测先后，值为当前单位
     */
    public static ArrayList<Temperature> getAllTemperatureDatas(Context context, String famId, String devId) {
        ArrayList<Temperature> list = new ArrayList<>();
        // Ordering by rowid returns points in the order they were stored.
        List<Map<String, String>> rows = SqliteDataHelper.getHelper(context).query(false, TABLE,
                new String[]{"detectionTime", "temperatureValue"}, "famId=? and devId=?",
                new String[]{famId, devId}, null, null, "rowid", null);
        for (Map<String, String> row : rows) {
            // Each stored value is converted on the way out, while the time string passes through
            // unchanged.
            list.add(new Temperature(row.get("detectionTime"), toCurrentUnit(context, row.get("temperatureValue"))));
        }
        return list;
    }

    public static String getMaxTemperature(Context context, String famId, String devId) {
        // "max" and "min" are the only function names passed here, and each is concatenated
        // straight into the SQL.
        return getAggregate(context, "max", famId, devId);
    }

    public static String getMinTemperature(Context context, String famId, String devId) {
        return getAggregate(context, "min", famId, devId);
    }

    // 没有数据时返回"0"
    private static String getAggregate(Context context, String function, String famId, String devId) {
        String value;
        try {
            value = SqliteDataHelper.getHelper(context).execSQLString("select " + function
                    + "(temperatureValue) from temperature where famId=? and devId=?", new String[]{famId, devId});
        } catch (Exception e) {
            value = "";
        }
        // Any exception above becomes "" and so becomes "0", which is returned without unit
        // conversion.
        if (value.isEmpty()) {
            return "0";
        }
        return toCurrentUnit(context, value);
    }
}
