/*
 * Keeps a static reference to the running instance so other code can stop it without binding to
 * it.
 */
package com.dalvonor.healthy.Service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 只提供stopService()：停止正在运行的实例（MainActivity退出时调用）
 */
public class TraceServiceImpl extends Service {
    private static TraceServiceImpl runningService;

    /**
     * Does nothing when no instance exists, because onDestroy clears the reference.
     */
    public static void stopService() {
        if (runningService != null) {
            runningService.stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        runningService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
