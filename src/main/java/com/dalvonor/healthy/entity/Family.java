/*
 * Describes a family member read from the server or the local table and passed between screens as
 * a Serializable extra. There are no setters, so fields are filled directly, for example by Gson
 * in FamilyDao, and exposed through getters.
 */
package com.dalvonor.healthy.entity;

import java.io.Serializable;

/**
 * 家庭成员，字段名与服务器JSON键及本地family表的列名一致。
 * 以Intent extra（"selectFamily"）传递，所以实现Serializable。
 */
public class Family implements Serializable {
    /**
     * A fixed id keeps serialized instances readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String famId;
    private String userId;
    private String famName;
    private String famSex;
    private String famBirthday;
    // 头像相对路径，没有时为""，调用处直接isEmpty()
    private String famIcon = "";
    private String famHeight;
    private String famWeight;
    private String famBloodType;
    /**
     * "1" marks the selected member, as written by FamilyDao.
     */
    private String famIsCheck;
    private String famCreateTime;

    public Family() {
    }

    public String getFamId() {
        return famId;
    }

    public String getUserId() {
        return userId;
    }

    public String getFamName() {
        return famName;
    }

    public String getFamSex() {
        return famSex;
    }

    public String getFamBirthday() {
        return famBirthday;
    }

    public String getFamIcon() {
        // The field default covers an icon that was never set, and this check also covers an
        // explicit null, so callers always get a non-null string.
        return famIcon == null ? "" : famIcon;
    }

    public String getFamHeight() {
        return famHeight;
    }

    public String getFamWeight() {
        return famWeight;
    }

    public String getFamBloodType() {
        return famBloodType;
    }

    public String getFamIsCheck() {
        return famIsCheck;
    }

    public String getFamCreateTime() {
        return famCreateTime;
    }
}
