/*
 * Holds the account fields returned by the user lookup and password-login calls. The class has no
 * setters and no constructor arguments, so its private fields can only be filled by reflection.
 * Each getter returns its field exactly as stored, which may be null, and dates such as birthday
 * and creation time stay unparsed text.
 */
package com.dalvonor.healthy.entity;

/**
 * 用户信息（userCtrl/getUserByUserId.do、userCtrl/userPassLogin.do 的result）。
 */
public class UserInfo {
    private String phone;
    private String userPassword;
    private String userId;
    private String userName;
    private String userBirthday;
    private String userEmail;
    private String userIcon;
    private String userPhoneModel;
    private String userCreateTime;

    public String getPhone() {
        return phone;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserBirthday() {
        return userBirthday;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public String getUserPhoneModel() {
        return userPhoneModel;
    }

    public String getUserCreateTime() {
        return userCreateTime;
    }
}
