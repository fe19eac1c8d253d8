/*
 * Sends asynchronous HTTP requests through one lazily built OkHttpClient. POST paths are joined to
 * baseURL, GET takes a full URL, and both go through enqueue, which picks the method from whether
 * a body is given. Every request ends with exactly one outcome callback (onSuccess, onFaile or
 * onError), followed by onComplete. addLogApp uses the POST path with a form body, and it only
 * logs failures.
 */
package com.dalvonor.healthy.https;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 网络请求工具类（okhttp异步请求）
 */
public class GeneralHttpConnector {

    /**
     * 服务器根地址（以'/'结尾），可通过系统属性 healthy.baseURL 指定
     */
    public static String baseURL = System.getProperty("healthy.baseURL", "http://localhost:8080/");
    /**
     * 天气接口地址，可通过系统属性 healthy.weatherURL 指定
     */
    public static String weatherURL = System.getProperty("healthy.weatherURL", "http://wthrcdn.etouch.cn/weather_mini");

    /**
     * Shared by all requests so connections and threads are reused; it is created on first use by
     * getClient.
     */
    private static OkHttpClient client;

    /**
     * Synchronized so that concurrent first calls still build only one client.
     */
    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    /**
     * POST请求：baseURL + relativePath
     */
    public static void sendGeneralRequestBody(Context context, String relativePath, RequestBody requestBody, GeneralHttpCallBack callBack) {
        // Plain string concatenation, so baseURL must end with '/'. For example, baseURL plus
        // "logCtrl/addLogApp.do" gives the full endpoint.
        enqueue(baseURL + relativePath, requestBody, callBack);
    }

    /**
     * GET请求：完整的url
     */
    public static void getRequestResult(String url, GeneralHttpCallBack callBack) {
        enqueue(url, null, callBack);
    }

    /**
     * 上传一条日志到服务器
     */
    public static void addLogApp(Context context, String account, String message, String time) {
        // Null arguments are sent as empty form fields rather than passed to the form builder.
        RequestBody body = new FormBody.Builder()
                .add("account", account == null ? "" : account)
                .add("message", message == null ? "" : message)
                .add("time", time == null ? "" : time)
                .build();
        sendGeneralRequestBody(context, "logCtrl/addLogApp.do", body, new GeneralHttpCallBack() {
            @Override
            public void onSuccess(String body) {
            }

            @Override
            public void onFaile(int code) {
                Log.e("main", "addLogApp--onFaile: " + code);
            }

            @Override
            public void onError(String message) {
                Log.e("main", "addLogApp--onError: " + message);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * requestBody为null时发GET请求，否则发POST请求
     */
    private static void enqueue(String url, RequestBody requestBody, final GeneralHttpCallBack callBack) {
        // A null body means GET and a non-null body means POST.
        Request request;
        try {
            Request.Builder builder = new Request.Builder().url(url);
            request = (requestBody == null ? builder.get() : builder.post(requestBody)).build();
        } catch (IllegalArgumentException e) {
            callBack.onError(e.getMessage());
            callBack.onComplete();
            return;
        }
        // Both outcome callbacks below run on an OkHttp worker thread, not the main thread.
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.onError(e.getMessage());
                callBack.onComplete();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The finally block closes the response and calls onComplete once for every
                // response. This includes the body-read failure path, whose return still passes
                // through the finally.
                try {
                    if (response.isSuccessful()) {
                        String body;
                        try {
                            // The body can be read only once, so it is read here into a String
                            // before the response is closed.
                            body = response.body().string();
                        } catch (IOException e) {
                            callBack.onError(e.getMessage());
                            return;
                        }
                        callBack.onSuccess(body);
                    } else {
                        callBack.onFaile(response.code());
                    }
                } finally {
                    response.close();
                    callBack.onComplete();
                }
            }
        });
    }
}
