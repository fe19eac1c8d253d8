/*
 * Queues valid readings for upload. Each insert is tagged with its record's tempId and starts with
 * isUpload "0". getNotUploadTemperatures returns the pending points of one record in stored order,
 * and updateUploaded flips a point to "1" so the next pending query skips it. Values pass through
 * untouched, with no unit conversion.
 */
package com.dalvonor.healthy.db;

import android.content.ContentValues;
import android.content.Context;

import com.dalvonor.healthy.entity.Temperature;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 有效体温（表validityTemperature），等待UploadTemperatureService上传。
 * isUpload："0"未上传，"1"已上传。温度一律为摄氏度。
 */
public class ValidityTemperatureDao {
    private static final String TABLE = "validityTemperature";

    public static boolean insertValidityTemperature(Context context, String tempId, String famId, String detectionTime,
                                                    String temperatureValue, String tempCreateTime, String tempUpdateTime) {
        ContentValues values = new ContentValues();
        values.put("tempId", tempId);
        values.put("famId", famId);
        values.put("detectionTime", detectionTime);
        values.put("temperatureValue", temperatureValue);
        // Every new row starts as pending.
        values.put("isUpload", "0");
        values.put("tempCreateTime", tempCreateTime);
        values.put("tempUpdateTime", tempUpdateTime);
        return SqliteDataHelper.getHelper(context).InsertDb(TABLE, null, values);
    }

    /**
     * 该记录中尚未上传的体温（time=检测时间，temp=摄氏度），按检测先后
     */
    public static ArrayList<Temperature> getNotUploadTemperatures(Context context, String tempId) {
        ArrayList<Temperature> list = new ArrayList<>();
        // The selection binds tempId and the literal "0", and rowid ordering keeps the storage
        // order.
        List<Map<String, String>> rows = SqliteDataHelper.getHelper(context).query(false, TABLE,
                new String[]{"detectionTime", "temperatureValue"}, "tempId=? and isUpload=?",
                new String[]{tempId, "0"}, null, null, "rowid", null);
        for (Map<String, String> row : rows) {
            list.add(new Temperature(row.get("detectionTime"), row.get("temperatureValue")));
        }
        return list;
    }

    /**
     * 标记为已上传
     */
    public static int updateUploaded(Context context, String tempId, String detectionTime) {
        // This matches on tempId plus detectionTime, so every row of that record with the same
        // time is marked together. The return value is the number of rows changed, which is 0 when
        // none match.
        ContentValues values = new ContentValues();
        values.put("isUpload", "1");
        return SqliteDataHelper.getHelper(context).UpdateDb(TABLE, values, "tempId=? and detectionTime=?",
                new String[]{tempId, detectionTime});
    }
}
