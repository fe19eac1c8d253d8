/*
 * Starts a service with the given intent through the given context.
 */
package com.dalvonor.healthy.utils;

import android.content.Context;
import android.content.Intent;

/**
 * 启动服务的工具
 */
public class ServiceUtil {

    public static void startService(Context context, Intent intent) {
        context.startService(intent);
    }
}
