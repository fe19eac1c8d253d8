/*
 * Keeps the local family table in step with member data. Rows are read through SqliteDataHelper,
 * limited to COLUMNS, and turned into Family objects with Gson, while insertAllFamily writes
 * Family objects back column by column. Lookups by famId or by the selection flag return null when
 * nothing matches. updateFamilyCheckByFamId keeps one member selected by clearing all others
 * first.
 */
package com.dalvonor.healthy.db;

import android.content.ContentValues;
import android.content.Context;

import com.dalvonor.healthy.entity.Family;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 成员表family的读写（内容来自服务器familyCtrl/selFamilyUserByUserId.do）
 */
public class FamilyDao {
    private static final String TABLE = "family";
    /**
     * These are the same eleven names as Family's fields and as the values written in
     * insertAllFamily.
     */
    private static final String[] COLUMNS = {"userId", "famId", "famName", "famSex", "famBirthday", "famIcon",
            "famHeight", "famWeight", "famBloodType", "famIsCheck", "famCreateTime"};
    /**
     * One shared Gson instance is reused for every row conversion.
     */
    private static final Gson gson = new Gson();

    // 列名与Family的字段名相同，一行直接映射为Family
    private static Family toFamily(Map<String, String> row) {
        // The row goes from map to JSON tree to Family, so keys without a matching field are
        // dropped and fields without a key keep their defaults, with famIcon staying "".
        return gson.fromJson(gson.toJsonTree(row), Family.class);
    }

    private static ArrayList<Family> toFamilyList(List<Map<String, String>> rows) {
        ArrayList<Family> list = new ArrayList<>();
        for (Map<String, String> row : rows) {
            list.add(toFamily(row));
        }
        return list;
    }

    /**
     * 查询成员，userId为空时返回全部
     */
    public static ArrayList<Family> queryFamily(Context context, String userId) {
        SqliteDataHelper helper = SqliteDataHelper.getHelper(context);
        // A null or "" userId returns every member of every user.
        if (userId == null || userId.isEmpty()) {
            return toFamilyList(helper.QueryDbList(TABLE, COLUMNS, null, null));
        }
        return toFamilyList(helper.QueryDbList(TABLE, COLUMNS, "userId=?", new String[]{userId}));
    }

    /**
     * 删除成员，famId为空时删除全部
     */
    public static int deleteFamily(Context context, String famId) {
        SqliteDataHelper.getHelper(context);
        if (famId == null || famId.isEmpty()) {
            // A null or "" famId deletes all members.
            return SqliteDataHelper.DeleteDB(TABLE, null, null);
        }
        return SqliteDataHelper.DeleteDB(TABLE, "famId=?", new String[]{famId});
    }

    /**
     * Each Family is inserted as its own row, and an empty list does nothing. The caller gets no
     * result for the individual inserts.
     */
    public static void insertAllFamily(Context context, ArrayList<Family> familyList) {
        SqliteDataHelper helper = SqliteDataHelper.getHelper(context);
        for (Family family : familyList) {
            ContentValues values = new ContentValues();
            values.put("userId", family.getUserId());
            values.put("famId", family.getFamId());
            values.put("famName", family.getFamName());
            values.put("famSex", family.getFamSex());
            values.put("famBirthday", family.getFamBirthday());
            values.put("famIcon", family.getFamIcon());
            values.put("famHeight", family.getFamHeight());
            values.put("famWeight", family.getFamWeight());
            values.put("famBloodType", family.getFamBloodType());
            // famIsCheck is copied as given, so the selected member is whichever incoming Family
            // carries "1".
            values.put("famIsCheck", family.getFamIsCheck());
            values.put("famCreateTime", family.getFamCreateTime());
            helper.InsertDb(TABLE, null, values);
        }
    }

    /**
     * 按famId查找成员，没有时返回null
     */
    public static Family findFamilyById(Context context, String famId) {
        Map<String, String> row = SqliteDataHelper.getHelper(context).QueryDbMap(TABLE, "famId=?", new String[]{famId});
        // An empty row map means no member has that famId.
        return row.isEmpty() ? null : toFamily(row);
    }

    /**
     * 当前选中（famIsCheck为"1"）的成员，没有时返回null
     */
    public static Family findIsCheckFamily(Context context) {
        // This matches famIsCheck against the string "1", which updateFamilyCheckByFamId sets.
        Map<String, String> row = SqliteDataHelper.getHelper(context).QueryDbMap(TABLE, "famIsCheck=?", new String[]{"1"});
        return row.isEmpty() ? null : toFamily(row);
    }

    /**
     * 把该成员设为选中，其余成员取消选中
     */
    public static int updateFamilyCheckByFamId(Context context, String famId) {
        SqliteDataHelper helper = SqliteDataHelper.getHelper(context);
        ContentValues values = new ContentValues();
        values.put("famIsCheck", "0");
        // This uses the same clear-then-set order as the device table: other members go to "0",
        // then the target goes to "1". The return value counts only the target update, so it is 0
        // for an unknown famId, and in that case every member ends up unselected.
        helper.UpdateDb(TABLE, values, "famId<>?", new String[]{famId});
        values.put("famIsCheck", "1");
        return helper.UpdateDb(TABLE, values, "famId=?", new String[]{famId});
    }
}
