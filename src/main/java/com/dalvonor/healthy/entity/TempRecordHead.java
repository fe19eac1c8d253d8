/*
 * Holds the header of one measurement record: the ids of the record, device, user and member, a
 * degree field, and the creation and update times. All of them are strings filled directly and
 * read through getters.
 */
package com.dalvonor.healthy.entity;

/**
 * 一次测温记录的头信息（tempCtrl/selTempHeadByFamIdPage.do 返回的数组元素）。
 */
public class TempRecordHead {
    private String tempId;
    private String devId;
    private String userId;
    private String famId;
    private String tempTimeTodegree;
    private String tempCreateTime;
    /**
     * TempRecordHeadListViewAdapter shows a null or "" value here as not ended.
     */
    private String tempUpdateTime;

    public String getTempId() {
        return tempId;
    }

    public String getDevId() {
        return devId;
    }

    public String getUserId() {
        return userId;
    }

    public String getFamId() {
        return famId;
    }

    public String getTempTimeTodegree() {
        return tempTimeTodegree;
    }

    public String getTempCreateTime() {
        return tempCreateTime;
    }

    public String getTempUpdateTime() {
        return tempUpdateTime;
    }
}
