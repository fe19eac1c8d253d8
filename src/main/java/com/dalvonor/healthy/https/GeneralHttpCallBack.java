package com.dalvonor.healthy.https;

/**
 * 网络请求的回调（在okhttp的工作线程中回调，调用者需通过Handler切回主线程）
 */
public interface GeneralHttpCallBack {

    /**
     * 服务器返回2xx时回调，body为返回的文本
     */
    void onSuccess(String body);

    /**
     * 服务器返回非2xx时回调，code为http状态码
     */
    void onFaile(int code);

    /**
     * 请求失败（连接不上、超时等）时回调
     */
    void onError(String message);

    /**
     * 每次请求结束后回调
     */
    void onComplete();
}
