/*
 * Sends a Message carrying a what code and an obj payload to a Handler, which delivers it on that
 * Handler's looper thread.
 */
package com.dalvonor.healthy.utils;

import android.os.Handler;
import android.os.Message;

/**
 * Handler发送消息的工具
 */
public class MyHandlerUtils {

    /**
     * 发送what和字符串（放在msg.obj中）
     */
    public static void handSendStringMsg(Handler handler, int what, String obj) {
        // obtainMessage takes a message from the shared pool and targets it at this handler.
        Message msg = handler.obtainMessage(what, obj);
        handler.sendMessage(msg);
    }

    /**
     * 发送what和对象（放在msg.obj中）
     */
    public static void handSendObjectMsg(Handler handler, int what, Object obj) {
        Message msg = handler.obtainMessage(what, obj);
        handler.sendMessage(msg);
    }
}
