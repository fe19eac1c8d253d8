/*
 * Writes a Bitmap as a JPEG file. It picks the folder from the given directory or from the app's
 * picture directories, and picks a time-based name when none is given. It then broadcasts the path
 * so the media library picks up the file, and returns the absolute path. A null bitmap, a folder
 * that cannot be created, or a write error returns null.
 */
package com.dalvonor.healthy.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具
 */
public class ImageUtils {

    /**
     * 把图片保存为jpg文件并通知媒体库扫描
     *
     * @param dir  保存的目录，为null或空时保存到应用的外部图片目录（没有外部存储时用内部目录）
     * @param name 文件名，为空时用当前时间命名
     * @return 文件的路径，保存失败时返回null
     */
    public static String saveBitmapAsFile(Context context, Bitmap bitmap, String dir, String name) {
        if (bitmap == null) {
            return null;
        }
        File folder;
        if (dir == null || dir.isEmpty()) {
            // getExternalFilesDir returns null when external storage is unavailable, which
            // triggers the internal fallback below.
            folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (folder == null) {
                folder = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
            }
        } else {
            folder = new File(dir);
        }
        // An existing folder is reused; mkdirs also creates any missing parent directories.
        if (!folder.exists() && !folder.mkdirs()) {
            Log.e("main", "saveBitmapAsFile: cannot create " + folder);
            return null;
        }
        if (name == null || name.isEmpty()) {
            // Builds a name like IMG_ plus the second-resolution timestamp, so two saves within
            // the same second use the same name and the later one overwrites the earlier.
            name = "IMG_" + MyDateUtils.getDateTimeNow("yyyyMMdd_HHmmss") + ".jpg";
        }
        File file = new File(folder, name);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 90 on a 0-100 scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (IOException e) {
            Log.e("main", "saveBitmapAsFile: " + e.getMessage());
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e("main", "saveBitmapAsFile: " + e.getMessage());
                }
            }
        }
        // Sent only after the stream is closed, so the scanner sees the complete file.
        BroadcastUtil.sendRefreshBroadcast(context, file.getAbsolutePath());
        return file.getAbsolutePath();
    }
}
