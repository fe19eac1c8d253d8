/*
 * Chains two server steps and only then stops. onStartCommand uploads the remaining temperatures
 * through UploadTemperatureService.uploadTemperatures, whose completion callback calls
 * updTempEndTime. That request's onComplete then stops the service. The famId for the upload is
 * read from the local validityTemperature table by tempId.
 */
package com.dalvonor.healthy.Service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dalvonor.healthy.db.SqliteDataHelper;
import com.dalvonor.healthy.https.GeneralHttpCallBack;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.MyDateUtils;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;

import okhttp3.FormBody;

/**
 * 一次测温结束（extras "tempId"、"tempCreateTime"）：先上传它剩下的有效体温，
 * 再把结束时间（现在）发给服务器（tempCtrl/updTempEndTimeApp.do），然后停止。
 */
public class UpdateTempEndTimeService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Without a tempId there is nothing to close, so this start is stopped at once.
        if (intent == null || intent.getStringExtra("tempId") == null) {
            // stopSelf(startId) stops the service only if no later start has arrived, so a newer
            // pending job keeps it running.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final String tempId = intent.getStringExtra("tempId");
        SharedPreferencesUtils preferencesUtils = new SharedPreferencesUtils(this);
        // 这次测温已结束，UploadTemperatureService随之停止，剩下的体温由这里上传
        if (tempId.equals(preferencesUtils.getTempId())) {
            preferencesUtils.setTempId("");
        }
        // An empty string is sent when no row holds a famId for this tempId.
        String famId = SqliteDataHelper.getHelper(this).QueryDbMap("validityTemperature", "tempId=?", new String[]{tempId}).get("famId");
        UploadTemperatureService.uploadTemperatures(this, tempId, famId == null ? "" : famId, new Runnable() {
            @Override
            public void run() {
                // Runs once every upload request has completed, which may be on a network thread.
                updTempEndTime(tempId, startId);
            }
        });
        return START_NOT_STICKY;
    }

    private void updTempEndTime(String tempId, final int startId) {
        GeneralHttpConnector.sendGeneralRequestBody(this, "tempCtrl/updTempEndTimeApp.do",
                new FormBody.Builder()
                        .add("tempId", tempId)
                        .add("tempUpdateTime", MyDateUtils.getDateTimeNow(""))
                        .build(), new GeneralHttpCallBack() {
                    @Override
                    public void onSuccess(String body) {
                        Log.i("main", "updTempEndTimeApp: " + body);
                    }

                    @Override
                    public void onFaile(int code) {
                        Log.e("main", "updTempEndTimeApp--onFaile: " + code);
                    }

                    @Override
                    public void onError(String message) {
                        Log.e("main", "updTempEndTimeApp--onError: " + message);
                    }

                    @Override
                    public void onComplete() {
                        // Called after success, failure or error alike, so the service stops
                        // however the request ends.
                        stopSelf(startId);
                    }
                });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
