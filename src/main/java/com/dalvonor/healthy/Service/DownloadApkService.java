/*
 * Each start reads the url and downloads it on a new thread, because OkHttp's execute blocks and
 * Android forbids network calls on the main thread. The result is posted back through a
 * main-looper handler. That handler either broadcasts and opens the installer, or shows a failure
 * toast, and then stops the service. download writes to a fixed file name in the cache directory.
 * It returns null on any failure and deletes a partly written file.
 */
package com.dalvonor.healthy.Service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.utils.BroadcastUtil;
import com.dalvonor.healthy.utils.MyToaskUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 下载新版本安装包（extra "url"）到应用的外部缓存目录，下载完成后发送InstallApkBrocast并打开系统安装界面
 */
public class DownloadApkService extends Service {
    private Handler mainHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null url, which makes download fail and the failure toast show.
        final String url = intent == null ? null : intent.getStringExtra("url");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File apk = download(url);
                // The toast and startActivity run on the main thread through this post.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (apk != null) {
                            BroadcastUtil.sendBrocast(DownloadApkService.this, BroadcastUtil.InstallApkBrocast);
                            installApk(apk);
                        } else {
                            MyToaskUtils.showCenterToask(DownloadApkService.this, getString(R.string.screens_download_apk_failed));
                        }
                        // Stops the service after either outcome.
                        stopSelf();
                    }
                });
            }
        }).start();
        return START_NOT_STICKY;
    }

    /**
     * 下载成功返回文件，失败返回null
     */
    private File download(String url) {
        // Falls back to the internal cache when external storage is not available.
        File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        File apk = new File(dir, "healthy_update.apk");
        try {
            Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
            try {
                if (!response.isSuccessful()) {
                    return null;
                }
                InputStream in = response.body().byteStream();
                OutputStream out = new FileOutputStream(apk);
                try {
                    byte[] buffer = new byte[8192];
                    int len;
                    // read returns -1 at end of stream; each pass writes only the len bytes
                    // actually read.
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    out.close();
                }
            } finally {
                // Closing the response releases the connection even when the status was not
                // successful.
                response.close();
            }
            return apk;
        } catch (Exception e) {
            // 地址为空或不合法、连接失败、写文件失败
            apk.delete();
            return null;
        }
    }

    private void installApk(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority string must match the FileProvider declared for the app, otherwise
        // getUriForFile throws.
        intent.setDataAndType(FileProvider.getUriForFile(this, "com.dalvonor.healthy.fileprovider", apk),
                "application/vnd.android.package-archive");
        // NEW_TASK is needed to start an activity from a service; the read grant lets the
        // installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
