package com.dalvonor.healthy.hipermission;

/**
 * 权限申请的回调
 */
public interface PermissionCallback {

    /**
     * 申请结束，但并非全部权限都已授予
     */
    void onClose();

    /**
     * 全部权限都已授予
     */
    void onFinish();

    /**
     * 某项权限被拒绝，position为它在申请列表中的位置
     */
    void onDeny(String permission, int position);

    /**
     * 某项权限被授予，position为它在申请列表中的位置
     */
    void onGuarantee(String permission, int position);
}
