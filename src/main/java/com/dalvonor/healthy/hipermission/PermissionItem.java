/*
 * Describes one permission to request: the system permission string that HiPermission checks and
 * requests, plus a display name and an icon resource id.
 */
package com.dalvonor.healthy.hipermission;

/**
 * 需要申请的一项权限（系统权限名、显示名、图标）
 */
public class PermissionItem {

    final String permission;
    final String permissionName;
    final int permissionIconRes;

    public PermissionItem(String permission, String permissionName, int permissionIconRes) {
        this.permission = permission;
        this.permissionName = permissionName;
        this.permissionIconRes = permissionIconRes;
    }
}
