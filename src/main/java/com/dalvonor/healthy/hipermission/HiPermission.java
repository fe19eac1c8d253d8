/*
 * Checks a list of runtime permissions and asks the system for the ones that are not yet granted.
 * It then reports the outcome per permission through a PermissionCallback. Instead of reading the
 * request result, it registers an application-wide lifecycle listener: the system dialog pauses
 * the activity, and the next resume of that same activity triggers a fresh check. Positions
 * reported to the callback are indexes into the list passed to permissions(), and the denied
 * positions are computed once and reused for the final report. When the context is not an
 * Activity, nothing is requested and the current state is reported immediately.
 */
package com.dalvonor.healthy.hipermission;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 多个权限的检查与申请：
 * 已全部授予时直接回调onFinish；否则向系统申请未授予的权限，
 * 系统的权限框关闭后界面回到前台（onPause -> onResume），此时再检查一遍，
 * 逐项回调onGuarantee/onDeny，全部授予则回调onFinish，否则回调onClose。
 * （申请结果由所在Activity的onRequestPermissionsResult接收，这里不依赖它。）
 */
public class HiPermission {

    /**
     * Passed to requestPermissions only so the hosting activity can tell this request apart; this
     * class never reads the result for it.
     */
    private static final int REQUEST_CODE_MUTI_PERMISSION = 0x2A1;

    private final Context mContext;
    /**
     * Starts empty, so calling checkMutiPermission without permissions() finds nothing denied and
     * goes straight to onFinish.
     */
    private List<PermissionItem> mCheckPermissions = new ArrayList<>();

    private HiPermission(Context context) {
        mContext = context;
    }

    public static HiPermission create(Context context) {
        return new HiPermission(context);
    }

    public HiPermission permissions(List<PermissionItem> permissionItems) {
        // The list is kept by reference, and positions index into it, so it must not be reordered
        // between the request and the report.
        mCheckPermissions = permissionItems;
        return this;
    }

    public void checkMutiPermission(final PermissionCallback callback) {
        // These positions are captured before the request and reused by the lifecycle listener, so
        // the report covers exactly the permissions that were requested.
        final List<Integer> deniedPositions = getDeniedPositions();
        if (deniedPositions.isEmpty()) {
            callback.onFinish();
            return;
        }
        if (!(mContext instanceof Activity)) {
            //没有界面无法申请，只报告结果
            reportResult(deniedPositions, callback);
            return;
        }
        final Activity activity = (Activity) mContext;
        final Application application = activity.getApplication();
        // Registered before requestPermissions so that the pause caused by the system dialog is
        // seen.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // A resume is only treated as the end of the request after the activity has first
            // paused. A resume that arrives without a preceding pause is ignored.
            private boolean paused = false;

            @Override
            public void onActivityPaused(Activity a) {
                if (a == activity) {
                    paused = true;
                }
            }

            @Override
            public void onActivityResumed(Activity a) {
                if (a == activity && paused) {
                    // Unregistering before reporting ensures the result is delivered once, even if
                    // the activity is paused and resumed again later.
                    application.unregisterActivityLifecycleCallbacks(this);
                    reportResult(deniedPositions, callback);
                }
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                // If the activity is destroyed before it resumes, the listener is removed and no
                // callback is made.
                if (a == activity) {
                    application.unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }
        });
        // Turns the denied positions into permission names. For example, positions [0, 2] produce
        // the names of items 0 and 2.
        String[] permissions = new String[deniedPositions.size()];
        for (int i = 0; i < deniedPositions.size(); i++) {
            permissions[i] = mCheckPermissions.get(deniedPositions.get(i)).permission;
        }
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE_MUTI_PERMISSION);
    }

    /**
     * 未授予的权限在列表中的位置
     */
    private List<Integer> getDeniedPositions() {
        List<Integer> denied = new ArrayList<>();
        for (int i = 0; i < mCheckPermissions.size(); i++) {
            if (ContextCompat.checkSelfPermission(mContext, mCheckPermissions.get(i).permission)
                    != PackageManager.PERMISSION_GRANTED) {
                denied.add(i);
            }
        }
        return denied;
    }

    /**
     * 逐项报告申请过的权限的结果
     */
    private void reportResult(List<Integer> requestedPositions, PermissionCallback callback) {
        boolean allGranted = true;
        // Only the requested positions are rechecked. For example, with three items where only
        // position 1 was denied, granting it gives onGuarantee(name, 1) and then onFinish;
        // refusing it gives onDeny(name, 1) and then onClose.
        for (int position : requestedPositions) {
            String permission = mCheckPermissions.get(position).permission;
            if (ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED) {
                callback.onGuarantee(permission, position);
            } else {
                allGranted = false;
                callback.onDeny(permission, position);
            }
        }
        if (allGranted) {
            callback.onFinish();
        } else {
            callback.onClose();
        }
    }
}
