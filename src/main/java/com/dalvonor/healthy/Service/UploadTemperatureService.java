/*
 * A main-thread handler runs uploadRunnable once at start and then every three seconds. Each run
 * stops the service when the stored current tempId no longer matches; otherwise it starts an
 * upload round unless one is still running. A round, uploadTemperatures, re-reads the rows not yet
 * uploaded and sends one request per row. Rows the server accepts are marked uploaded, so failed
 * rows are sent again in the next round. UpdateTempEndTimeService calls the same static method for
 * the final upload.
 */
package com.dalvonor.healthy.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.dalvonor.healthy.db.ValidityTemperatureDao;
import com.dalvonor.healthy.entity.Temperature;
import com.dalvonor.healthy.https.GeneralHttpCallBack;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传一次测温（extras "tempId"、"famId"）中还没上传的有效体温：每隔几秒上传一轮，
 * 直到这次测温不再是当前测温（SharedPreferencesUtils.getTempId()不同）为止。
 */
public class UploadTemperatureService extends Service {
    /**
     * 3000 ms between runs of uploadRunnable.
     */
    private static final long UploadIntervalMillis = 3000;
    private Handler handler;
    private SharedPreferencesUtils preferencesUtils;
    private String tempId = "", famId = "";
    /**
     * 上一轮还有请求未结束时不开始新一轮，以免重复上传同一条
     */
    private volatile boolean isUploading = false;

    private final Runnable uploadRunnable = new Runnable() {
        @Override
        public void run() {
            if (!tempId.equals(preferencesUtils.getTempId())) {
                stopSelf();
                return;
            }
            if (!isUploading) {
                isUploading = true;
                uploadTemperatures(UploadTemperatureService.this, tempId, famId, new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the thread that finished the last request, which is why the flag
                        // is volatile.
                        isUploading = false;
                    }
                });
            }
            // Rescheduled even while a round is running; that run simply skips the upload.
            handler.postDelayed(this, UploadIntervalMillis);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate on the main thread, so it posts to the main looper.
        handler = new Handler();
        preferencesUtils = new SharedPreferencesUtils(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A missing extra becomes the four-letter text "null" through String.valueOf, not an
            // empty string.
            tempId = String.valueOf(intent.getStringExtra("tempId"));
            famId = String.valueOf(intent.getStringExtra("famId"));
        }
        // Removing first keeps repeated starts from running two loops at once.
        handler.removeCallbacks(uploadRunnable);
        handler.post(uploadRunnable);
        return START_NOT_STICKY;
    }

    /**
     * 逐条上传tempId中未上传的有效体温（tempCtrl/addTempDetailApp.do），服务器返回"Success"的标记为已上传。
     * 全部请求结束后（在网络线程中）执行whenDone。
     */
    static void uploadTemperatures(final Context context, final String tempId, String famId, final Runnable whenDone) {
        ArrayList<Temperature> temperatures = ValidityTemperatureDao.getNotUploadTemperatures(context, tempId);
        if (temperatures.isEmpty()) {
            // With nothing to send, whenDone runs right away on the caller's thread.
            whenDone.run();
            return;
        }
        // Example: three pending rows start the count at 3, and whenDone runs after the third
        // onComplete brings it to 0; AtomicInteger is used because the callbacks may arrive on
        // different threads.
        final AtomicInteger leftCount = new AtomicInteger(temperatures.size());
        for (final Temperature temperature : temperatures) {
            GeneralHttpConnector.sendGeneralRequestBody(context, "tempCtrl/addTempDetailApp.do",
                    new FormBody.Builder()
                            .add("tempId", tempId)
                            .add("famId", famId)
                            .add("detectionTime", temperature.getTime())
                            .add("temperatureValue", temperature.getTemp())
                            .build(), new GeneralHttpCallBack() {
                        @Override
                        public void onSuccess(String body) {
                            try {
                                if ("Success".equals(new JSONObject(body).getString("result"))) {
                                    // The row is found by tempId and detection time.
                                    ValidityTemperatureDao.updateUploaded(context, tempId, temperature.getTime());
                                }
                            } catch (JSONException e) {
                                // A reply that is not JSON or has no "result" leaves the row not
                                // uploaded for the next round.
                                Log.e("main", "addTempDetailApp: " + e.getMessage());
                            }
                        }

                        @Override
                        public void onFaile(int code) {
                            Log.e("main", "addTempDetailApp--onFaile: " + code);
                        }

                        @Override
                        public void onError(String message) {
                            Log.e("main", "addTempDetailApp--onError: " + message);
                        }

                        @Override
                        public void onComplete() {
                            if (leftCount.decrementAndGet() == 0) {
                                whenDone.run();
                            }
                        }
                    });
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(uploadRunnable);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
