/*
 * Turns GeneralHttpCallBack outcomes into string messages on a Handler. onSuccess, onFaile and
 * onError each post exactly one message, so the receiving activity can dismiss its loading dialog
 * on every path. onComplete posts nothing.
 */
package com.dalvonor.healthy.activity;

import android.content.Context;
import android.os.Handler;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.https.GeneralHttpCallBack;
import com.dalvonor.healthy.utils.MyHandlerUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新页面共用的网络回调：把服务器返回的"result"以whatResult发给Handler，
 * 失败、出错、解析错误的提示文字以whatMessage发给Handler（回调在okhttp的工作线程中）。
 */
class ServerAnswerCallBack implements GeneralHttpCallBack {
    private final Context context;
    private final Handler handler;
    private final int whatResult, whatMessage;

    ServerAnswerCallBack(Context context, Handler handler, int whatResult, int whatMessage) {
        this.context = context;
        this.handler = handler;
        this.whatResult = whatResult;
        this.whatMessage = whatMessage;
    }

    @Override
    public void onSuccess(String body) {
        try {
            // The body must be a JSON object whose "result" key can be read as a string. A
            // non-JSON body or a missing key throws JSONException, which is reported under
            // whatMessage instead.
            MyHandlerUtils.handSendStringMsg(handler, whatResult, new JSONObject(body).getString("result"));
        } catch (JSONException e) {
            MyHandlerUtils.handSendStringMsg(handler, whatMessage, context.getString(R.string.screens_request_wrong) + e.getMessage());
        }
    }

    @Override
    public void onFaile(int code) {
        // The numeric code is appended directly to the localized failure text.
        MyHandlerUtils.handSendStringMsg(handler, whatMessage, context.getString(R.string.screens_request_faile) + code);
    }

    @Override
    public void onError(String message) {
        MyHandlerUtils.handSendStringMsg(handler, whatMessage, context.getString(R.string.screens_request_error) + message);
    }

    @Override
    public void onComplete() {
    }
}
