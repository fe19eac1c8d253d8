/*
 * Shows short toasts at the center or near the top of the screen. A call from a background thread
 * is re-posted to the main looper and repeated there, so callers on any thread, such as network
 * callbacks, can use it directly.
 */
package com.dalvonor.healthy.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Toast工具：屏幕中间和顶部显示（不在主线程调用时切到主线程显示）
 */
public class MyToaskUtils {

    public static void showCenterToask(Context context, String message) {
        show(context, message, Gravity.CENTER, 0);
    }

    public static void showTopToask(Context context, String message) {
        // Converts 80 dp to pixels; for example, a density of 2.0 gives 160 px below the top.
        int yOffset = (int) (80 * context.getResources().getDisplayMetrics().density);
        show(context, message, Gravity.TOP | Gravity.CENTER_HORIZONTAL, yOffset);
    }

    private static void show(final Context context, final String message, final int gravity, final int yOffset) {
        // Toasts must be created on a thread with a looper; the repost makes this check pass on
        // the second run.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    show(context, message, gravity, yOffset);
                }
            });
            return;
        }
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, yOffset);
        toast.show();
    }
}
