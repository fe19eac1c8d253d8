/*
 * Locks a temperature compensation screen behind a numeric password that the server checks. Once
 * the password is accepted, the screen saves a per-device offset: the temperature the user enters
 * minus the latest temperature that device reported. Readings arrive by the "SendOrReceiverTemper"
 * broadcast and are stored in temperByMac under each device's MAC. The password popup posts to
 * mHandler, which shows a loading dialog and calls userPassLogin. The HTTP callbacks post their
 * result back to mHandler, which closes the dialog and either closes the popup or shows a toast.
 * The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.dalvonor.healthy.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.https.GeneralHttpCallBack;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.EditTextUtil;
import com.dalvonor.healthy.utils.MyDateUtils;
import com.dalvonor.healthy.utils.MyHandlerUtils;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.views.MySomeDialog;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.impl.InputConfirmPopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;
import com.lxj.xpopup.interfaces.OnSelectListener;
import com.lxj.xpopup.interfaces.SimpleCallback;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：温度补偿
 */

public class SetTemperActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "SetTemperActivity";
    private ImageView mBackIv;
    private Button mCommitBtn;
    private TextView mSelectDeviceTv, mMacTv;
    private EditText mInputEt;
    /**
     * Holds the latest temperature text for each device MAC, filled only by the broadcast
     * receiver. Commit looks up the MAC shown in mMacTv, and if there is no entry for it, nothing
     * is saved.
     */
    private Map<String, String> temperByMac = new HashMap<>();
    private SharedPreferencesUtils preferencesUtils;
    private AlertDialog loadingDialog;
    private InputConfirmPopupView inputConfirmPopupView;

    /**
     * HANDLER_CHECK_PWD starts a check. Every other code first closes the loading dialog and then
     * branches, so every check outcome must post a code other than 4, or the dialog stays open.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLER_CHECK_PWD:
                    // A new loading dialog is made for each check, and loadingDialog always points
                    // at the newest one, which is the one the default branch dismisses.
                    loadingDialog = MySomeDialog.createLoadingDialog(SetTemperActivity.this, getString(R.string.check_pwd_in_please_wait), false, false);
                    loadingDialog.show();
                    userPassLogin(SetTemperActivity.this, msg.obj.toString());
                    break;
                default:
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    switch (msg.what) {
                        case HANDLER_CHECK_PWD_FAIL:
                            Toast.makeText(SetTemperActivity.this,R.string.password_error,Toast.LENGTH_SHORT).show();
                            break;
                        case HANDLER_CHECK_PWD_SUCCESS:
                            // Success only closes the popup; the user then stays on this screen
                            // with commit enabled.
                            if (inputConfirmPopupView != null)
                                inputConfirmPopupView.dismiss();
                            break;
                        case HANDLER_CHECK_PWD_ERROR:
                            // The text in msg.obj is already built by the callback, e.g. the
                            // check_pwd_failed text followed by the response code.
                            Toast.makeText(SetTemperActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * The result codes 0, 1 and 2 all fall into the handler's default branch; only 4 starts a
     * check, so the values must stay distinct.
     */
    private static final int HANDLER_CHECK_PWD_SUCCESS = 0;
    private static final int HANDLER_CHECK_PWD_FAIL = 1;
    private static final int HANDLER_CHECK_PWD = 4;
    private static final int HANDLER_CHECK_PWD_ERROR = 2;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registers only this action, and the check keeps the map from taking data
            // from any other intent.
            if (intent.getAction().equals("SendOrReceiverTemper")) {
                String temper = intent.getStringExtra("temper");
                String deviceMacTag = intent.getStringExtra("deviceMacTag");
                // A newer reading for the same MAC replaces the older one, so commit always uses
                // the most recent value received.
                temperByMac.put(deviceMacTag,temper);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_temper_layout);
        getSupportActionBar().hide();
        preferencesUtils = new SharedPreferencesUtils(this);
        initView();
        setListener();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SendOrReceiverTemper");
        // Must stay paired with unregisterReceiver in onDestroy; readings sent before this call
        // are not captured.
        registerReceiver(receiver, intentFilter);
        showPwdDialog();

    }

    /*
     * 描述:密码弹出框
     **/
    private void showPwdDialog() {
        // Neither back nor a touch outside closes the popup, and confirm does not close it either
        // (autoDismiss false); an accepted password or cancel ends it.
        inputConfirmPopupView = new XPopup.Builder(SetTemperActivity.this)
                .dismissOnBackPressed(false)
                .dismissOnTouchOutside(false)
                .autoDismiss(false)
                .autoOpenSoftInput(true)
                .setPopupCallback(new
                        SimpleCallback() {
                            @Override
                            public void onCreated() {
                                super.onCreated();
                                //设置密码输入
                                inputConfirmPopupView.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
                            }
                        }).asInputConfirm(getString(R.string.please_input_your_password),
                        "", "", getString(R.string.please_input_your_password),
                        new OnInputConfirmListener() {
                            @Override
                            public void onConfirm(String text) {
                                // An empty confirm shows a toast and leaves the popup open for
                                // another try.
                                if (TextUtils.isEmpty(text)) {
                                    Toast.makeText(SetTemperActivity.this, R.string.please_input_your_password,
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    //检测输入密码是否正确
                                    MyHandlerUtils.handSendStringMsg(mHandler, HANDLER_CHECK_PWD, text);
                                }
                            }
                        }, new OnCancelListener() {
                            @Override
                            public void onCancel() {
                                // Cancelling leaves the screen, so without an accepted password
                                // the compensation controls can't be used.
                                finish();
                            }
                        });
        inputConfirmPopupView.show();
    }

    /*
     * 描述:校验密码接口
     **/
    public void userPassLogin(Context context, String pwd) {
        // Posts the stored user id together with the typed password as form fields.
        RequestBody form_body = new FormBody.Builder()
                .add("userId", preferencesUtils.getUserId())
                .add("password", pwd).build();
        // Each outcome below is posted back through mHandler instead of touching views here, so
        // dialog and toast work runs on the handler's thread.
        GeneralHttpConnector.sendGeneralRequestBody(context, "userCtrl/checkPassword.do", form_body, new GeneralHttpCallBack() {
            @Override
            public void onFaile(int responseCode) {
                MyHandlerUtils.handSendStringMsg(mHandler, HANDLER_CHECK_PWD_ERROR, getString(R.string.check_pwd_failed) + responseCode);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Only the exact value "Success" is accepted, and any other value counts as a
                    // wrong password. A missing "result" key throws JSONException, which is
                    // handled in the catch below.
                    if (jsonObject.getString("result").equals("Success")) {
                        mHandler.sendEmptyMessage(HANDLER_CHECK_PWD_SUCCESS);
                    } else {
                        mHandler.sendEmptyMessage(HANDLER_CHECK_PWD_FAIL);
                    }
                } catch (JSONException e) {
                    // A response that cannot be parsed is logged and shown, which also closes the
                    // loading dialog.
                    GeneralHttpConnector.addLogApp(context, preferencesUtils.getUserPhone(), getString(R.string.check_pwd_wong) + e.getMessage() + "----返回==" + response,
                            MyDateUtils.getDateTimeNow(""));
                    MyHandlerUtils.handSendStringMsg(mHandler, HANDLER_CHECK_PWD_ERROR, getString(R.string.check_pwd_wong) + e.getMessage());
                }
            }

            @Override
            public void onError(String errorMsg) {
                // A request error is logged and shown, which also closes the loading dialog.
                GeneralHttpConnector.addLogApp(context, preferencesUtils.getUserPhone(), getString(R.string.check_pwd_error) + errorMsg, MyDateUtils.getDateTimeNow(""));
                MyHandlerUtils.handSendStringMsg(mHandler, HANDLER_CHECK_PWD_ERROR, getString(R.string.check_pwd_error) + errorMsg);

            }

            // Nothing is done on completion; the loading dialog is closed only by the messages
            // posted from the other callbacks.
            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * 描述：初始化UI
     */
    private void initView() {
        mBackIv = (ImageView) findViewById(R.id.iv_back);
        mCommitBtn = (Button) findViewById(R.id.btn_commit);
        mInputEt = (EditText) findViewById(R.id.et_temper);
        mSelectDeviceTv = (TextView) findViewById(R.id.tv_select);
        mMacTv = (TextView) findViewById(R.id.tv_mac);
        // The first connected device's MAC is shown in advance. With none connected, mMacTv stays
        // empty and the select button only shows a toast.
        List<BleDevice> allConnectedDevice = BleManager.getInstance().getAllConnectedDevice();
        if (allConnectedDevice.size() > 0) {
            mMacTv.setText(allConnectedDevice.get(0).getMac());
        }
        //最多只允许输入两位小数
        mInputEt.addTextChangedListener(textWatcher);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every edit to trim the field to two decimal places.
            EditTextUtil.keepTwoDecimals(mInputEt, 2);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * 描述：设置监听
     */
    private void setListener() {
        mBackIv.setOnClickListener(this);
        mCommitBtn.setOnClickListener(this);
        mSelectDeviceTv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_select:
                // With no MAC shown, there is no current device to match in the list, so the
                // picker isn't opened.
                if (TextUtils.isEmpty(mMacTv.getText())) {
                    Toast.makeText(this, R.string.not_ble_device, Toast.LENGTH_SHORT).show();
                    return;
                }
                showDialog();
                break;
            case R.id.btn_commit:
                // Checked again at commit time, because a device may have disconnected since the
                // screen opened.
                if (BleManager.getInstance().getAllConnectedDevice().size() == 0) {
                    Toast.makeText(this, R.string.not_device, Toast.LENGTH_SHORT).show();
                    return;
                }
                String inputTemper = mInputEt.getText().toString();
                // Rejects empty text and the zero forms "0", "0." and "0.0"; other forms such as
                // "0.00" pass.
                if (TextUtils.isEmpty(inputTemper) || inputTemper.equals("0") || inputTemper.equals("0.") || inputTemper.equals("0.0")) {
                    Toast.makeText(this, R.string.input_temperature, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Without a reading for the shown MAC, the click does nothing: no value is saved
                // and no toast is shown.
                if (!TextUtils.isEmpty(temperByMac.get(mMacTv.getText().toString()))) {
                // The subtraction keeps the larger scale, e.g. input 36.5 minus reading 36.20
                // gives 0.30.
                BigDecimal temperCompensateValue= (new BigDecimal(mInputEt.getText().toString()).subtract(new BigDecimal(temperByMac.get(mMacTv.getText().toString()))));
                    // Stored under the MAC as text, e.g. "0.30", so each device keeps its own
                    // offset.
                    preferencesUtils.setCompensationTemperature(mMacTv.getText().toString(),temperCompensateValue.toString());
                Toast.makeText(this, R.string.set_up_success, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }


    /**
     * Lists the MAC of every connected device and opens a center list with the current MAC
     * preselected.
     */
    private void showDialog() {
        List<BleDevice> allConnectedDevice = BleManager.getInstance().getAllConnectedDevice();
        String[] macs = new String[allConnectedDevice.size()];
        // Defaults to the first entry when the shown MAC isn't in the list.
        int select = 0;
        for (int i = 0; i < allConnectedDevice.size(); i++) {
            macs[i] = allConnectedDevice.get(i).getMac();
            // If several entries match, the last matching index wins.
            if (allConnectedDevice.get(i).getMac().equals(mMacTv.getText().toString()))
                select = i;
        }


        new XPopup.Builder(this)
                .asCenterList(getString(R.string.select_device),macs,   null,select,
                        new OnSelectListener() {
                            @Override
                            public void onSelect(int position, String text) {
                                // The chosen MAC becomes the key for both the reading lookup and
                                // the saved offset on commit.
                                mMacTv.setText(text);
                            }
                        })
                .show();

    }

}
