/*
 * Lets the user view and edit the high and low temperature alarm limits, the auto-shutdown
 * temperature, the ℃/℉ unit and four on/off prompt switches, then saves them to a server and
 * pushes the unit to connected BLE devices. The set* string fields are the working copy: onCreate
 * fills them from preferences, a server reply may overwrite them through analyzeJson, and dialogs,
 * toggles and the unit radio group change them. OK sends them with updSettingApp, and only an
 * "UpdateSuccess" reply handled in MyHandler writes them to preferences and calls setDevice. A
 * broadcast receiver keeps the connected-device list current for that step.
 */
package com.dalvonor.healthy.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.blebluetooth.BleProtocol;
import com.dalvonor.healthy.blebluetooth.BluetoothUtils;
import com.dalvonor.healthy.blebluetooth.MyBluetoothDevice;
import com.dalvonor.healthy.db.BluetoothDevicesDao;
import com.dalvonor.healthy.entity.AppSetting;
import com.dalvonor.healthy.https.GeneralHttpCallBack;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.BroadcastUtil;
import com.dalvonor.healthy.utils.MyHandlerUtils;
import com.dalvonor.healthy.utils.MyTextUtils;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.utils.SomeUtil;
import com.dalvonor.healthy.utils.VibratorUtils;
import com.zkk.view.rulerview.RulerView;

import java.text.DecimalFormat;
import java.util.List;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSettingActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView iv_back, iv_play_warn_voice, iv_play_finish_voice, iv_play_warn_vibrate, iv_play_finish_vibrate;//图片按钮
    private RadioGroup radiogroup_temp_model;//radioButton按钮组
    private Button btn_ok;//确定按钮
    private RelativeLayout relayout_height_temp, relayout_low_temp;//高低温
    private RelativeLayout relayout_play_warn_voice, relayout_play_finish_voice, relayout_auto_shutdown;//提示音
    private RelativeLayout relayout_play_warn_vibrate, relayout_play_finish_vibrate;//震动
    private TextView tv_height_temp, tv_height_temp_unit, tv_low_temp, tv_low_temp_unit, tv_auto_shutdown_temp, tv_auto_shutdown_temp_unit;//高低温设置显示，以及单位
    private SharedPreferencesUtils preferencesUtils;//本地shareperference对象
    /**
     * Working copy of every setting, held as strings: the switches count as on only when equal to
     * "1", and the unit is compared against the symbols "℃" and "℉".
     */
    private String setId, setTempmode, setHighTempAlarm, setLowTempAlarm, setAlarmPromptTone, setAlarmVibrationPrompt
            , setEndPromptTone, setEndVibrationPrompt, setAutoShutLowest;//设置参数
    private MyBroadcastReceiver receiver;//广播
    private Context mContext;
    private MyHandler myHandler;
    /**
     * setDevice writes the unit command to each entry here that it can match in
     * BluetoothDevicesDao by MAC.
     */
    private List<BleDevice> connectDeviceList;//连接的设备列表

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_setting_layout);
        mContext = this;
        myHandler = new MyHandler();
        getSupportActionBar().hide();
        preferencesUtils = new SharedPreferencesUtils(mContext);
        // The fields start from local preferences, so the screen shows the last stored values when
        // no server request is made or it fails.
        setId = preferencesUtils.getDeviceSettingId();//设置界面的id存到preference中
        setTempmode = preferencesUtils.getTemperatureUnit();
        setHighTempAlarm = preferencesUtils.getHeightWarnTemp();
        setLowTempAlarm = preferencesUtils.getLowWarnTemp();
        setAutoShutLowest = preferencesUtils.getAutoShutdownTemp();
        setAlarmPromptTone = preferencesUtils.getAlarmPromptTone();
        setAlarmVibrationPrompt = preferencesUtils.getAlarmVibrationPrompt();
        setEndPromptTone = preferencesUtils.getEndPromptTone();
        setEndVibrationPrompt = preferencesUtils.getEndVibrationPrompt();
        // Paired with unregisterReceiver in onDestroy; while registered, connect, fail and
        // disconnect broadcasts refresh connectDeviceList.
        registerReceiver();//主要用来接收设备连接状态的改变
        // Asynchronous; a successful reply comes back as handler message 2, which overwrites the
        // fields and preferences and repaints the views.
        selSettingApp(mContext, preferencesUtils.getUserId());
        // initView ends in freshView, so the preference values are painted until a server reply
        // replaces them.
        initView();
        // Snapshot of the devices connected when the screen opens; MyBroadcastReceiver replaces it
        // later.
        connectDeviceList = BleManager.getInstance().getAllConnectedDevice();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so the receiver registered in onCreate does not
        // outlive the activity.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * 初始化控件
     */
    public void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_play_warn_voice = (ImageView) findViewById(R.id.iv_play_warn_voice);
        iv_play_finish_voice = (ImageView) findViewById(R.id.iv_play_finish_voice);
        iv_play_warn_vibrate = (ImageView) findViewById(R.id.iv_play_warn_vibrate);
        iv_play_finish_vibrate = (ImageView) findViewById(R.id.iv_play_finish_vibrate);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        radiogroup_temp_model = (RadioGroup) findViewById(R.id.radiogroup_temp_model);
        //声明相对布局
        relayout_height_temp = (RelativeLayout) findViewById(R.id.relayout_height_temp);
        relayout_low_temp = (RelativeLayout) findViewById(R.id.relayout_low_temp);
        relayout_play_warn_voice = (RelativeLayout) findViewById(R.id.relayout_play_warn_voice);
        relayout_play_finish_voice = (RelativeLayout) findViewById(R.id.relayout_play_finish_voice);
        relayout_auto_shutdown = (RelativeLayout) findViewById(R.id.relayout_auto_shutdown);
        relayout_play_warn_vibrate = (RelativeLayout) findViewById(R.id.relayout_play_warn_vibrate);
        relayout_play_finish_vibrate = (RelativeLayout) findViewById(R.id.relayout_play_finish_vibrate);
        //声明TextView显示
        tv_height_temp = (TextView) findViewById(R.id.tv_height_temp);
        tv_height_temp_unit = (TextView) findViewById(R.id.tv_height_temp_unit);
        tv_low_temp = (TextView) findViewById(R.id.tv_low_temp);
        tv_low_temp_unit = (TextView) findViewById(R.id.tv_low_temp_unit);
        tv_auto_shutdown_temp = (TextView) findViewById(R.id.tv_auto_shutdown_temp);
        tv_auto_shutdown_temp_unit = (TextView) findViewById(R.id.tv_auto_shutdown_temp_unit);

        // Every icon, row and the OK button share this activity as click listener; onClick tells
        // them apart by view id.
        iv_back.setOnClickListener(this);
        iv_play_warn_voice.setOnClickListener(this);
        iv_play_finish_voice.setOnClickListener(this);
        iv_play_warn_vibrate.setOnClickListener(this);
        iv_play_finish_vibrate.setOnClickListener(this);
        btn_ok.setOnClickListener(this);

        relayout_height_temp.setOnClickListener(this);
        relayout_low_temp.setOnClickListener(this);
        relayout_play_warn_voice.setOnClickListener(this);
        relayout_play_finish_voice.setOnClickListener(this);
        relayout_auto_shutdown.setOnClickListener(this);
        relayout_play_warn_vibrate.setOnClickListener(this);
        relayout_play_finish_vibrate.setOnClickListener(this);
        // The radio group has its own listener, which converts the shown values when the unit
        // changes.
        radiogroup_temp_model.setOnCheckedChangeListener(new TempModelRadioGroupCheckedChangeListener());
        // Runs last because it reads every view bound above and checks a radio button, which fires
        // the listener set on the previous line.
        freshView();
    }

    @Override
    public void onClick(View v) {
        // Each icon falls through to the same branch as its row. Toggles and dialog values only
        // change the fields and views; they reach preferences only through MyHandler case 4 after
        // the server accepts them.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_ok:
                // A high limit not above the low one is refused before anything is sent or saved.
                if (Float.parseFloat(tv_height_temp.getText().toString().trim()) <= Float.parseFloat(tv_low_temp.getText().toString().trim())) {
                    // Example: high 37.5 and low 38.0 gives 37.5 <= 38.0, so a toast shows, the
                    // phone vibrates for 500 ms and no request goes out. Both texts must parse as
                    // floats, otherwise parseFloat throws.
                    MyToaskUtils.showTopToask(mContext, getString(R.string.high_temp_must_bigger_low_temp));
                    VibratorUtils.vibrate(mContext, 500L);
                    break;
                }
                // Sends the fields rather than the text views; the dialog and the unit listener
                // keep the two in step.
                updSettingApp(mContext, setId, preferencesUtils.getUserId(), setTempmode, setLowTempAlarm, setHighTempAlarm, setAlarmPromptTone
                        , setAlarmVibrationPrompt, setEndPromptTone, setEndVibrationPrompt, setAutoShutLowest);
                break;
            case R.id.relayout_height_temp:
                // Alarm limits scroll from -10 to 50 in steps of 0.1 when the unit is ℃; for any
                // other unit the same bounds are converted with MyTextUtils so the ruler covers
                // the same range.
                if ("℃".equals(setTempmode)) {
                    showHeightOrLowOrAutoShutdownDialog(mContext, tv_height_temp, -10f, 50f, 0.1f);
                } else {
                    showHeightOrLowOrAutoShutdownDialog(mContext, tv_height_temp, Float.parseFloat(MyTextUtils.centigradeToFahrenheit(-10d)),
                            Float.parseFloat(MyTextUtils.centigradeToFahrenheit(50d)), 0.1f);
                }
                break;
            case R.id.relayout_low_temp:
                if ("℃".equals(setTempmode)) {
                    showHeightOrLowOrAutoShutdownDialog(mContext, tv_low_temp, -10f, 50f, 0.1f);
                } else {
                    showHeightOrLowOrAutoShutdownDialog(mContext, tv_low_temp, Float.parseFloat(MyTextUtils.centigradeToFahrenheit(-10d)),
                            Float.parseFloat(MyTextUtils.centigradeToFahrenheit(50d)), 0.1f);
                }
                break;
            case R.id.relayout_auto_shutdown:
                // Auto-shutdown scrolls whole degrees from 0 to 50 ℃. In the other unit the
                // converted bounds are rounded, so if a conversion gave "32.0" the bound is 32 and
                // steps of 1 land on whole numbers.
                if ("℃".equals(setTempmode)) {
                    showHeightOrLowOrAutoShutdownDialog(mContext, tv_auto_shutdown_temp, 0f, 50f, 1f);
                } else {
                    showHeightOrLowOrAutoShutdownDialog(mContext, tv_auto_shutdown_temp, Math.round(Float.parseFloat(MyTextUtils.centigradeToFahrenheit(0d)))
                            , Math.round(Float.parseFloat(MyTextUtils.centigradeToFahrenheit(50d))), 1f);
                }
                break;
            case R.id.iv_play_warn_voice:
            case R.id.relayout_play_warn_voice:
                // Any value but "1", including null or "0", counts as off, so a tap from an
                // unknown state turns the switch on. The same rule drives the three switches below
                // and freshView.
                if ("1".equals(setAlarmPromptTone)) {
                    iv_play_warn_voice.setImageResource(R.mipmap.off);
                    setAlarmPromptTone = "0";
                } else {
                    iv_play_warn_voice.setImageResource(R.mipmap.open);
                    setAlarmPromptTone = "1";
                }
                break;
            case R.id.iv_play_finish_voice:
            case R.id.relayout_play_finish_voice:
                if ("1".equals(setEndPromptTone)) {
                    iv_play_finish_voice.setImageResource(R.mipmap.off);
                    setEndPromptTone = "0";
                } else {
                    iv_play_finish_voice.setImageResource(R.mipmap.open);
                    setEndPromptTone = "1";
                }
                break;
            case R.id.iv_play_warn_vibrate:
            case R.id.relayout_play_warn_vibrate:
                if ("1".equals(setAlarmVibrationPrompt)) {
                    iv_play_warn_vibrate.setImageResource(R.mipmap.off);
                    setAlarmVibrationPrompt = "0";
                } else {
                    iv_play_warn_vibrate.setImageResource(R.mipmap.open);
                    setAlarmVibrationPrompt = "1";
                }
                break;
            case R.id.iv_play_finish_vibrate:
            case R.id.relayout_play_finish_vibrate:
                if ("1".equals(setEndVibrationPrompt)) {
                    iv_play_finish_vibrate.setImageResource(R.mipmap.off);
                    setEndVibrationPrompt = "0";
                } else {
                    iv_play_finish_vibrate.setImageResource(R.mipmap.open);
                    setEndVibrationPrompt = "1";
                }
                break;
        }
    }

    /**
     * @param userId 用户的id
     *               方法：用来向服务器查询设备的设置信息
     */
    private void selSettingApp(Context context, String userId) {
        // Without a user id no request is made and the preference values loaded in onCreate stay
        // on screen.
        if (userId == null || userId.isEmpty()) {
            return;
        }
        // The user id goes out as a single form field; the reply is read in onSuccess.
        GeneralHttpConnector.sendGeneralRequestBody(context, "settingCtrl/selSettingApp.do", new FormBody.Builder().add("userId", userId).build(), new GeneralHttpCallBack() {
            @Override
            public void onFaile(int code) {
                // Failures and errors are only logged, so the screen keeps its current values and
                // the user sees no message.
                Log.e("main", "onFaile: code==" + code);
            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Only the "result" member is forwarded, as a string, as message 2;
                    // analyzeJson later parses it into AppSetting.
                    MyHandlerUtils.handSendStringMsg(myHandler, 2, jsonObject.getString("result"));
                } catch (JSONException e) {
                    Log.e("main", "onSuccess:获取设备设置信息出错e==" + e.getMessage());
                }
            }

            @Override
            public void onError(String exectionMess) {
                Log.e("main", "onError: exectionMess==" + exectionMess);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * @param context 上下文
     * @param lowTemp 低温设置
     * @param height  高温设置
     *                方法：应用中点击确定按钮之后需要向服务器保存数据
     */
    private void updSettingApp(Context context, String setId, String userId, String setTempmode, String lowTemp, String height, String setAlarmPromptTone
            , String setAlarmVibrationPrompt, String setEndPromptTone, String setEndVibrationPrompt, String setAutoShutLowest) {
        // Same early exit as selSettingApp: without a user id, pressing OK with valid limits sends
        // nothing and shows nothing.
        if (userId == null || userId.isEmpty()) {
            return;
        }
        // Every setting is sent whether or not it changed; onClick passes setLowTempAlarm as
        // lowTemp and setHighTempAlarm as height.
        GeneralHttpConnector.sendGeneralRequestBody(context, "settingCtrl/updSettingApp.do", new FormBody.Builder().add("setId", setId).add("userId", userId)
                .add("setLowTempAlarm", lowTemp).add("setHighTempAlarm", height).add("setAutoShutLowest", setAutoShutLowest)
                .add("setAlarmPromptTone", setAlarmPromptTone).add("setAlarmVibrationPrompt", setAlarmVibrationPrompt)
                .add("setEndPromptTone", setEndPromptTone).add("setEndVibrationPrompt", setEndVibrationPrompt)
                .add("setTempmode", setTempmode).build(), new GeneralHttpCallBack() {
            @Override
            public void onFaile(int code) {
                Log.e("main", "onFaile: code==" + code);
            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);//"result":"UpdateSuccess"
                    // Message 4 carries the reply text; MyHandler acts only when it equals
                    // "UpdateSuccess" after trimming.
                    MyHandlerUtils.handSendStringMsg(myHandler, 4, jsonObject.getString("result"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that is not JSON with a string "result" goes out as message 3, which
                    // shows this text as a toast.
                    MyHandlerUtils.handSendStringMsg(myHandler, 3, "获取温度信息出错" + e.getMessage());
                }
            }

            @Override
            public void onError(String exectionMess) {
                // Network errors are only logged, so nothing is stored and the user gets no
                // message.
                Log.e("main", "onError: exectionMess==" + exectionMess);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * @param context           上下文对象
     * @param connectDeviceList 连接的设备列表
     * @param unit              设置的温度单位
     */
    public void setDevice(Context context, List<BleDevice> connectDeviceList, String unit) {
        // Repeats the high-above-low check on the text views; if it fails, nothing is stored,
        // written to devices or broadcast.
        if (Float.parseFloat(tv_height_temp.getText().toString().trim()) <= Float.parseFloat(tv_low_temp.getText().toString().trim())) {
            MyToaskUtils.showTopToask(context, getString(R.string.high_temp_must_bigger_low_temp));
            VibratorUtils.vibrate(mContext, 500L);
        } else {
            preferencesUtils.setAutoShutdownTemp(tv_auto_shutdown_temp.getText().toString().trim());//先记录自动关机的温度
            // With no connected devices the BLE writes and the setIsReceiveAfterSetUnit reset are
            // skipped, but the limits, unit, broadcast and success toast below still happen.
            if (connectDeviceList.size() > 0) {
                for (BleDevice bleDevice : connectDeviceList) {
                    // Only devices saved in the local database can be written, since their service
                    // and write UUIDs come from there; others are skipped silently.
                    MyBluetoothDevice myDevice = BluetoothDevicesDao.findDeviceByDeviceMac(mContext, bleDevice.getMac());
                    if (myDevice != null) {
                        // unit is the field set by the radio group; any value but "℃" sends the
                        // Fahrenheit order.
                        if (unit.equals("℃")) {
                            Log.e("alexdoe", "@@@serviceUUID = " + myDevice.getServiceUUID() + "---writeUUID = " + myDevice.getWriteUUID());
                            BluetoothUtils.writeDeciveOrder(mContext, bleDevice, myDevice.getServiceUUID(), myDevice.getWriteUUID(), MyTextUtils.hexToBytes(BleProtocol.SetCentigradeUnitOrder));
                        } else {
                            BluetoothUtils.writeDeciveOrder(mContext, bleDevice, myDevice.getServiceUUID(), myDevice.getWriteUUID(), MyTextUtils.hexToBytes(BleProtocol.SetFahrenheitUnitOrder));
                        }
                        try {
                            Log.i("main", "setDevice: 写命令---" + bleDevice.getMac());
                            // Waits 150 ms after each write before the next device. This runs from
                            // MyHandler, so with three matched devices the activity's thread waits
                            // about 450 ms; an interruption is ignored.
                            Thread.sleep(150L);
                        } catch (Exception e) {
                        }
                    }
                }
                // Reset once after the loop whenever the list was non-empty, even if no device
                // matched the database.
                preferencesUtils.setIsReceiveAfterSetUnit(false);
            }
            // Stores the limits again from the text views, after MyHandler case 4 already stored
            // the fields.
            preferencesUtils.setHeightWarnTemp(tv_height_temp.getText().toString());//记录温度的上下限
            preferencesUtils.setLowWarnTemp(tv_low_temp.getText().toString());

            //广播通知设备单位更改成功
            if (unit.equals("℃")) {
                // The unit is announced by which of the two actions is sent; it goes out even when
                // no device was written.
                BroadcastUtil.sendBrocast(context, "com.dalvonor.healthy.SetDeviceCentigradeSuccessBroadcast");
            } else {
                BroadcastUtil.sendBrocast(context, "com.dalvonor.healthy.SetDeviceFahrenheitSuccessBroadcast");
            }
            // The unit labels are read back from preferences, so they show exactly the stored
            // unit.
            preferencesUtils.setTemperatureUnit(unit);
            tv_height_temp_unit.setText(preferencesUtils.getTemperatureUnit());//显示温度的单位
            tv_low_temp_unit.setText(preferencesUtils.getTemperatureUnit());//显示温度的单位
            MyToaskUtils.showTopToask(context, getString(R.string.set_up_success));
        }
    }

    /**
     * 注册广播
     */
    private void registerReceiver() {
        // Listens for connection broadcasts so setDevice works on the current device list instead
        // of the onCreate snapshot.
        receiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalvonor.healthy.ConnectFailBroadcast");
        filter.addAction("com.dalvonor.healthy.ConnectSuccessBroadcast");
        filter.addAction("com.dalvonor.healthy.DisConnectDeviceBroadcast");
        registerReceiver(receiver, filter);
    }

    /**
     * 广播
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
        public MyBroadcastReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each of the three actions triggers a full re-query of connected devices rather than
            // an edit of the list.
            if (action.equals("com.dalvonor.healthy.ConnectFailBroadcast") ||
                    action.equals("com.dalvonor.healthy.DisConnectDeviceBroadcast") ||
                    action.equals("com.dalvonor.healthy.ConnectSuccessBroadcast")) {
                connectDeviceList = BleManager.getInstance().getAllConnectedDevice();
            }

        }
    }

    /**
     * @param jsonStr 用来解析json的方法
     */
    private void analyzeJson(String jsonStr) {
        try {
            // SomeUtil.getObj maps the result string to AppSetting. Any exception is caught below
            // and only logged; fields assigned before it keep their new values, and MyHandler
            // still calls freshView afterwards.
            AppSetting appSetting = SomeUtil.getObj(jsonStr, AppSetting.class);
            setId = appSetting.getSetId();
            setTempmode = appSetting.getSetTempmode();
            setHighTempAlarm = appSetting.getSetHighTempAlarm();
            setLowTempAlarm = appSetting.getSetLowTempAlarm();
            setAlarmPromptTone = appSetting.getSetAlarmPromptTone();
            setAlarmVibrationPrompt = appSetting.getSetAlarmVibrationPrompt();
            setEndPromptTone = appSetting.getSetEndPromptTone();
            setEndVibrationPrompt = appSetting.getSetEndVibrationPrompt();
            setAutoShutLowest = appSetting.getSetAutoShutLowest();
            // Server values replace the local preferences right away, so the next onCreate starts
            // from them even if the user leaves without pressing OK.
            preferencesUtils.setTemperatureUnit(setTempmode);
            preferencesUtils.setHeightWarnTemp(setHighTempAlarm);
            preferencesUtils.setLowWarnTemp(setLowTempAlarm);
            preferencesUtils.setAlarmPromptTone(setAlarmPromptTone);
            preferencesUtils.setAlarmVibrationPrompt(setAlarmVibrationPrompt);
            preferencesUtils.setEndPromptTone(setEndPromptTone);
            preferencesUtils.setEndVibrationPrompt(setEndVibrationPrompt);
            preferencesUtils.setAutoShutdownTemp(setAutoShutLowest);
        } catch (Exception e) {
            Log.e("main", "analyzeJson: e==" + e.getMessage());
        }
    }

    /**
     * 用来刷新界面
     */
    private void freshView() {
        // Repaints every view from the fields, not from preferences; it runs at the end of
        // initView and after each server load.
        tv_height_temp_unit.setText(setTempmode);
        tv_low_temp_unit.setText(setTempmode);

        tv_height_temp.setText(setHighTempAlarm);
        tv_low_temp.setText(setLowTempAlarm);
        tv_auto_shutdown_temp.setText(setAutoShutLowest);
        tv_auto_shutdown_temp_unit.setText(setTempmode);
        // Any unit other than "℃", including null, selects Fahrenheit. check() can fire
        // TempModelRadioGroupCheckedChangeListener, which reads the unit labels and reassigns the
        // set* fields from the text views, so it runs after labels and values are set.
        if ("℃".equals(setTempmode)) {
            radiogroup_temp_model.check(R.id.rbtn_centigrade);
        } else {
            radiogroup_temp_model.check(R.id.rbtn_fahrenheit);
        }
        // Switch icons follow the onClick rule: only "1" shows the open image.
        if ("1".equals(setAlarmPromptTone)) {
            iv_play_warn_voice.setImageResource(R.mipmap.open);
        } else {
            iv_play_warn_voice.setImageResource(R.mipmap.off);
        }
        if ("1".equals(setAlarmVibrationPrompt)) {
            iv_play_warn_vibrate.setImageResource(R.mipmap.open);
        } else {
            iv_play_warn_vibrate.setImageResource(R.mipmap.off);
        }
        if ("1".equals(setEndPromptTone)) {
            iv_play_finish_voice.setImageResource(R.mipmap.open);
        } else {
            iv_play_finish_voice.setImageResource(R.mipmap.off);
        }
        if ("1".equals(setEndVibrationPrompt)) {
            iv_play_finish_vibrate.setImageResource(R.mipmap.open);
        } else {
            iv_play_finish_vibrate.setImageResource(R.mipmap.off);
        }
    }


    /**
     * @param context 上下文对象
     * @param tv      需要修改显示的textView
     * @param min     最小的刻度值
     * @param max     最大的刻度值
     * @param step    每次刻度增加的步进值
     */
    public void showHeightOrLowOrAutoShutdownDialog(Context context, final TextView tv, float min, float max, float step) {
        // Bottom dialog with a ruler for one of the three temperature rows. tv, compared by
        // identity, picks the labels and tells OK which field to update; min, max and step are the
        // ruler bounds chosen in onClick.
        final Dialog dialog = new Dialog(context, R.style.time_dialog);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View layout = this.getLayoutInflater().inflate(R.layout.layout_height_or_weight_popupwindow, null);
        RulerView customRuleView = (RulerView) layout.findViewById(R.id.ruler_height);
        RelativeLayout relayout_auto_shutdown_explain = (RelativeLayout) layout.findViewById(R.id.relayout_auto_shutdown_explain);
        final TextView tv_height_value = (TextView) layout.findViewById(R.id.tv_value);
        // The preview starts as the row's current text and OK copies it back, so Cancel or a back
        // press leaves both row and field unchanged.
        tv_height_value.setText(tv.getText().toString());
        TextView tv_value_str1 = (TextView) layout.findViewById(R.id.tv_value_str1);
        TextView tv_value_str2 = (TextView) layout.findViewById(R.id.tv_value_str2);
        // Only the auto-shutdown row makes the explanation block visible; for the other rows it
        // keeps the visibility the layout gives it.
        if (tv == tv_height_temp) {
            tv_value_str1.setText(R.string.high_temperature);
        } else if (tv == tv_low_temp) {
            tv_value_str1.setText(R.string.low_temperature);
        } else if (tv == tv_auto_shutdown_temp) {
            relayout_auto_shutdown_explain.setVisibility(View.VISIBLE);
            tv_value_str1.setText(R.string.low_temperature_shutdown_value);
        }
        // The unit label shows setTempmode, the unit the bounds passed from onClick were chosen
        // for.
        tv_value_str2.setText(setTempmode);
        TextView tv_btn_cancle = (TextView) layout.findViewById(R.id.tv_btn_cancle);
        TextView tv_btn_ok = (TextView) layout.findViewById(R.id.tv_btn_ok);
        tv_btn_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        tv_btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while the dialog is still showing, so a late second tap changes
                // nothing.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    tv.setText(tv_height_value.getText().toString());
                    if (tv == tv_height_temp) {
                        // The field takes the trimmed preview text while the row gets it
                        // untrimmed; onClick later sends the field.
                        setHighTempAlarm = tv_height_value.getText().toString().trim();
                    } else if (tv == tv_low_temp) {
                        setLowTempAlarm = tv_height_value.getText().toString().trim();
                    } else if (tv == tv_auto_shutdown_temp) {
                        setAutoShutLowest = tv_height_value.getText().toString().trim();
                    }

                }
            }
        });
        customRuleView.setOnValueChangeListener(new RulerView.OnValueChangeListener() {

            @Override
            public void onValueChange(float value) {
                // Auto-shutdown values are cut to whole numbers by the int cast, e.g. 36.9 becomes
                // 36. Other rows keep one decimal with DecimalFormat's default half-even rounding,
                // e.g. 37.46 becomes "37.5".
                if (tv == tv_auto_shutdown_temp) {
                    tv_height_value.setText(String.valueOf((int) value));
                } else {
                    DecimalFormat df = new DecimalFormat("0.0");
                    tv_height_value.setText(df.format(value));
                }
            }
        });
        // The row text must parse as a float, or this throws before the dialog appears. The change
        // listener is attached first, so it formats every ruler move from here on.
        customRuleView.setValue(Float.parseFloat(tv.getText().toString()), min, max, step);
        dialog.setContentView(layout);
        Window window = dialog.getWindow();
        // 设置显示在底部
        window.setGravity(Gravity.BOTTOM);
        WindowManager manager = (WindowManager) context.getSystemService(Activity.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display defaultDisplay = manager.getDefaultDisplay();
        // The default display's width in pixels becomes the window width, so the dialog spans the
        // full screen at the bottom.
        defaultDisplay.getMetrics(metrics);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = metrics.widthPixels;
        window.setAttributes(params);
        dialog.show();
    }

    /**
     * Converts the three shown temperatures when the unit really changes, then makes the unit
     * fields and labels follow.
     */
    class TempModelRadioGroupCheckedChangeListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.rbtn_centigrade:
                    // Converts only while the labels still show the other unit, so re-checking the
                    // current unit, as freshView does, leaves the numbers unchanged. The
                    // auto-shutdown value is rounded to a whole degree after conversion.
                    if ("℉".equals(tv_height_temp_unit.getText().toString())) {
                        tv_height_temp.setText(MyTextUtils.fahrenheitToCentigrade(Double.parseDouble(tv_height_temp.getText().toString())));
                        tv_low_temp.setText(MyTextUtils.fahrenheitToCentigrade(Double.parseDouble(tv_low_temp.getText().toString())));
                        tv_auto_shutdown_temp.setText(String.valueOf(Math.round(Float.parseFloat(MyTextUtils.fahrenheitToCentigrade(Double.parseDouble(tv_auto_shutdown_temp.getText().toString()))))));
                    }
                    //设置单位为摄氏度
                    setTempmode = "℃";
                    tv_height_temp_unit.setText(setTempmode);
                    tv_low_temp_unit.setText(setTempmode);
                    tv_auto_shutdown_temp_unit.setText(setTempmode);
                    // Fields are reloaded from the text views so they hold the converted values
                    // that OK sends.
                    setHighTempAlarm = tv_height_temp.getText().toString().trim();
                    setLowTempAlarm = tv_low_temp.getText().toString().trim();
                    setAutoShutLowest = tv_auto_shutdown_temp.getText().toString().trim();
                    break;
                case R.id.rbtn_fahrenheit:
                    // Mirror of the case above for switching to Fahrenheit, with the same guard
                    // and rounding of the auto-shutdown value.
                    if ("℃".equals(tv_height_temp_unit.getText().toString())) {
                        tv_height_temp.setText(MyTextUtils.centigradeToFahrenheit(Double.parseDouble(tv_height_temp.getText().toString())));
                        tv_low_temp.setText(MyTextUtils.centigradeToFahrenheit(Double.parseDouble(tv_low_temp.getText().toString())));
                        tv_auto_shutdown_temp.setText(String.valueOf(Math.round(Float.parseFloat(MyTextUtils.centigradeToFahrenheit(Double.parseDouble(tv_auto_shutdown_temp.getText().toString()))))));
                    }
                    //设置单位为华氏度
                    setTempmode = "℉";
                    tv_height_temp_unit.setText(setTempmode);
                    tv_low_temp_unit.setText(setTempmode);
                    tv_auto_shutdown_temp_unit.setText(setTempmode);
                    // Without these reloads the fields would keep the old unit's numbers while the
                    // labels show the new one.
                    setHighTempAlarm = tv_height_temp.getText().toString().trim();
                    setLowTempAlarm = tv_low_temp.getText().toString().trim();
                    setAutoShutLowest = tv_auto_shutdown_temp.getText().toString().trim();
                    break;
            }
        }
    }

    /**
     * Runs on the thread that created it, which is the activity's thread. Message 2 carries the
     * loaded settings, message 4 the update result and message 3 an unreadable update reply.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2://查询设备设置信息的解析
                    // Loaded values replace the fields first, so freshView paints them and checks
                    // the radio button for their unit.
                    analyzeJson(msg.obj.toString());
                    freshView();
                    break;
                case 4:
                    // Only this exact trimmed reply counts as success; any other text ends here
                    // without a toast or stored change.
                    if ("UpdateSuccess".equals(msg.obj.toString().trim())) {
                        // Preferences are committed before setDevice runs; the limits were
                        // already checked when OK was pressed.
                        preferencesUtils.setTemperatureUnit(setTempmode);
                        preferencesUtils.setHeightWarnTemp(setHighTempAlarm);
                        preferencesUtils.setLowWarnTemp(setLowTempAlarm);
                        preferencesUtils.setAlarmPromptTone(setAlarmPromptTone);
                        preferencesUtils.setAlarmVibrationPrompt(setAlarmVibrationPrompt);
                        preferencesUtils.setEndPromptTone(setEndPromptTone);
                        preferencesUtils.setEndVibrationPrompt(setEndVibrationPrompt);
                        preferencesUtils.setAutoShutdownTemp(setAutoShutLowest);
                        //通过蓝牙设备设置设备的单位
                        setDevice(mContext, connectDeviceList, setTempmode);
                    }
                    break;
                case 3://保存设置的返回无法解析
                    // Shows the parse error text built in updSettingApp.
                    MyToaskUtils.showTopToask(mContext, msg.obj.toString());
                    break;
            }

        }
    }

}
