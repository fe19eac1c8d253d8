/*
 * Lets the user enter a unit code and posts it, with the stored user id, to the server. The code
 * is saved locally only when the server answers with a "Success" result. A tap on confirm checks
 * the field, shows a loading dialog and calls addUnitCode. Its callback turns every outcome into a
 * message on mHandler, which closes the dialog and then either shows a toast or stores the code
 * and closes the screen. The overridden finish sends a "CloseUnitDialog" broadcast whenever a unit
 * code is stored, whether the screen closes by back or by success.
 */
package com.dalvonor.healthy.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.https.GeneralHttpCallBack;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.BroadcastUtil;
import com.dalvonor.healthy.utils.MyDateUtils;
import com.dalvonor.healthy.utils.MyHandlerUtils;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.views.MySomeDialog;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingUnitActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Message codes passed from the request callback to mHandler: FAIL means the server answered
     * without "Success", ERROR expects its text in msg.obj, and SUCCESS stores the code.
     */
    private static final int HANDLER_ADD_UNIT_CODE_FAIL = 1;
    private static final int HANDLER_ADD_UNIT_CODE_ERROR = 2;
    private static final int HANDLER_ADD_UNIT_CODE_SUCCESS = 0;
    private ImageView mBackIv;
    private Button mConfirm;
    private EditText mInputEt;
    private AlertDialog loadingDialog;
    private SharedPreferencesUtils preferencesUtils;

    /**
     * The handler is created while the activity is built, which happens on the main thread, so the
     * callback's messages are handled where views may be touched and finish may be called.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The dialog is dismissed before the switch, so it closes for every code, including
            // one the switch does not handle.
            if (loadingDialog!=null){
                loadingDialog.dismiss();
            }

            switch (msg.what){
                case HANDLER_ADD_UNIT_CODE_FAIL:
                    Toast.makeText(SettingUnitActivity.this, R.string.input_correct_unit_code, Toast.LENGTH_SHORT).show();
                    break;
                case HANDLER_ADD_UNIT_CODE_ERROR:
                    Toast.makeText(SettingUnitActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case HANDLER_ADD_UNIT_CODE_SUCCESS:
                    // This stores the field's text as it reads at this moment, not the string that
                    // was sent in the request.
                    preferencesUtils.setUserUnitCode(mInputEt.getText().toString());
                    // Because the code is now stored, finish will also send the close broadcast.
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_unit_layout);
        getSupportActionBar().hide();
        // preferencesUtils must exist before initView, which reads the stored code through it.
        preferencesUtils = new SharedPreferencesUtils(this);
        initView();
        setListener();

    }

    private void initView() {
        mBackIv = (ImageView) findViewById(R.id.iv_back);
        mConfirm= (Button) findViewById(R.id.btn_confirm);
        mInputEt = (EditText)findViewById(R.id.et_unit);
        String unitCode = preferencesUtils.getUserUnitCode();
        if (!TextUtils.isEmpty(unitCode)){
            mInputEt.setText(unitCode);
        }
    }
    private void setListener() {
        mBackIv.setOnClickListener(this);
        mConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){
            case R.id.btn_confirm:
                // Only an empty field or the exact text "0" is rejected; inputs such as "00" or "
                // 0" pass and are sent.
                if (TextUtils.isEmpty(mInputEt.getText())||mInputEt.getText().toString().equals("0")){
                    Toast.makeText(this, R.string.input_unit_code, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog is kept in a field so that mHandler can dismiss it once the answer
                // arrives.
                loadingDialog=MySomeDialog.createLoadingDialog(SettingUnitActivity.this, getString(R.string.setting_unit_in_please_wait), false, false);
                loadingDialog.show();
                addUnitCode(this,mInputEt.getText().toString());
                break;
            case R.id.iv_back:
                finish();
                break;
        }
    }


    /**
     * Sends the entered unit code for the current user to the server.
     */
    public void addUnitCode(final Context context, String code){
        // The form carries "userId" from preferences and "unitCode" exactly as typed.
        RequestBody requestBody = new FormBody.Builder()
                .add("userId",preferencesUtils.getUserId()).add("unitCode",code)
                .build();
        GeneralHttpConnector.sendGeneralRequestBody(context, "userCtrl/addUintCode.do", requestBody, new GeneralHttpCallBack() {
            @Override
            public void onSuccess(String responseString) {
                try {
                    JSONObject jsonObject= new JSONObject(responseString);
                    String result = jsonObject.getString("result");
                    // The comparison is case-sensitive, so a result of "success" is treated as a
                    // failure and shows the generic toast.
                    if(result.equals("Success")){
                        mHandler.sendEmptyMessage(HANDLER_ADD_UNIT_CODE_SUCCESS);
                    }else{
                        mHandler.sendEmptyMessage(HANDLER_ADD_UNIT_CODE_FAIL);
                    }
                } catch (JSONException e) {
                    // A response that is not JSON or lacks "result" is logged and shown.
                    GeneralHttpConnector.addLogApp(context, preferencesUtils.getUserPhone(), getString(R.string.setting_unit_wong) + e.getMessage() + "----返回==" + responseString, MyDateUtils.getDateTimeNow(""));
                    MyHandlerUtils.handSendStringMsg(mHandler, HANDLER_ADD_UNIT_CODE_ERROR, getString(R.string.setting_unit_wong) + e.getMessage());
                }



            }

            @Override
            public void onFaile(int errorCode) {
                // The toast shows the check_pwd_failed text followed directly by the numeric error
                // code.
                MyHandlerUtils.handSendStringMsg(mHandler, HANDLER_ADD_UNIT_CODE_ERROR, getString(R.string.check_pwd_failed)+errorCode);
            }

            @Override
            public void onError(String errorString) {
                // Transport errors are logged and shown, as with parse failures.
                GeneralHttpConnector.addLogApp(context, preferencesUtils.getUserPhone(), getString(R.string.setting_unit_error) + errorString, MyDateUtils.getDateTimeNow(""));
                MyHandlerUtils.handSendStringMsg(mHandler, HANDLER_ADD_UNIT_CODE_ERROR, getString(R.string.setting_unit_error) + errorString);
            }

            // Nothing happens here; the loading dialog is closed by mHandler.
            @Override
            public void onComplete() {
            }
        });
    }

    @Override
    public void finish() {
        // This check runs on every close, so pressing back also sends the broadcast when an
        // earlier code is already stored.
        if (!preferencesUtils.getUserUnitCode().isEmpty()){
            BroadcastUtil.sendBrocast(SettingUnitActivity.this, "CloseUnitDialog");
        }
        super.finish();
    }
}
