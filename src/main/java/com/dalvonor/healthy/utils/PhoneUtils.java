/*
 * Reads the system language and screen size in pixels from the context's resources.
 */
package com.dalvonor.healthy.utils;

import android.content.Context;

import java.util.Locale;

/**
 * 手机系统相关的工具
 */
public class PhoneUtils {

    /**
     * 系统语言是否为中文
     */
    public static boolean isChineseSystem(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Compares only the language code, so every Chinese region counts.
        return locale != null && "zh".equals(locale.getLanguage());
    }

    /**
     * 屏幕宽度（像素）
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 屏幕高度（像素）
     */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
