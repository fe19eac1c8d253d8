/*
 * Thin wrappers over the system Vibrator service that do nothing when the service is unavailable.
 */
package com.dalvonor.healthy.utils;

import android.content.Context;
import android.os.Vibrator;

/**
 * 震动工具
 */
public class VibratorUtils {

    /**
     * 震动milliseconds毫秒
     */
    public static void vibrate(Context context, long milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(milliseconds);
        }
    }

    /**
     * 按pattern（等待,震动,等待,震动...毫秒）震动，repeat为true时循环
     */
    public static void vibrateArraySetting(Context context, long[] pattern, boolean repeat) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // A repeat index of 0 loops the whole pattern from its first entry until cancelled,
            // while -1 plays it once.
            vibrator.vibrate(pattern, repeat ? 0 : -1);
        }
    }
}
