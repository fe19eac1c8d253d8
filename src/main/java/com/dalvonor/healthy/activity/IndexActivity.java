/*
 * Login sends the account and password through a ServerAnswerCallBack, which reports back to
 * MyHandler with one of two codes. MyHandler closes the loading dialog and then checks the reply.
 * It may be one of two fixed error words, a user JSON object, or anything else, which is shown as
 * an error. On success, loginSuccess stores the account and user fields in SharedPreferencesUtils
 * before opening MainActivity and finishing. The forgot-password screen is opened for a result so
 * that its account can be put back into the form.
 */
package com.dalvonor.healthy.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.entity.UserInfo;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.MyDateUtils;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.utils.SomeUtil;
import com.dalvonor.healthy.views.MySomeDialog;

import okhttp3.FormBody;

/**
 * 登录界面：账号（手机号）+密码登录；可找回密码，也可不登录直接进入主界面
 */
public class IndexActivity extends AppCompatActivity implements View.OnClickListener {
    private Context mContext;
    private EditText et_account, et_password;
    private SharedPreferencesUtils preferencesUtils;
    private AlertDialog loadingDialog;
    private MyHandler myHandler;
    /**
     * 7 identifies the reset-password request in onActivityResult; 1 and 2 are the handler's
     * message codes.
     */
    private final int HandLoginResult = 1, HandShowToask = 2, GoToReSetPwdRequestCode = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);
        getSupportActionBar().hide();
        mContext = this;
        myHandler = new MyHandler();
        preferencesUtils = new SharedPreferencesUtils(mContext);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.screens_login);
        et_account = (EditText) findViewById(R.id.et_account);
        et_password = (EditText) findViewById(R.id.et_password);
        // The account saved by the last successful login is filled in, so only the password needs
        // typing.
        et_account.setText(preferencesUtils.getUserCode());
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.tv_forget_pwd).setOnClickListener(this);
        findViewById(R.id.tv_go_on_without_account).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_login:
                // Both fields are trimmed, so spaces around the password are not sent.
                String account = et_account.getText().toString().trim();
                String password = et_password.getText().toString().trim();
                // The account is checked before the password, so only one hint shows at a time.
                if (account.isEmpty()) {
                    MyToaskUtils.showCenterToask(mContext, getString(R.string.please_input_account));
                } else if (password.isEmpty()) {
                    MyToaskUtils.showCenterToask(mContext, getString(R.string.please_input_your_password));
                } else {
                    loadingDialog = MySomeDialog.createLoadingDialog(mContext, getString(R.string.screens_logging_in_please_wait), true, false);
                    loadingDialog.show();
                    // Sent as the form fields phone and userPassword.
                    GeneralHttpConnector.sendGeneralRequestBody(mContext, "userCtrl/userPassLogin.do",
                            new FormBody.Builder().add("phone", account).add("userPassword", password).build(),
                            new ServerAnswerCallBack(mContext, myHandler, HandLoginResult, HandShowToask));
                }
                break;
            case R.id.tv_forget_pwd:
                startActivityForResult(new Intent(mContext, ReSetPwdActivity.class), GoToReSetPwdRequestCode);
                break;
            case R.id.tv_go_on_without_account:
                // Opens the main screen without saving any user data.
                startActivity(new Intent(mContext, MainActivity.class));
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 重置密码成功后带回账号
        if (requestCode == GoToReSetPwdRequestCode && resultCode == RESULT_OK && data != null) {
            et_account.setText(data.getStringExtra("account"));
            // The password field is cleared so the old password is not sent with the returned
            // account.
            et_password.setText("");
        }
    }

    /**
     * 保存登录结果（与MainActivity.dealwithLoginReslut保存的内容相同，另存账号）后进入主界面
     */
    private void loginSuccess(UserInfo info) {
        // The saved account is the text typed in the form, not a value from the server.
        preferencesUtils.setUserCode(et_account.getText().toString().trim());
        preferencesUtils.setLastLoginTime(MyDateUtils.getDateTimeNow(null));
        preferencesUtils.setUserPhone(info.getPhone());
        preferencesUtils.setPassword(info.getUserPassword());
        // The numeric user id is stored as text.
        preferencesUtils.setUserId(String.valueOf(info.getUserId()));
        preferencesUtils.setUserName(info.getUserName());
        preferencesUtils.setUserBirthday(info.getUserBirthday());
        preferencesUtils.setUserEmail(info.getUserEmail());
        preferencesUtils.setUserIcon(info.getUserIcon());
        preferencesUtils.setUserPhoneModel(info.getUserPhoneModel());
        preferencesUtils.setUserCreateTime(info.getUserCreateTime());
        // MainActivity is started only after every field above has been saved.
        startActivity(new Intent(mContext, MainActivity.class));
        finish();
    }

    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // Both message kinds carry their text in msg.obj.
            String result = msg.obj.toString();
            switch (msg.what) {
                case HandLoginResult:
                    if ("PassError".equals(result)) {
                        MyToaskUtils.showTopToask(mContext, getString(R.string.password_error));
                    } else if ("HasNotRegister".equals(result)) {
                        MyToaskUtils.showTopToask(mContext, getString(R.string.the_account_is_not_registered_please_register_first));
                    } else {
                        // The reply is trimmed before parsing; when getObj returns null, the raw
                        // reply is shown after the request-wrong text.
                        UserInfo info = SomeUtil.getObj(result.trim(), UserInfo.class);
                        if (info != null) {
                            loginSuccess(info);
                        } else {
                            MyToaskUtils.showTopToask(mContext, getString(R.string.screens_request_wrong) + result);
                        }
                    }
                    break;
                case HandShowToask:
                    MyToaskUtils.showTopToask(mContext, result);
                    break;
            }
        }
    }
}
