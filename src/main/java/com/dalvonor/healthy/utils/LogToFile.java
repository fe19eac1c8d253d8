/*
 * Appends timestamped log lines to one file per day under Logs/Dalvonor and serves as the file
 * side of KissLog. init must be called first to set the context and directory; until then each
 * write is dropped with a logcat error. Every write checks the external-storage read and write
 * permissions and skips silently if either is denied. It then opens the day's file, appends one
 * line and closes it.
 */
package com.dalvonor.healthy.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 写Log日志到sd卡
 */
public class LogToFile {

    /**
     * The type letter is written into each line, as "<time>: i/DalvoNor: tag--->msg".
     */
    private static final char VERBOSE = 'v';

    private static final char DEBUG = 'd';

    private static final char INFO = 'i';

    private static final char WARN = 'w';

    private static final char ERROR = 'e';

    /**
     * dateFormat names the daily file log_yyyy-MM-dd.log; dateTimeFormat stamps each line.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);


    private static String TAG = "LogToFile";
    /**
     * Both permissions must be granted before any line is written; lacksPermissions checks them in
     * this order.
     */
    public static String[] permissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Stays null until init, and writeToFile drops every line while it is null.
     */
    private static String logPath;

    private static Context mContext;

    public static void init(Context context) {
        mContext = context;
        logPath = getFilePath(mContext) + "/Logs/Dalvonor";
    }

    /**
     * 获取保存日志地址路径
     * @param context 上下文
     * @return 储存路径
     */
    private static String getFilePath(Context context) {
        // The app's internal files directory is used only when external storage is not mounted and
        // is removable; in every other case the path is the fixed /sdcard.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable()) {
            return context.getFilesDir().getPath();
        } else {
            return "/sdcard";
        }
    }

    public static void v(String tag, String msg) {
        writeToFile(VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        writeToFile(DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        writeToFile(INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        writeToFile(WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        writeToFile(ERROR, tag, msg);
    }

    /**
     * 将log信息写入文件中. Synchronized: the two formatters are shared and not thread-safe.
     */
    private static synchronized void writeToFile(char type, String tag, String msg) {
        if (null == logPath) {
            Log.e(TAG, "logPath == null ，未初始化LogToFile");
            return;
        }
        // The file name takes the date at write time, so lines go to a new file once the date
        // changes.
        String fileName = logPath + "/log_" + dateFormat.format(new Date()) + ".log";
        String log = dateTimeFormat.format(new Date()) + ": " + type + "/" + tag + ": " + msg + "\n";

        // The check runs on every write, after the line is built and before any directory is made.
        if (lacksPermissions(mContext)) {
            return;
        }

        File dir = new File(logPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        FileOutputStream fos = null;
        BufferedWriter bw = null;
        try {
            // Opened in append mode, so each write adds one line to the day's file; closing bw in
            // finally flushes the line and also closes fos.
            fos = new FileOutputStream(fileName, true);
            bw = new BufferedWriter(new OutputStreamWriter(fos));
            bw.write(log);
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }




    /**
     * 缺少权限，返回true
     */
    public static boolean lacksPermissions(Context context) {
        // Returns true at the first denied permission; an empty array would report nothing
        // missing.
        for (String permission : permissions) {
            if (lacksPermission(context, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否缺少权限，返回true
     * @param context 上下文
     * @param permission 权限
     */
    private static boolean lacksPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_DENIED;
    }
}
