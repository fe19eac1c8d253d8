/*
 * Runs the settings screen: on open it asks the server for the newest app version and, if that is
 * newer than the installed one, puts a badge on the update row. selNewAppVersion posts the
 * response's "result" text to myHandler, and the handler passes it to analysisJson, which fills
 * apkUrl, versionName, appDesc and isCanUpdate. A click on the update row reads those fields and
 * either offers to start DownloadApkService or says no update is needed. The screen also clears
 * caches and the database, opens the about page, and signs out by clearing the stored credentials
 * and returning RESULT_OK.
 */
package com.dalvonor.healthy.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.Service.DownloadApkService;
import com.dalvonor.healthy.db.SqliteDataHelper;
import com.dalvonor.healthy.entity.AppVersion;
import com.dalvonor.healthy.https.GeneralHttpCallBack;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.MyHandlerUtils;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.utils.PhoneUtils;
import com.dalvonor.healthy.utils.ServiceUtil;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.utils.SomeUtil;
import com.dalvonor.healthy.views.BadgeView;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * The message code that carries the version JSON text from the HTTP callback to MyHandler.
     */
    private static final int HANDLER_ACTION_UPDATE_DESC = 2;

    private TextView tv_sign_out, tv_update_version,tv_update_version_mess;
    private ImageView iv_back;
    private RelativeLayout relayout_update_version, relayout_clear_cache, relayout_about_us, relayout_contact_us;

    private SharedPreferencesUtils preferencesUtils;
    private Context mContext;
    /**
     * These stay at their defaults until analysisJson runs, so an update click before the response
     * (or after a failed one) shows the no-update toast.
     */
    private String apkUrl = "", versionName, appDesc;
    private boolean isCanUpdate = false;
    private MyHandler myHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_layout);
        mContext = this;
        // Created before selNewAppVersion so that the handler exists when the callback posts to
        // it.
        myHandler = new MyHandler();
        getSupportActionBar().hide();
        preferencesUtils = new SharedPreferencesUtils(mContext);
        initView();
        selNewAppVersion(mContext);
    }

    public void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_sign_out = (TextView) findViewById(R.id.tv_sign_out);
        tv_update_version = (TextView) findViewById(R.id.tv_update_version);
        tv_update_version_mess = (TextView) findViewById(R.id.tv_update_version_mess);
        relayout_update_version = (RelativeLayout) findViewById(R.id.relayout_update_version);
        relayout_clear_cache = (RelativeLayout) findViewById(R.id.relayout_clear_cache);
        relayout_about_us = (RelativeLayout) findViewById(R.id.relayout_about_us);
        relayout_contact_us = (RelativeLayout) findViewById(R.id.relayout_contact_us);
        relayout_update_version.setOnClickListener(this);
        relayout_clear_cache.setOnClickListener(this);
        relayout_about_us.setOnClickListener(this);
        relayout_contact_us.setOnClickListener(this);
        iv_back.setOnClickListener(this);
        tv_sign_out.setOnClickListener(this);
        // Shows the installed version name next to the update row.
        tv_update_version_mess.setText(SomeUtil.getSoftVerName(mContext));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.relayout_update_version:
                // Passes the field values current at click time, as last set by analysisJson.
                updateVersion(mContext, isCanUpdate, versionName, apkUrl, appDesc);
                break;
            case R.id.relayout_clear_cache:
                // Glide's memory cache is cleared here on the UI thread; its disk cache must be
                // cleared off the main thread, hence the separate thread below.
                Glide.get(mContext).clearMemory();
                // Also forgets the last connected device and clears the database, not just the
                // image caches.
                preferencesUtils.setLastConnectDeviceMac("");
                SqliteDataHelper.getHelper(mContext).cleanDataBase(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Glide.get(mContext).clearDiskCache();
                    }
                }).start();
                // The toast appears at once and doesn't wait for the disk cache thread to finish.
                MyToaskUtils.showCenterToask(mContext,getString(R.string.clear_complete));
                break;
            case R.id.relayout_about_us:
                startActivity(new Intent(mContext, AboutUsActivity.class));
                break;
            case R.id.tv_sign_out:
                showAskSignOutDialog(mContext);
                break;
        }

    }

    public void updateVersion(Context context, boolean isUpdate, String versionName, String url, String appDesc) {
        if (isUpdate)
            //可以更新版本
            showAskUpdateDialog(context, versionName, url, appDesc);
        else
            MyToaskUtils.showTopToask(context, getString(R.string.now_is_best_new_version_no_need_update));
    }

    public void showAskUpdateDialog(final Context context, String versionName, final String url, String desc) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        TextView tv = new TextView(context);
        tv.setPadding(10, 40, 10, 30);// 设置偏移
        tv.setGravity(Gravity.CENTER);
        tv.setText(R.string.reminder);
        tv.setTextColor(Color.parseColor("#33B5E5"));
        tv.setTextSize(22);
        builder.setCustomTitle(tv);
        // Builds the message from the version name and the description in the chosen language,
        // separated by a line break.
        builder.setMessage(getString(R.string.it_is_update_to) + versionName + getString(R.string.version)
                + "\r\n" + getString(R.string.description_of_this_update) + desc);
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The download URL is passed to DownloadApkService as the "url" extra.
                final Intent intent = new Intent(context, DownloadApkService.class);
                intent.putExtra("url", url);
                ServiceUtil.startService(SettingActivity.this, intent);
            }
        }).setNegativeButton(getString(R.string.cancel), null);
        builder.create().show();
    }

    public void selNewAppVersion(final Context context) {
        // The version query sends an empty form.
        RequestBody formBody = new FormBody.Builder().build();
        GeneralHttpConnector.sendGeneralRequestBody(context, "appCtrl/selNewAppVersion.do", formBody, new GeneralHttpCallBack() {
            @Override
            public void onFaile(int responseCode) {
                // Failures are only logged; the version fields keep their defaults.
                Log.e("main", "获取版本信息onFaile: " + responseCode);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Passes the value of "result" on as text; analysisJson then parses it into an
                    // AppVersion.
                    MyHandlerUtils.handSendStringMsg(myHandler, HANDLER_ACTION_UPDATE_DESC, jsonObject.getString("result"));

                } catch (JSONException e) {
                    Log.e("main", "获取版本信息出错: " + e.getMessage());
                }
            }

            @Override
            public void onError(String errorMsg) {
                Log.e("main", "onError: " + errorMsg);
            }

            @Override
            public void onComplete() {

            }
        });

    }

    public void analysisJson(Context context, String result) {
        // When the text can't be turned into an AppVersion, the method returns and every field
        // keeps its earlier value.
        AppVersion appVersion = SomeUtil.getObj(result, AppVersion.class);
        if (appVersion == null)
            return;
        apkUrl = appVersion.getAppUrl();
        versionName = appVersion.getAppName();
        // Chinese systems get appDesc and all others get appDescEn.
        if (PhoneUtils.isChineseSystem(context))
            appDesc = appVersion.getAppDesc();
        else
            appDesc = appVersion.getAppDescEn();
        // Compares version codes, e.g. installed 12 against server 13 enables the update and shows
        // badge "1"; equal or lower codes disable it.
        if (SomeUtil.getSoftVerCode(context) < appVersion.getAppCode()) {
            isCanUpdate = true;
            BadgeView badge = new BadgeView(mContext, tv_update_version);
            badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
            badge.setText("1");
            badge.show();
        } else {
            isCanUpdate = false;
        }
    }

    //弹出退出窗口
    public void showAskSignOutDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        TextView tv = new TextView(context);
        tv.setPadding(10, 40, 10, 30);// 设置偏移
        tv.setGravity(Gravity.CENTER);
        tv.setText(getString(R.string.reminder));
        tv.setTextColor(Color.parseColor("#33B5E5"));
        tv.setTextSize(22);
        builder.setCustomTitle(tv);
        builder.setMessage(getString(R.string.do_you_want_to_quit_the_application));
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Clears the stored password, user id and unit code, then the database. RESULT_OK
                // tells the caller that the user signed out.
                preferencesUtils.setPassword("");
                preferencesUtils.setUserId("");
                preferencesUtils.setUserUnitCode("");
                //清除数据库
                SqliteDataHelper.getHelper(mContext).cleanDataBase(false);
                setResult(RESULT_OK);
                finish();
            }
        }).setNegativeButton(getString(R.string.cancel), null);
        builder.create().show();
    }


    //用来更新UI
    class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_ACTION_UPDATE_DESC:
                    analysisJson(mContext, msg.obj.toString());
                    break;
            }
        }
    }
}
