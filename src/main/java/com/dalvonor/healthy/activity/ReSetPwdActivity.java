/*
 * Lets a user reset a forgotten password by phone. It checks the number, asks SMSSDK to send an
 * SMS code while a one-second Timer counts down the resend label, and on confirm submits the code
 * to SMSSDK. SMSSDK's callback arrives on its own thread and is relayed through mHandler to the
 * main thread. A completed code submission calls userResetPass, whose HTTP callbacks post numbered
 * messages to MyHandler: 1 closes the loading dialog, 2 interprets the server result and 3 shows
 * an error. The SMS handler registered in onCreate is unregistered, and the timer cancelled, in
 * onDestroy.
 */
package com.dalvonor.healthy.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.https.GeneralHttpCallBack;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.MyHandlerUtils;
import com.dalvonor.healthy.utils.MyTextUtils;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.utils.SomeUtil;
import com.dalvonor.healthy.views.MySomeDialog;
import com.mob.MobSDK;
import com.mob.OperationCallback;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ReSetPwdActivity extends AppCompatActivity implements View.OnClickListener{
    private ImageView iv_back;
    private EditText et_phone_email;
    private EditText et_password1,et_password2;
    private EditText et_checkcode;
    private TextView tv_get_checkcode;
    private Button btn_ok;
    private Context mContext;
    private SharedPreferencesUtils preferencesUtils;
    /**
     * Holds the last "result" string of the reset response; MyHandler case 2 reads the value from
     * its message, not from this field.
     */
    private String resetPwdResult = "";
    private MyHandler myHandler;
    /**
     * checkCodeResult and checkCode are written only by getResetPassCode: the raw "result" text,
     * and that same text again when it is all digits, otherwise empty.
     */
    String checkCodeResult = "";
    String checkCode = "";
    private Timer timer;
    /**
     * Length of the resend countdown in seconds; nowTimeNumber starts here on each code request
     * and counts down to 1.
     */
    private final int startTimeNumber = 60;
    private int nowTimeNumber = 0;
    /**
     * Created on each confirm tap; closed by MyHandler case 1 or by a failed SMSSDK event in
     * mHandler.
     */
    private AlertDialog loadingDialog;
    private int intervalMillisecond = 0;//开始获取验证码提示文字倒计时的初始时间
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pwd);
        getSupportActionBar().hide();

        mContext = this;
        myHandler = new MyHandler();
        preferencesUtils = new SharedPreferencesUtils(mContext);
        initView();
        submitPrivacyGrantResult(true);//同意隐私协议
        SMSSDK.registerEventHandler(smsEventHandler); //注册短信回调（记得销毁，避免泄露内存）

    }

    public void initView() {
        iv_back = findViewById(R.id.iv_back);
        et_phone_email = findViewById(R.id.et_phone_email);
        et_checkcode = findViewById(R.id.et_checkcode);
        et_password1 = findViewById(R.id.et_password1);
        et_password2 = findViewById(R.id.et_password2);
        tv_get_checkcode = findViewById(R.id.tv_get_checkcode);
        btn_ok = findViewById(R.id.btn_ok);

        iv_back.setOnClickListener(this);
        tv_get_checkcode.setOnClickListener(this);
        btn_ok.setOnClickListener(this);

        // Prefills the phone field with the value returned by SharedPreferencesUtils.getUserCode.
        et_phone_email.setText(preferencesUtils.getUserCode());

        SomeUtil.moveFocus(et_phone_email);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.iv_back:
                finish();
                break;

            case R.id.tv_get_checkcode://获取验证码
                // The label stays unclickable for the whole countdown, so this check keeps a
                // second tap from starting a second timer and a second SMS request; it becomes
                // clickable again only in the timer's final tick.
                if (tv_get_checkcode.isClickable()) {
                    if(judgeInputAccountText()){
                        nowTimeNumber = startTimeNumber;
                        tv_get_checkcode.setClickable(false);
                        //更新界面控件
                        et_checkcode.requestFocus();
                        // A fresh Timer is needed because the previous one was cancelled at the
                        // end of its countdown, and a cancelled java.util.Timer refuses new tasks.
                        timer = new Timer();
                        // Zero delay makes the first tick run at once, turning 60 into 59
                        // immediately, so the label never shows 60.
                        intervalMillisecond = 0;
                        startGetCheckCodeTimer();
                        getSmsCode();
                    }
                }

                break;

            case R.id.btn_ok:
                if(judgeInputText()){
                    loadingDialog = MySomeDialog.createLoadingDialog(mContext,getString(R.string.resetting_the_password),true,false);
                    loadingDialog.show();
                    // The reset request is not sent here; it waits until SMSSDK reports
                    // EVENT_SUBMIT_VERIFICATION_CODE complete in mHandler, and the loading dialog
                    // stays up until MyHandler or a failed event closes it.
                    SMSSDK.submitVerificationCode("86", et_phone_email.getText().toString(), et_checkcode.getText()
                            .toString()); //提交验证码 第一个参数为国家代码“86” 第二个参数为收验证码的手机号 第三个参数为输入框获取的验证码
                }
                break;
        }
    }

    /**
     * Checks only the phone field, which is all a code request needs; the first failing check
     * shows a centred toast and returns false.
     */
    private boolean judgeInputAccountText() {
        if(et_phone_email.getText().toString().trim().isEmpty()){
            MyToaskUtils.showCenterToask(mContext,getString(R.string.please_input_account));
            return false;
        } else if (!MyTextUtils.isPhoneNumber(et_phone_email.getText().toString().trim())) {//不是手机号
            MyToaskUtils.showCenterToask(mContext,getString(R.string.account_input_is_incorrect_please_check));
            return false;
        }
        return true;
    }

    /**
     * Runs its checks in a fixed order and stops at the first failure with that failure's toast:
     * empty account, account that is not a phone number, empty code, empty first password, empty
     * second password, mismatched passwords.
     */
    public boolean judgeInputText(){
        if(et_phone_email.getText().toString().trim().isEmpty()){
            MyToaskUtils.showCenterToask(mContext,getString(R.string.please_input_account));
            return false;
        } else if (!MyTextUtils.isPhoneNumber(et_phone_email.getText().toString().trim())) {//不是手机号
            MyToaskUtils.showCenterToask(mContext,getString(R.string.account_input_is_incorrect_please_check));
            return false;
        } else if (et_checkcode.getText().toString().trim().isEmpty()) {
            MyToaskUtils.showCenterToask(mContext,getString(R.string.please_input_check_code));
            return false;
        } else if (et_password1.getText().toString().trim().isEmpty()) {
            MyToaskUtils.showCenterToask(mContext,getString(R.string.please_set_your_password));
            return false;
        } else if(et_password2.getText().toString().trim().isEmpty()){
            MyToaskUtils.showCenterToask(mContext,getString(R.string.please_input_the_password_again));
            return false;
        } else if(!et_password1.getText().toString().trim().equals(et_password2.getText().toString().trim())){
            MyToaskUtils.showCenterToask(mContext,getString(R.string.two_password_input_is_inconsistent_please_reinput));
            return false;
        }
        return true;
    }

    /**
     * 更新获取验证码按钮的时间显示
     */
    public void startGetCheckCodeTimer() {
        // Schedules a single tick at a time. Each UI step that still has seconds left calls this
        // method again, so the chain stops by itself once nowTimeNumber reaches 1.
        timer.schedule(new TimerTask() {//定时任务
            @Override
            public void run() {
                // Every tick after the first waits one second; because rescheduling happens from
                // the UI thread, each gap is one second plus the wait for that thread.
                intervalMillisecond = 1000;
                runOnUiThread(new Runnable() {//更新UI
                    @Override
                    public void run() {
                        // The screen may have closed while this waited for the UI thread.
                        if (isDestroyed()) {
                            return;
                        }
                        // Trace from 60: ticks at 0 s, 1 s, and so on show 59 down to 1, which is
                        // 59 ticks. The next tick, at about 59 s, finds 1, restores the blue
                        // clickable label and cancels the timer.
                        if (nowTimeNumber > 1) {
                            nowTimeNumber--;
                            tv_get_checkcode.setTextColor(ContextCompat.getColor(mContext,R.color.gray_text));
                            tv_get_checkcode.setText(nowTimeNumber + getString(R.string.it_can_be_resent_after_seconds));
                            startGetCheckCodeTimer();
                        } else {
                            tv_get_checkcode.setClickable(true);
                            tv_get_checkcode.setText(getString(R.string.obtain_check_code));

                            tv_get_checkcode.setTextColor(ContextCompat.getColor(mContext,R.color.sky_blue));

                            timer.cancel();
                        }
                    }
                });
            }
        }, intervalMillisecond);
    }

    /**
     * SMSSDK calls this off the main thread, so it touches no views and only packs event, result
     * and data into a Message for mHandler.
     */
    EventHandler smsEventHandler=new EventHandler(){

        @Override

        public void afterEvent(int event, int result, Object data) {

            Message msg = new Message();
            msg.arg1 = event;
            msg.arg2 = result;
            msg.obj = data;
            mHandler.sendMessage(msg);
        }
    };
    /*回调之后操作*/
    private Handler mHandler = new Handler() {
        // The no-argument Handler took the looper of the thread that built the activity, the main
        // thread, so this method may update views and dialogs.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            int event = msg.arg1;

            int result = msg.arg2;

            Object data = msg.obj;

            // A completed event of any other kind, such as the code request itself, is ignored
            // here.
            if (result == SMSSDK.RESULT_COMPLETE) {
                //回调完成

                if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                    //提交验证码成功
                    userResetPass(mContext, et_phone_email.getText().toString().trim(),et_password1.getText().toString().trim(),et_checkcode.getText().toString().trim());
                }
            } else {
                // Any failed event ends the wait, whatever its message says.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // The cast expects a failed event to carry a Throwable. When its message is JSON,
                // "status" picks the toast: 468 shows the localized check-code-error text and any
                // other status shows the raw message. A message that is not JSON or has no
                // "status" throws JSONException and also shows the raw message. A null or empty
                // message shows nothing.
                Throwable throwable = (Throwable) data;
                if(throwable != null){
                    if(!TextUtils.isEmpty(throwable.getMessage())){
                        String message = throwable.getMessage();
                        Log.e("wangmeng","message = " + message);
                        try {
                            JSONObject json = new JSONObject(message);
                            int status = json.getInt("status");
                            if(status == 468){
                                Toast.makeText(ReSetPwdActivity.this, R.string.check_code_error, Toast.LENGTH_SHORT).show();
                            }else {
                                Toast.makeText(ReSetPwdActivity.this, throwable.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(ReSetPwdActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

        }

    };

    /**
     * 获取当前手机号对应的重置密码的验证码
     */
    private void getSmsCode(){
        // Asks SMSSDK to text a code to the number with country code 86. The outcome returns
        // through smsEventHandler, and only a failure leads to a toast.
        SMSSDK.getVerificationCode("16492846", "86",et_phone_email.getText().toString());
    }


    /**
     * 获取当前手机号对应的重置密码的验证码
     */
    private void getResetPassCode(Context context, String account) {
        // Posts the phone to the server's code endpoint. An all-digit "result" is kept in
        // checkCode; any other text is treated as a string-resource name, resolved by SomeUtil and
        // shown through MyHandler case 3.
        GeneralHttpConnector.sendGeneralRequestBody(context, "sendMsgCtrl/getResetPassCode.do",
                new FormBody.Builder()
                        .add("phone",account)
                        .build(), new GeneralHttpCallBack() {
            @Override
            public void onFaile(int error) {
                // Every failure path posts case 3, which also closes the loading dialog.
                MyHandlerUtils.handSendStringMsg(myHandler, 3, getString(R.string.check_code_obtain_failed)+error);
            }

            @Override
            public void onSuccess(String response) {
                Log.i("main", account + "onSuccess: 重置密码的验证码是---" + response);
                try {
                    JSONObject resultObj = new JSONObject(response);
                    checkCodeResult = resultObj.getString("result");
                    if(MyTextUtils.isNumeric(checkCodeResult)){
                        checkCode = checkCodeResult;
                    }else {
                        MyHandlerUtils.handSendStringMsg(myHandler, 3,SomeUtil.getStringFromStringXmlByName(mContext,checkCodeResult));
                        checkCode = "";
                    }
                } catch (JSONException e) {
                    MyHandlerUtils.handSendStringMsg(myHandler, 3,getString(R.string.check_code_obtain_wrong) + e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                MyHandlerUtils.handSendStringMsg(myHandler, 3,getString(R.string.check_code_obtain_error) + error );
            }
            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * 重置密码
     * password String密码
     * phone	String手机号
     */
    public void userResetPass(Context context, String phone,String password,String code) {
        // Posts phone and password as a form. The parsed "result" string goes to MyHandler case 2;
        // an HTTP failure, an error or a body that does not parse goes to case 3 with a prefixed
        // message.
        GeneralHttpConnector.sendGeneralRequestBody(context, "userCtrl/userResetPass.do",
                new FormBody.Builder()
                        .add("phone",phone)
                        .add("userPassword",password)
                        .add("code", "")
                        .build(), new GeneralHttpCallBack() {
                    @Override
                    public void onFaile(int error) {
                        Log.e("main", " 重置密码果onFaile: " + error);
                        MyHandlerUtils.handSendStringMsg(myHandler, 3, getString(R.string.screens_request_faile) + error);
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject resultObj = new JSONObject(response);
                            resetPwdResult = resultObj.getString("result");
                            MyHandlerUtils.handSendStringMsg(myHandler, 2, resetPwdResult);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            MyHandlerUtils.handSendStringMsg(myHandler, 3, getString(R.string.screens_request_wrong) + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(String error) {
                        Log.e("main", "onError: " + error);
                        MyHandlerUtils.handSendStringMsg(myHandler, 3, getString(R.string.screens_request_error) + error);
                    }
                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Cases 2 and 3 post a case 1 instead of closing the dialog themselves, so the dialog closes
     * after the current message has been handled.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1://关闭加载圈
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    break;

                case 2:
                    MyHandlerUtils.handSendStringMsg(myHandler, 1, "");//关闭加载圈
                    // Only ResetPassSuccess ends the screen: it clears the saved password, returns
                    // the trimmed account in the "account" extra with RESULT_OK and finishes. A
                    // result string not matched below closes the dialog and shows nothing.
                    if("ResetPassSuccess".equals(msg.obj.toString())){//修改成功
                        MyToaskUtils.showTopToask(mContext,getString(R.string.the_password_has_been_reset));
                        preferencesUtils.setPassword("");
                        Intent intent=new Intent();
                        intent.putExtra("account",et_phone_email.getText().toString().trim());
                        setResult(RESULT_OK, intent);
                        finish();
                    }else if("HasNotRegister".equals(msg.obj.toString())){//此账号未注册
                        MyToaskUtils.showTopToask(mContext,getString(R.string.the_account_is_not_registered_please_register_first));
                    }else if("CodeError".equals(msg.obj.toString())){//验证码不正确
                        MyToaskUtils.showTopToask(mContext,getString(R.string.check_code_error));
                    }else if("CodeTimeOut".equals(msg.obj.toString())){//验证码已过期，重新获取
                        MyToaskUtils.showTopToask(mContext,getString(R.string.check_code_is_out_of_date_please_get_it_again));
                    }
                    break;

                case  3://获取验证码或重置密码失败的提示
                    MyHandlerUtils.handSendStringMsg(myHandler, 1, "");//关闭加载圈
                    MyToaskUtils.showTopToask(mContext, msg.obj.toString());
                    break;
            }
        }
    }


    /**
     * 隐私协议授权结果
     *
     * @param state 是否同意隐私协议
     */
    private void submitPrivacyGrantResult(boolean state) {
        // Reports the consent to MobSDK. The result is only logged, and onCreate registers the SMS
        // handler right away without waiting for it.
        MobSDK.submitPolicyGrantResult(state, new OperationCallback<Void>() {
            @Override
            public void onComplete(Void v) {
                //成功
                Log.d("wangmeng", "隐私协议授权结果提交：成功");
            }

            @Override
            public void onFailure(Throwable throwable) {
                //失败
                Log.d("wangmeng", "隐私协议授权结果提交：失败");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is null if no code was ever requested, hence the check below.
        SMSSDK.unregisterEventHandler(smsEventHandler); //销毁回调监听接口
        // The resend countdown ends with the screen.
        if (timer != null) {
            timer.cancel();
        }
    }

}
