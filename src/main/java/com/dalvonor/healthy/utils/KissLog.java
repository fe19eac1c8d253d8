package com.dalvonor.healthy.utils;

import android.util.Log;

/**
 * Sends each message to logcat and to LogToFile under the single tag "DalvoNor", written as
 * "tag--->msg".
 */
public class KissLog {
    private static final String LOG_TAG = "DalvoNor";

    private static boolean mIsEnable = true;

    /**
     * Passing false silences both logcat and the file.
     */
    public static void enableLog(boolean enable) {
        mIsEnable = enable;
    }

    public static void i(String tag, String msg) {
        if (mIsEnable) {
            Log.i(LOG_TAG, tag + "--->" + msg);
            LogToFile.i(LOG_TAG, tag + "--->" + msg);
        }
    }

    public static void e(String tag, String msg) {
        if (mIsEnable) {
            Log.e(LOG_TAG, tag + "--->" + msg);
            LogToFile.e(LOG_TAG, tag + "--->" + msg);
        }
    }

    public static void v(String tag, String msg) {
        if (mIsEnable) {
            Log.v(LOG_TAG, tag + "--->" + msg);
            LogToFile.v(LOG_TAG, tag + "--->" + msg);
        }
    }

    public static void d(String tag, String msg) {
        if (mIsEnable) {
            Log.d(LOG_TAG, tag + "--->" + msg);
            LogToFile.d(LOG_TAG, tag + "--->" + msg);
        }
    }

    public static void w(String tag, String msg) {
        if (mIsEnable) {
            Log.w(LOG_TAG, tag + "--->" + msg);
            LogToFile.w(LOG_TAG, tag + "--->" + msg);
        }
    }

    /**
     * 以十六进制打印字节数据
     */
    public static void printHex(String tag, byte[] bytes,int start,int end) {
        // Prints bytes from start up to end, exclusive, as two-digit uppercase hex, 16
        // per line, at error level. A start past the array resets to 0; end must not exceed
        // bytes.length.
        if (mIsEnable) {
            StringBuffer data = new StringBuffer();
            int index = 0;
            if(start > bytes.length) start=0;
            for (int i = start; i < end; i++) {
                index++;
                // Masking gives 0 to 255, so byte -1 prints "FF" and 10 prints "0A".
                int v = bytes[i] & 0xFF;
                String hv = Integer.toHexString(v);
                if (hv.length() == 1) {
                    hv = "0" + hv;
                }
                data.append(" " + hv.toUpperCase());

                if (index % 16 == 0) {
                    data.append("\n");
                }
            }
            KissLog.e(tag, data.toString());
        }

    }

}
