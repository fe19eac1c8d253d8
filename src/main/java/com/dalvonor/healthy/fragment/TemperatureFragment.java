/*
 * Displays and records live temperature readings for one Bluetooth device, chosen by the MAC
 * address passed in its arguments. Other components send broadcasts carrying readings, connection
 * changes, battery level, unit changes and paging; MyBroadcastReceiver drops any meant for another
 * MAC and passes UI work to MyHandler as integer message codes. The start button toggles a
 * session: it clears stored readings, registers the session with the server and, once the server
 * returns an id, starts the upload service. Each reading during a session is compensated, stored,
 * checked against the alarm limits and redrawn on the dashboard and the line chart. onCreateView
 * must run first, because the other methods use the cached view.
 */
package com.dalvonor.healthy.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.clj.fastble.BleManager;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.Service.UpdateTempEndTimeService;
import com.dalvonor.healthy.Service.UploadTemperatureService;
import com.dalvonor.healthy.activity.AddMemberActivity;
import com.dalvonor.healthy.activity.DeviceDetailsActivity;
import com.dalvonor.healthy.activity.DeviceSettingActivity;
import com.dalvonor.healthy.activity.UpdateMemberActivity;
import com.dalvonor.healthy.adapter.AddMemberGridViewAdapter;
import com.dalvonor.healthy.blebluetooth.BluetoothUtils;
import com.dalvonor.healthy.blebluetooth.MyBluetoothDevice;
import com.dalvonor.healthy.db.BluetoothDevicesDao;
import com.dalvonor.healthy.db.FamilyDao;
import com.dalvonor.healthy.db.TemperatureDao;
import com.dalvonor.healthy.db.ValidityTemperatureDao;
import com.dalvonor.healthy.entity.Family;
import com.dalvonor.healthy.entity.Temperature;
import com.dalvonor.healthy.https.GeneralHttpCallBack;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.BroadcastUtil;
import com.dalvonor.healthy.utils.CompensateUtil;
import com.dalvonor.healthy.utils.MyDateUtils;
import com.dalvonor.healthy.utils.MyDialogUtils;
import com.dalvonor.healthy.utils.MyHandlerUtils;
import com.dalvonor.healthy.utils.MyTextUtils;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.utils.NetManagerUtils;
import com.dalvonor.healthy.utils.PhoneUtils;
import com.dalvonor.healthy.utils.ServiceUtil;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.utils.SomeUtil;
import com.dalvonor.healthy.utils.SoundUtils;
import com.dalvonor.healthy.utils.VibratorUtils;
import com.dalvonor.healthy.views.BatteryView;
import com.dalvonor.healthy.views.CustomRoundView;
import com.dalvonor.healthy.views.DashboardView;
import com.dalvonor.healthy.views.MarqueeView;
import com.lwz.chart.hellocharts.formatter.SimpleLineChartValueFormatter;
import com.lwz.chart.hellocharts.gesture.ContainerScrollType;
import com.lwz.chart.hellocharts.gesture.ZoomType;
import com.lwz.chart.hellocharts.model.Axis;
import com.lwz.chart.hellocharts.model.AxisValue;
import com.lwz.chart.hellocharts.model.Line;
import com.lwz.chart.hellocharts.model.LineChartData;
import com.lwz.chart.hellocharts.model.PointValue;
import com.lwz.chart.hellocharts.model.ValueShape;
import com.lwz.chart.hellocharts.model.Viewport;
import com.lwz.chart.hellocharts.view.LineChartView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class TemperatureFragment extends Fragment implements View.OnClickListener {
    /**
     * Log tag shared by most error logs here; the chart and lifecycle traces use the separate
     * "tempdebug" tag.
     */
    private static String TAG = "main";
    private String deviceMac = "";
    private String deviceName = "";
    private String serviceUUID = "";
    private String notifyUUID = "";
    private String writeUUID = "";
    private String famId = "";
    private String updateFamResult = "";
    private String getFamResult = "";
    private Context mContext;
    private String tempCreateTime = "";
    private String tempUpdateTime = "";
    private Button btn_start_work;
    private String devId = "";
    private CustomRoundView iv_head_portrait;
    private ArrayList<Family> familyList;
    private MyHandler myHandler;
    private Family selectFamily;
    /**
     * Built once in onCreateView and reused by the alarm cases in MyHandler. Each is recreated
     * there only if it is null, so one dialog per kind is shown at a time.
     */
    private Dialog lowTempDialog, heightTempDialog;
    /**
     * Server-side id of the current recording session, set by startServiceUploadData from the
     * addTempApp reply. While it is empty, doUpdateTempEndTime sends nothing and stable readings
     * are not saved as validity records.
     */
    private String tempId = "";
    /**
     * Previous compensated reading as a string, compared with equals so that repeats can be
     * counted. It starts empty, so the first reading never counts as a repeat.
     */
    private String lastTemperatureValue = "";
    private TextView tv_temperature;
    private Timer timer;
    private String detectionTime = "";
    private MyBluetoothDevice myBluetoothDevice;
    private TextView tv_bluetooth_name;
    private TextView tv_bluetootn_state;
    private TextView tv_max_temperature;
    private TextView tv_max_temperature_str2;
    private TextView tv_duration;
    private DashboardView dashboardView;
    private LineChartView chart;
    private LineChartData data;
    /**
     * True between a start press and a stop press in startWork. While it is false, incoming
     * readings update only the battery counter and are neither stored nor charted.
     */
    private boolean isReceiveData = false;
    private MyBroadcastReceiver receiver;
    private String startWorkTime = "";
    private Timer durationTimer;
    private BatteryView horbatteryView;
    private TextView tv_battery;
    /**
     * Request code passed to the host activity's startActivityForResult when AddMemberActivity is
     * opened from the first-family dialog or from the member popup.
     */
    private final int GoToAddMemberRequestCode = 6;
    /**
     * Set by the grid's click and long-click listeners so that the popup dismiss listener can tell
     * an edit (long press) from a selection, which it then commits.
     */
    private boolean isLongClick = false;
    private PopupWindow mPopupWindow;
    /**
     * Unit that was in effect before the latest unit-change broadcast. The unit cases in MyHandler
     * compare against it to decide whether the max-temperature label needs converting, then
     * refresh it from preferences.
     */
    private String lastTempUnit;
    private RelativeLayout relayout_samll_head;
    private LinearLayout linelayout_notice;
    private MarqueeView tv_mess_info;
    private TextView tv_close_mess;
    private SharedPreferencesUtils preferencesUtils;
    private TextView tv_low_temperature_alarm;
    private TextView tv_high_temperature_alarm;
    private LinearLayout linelayout_low_temperature_alarm;
    private LinearLayout linelayout_high_temperature_alarm;
    private Timer closeNoticeTimer;
    private CompensateUtil compensateUtil;
    private Timer changePlayTimer;
    /**
     * Quiet-period flag. While it is true, the alarm cases return before vibrating, sounding or
     * showing a dialog. startChangePlayTimer sets it and clears it again later.
     */
    private boolean isPlayingVoice = false;
    private boolean isShowingNoticeLayout = false;
    private TextView tv_title;
    /**
     * 30,000 ms. It is the length of the warning sound before soundHandler stops it and the time
     * before a notice hides itself. Multiplied by 30, it gives the 15-minute quiet period between
     * alarms.
     */
    private static final int WARNNING_TIME = 30 * 1000;
    private SoundUtils soundUtils;
    private DecimalFormat fnum;
    private AlertDialog loadingDialog;
    private String valiaityTemperatureValue;
    private ImageView iv_add_bluetooth;
    private Dialog remindShutdownDialog;
    private View view;

    /**
     * Message codes handled by MyHandler. Codes 1 to 3 are written as literals at their call
     * sites: 1 closes the loading dialog, 2 carries a family list, and 3 shows an error toast.
     */
    private final int HandChangeTemperatureText = 6;
    private final int HandRotateDashboardView = 7;
    private final int HandConnectDevice = 8;
    private final int HandDisconnectDevice = 9;
    private final int HandFreshLineChart = 10;
    private final int HandChangeMaxTemperature = 11;
    private final int HandChangeDurationTime = 12;
    private final int HandGetBatteryLevel = 13;
    private final int HandAddTempAppSuccess = 14;
    private final int HandFreshHeadPortrait = 15;
    private final int HandSetDeviceCentigradeSuccessResult = 16;
    private final int HandSetDeviceFahrenheitSuccessResult = 17;
    private final int HandHeightTempWarnnig = 18;
    private final int HandLowTempWarnnig = 19;
    private final int HandShowNoticeLayout = 20;
    private final int HandHideNoticeLayout = 21;
    private final int HandRenameSuccessConnectDevice = 22;
    private final int HandShowShutdownDialog = 23;
    private final int HandCloseShutdownDialog = 24;
    private final int HandUpdateSelectedFamly = 25;
    private final int HandChangePagerIndex = 26;

    /**
     * Chart settings read by setLineData. With numberOfLines set to 1, exactly one line is built
     * from the reading list.
     */
    private int numberOfLines = 1;
    private int maxNumberOfLines = 1;
    private int numberOfPoints = 10;
    /**
     * Width of the visible chart window in points. Once there are more readings than this,
     * initLineChart scrolls the window so the newest 30 stay in view.
     */
    private final int canSeePointNumber = 30;
    private boolean hasAxes = true;
    private boolean hasAxesNames = true;
    private boolean hasLines = true;
    private boolean hasPoints = true;
    private ValueShape shape = ValueShape.CIRCLE;
    private boolean isFilled = false;
    private boolean isCubic = true;
    private boolean hasLabels = true;
    private boolean hasLabelForSelected = true;
    private boolean isValueSelectionEnabled = true;
    private boolean hasGradientToTransparent = false;
    private boolean pointsHaveDifferentColor;
    private List<AxisValue> mAxisXValues = new ArrayList<>();
    private List<AxisValue> mAxisYValues = new ArrayList<>();
    private ArrayList<Temperature> temperatureList;

    private Family family;
    /**
     * MAC address of the device this page belongs to. Every device-specific broadcast is compared
     * with it, and it is the key for database lookups and the per-device compensation offset.
     */
    private String deviceMacTag = "";
    /**
     * Counts incoming readings for this device, even outside a session, so a battery query is
     * written once every 60 readings.
     */
    private int countTimes = 0;
    private String lastStableTempValue = "";
    /**
     * Consecutive-repeat counter used to save validity records. It resets to 0 after each save and
     * whenever the value changes.
     */
    private int valiaitySameCount = 0;
    /**
     * Consecutive-repeat counter that resets only when the value changes. The receiver stops
     * raising alarms once it reaches 9.
     */
    private int stableTempCount = 0;
    /**
     * Given to both warning dialogs and posted to with a delay of WARNNING_TIME after a warning
     * sound starts. Message 0 stops the sound, so a dialog can end it early or the delay ends it
     * after 30 s.
     */
    private Handler soundHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                soundUtils.warrnningStop();
            }
        }
    };

    /**
     * Packs the MAC address, device name and 1-based page index into arguments so that onCreate
     * can restore them when the fragment is recreated.
     */
    public static TemperatureFragment newInstance(String deviceMac, String deviceName, String pageIndex) {
        TemperatureFragment fragment = new TemperatureFragment();
        Bundle arguments = new Bundle();
        arguments.putString("deviceMacTag", deviceMac);
        arguments.putString("deviceNameTag", deviceName);
        arguments.putString("pageIndex", pageIndex);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Points an existing page at another device and rebuilds its widget bindings. Before
     * onCreateView has built the view, this does nothing, and the new MAC is not kept.
     */
    public void update(String deviceMac, String name) {
        if (view != null) {
            this.deviceMacTag = deviceMac;
            this.deviceName = name;
            initView();
        }
    }


    /**
     * Reads the arguments written by newInstance. The MAC and name are read with toString, so both
     * keys must be present; the page index falls back to "1".
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            deviceMacTag = getArguments().get("deviceMacTag").toString();
            deviceName = getArguments().get("deviceNameTag").toString();
            pageIndex = getArguments().getString("pageIndex", "1");
        }
    }


    /**
     * The view is inflated and set up only on the first call and then kept in a field. Later calls
     * return the same view, so the chart, timers and receiver survive when a pager recreates the
     * page.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (view == null) {
            Log.e("tempdebug", "TemperatureFragment--->");
            // Each page has its own compensation state, which startWork and the disconnect
            // broadcast reset with setFirstTime.
            compensateUtil = new CompensateUtil();
            view = inflater.inflate(R.layout.layout_fragment_temperature, container, false);
            mContext = getActivity();
            myHandler = new MyHandler();
            timer = new Timer();
            closeNoticeTimer = new Timer();
            changePlayTimer = new Timer();
            preferencesUtils = new SharedPreferencesUtils(getActivity());
            soundUtils = new SoundUtils(mContext);
            fnum = new DecimalFormat("##0.0");
            // Must run before the delete below and before initView, because it fills devId and
            // myBluetoothDevice from the database by MAC.
            getTagDevice();
            if (myBluetoothDevice != null) {
                // Clears readings stored earlier for this device, so the chart and the max label
                // start empty. If the device is not in the database, nothing is deleted.
                TemperatureDao.deleteTemepDatasByDevId(getActivity(), devId);
            }
            // initView binds chart before initLineChart draws into it, and temperatureList must
            // exist before the chart is built from it.
            initView();
            registerReceiver();
            temperatureList = new ArrayList<>();
            initLineChart(temperatureList);
            initEvent();
            // The warning dialogs are created up front but not shown. The alarm cases in MyHandler
            // only show or dismiss them.
            heightTempDialog = MyDialogUtils.showWarnHeightTempDialog(mContext, "A-8687-" + deviceMacTag, soundHandler);
            lowTempDialog = MyDialogUtils.showWarnLowTempDialog(mContext, "A-8687-" + deviceMacTag, soundHandler);

        }

        // A cached view can still be attached to the container from an earlier onCreateView. It
        // must be detached before it is returned, or adding it again throws.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        return view;
    }

    /**
     * Looks up every widget, sets this fragment as the click listener and fills the initial texts.
     * Because update() calls it again, it must not depend on state that only onCreateView sets up.
     */
    public void initView() {
        iv_head_portrait = (CustomRoundView) view.findViewById(R.id.iv_head_portrait);
        iv_add_bluetooth = (ImageView) view.findViewById(R.id.iv_add_bluetooth);
        btn_start_work = (Button) view.findViewById(R.id.btn_start_work);
        tv_temperature = (TextView) view.findViewById(R.id.tv_temperature);
        tv_bluetooth_name = (TextView) view.findViewById(R.id.tv_bluetooth_name);
        tv_bluetootn_state = (TextView) view.findViewById(R.id.tv_bluetootn_state);
        tv_max_temperature = (TextView) view.findViewById(R.id.tv_max_temperature);
        tv_duration = (TextView) view.findViewById(R.id.tv_duration);
        tv_max_temperature_str2 = (TextView) view.findViewById(R.id.tv_max_temperature_str2);
        tv_mess_info = (MarqueeView) view.findViewById(R.id.tv_mess_info);
        tv_close_mess = (TextView) view.findViewById(R.id.tv_close_mess);
        tv_title = (TextView) view.findViewById(R.id.tv_title);
        ArrayList<MyBluetoothDevice> myBluetoothDeviceArrayList = BluetoothDevicesDao.getAllDevices(mContext);
        // The title denominator is the number of devices in the database. With none stored, the
        // index is forced to 0, giving "(0/0)".
        pageSize = String.valueOf(myBluetoothDeviceArrayList.size());
        if(myBluetoothDeviceArrayList.size()==0){
            pageIndex = "0";
        }
        tv_title.setText(getString(R.string.temperature)+"("+pageIndex+"/"+pageSize+")");
        // When a name is known, the label shows the MAC address, not the name. Only an empty or
        // null name falls back to the "unconnected" text.
        if (deviceName == null || deviceName.isEmpty()) {
            tv_bluetooth_name.setText(getString(R.string.unconnected));
        } else {
            tv_bluetooth_name.setText(deviceMacTag);
        }

        // Connection state is asked of BleManager once here; after that, only the connect and
        // disconnect broadcasts change it.
        if (BleManager.getInstance().isConnected(deviceMacTag)) {
            tv_bluetootn_state.setText(getString(R.string.online));
            tv_bluetootn_state.setTextColor(ContextCompat.getColor(mContext, R.color.sky_blue));
        } else {
            tv_bluetootn_state.setText(getString(R.string.offline));
            tv_bluetootn_state.setTextColor(ContextCompat.getColor(mContext, R.color.red));
        }
        tv_battery = (TextView) view.findViewById(R.id.tv_battery);
        horbatteryView = (BatteryView) view.findViewById(R.id.horbatteryView);
        relayout_samll_head = (RelativeLayout) view.findViewById(R.id.relayout_samll_head);
        linelayout_notice = (LinearLayout) view.findViewById(R.id.linelayout_notice);
        tv_low_temperature_alarm = (TextView) view.findViewById(R.id.tv_low_temperature_alarm);
        tv_high_temperature_alarm = (TextView) view.findViewById(R.id.tv_high_temperature_alarm);
        linelayout_low_temperature_alarm = (LinearLayout) view.findViewById(R.id.linelayout_low_temperature_alarm);
        linelayout_high_temperature_alarm = (LinearLayout) view.findViewById(R.id.linelayout_high_temperature_alarm);
        linelayout_low_temperature_alarm.setOnClickListener(this);
        linelayout_high_temperature_alarm.setOnClickListener(this);
        iv_head_portrait.setOnClickListener(this);
        iv_add_bluetooth.setOnClickListener(this);
        btn_start_work.setOnClickListener(this);
        tv_close_mess.setOnClickListener(this);
        tv_duration.setOnClickListener(this);
        relayout_samll_head.setOnClickListener(this);
        if (PhoneUtils.isChineseSystem(mContext)) {
            btn_start_work.setBackgroundResource(R.mipmap.btn_stat);
        } else {
            btn_start_work.setBackgroundResource(R.mipmap.btn_stat_e);
        }
        if ("\u2103".equals(preferencesUtils.getTemperatureUnit())) {
            tv_temperature.setText("0.0\u2103");
        } else {
            tv_temperature.setText("0.0\u2109");
        }

        tv_max_temperature_str2.setText(preferencesUtils.getTemperatureUnit());
        dashboardView = (DashboardView) view.findViewById(R.id.dashboardView);
        // The dashboard is given the MAC address too, so it can look up per-device settings on its
        // own.
        dashboardView.setDeviceMacTag(deviceMacTag);
        chart = (LineChartView) view.findViewById(R.id.chart);
    }

    /**
     * Resolves the database record and server id for deviceMacTag. If the MAC is empty or unknown,
     * devId stays "", and database queries by devId then match that empty id.
     */
    public void getTagDevice() {
        if (!deviceMacTag.isEmpty()) {
            myBluetoothDevice = BluetoothDevicesDao.findDeviceByDeviceMac(mContext, deviceMacTag);
            if (myBluetoothDevice != null) {
                devId = myBluetoothDevice.getDevId();
            }
        }
    }

    /**
     * Finds the family member shown on the avatar and loads the avatar image. It first tries the
     * member bound to this device. If that yields nothing, it falls back to the member marked as
     * checked and saves that binding to the device record, so the next call finds it directly.
     */
    public void updateHeadPortraitImage() {
        try {
            // Throws if the device is not stored. The catch logs the error and leaves family
            // unchanged, so the fallback below still runs if family is null.
            String bindFamId = BluetoothDevicesDao.findDeviceByDeviceMac(mContext, deviceMacTag).getBindFamId();
            family = FamilyDao.findFamilyById(mContext, bindFamId);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "updateHeadPortraitImage: 查family出错--" + e.getMessage());
        }

        if (family == null) {
            family = FamilyDao.findIsCheckFamily(mContext);
            if (family != null) {
                BluetoothDevicesDao.updateDeviceBindFamId(mContext, deviceMacTag, family.getFamId());
            }
        }
        if (family != null) {
            famId = family.getFamId();
        }
        // The icon is a path relative to the server base URL. An empty path shows the bundled
        // default avatar instead.
        if ((family != null) && !family.getFamIcon().isEmpty()) {
            Glide.with(mContext).load(GeneralHttpConnector.baseURL + family.getFamIcon()).placeholder(R.mipmap.loadimg).dontAnimate().into(iv_head_portrait);
        } else {
            Glide.with(mContext).load(R.mipmap.touxiang).into(iv_head_portrait);
        }
    }

    /**
     * Runs each time the page becomes visible. The avatar and alarm-threshold labels are refreshed
     * because other screens, such as device settings or member editing, may have changed them.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateHeadPortraitImage();
        if (mPopupWindow != null) {
            // Restores the popup animation that onPause removed. The 200 ms delay lets the window
            // settle before it is updated again.
            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPopupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
                    mPopupWindow.update();
                }
            }, 200);
        }
        // Records the unit in effect now as the baseline for the next unit-change broadcast.
        lastTempUnit = preferencesUtils.getTemperatureUnit();
        tv_low_temperature_alarm.setText(preferencesUtils.getLowWarnTemp() + preferencesUtils.getTemperatureUnit());
        tv_high_temperature_alarm.setText(preferencesUtils.getHeightWarnTemp() + preferencesUtils.getTemperatureUnit());
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Turns off the popup animation while the page is paused, so the open popup stays still;
        // onResume puts it back.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.setAnimationStyle(0);
            mPopupWindow.update();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Stops the duration, notice and quiet-period timers, then reports the session end time and
     * unregisters the receiver. The last two are inside a try, so a failure there is only logged.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (durationTimer != null) {
            durationTimer.cancel();
        }
        if (timer != null) {
            timer.cancel();
            closeNoticeTimer.cancel();
            changePlayTimer.cancel();
        }
        try {
            doUpdateTempEndTime();
            unRegisterReceiver();
        } catch (Exception e) {
            Log.e(TAG, "测温界面onDestroy: " + e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Without a network, the popup opens with the family members already stored on the
            // phone. With a network and a logged-in user, the list is fetched first; MyHandler
            // case 2 stores it and then opens the popup.
            case R.id.iv_head_portrait:
                if (!NetManagerUtils.isNetworkAvalible(mContext)) {
                    showAddMemberPoppupwindow();
                    return;
                }
                if (!preferencesUtils.getUserId().isEmpty()) {
                    selFamilyUserByUserId(mContext, preferencesUtils.getUserId());
                } else {
                    MyToaskUtils.showTopToask(mContext, getString(R.string.you_are_not_logged_in_please_register_or_login_first));
                }
                break;
            case R.id.iv_add_bluetooth:
                startActivity(new Intent(getActivity(), DeviceDetailsActivity.class));
                break;
            // Checks run in order: BLE support, then Bluetooth enabled, then, for a logged-in user
            // with no family members stored, a prompt to add one. The prompt replaces starting, so
            // the press has no other effect.
            case R.id.btn_start_work:
                if (!BleManager.getInstance().isSupportBle()) {
                    MyToaskUtils.showCenterToask(mContext, getString(R.string.sorry_your_phone_not_support_ble_bluetooth));
                    return;
                }
                if (!BleManager.getInstance().isBlueEnable()) {
                    BluetoothUtils.showCanNotUseBluetoothDialog(mContext);
                    return;
                }
                if (!preferencesUtils.getUserId().isEmpty() && FamilyDao.queryFamily(mContext, "").size() == 0) {
                    askAddFirstFamilyDialog(mContext);
                } else {
                    startWork();
                }
                break;
            // Both alarm-threshold labels open device settings, where the limits are edited;
            // onResume shows the new values on return.
            case R.id.linelayout_low_temperature_alarm:
            case R.id.linelayout_high_temperature_alarm:
                startActivity(new Intent(mContext, DeviceSettingActivity.class));
                break;
            case R.id.relayout_samll_head:
                startActivity(new Intent(getActivity(), DeviceDetailsActivity.class));
                break;
            case R.id.tv_close_mess:
                // Hiding goes through the handler, the same path the auto-hide timer uses, so
                // isShowingNoticeLayout is updated in one place.
                MyHandlerUtils.handSendStringMsg(myHandler, HandHideNoticeLayout, "");
                break;
        }
    }

    /**
     * Asks the user to add a first family member, either themselves ("addSelf" extra) or someone
     * else. Both choices launch AddMemberActivity through the host activity, so the result goes to
     * the activity, not to onActivityResult here. The window size is set after show(): 32% of
     * screen height and 80% of width, shifted up 200 px from centre.
     */
    private void askAddFirstFamilyDialog(final Context mContext) {
        final Dialog dialog = new Dialog(mContext, R.style.MyDialog);
        dialog.setContentView(R.layout.layout_ask_add_firtst_family_dailog);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        TextView tv_add_self = (TextView) dialog.findViewById(R.id.tv_add_self);
        TextView tv_add_new = (TextView) dialog.findViewById(R.id.tv_add_new);
        tv_add_self.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(getActivity(), AddMemberActivity.class);
                intent.putExtra("aim", "addSelf");
                getActivity().startActivityForResult(intent, GoToAddMemberRequestCode);
            }
        });
        tv_add_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(getActivity(), AddMemberActivity.class);
                getActivity().startActivityForResult(intent, GoToAddMemberRequestCode);
            }
        });
        dialog.show();
        Window dialogWindow = dialog.getWindow();
        WindowManager windowManager = ((Activity) (mContext)).getWindowManager();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.height = (int) (PhoneUtils.getScreenHeight(mContext) * 0.32);
        lp.width = (int) (PhoneUtils.getScreenWidth(mContext) * 0.8);
        lp.y = -200;
        dialogWindow.setAttributes(lp);
    }

    /**
     * Toggles a recording session. Connection is judged from the status label text, so it depends
     * on the connect and disconnect handlers keeping that label current. Start resets
     * compensation, clears stored readings and starts the one-second duration clock. Stop resets
     * compensation differently, reports the end time and cancels the clock.
     */
    public void startWork() {
        if (tv_bluetootn_state.getText().toString().equals(getString(R.string.offline))) {
            MyToaskUtils.showTopToask(getActivity(), getString(R.string.please_connect_device_first));
            return;
        }
        if (!isReceiveData) {
            compensateUtil.setFirstTime(-1L);
            tempCreateTime = MyDateUtils.getDateTimeNow("");
            tempUpdateTime = "";
            tempId = "";
            // Server registration needs both a logged-in user and a known family. Otherwise the
            // session runs locally only and tempId stays empty. The reply comes back later through
            // HandAddTempAppSuccess.
            if (!preferencesUtils.getUserId().isEmpty()) {
                if (family != null) {
                    addTempApp(mContext,
                            devId,
                            preferencesUtils.getUserId(),
                            family.getFamId(), "", MyDateUtils.getDateTimeNow(""), "");
                }
            }
            isReceiveData = true;
            if (PhoneUtils.isChineseSystem(mContext)) {
                btn_start_work.setBackgroundResource(R.mipmap.btn_stop);
            } else {
                btn_start_work.setBackgroundResource(R.mipmap.btn_stop_e);
            }
            // Readings from the previous session are deleted, so the chart, max label and minimum
            // and maximum axis bounds cover only this session.
            TemperatureDao.deleteTemepDatasByDevId(getActivity(), devId);
            startWorkTime = MyDateUtils.getDateTimeNow("");
            // A new Timer is created on every start, because the previous one was cancelled on
            // stop and a cancelled Timer cannot schedule again.
            durationTimer = new Timer();
            updateDurationTimer();
        } else {
            compensateUtil.setFirstTime(-2L);
            isReceiveData = false;
            doUpdateTempEndTime();
            if (PhoneUtils.isChineseSystem(mContext)) {
                btn_start_work.setBackgroundResource(R.mipmap.btn_stat);
            } else {
                btn_start_work.setBackgroundResource(R.mipmap.btn_stat_e);
            }
            if (durationTimer != null) {
                durationTimer.cancel();
            }
        }
    }

    /**
     * Asks UpdateTempEndTimeService to close the server session identified by tempId. It returns
     * early when the fragment is detached, because getActivity would be null. Nothing is sent for
     * a guest user or for a session the server never acknowledged.
     */
    private void doUpdateTempEndTime() {
        if (!isAdded()) {
            return;
        }
        if (!preferencesUtils.getUserId().isEmpty()) {
            if (!tempId.isEmpty()) {
                Intent intent = new Intent(mContext, UpdateTempEndTimeService.class);
                intent.putExtra("tempId", tempId);
                intent.putExtra("tempCreateTime", tempCreateTime);
                getActivity().startService(intent);
            }
        }
    }

    /**
     * Each run schedules the next one-shot task one second ahead on durationTimer and posts the
     * elapsed time since startWorkTime to the label. Cancelling durationTimer ends the chain.
     */
    public void updateDurationTimer() {
        durationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateDurationTimer();
            }
        }, 1000);
        MyHandlerUtils.handSendStringMsg(myHandler, HandChangeDurationTime, MyDateUtils.getTimeDifferenceTime(mContext, startWorkTime, MyDateUtils.getDateTimeNow("")));
    }

    /**
     * Returns the stored family members followed by one empty Family. The popup grid treats that
     * last empty entry as the "add member" tile.
     */
    public ArrayList<Family> initDatas() {
        ArrayList<Family> list = new ArrayList<>();
        list.addAll(FamilyDao.queryFamily(mContext, ""));
        list.add(new Family());
        return list;
    }

    /**
     * Fetches the user's family list from the server. Every outcome is posted to myHandler:
     * success sends the raw "result" string as code 2, and failure, error or unparseable JSON
     * sends a toast text as code 3.
     */
    public void selFamilyUserByUserId(Context context, String userId) {
        GeneralHttpConnector.sendGeneralRequestBody(context, "familyCtrl/selFamilyUserByUserId.do",
                new FormBody.Builder()
                        .add("userId", userId)
                        .build(), new GeneralHttpCallBack() {
                    @Override
                    public void onFaile(int errorNumber) {
                        Log.e(TAG, "onFaile: " + errorNumber);
                        MyHandlerUtils.handSendStringMsg(myHandler, 3, mContext.getString(R.string.obtain_family_infos_faile) + errorNumber);
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            getFamResult = jsonObject.getString("result");
                            MyHandlerUtils.handSendStringMsg(myHandler, 2, getFamResult);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            MyHandlerUtils.handSendStringMsg(myHandler, 3, mContext.getString(R.string.obtain_family_infos_wrong) + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(String error) {
                        Log.e(TAG, "onError: " + error);
                        MyHandlerUtils.handSendStringMsg(myHandler, 3,  mContext.getString(R.string.obtain_family_infos_error) + error);
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * Replaces the local family table with the downloaded list, unless the server reports
     * "HasNoFamily", in which case local data is left as is. The broadcast sent afterwards comes
     * back to this page's receiver and refreshes the avatar. A parse failure is only logged.
     */
    public void analyzeJson(String result) {
        try {
            if (!"HasNoFamily".equals(result)) {
                ArrayList<Family> familyList = (ArrayList<Family>) SomeUtil.getObjList(result, Family.class);
                FamilyDao.deleteFamily(mContext, "");
                FamilyDao.insertAllFamily(mContext, familyList);
                BroadcastUtil.sendBrocast(mContext, "com.dalvonor.healthy.DownloadFamilyFinishBroadcast");
            }
        } catch (Exception e) {
            Log.e(TAG, "analyzeJson: " + e.getMessage());
        }
    }

    /**
     * Shows a grid of family members below the avatar. A tap on a member only highlights it; the
     * choice is saved when the popup closes, in PopupWindownDismissListener. A tap on the last
     * tile opens AddMemberActivity. A long press on a member opens its edit screen instead. If the
     * popup is already open, nothing happens.
     */
    public void showAddMemberPoppupwindow() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            return;
        }
        familyList = initDatas();
        View addMemberContentView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_add_member_popupwindow, null);
        final GridView gridView = (GridView) addMemberContentView.findViewById(R.id.gridview_add_member);
        final AddMemberGridViewAdapter gridViewAdapter;
        // The adapter gets the current member's id so it can highlight it; with no current member,
        // nothing is highlighted.
        if (family != null) {
            gridViewAdapter = new AddMemberGridViewAdapter(getActivity(), familyList, family.getFamId());
        } else {
            gridViewAdapter = new AddMemberGridViewAdapter(getActivity(), familyList, "");
        }
        gridView.setAdapter(gridViewAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                isLongClick = false;
                if (position == familyList.size() - 1) {
                    Intent intent = new Intent(getActivity(), AddMemberActivity.class);
                    getActivity().startActivityForResult(intent, GoToAddMemberRequestCode);
                    mPopupWindow.dismiss();

                } else {
                    selectFamily = familyList.get(position);
                    gridViewAdapter.setBindFamId(selectFamily.getFamId());
                    gridViewAdapter.notifyDataSetChanged();
                }
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Flags the press so the dismiss listener skips saving the selection. A long press
                // on the "add" tile opens nothing and leaves the popup open.
                isLongClick = true;
                if (position != familyList.size() - 1) {
                    selectFamily = familyList.get(position);
                    Intent intent = new Intent(mContext, UpdateMemberActivity.class);
                    intent.putExtra("selectFamily", selectFamily);
                    startActivity(intent);
                    mPopupWindow.dismiss();
                }
                return false;
            }
        });
        // Focusable, so the popup takes key and touch input. A dismiss listener is attached after
        // showing, so the first dismissal already commits the selection.
        mPopupWindow = new PopupWindow(addMemberContentView,
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#F8F8F8")));
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.update();
        mPopupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
        mPopupWindow.showAsDropDown(iv_head_portrait, 0, 10);
        mPopupWindow.setOnDismissListener(new PopupWindownDismissListener());
    }

    /**
     * Tells the server which family member is now selected. Only an "UpdateSuccess" reply marks
     * the member locally, via HandUpdateSelectedFamly. Other reply values are ignored without a
     * message, and failures post a toast text as code 3.
     */
    public void updFamilyIsCheck(Context context, String userId, final String famId) {
        GeneralHttpConnector.sendGeneralRequestBody(context, "familyCtrl/updFamilyIsCheck.do",
                new FormBody.Builder()
                        .add("userId", userId)
                        .add("famId", famId)
                        .build(), new GeneralHttpCallBack() {
                    @Override
                    public void onFaile(int errorNumber) {
                        Log.e(TAG, "onFaile: " + errorNumber);
                        MyHandlerUtils.handSendStringMsg(myHandler, 3, mContext.getString(R.string.update_family_check_state_faile) + errorNumber);
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            updateFamResult = jsonObject.getString("result");
                            if ("UpdateSuccess".equals(updateFamResult)) {
                                MyHandlerUtils.handSendStringMsg(myHandler, HandUpdateSelectedFamly, famId);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            MyHandlerUtils.handSendStringMsg(myHandler, 3, mContext.getString(R.string.update_family_check_state_wrong) + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(String error) {
                        Log.e(TAG, "onError: " + error);
                        MyHandlerUtils.handSendStringMsg(myHandler, 3,  mContext.getString(R.string.update_family_check_state_error) + error);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Activities started through getActivity().startActivityForResult return their results to the
     * host activity, not to this method.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Commits the member chosen in the popup: it updates the server, shows the new avatar, makes
     * it the current family and binds it to this device. A null selectFamily means no member has
     * ever been tapped, so nothing changes. selectFamily is kept across popups, so closing a later
     * popup without tapping re-saves the earlier choice.
     */
    class PopupWindownDismissListener implements PopupWindow.OnDismissListener {
        @Override
        public void onDismiss() {
            if (selectFamily == null) {
                return;
            }
            try {
                if (!isLongClick) {
                    updFamilyIsCheck(mContext, preferencesUtils.getUserId(), selectFamily.getFamId());
                    String image_url = GeneralHttpConnector.baseURL + selectFamily.getFamIcon();
                    Glide.with(mContext).load(image_url).into(iv_head_portrait);
                    family = selectFamily;
                    BluetoothDevicesDao.updateDeviceBindFamId(mContext, deviceMacTag, selectFamily.getFamId());
                }
            } catch (Exception e) {
                Log.e(TAG, "onDismiss: " + e.getMessage());
            }
        }
    }

    /**
     * Starts the alarm quiet period unless one is already running: isPlayingVoice stays true for
     * WARNNING_TIME * 30 = 30,000 ms × 30 = 900,000 ms, that is 15 minutes. A null timer is
     * recreated; a timer cancelled in onDestroy is not.
     */
    public void startChangePlayTimer() {
        if (isPlayingVoice) {
            return;
        }
        isPlayingVoice = true;
        if (changePlayTimer == null) {
            changePlayTimer = new Timer();
        }
        changePlayTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                isPlayingVoice = false;
            }
        }, WARNNING_TIME * 30);
    }

    /**
     * Does all UI work for this page on the thread that created it. Network callbacks, timer tasks
     * and the receiver only post messages here. Messages arriving after the fragment is detached
     * are dropped, because getString and the resources would not be available.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                case 1:
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    break;
                case 2:
                    analyzeJson(msg.obj.toString());
                    showAddMemberPoppupwindow();
                    break;
                case 3:
                    MyToaskUtils.showCenterToask(mContext, msg.obj.toString());
                    break;
                case HandChangeTemperatureText:
                    tv_temperature.setText(msg.obj.toString());
                    break;
                case HandRotateDashboardView:
                    // The value is the compensated reading in the current unit. Zero or negative
                    // values leave the pointer where it is.
                    if (Float.parseFloat(msg.obj.toString()) > 0) {
                        dashboardView.rotatePointer(Float.parseFloat(msg.obj.toString()));
                    }
                    break;
                case HandConnectDevice:
                    tv_bluetooth_name.setText(deviceMacTag);
                    tv_bluetootn_state.setText(getString(R.string.online));
                    tv_bluetootn_state.setTextColor(ContextCompat.getColor(mContext, R.color.sky_blue));
                    if (isReceiveData) {
                        if (PhoneUtils.isChineseSystem(mContext)) {
                            btn_start_work.setBackgroundResource(R.mipmap.btn_stop);
                        } else {
                            btn_start_work.setBackgroundResource(R.mipmap.btn_stop_e);
                        }
                    }
                    // A connect event tagged "sortFragment" updates the labels without vibrating;
                    // any other connect vibrates for 300 ms.
                    if (msg.obj != null) {
                        if (msg.obj.toString().equals("sortFragment")) {
                            return;
                        }
                    }
                    VibratorUtils.vibrate(mContext, 300);
                    break;
                case HandDisconnectDevice:
                    tv_bluetootn_state.setText(getString(R.string.offline));
                    tv_bluetootn_state.setTextColor(ContextCompat.getColor(mContext, R.color.red));
                    VibratorUtils.vibrateArraySetting(mContext, new long[]{100, 250, 100, 250, 100}, false);
                    // A disconnect during a session reports the end time to the server and shows
                    // the start image. isReceiveData and the duration clock are not changed here.
                    if (isReceiveData) {
                        doUpdateTempEndTime();
                    }
                    if (PhoneUtils.isChineseSystem(mContext)) {
                        btn_start_work.setBackgroundResource(R.mipmap.btn_stat);
                    } else {
                        btn_start_work.setBackgroundResource(R.mipmap.btn_stat_e);
                    }
                    break;
                case HandFreshLineChart:
                    initLineChart(temperatureList);
                    break;
                case HandChangeMaxTemperature:
                    tv_max_temperature.setText(msg.obj.toString());
                    break;
                case HandChangeDurationTime:
                    tv_duration.setText(msg.obj.toString());
                    break;
                case HandGetBatteryLevel:
                    horbatteryView.setPower(Integer.parseInt(msg.obj.toString()));
                    tv_battery.setText(Integer.parseInt(msg.obj.toString()) + "%");
                    // At 5% or below, the user is warned with a toast and a 500 ms vibration each
                    // time a level arrives.
                    if (Integer.parseInt(msg.obj.toString()) <= 5) {
                        MyToaskUtils.showTopToask(mContext, getString(R.string.insufficient_power_please_charge_the_equipment));
                        VibratorUtils.vibrate(mContext, 500);
                    }
                    break;
                case HandAddTempAppSuccess:
                    startServiceUploadData(mContext, msg.obj.toString().trim());
                    break;
                case HandFreshHeadPortrait:
                    updateHeadPortraitImage();
                    break;
                case HandSetDeviceCentigradeSuccessResult:
                    // Rebuilds the views in Celsius. The max label is converted only when the
                    // previous unit was Fahrenheit; for example, a label of 98.6 passes through
                    // fahrenheitToCentigrade. A repeat Celsius broadcast leaves it as it is.
                    freshdViewAfterSetTempUnit();
                    tv_temperature.setText("0.0\u2103");
                    if (lastTempUnit.equals("\u2109")) {
                        tv_max_temperature.setText(MyTextUtils.fahrenheitToCentigrade(Double.parseDouble(tv_max_temperature.getText().toString().trim())));
                    }
                    lastTempUnit = preferencesUtils.getTemperatureUnit();
                    break;
                case HandSetDeviceFahrenheitSuccessResult:
                    freshdViewAfterSetTempUnit();
                    tv_temperature.setText("0.0\u2109");
                    if (lastTempUnit.equals("\u2103")) {
                        tv_max_temperature.setText(MyTextUtils.centigradeToFahrenheit(Double.parseDouble(tv_max_temperature.getText().toString().trim())));
                    }
                    lastTempUnit = preferencesUtils.getTemperatureUnit();
                    break;
                // Closes a showing low-temperature dialog first, so only one warning is visible.
                // During the 15-minute quiet period it returns at this point, leaving any open
                // dialog up and doing nothing else.
                case HandHeightTempWarnnig:
                    if (lowTempDialog != null && lowTempDialog.isShowing()) {
                        lowTempDialog.dismiss();
                    }
                    if (isPlayingVoice) {
                        return;
                    }
                    if (preferencesUtils.getAlarmVibrationPrompt().equals("1")) {
                        VibratorUtils.vibrateArraySetting(mContext, new long[]{10, 500, 500, 500, 500, 500}, false);
                    }
                    // The sound starts here and is stopped by soundHandler 30 s later, unless a
                    // dialog sends message 0 sooner.
                    if (preferencesUtils.getAlarmPromptTone().equals("1")) {
                        soundUtils.warnningSound();
                        soundHandler.sendEmptyMessageDelayed(0, WARNNING_TIME);
                    }
                    startChangePlayTimer();
                    if (heightTempDialog != null && !heightTempDialog.isShowing()) {
                        heightTempDialog.show();
                    } else if (heightTempDialog == null) {
                        heightTempDialog = MyDialogUtils.showWarnHeightTempDialog(mContext, "A-8687-" + deviceMacTag, soundHandler);
                        heightTempDialog.show();
                    }

                    break;
                // Mirror of the high-temperature case: it closes the high-temperature dialog and
                // is subject to the same quiet period.
                case HandLowTempWarnnig:
                    if (heightTempDialog != null && heightTempDialog.isShowing()) {
                        heightTempDialog.dismiss();
                    }
                    if (isPlayingVoice) {
                        return;
                    }
                    if (preferencesUtils.getAlarmVibrationPrompt().equals("1")) {
                        VibratorUtils.vibrateArraySetting(mContext, new long[]{10, 500, 500, 500, 500, 500}, false);
                    }
                    if (preferencesUtils.getAlarmPromptTone().equals("1")) {
                        soundUtils.warnningSound();
                        soundHandler.sendEmptyMessageDelayed(0, WARNNING_TIME);
                    }
                    startChangePlayTimer();
                    if (lowTempDialog != null && !lowTempDialog.isShowing()) {
                        lowTempDialog.show();
                    } else if (lowTempDialog == null) {
                        lowTempDialog = MyDialogUtils.showWarnLowTempDialog(mContext, "A-8687-" + deviceMacTag, soundHandler);
                        lowTempDialog.show();
                    }
                    break;
                case HandShowNoticeLayout:
                    if (preferencesUtils.getEndPromptTone().equals("1")) {
                        soundUtils.finishNoticeSound();
                    }
                    if (preferencesUtils.getEndVibrationPrompt().equals("1")) {
                        VibratorUtils.vibrate(mContext, 500);
                    }
                    isShowingNoticeLayout = true;
                    showNoticeLayout(msg.obj.toString());
                    break;
                case HandHideNoticeLayout:
                    isShowingNoticeLayout = false;
                    linelayout_notice.setVisibility(View.GONE);
                    break;
                case HandRenameSuccessConnectDevice:
                    deviceName = msg.obj.toString().trim();
                    tv_bluetooth_name.setText(deviceMacTag);
                    break;
                // The dialog is created on first use and shown only if not already visible.
                // Showing is wrapped in a try, so a failure is logged and the handler keeps
                // running.
                case HandShowShutdownDialog:
                    if (remindShutdownDialog == null) {
                        remindShutdownDialog = MyDialogUtils.showRemindShutdownDialog(mContext);
                    }
                    if (remindShutdownDialog != null && !remindShutdownDialog.isShowing()) {
                        try {
                            remindShutdownDialog.show();
                        } catch (Exception e) {
                            Log.e(TAG, "handleMessage:temp--remindShutdownDialog出错：" + e.getMessage());
                        }
                    }
                    break;
                case HandCloseShutdownDialog:
                    if (remindShutdownDialog != null && remindShutdownDialog.isShowing()) {
                        remindShutdownDialog.dismiss();
                    }
                    break;
                case HandUpdateSelectedFamly:
                    FamilyDao.updateFamilyCheckByFamId(mContext, msg.obj.toString().trim());
                    break;
                case HandChangePagerIndex:
                    // Redraws the title from pageIndex and pageSize, which the receiver has just
                    // set from the broadcast extras.
                    tv_title.setText(getString(R.string.temperature)+"("+pageIndex+"/"+pageSize+")");
                    break;
            }
        }
    }

    /**
     * Shows the message in the scrolling notice bar and hides it after WARNNING_TIME, 30 s. A
     * pending auto-hide is cancelled first and a new Timer created, so each new notice gets the
     * full 30 s and is not cut short by an older one.
     */
    public void showNoticeLayout(String content) {
        if (closeNoticeTimer != null) {
            closeNoticeTimer.cancel();
            closeNoticeTimer = null;
        }
        linelayout_notice.setVisibility(View.VISIBLE);
        final ArrayList<String> infoList = new ArrayList<>();
        infoList.add(content);
        tv_mess_info.setData(infoList);
        closeNoticeTimer = new Timer();
        closeNoticeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                MyHandlerUtils.handSendStringMsg(myHandler, HandHideNoticeLayout, "");
            }
        }, WARNNING_TIME);
    }

    /**
     * Rebuilds axis labels and line data from the list, then sets the visible window. X values run
     * from 1 to n. With 45 readings, the window is 45 − 29 = 16 to 45, showing the newest 30
     * points. With 30 or fewer, the window is 0 to 30.
     */
    private void initLineChart(ArrayList<Temperature> tempHeadList) {
        initXYvalue(tempHeadList);
        setLineData(tempHeadList);
        if (tempHeadList.size() > canSeePointNumber) {
            showChartView(tempHeadList.size() - (canSeePointNumber - 1), tempHeadList.size());
        } else {
            showChartView(0, canSeePointNumber);
        }
    }

    /**
     * Enables horizontal scrolling inside the container and zooming on both axes, then applies the
     * computed window.
     */
    public void showChartView(float left, float right) {
        chart.setInteractive(true);
        chart.setZoomEnabled(true);
        chart.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);
        chart.setValueSelectionEnabled(isValueSelectionEnabled);
        chart.setZoomType(ZoomType.HORIZONTAL_AND_VERTICAL);
        resetViewport(left, right);
    }

    /**
     * Builds the axis labels. Each X label is the stored time from character index 11 onward,
     * placed at x = i + 1 to match the points in setLineData. Y labels use the database minimum
     * and maximum. For example, with min 36.0 and max 37.6, the bottom is 35.5, the step is (38.1
     * − 35.5) / 8 = 0.325, and the labels run 35.5, 35.8 … 37.8 when formatted to one decimal. The
     * top value 38.1 gets no label.
     */
    public void initXYvalue(ArrayList<Temperature> temList) {
        mAxisXValues.clear();
        for (int i = 0; i < temList.size(); i++) {
            String time = temList.get(i).getTime();
            String timeLabel = time.substring(11, time.length());
            mAxisXValues.add(new AxisValue(i + 1).setLabel(timeLabel));
        }
        mAxisYValues.clear();
        int min = 0;
        int max = 8;
        int number = max - min;
        // eight Y labels spread from (min - 0.5) towards (max + 0.5)
        float yBottom = Float.parseFloat(TemperatureDao.getMinTemperature(getActivity(), famId, devId)) - 0.5f;
        float yStep = (Float.parseFloat(TemperatureDao.getMaxTemperature(getActivity(), famId, devId)) + 0.5f - yBottom) / number;
        float yValue = yBottom;
        for (int i = 0; i < number; i++) {
            yValue = yBottom + i * yStep;
            mAxisYValues.add(new AxisValue(yValue).setLabel(fnum.format(yValue) + preferencesUtils.getTemperatureUnit()));
        }
    }

    /**
     * Sets the vertical range to the stored minimum − 0.5 and maximum + 0.5, the same range the Y
     * labels cover. The maximum viewport is set before the current one, so the horizontal window
     * chosen by the caller falls inside it.
     */
    private void resetViewport(float left, float right) {
        final Viewport v = new Viewport(chart.getMaximumViewport());
        v.bottom = Float.parseFloat(TemperatureDao.getMinTemperature(getActivity(), famId, devId)) - 0.5f;
        v.top = Float.parseFloat(TemperatureDao.getMaxTemperature(getActivity(), famId, devId)) + 0.5f;
        chart.setMaximumViewport(v);
        v.left = left;
        v.right = right;
        chart.setCurrentViewport(v);
    }

    /**
     * Makes one point per reading, at x = j + 1 with the stored temperature as y. Each label is
     * the time from index 11, an ideographic space and the value with the current unit sign. Point
     * radius 0 hides the dots, and labels appear only for a selected point. A reading that does
     * not parse as a float throws here.
     */
    private void setLineData(ArrayList<Temperature> temperatureList) {
        List<Line> lines = new ArrayList<>();
        for (int i = 0; i < numberOfLines; ++i) {
            List<PointValue> values = new ArrayList<>();
            for (int j = 0; j < temperatureList.size(); ++j) {
                String timeStr = temperatureList.get(j).getTime();
                PointValue pointValue = new PointValue(j + 1, Float.parseFloat(temperatureList.get(j).getTemp()));
                pointValue.setLabel(timeStr.substring(11, timeStr.length()) + "\u3000" + temperatureList.get(j).getTemp() + preferencesUtils.getTemperatureUnit());
                values.add(pointValue);
            }
            Line line = new Line(values);
            line.setColor(ContextCompat.getColor(mContext, R.color.linechart_color));
            line.setShape(shape);
            line.setCubic(isCubic);
            line.setFilled(isFilled);
            line.setHasLabels(hasLabels);
            line.setHasLabelsOnlyForSelected(hasLabelForSelected);
            line.setHasLines(hasLines);
            line.setHasPoints(hasPoints);
            line.setHasGradientToTransparent(hasGradientToTransparent);
            line.setFormatter(new SimpleLineChartValueFormatter(1));
            line.setPointRadius(0);
            line.setPointColor(ContextCompat.getColor(mContext, R.color.linechart_point_color));
            lines.add(line);
        }
        data = new LineChartData(lines);
        if (hasAxes) {
            Axis axisX = new Axis();
            Axis axisY = new Axis();
            axisX.setTextSize(8);
            axisX.setHasTiltedLabels(false);
            axisX.setTextColor(Color.BLACK);
            axisX.setHasLines(false);
            axisX.setMaxLabelChars(6);
            axisX.setValues(mAxisXValues);
            axisY.setTextSize(10);
            axisY.setHasTiltedLabels(false);
            axisY.setTextColor(Color.BLACK);
            axisY.setHasLines(true);
            axisY.setValues(mAxisYValues);
            data.setValueLabelBackgroundAuto(false);
            data.setValueLabelBackgroundEnabled(false);
            data.setValueLabelBackgroundColor(Color.WHITE);
            data.setValueLabelsTextColor(ContextCompat.getColor(mContext, R.color.linechart_point_color));
            data.setAxisXBottom(axisX);
            data.setAxisYLeft(axisY);
        } else {
            data.setAxisXBottom(null);
            data.setAxisYLeft(null);
        }
        // A base value of negative infinity fills nothing below the line, even if filling is
        // turned on.
        data.setBaseValue(Float.NEGATIVE_INFINITY);
        chart.setLineChartData(data);
    }

    /**
     * Registers a new session with the server. Only the device, user, family and creation time are
     * set; the other two fields are sent empty. The reply's "result" is forwarded as
     * HandAddTempAppSuccess, and startServiceUploadData decides whether it is a usable id.
     */
    private void addTempApp(Context context, String devId, String userId, String famId, String tempTimeTodegree,
                            String tempCreateTime, String tempUpdateTime) {
        GeneralHttpConnector.sendGeneralRequestBody(context, "tempCtrl/addTempApp.do",
                new FormBody.Builder()
                        .add("devId", devId)
                        .add("userId", userId)
                        .add("famId", famId)
                        .add("tempTimeTodegree", tempTimeTodegree)
                        .add("tempCreateTime", tempCreateTime)
                        .add("tempUpdateTime", tempUpdateTime)
                        .build(), new GeneralHttpCallBack() {
                    @Override
                    public void onFaile(int errorNumber) {
                        Log.e(TAG, "开始测温onFaile: " + errorNumber);
                        MyHandlerUtils.handSendStringMsg(myHandler, 3, mContext.getString(R.string.start_temp_faile) + errorNumber);
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            MyHandlerUtils.handSendStringMsg(myHandler, HandAddTempAppSuccess, jsonObject.getString("result"));
                        } catch (JSONException e) {
                            Log.e(TAG, "onSuccess:开始测温出错 " + e.getMessage());
                            MyHandlerUtils.handSendStringMsg(myHandler, 3, mContext.getString(R.string.start_temp_wrong) + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(String error) {
                        Log.e(TAG, "开始测温onError: " + error);
                        MyHandlerUtils.handSendStringMsg(myHandler, 3, mContext.getString(R.string.start_temp_error) + error);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Routes app broadcasts to this page. Device-specific actions are ignored unless their MAC
     * extra equals deviceMacTag. The family and unit actions apply to every page, and so do the
     * paging actions.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }
            String action = intent.getAction();
            if (action.equals("com.dalvonor.healthy.changeTemperatureNumber")) {
                if (!deviceMacTag.equals(intent.getStringExtra("deviceMacTag"))) {
                    return;
                }
                String tempeartureStr = intent.getStringExtra("temperature");
                // Display-only reading: the text gets the current unit sign. Nothing is stored or
                // checked against alarms here.
                if ("\u2103".equals(preferencesUtils.getTemperatureUnit())) {
                    MyHandlerUtils.handSendStringMsg(myHandler, HandChangeTemperatureText, tempeartureStr + "\u2103");
                } else {
                    MyHandlerUtils.handSendStringMsg(myHandler, HandChangeTemperatureText, tempeartureStr + "\u2109");
                }
            } else if (action.equals("com.dalvonor.healthy.SendOrReceiverTempture")) {
                // Returns when the MAC extra is empty or belongs to another device. A missing
                // extra would throw on isEmpty.
                if (intent.getStringExtra("deviceMacTag").isEmpty() || !intent.getStringExtra("deviceMacTag").equals(deviceMacTag)) {
                    return;
                }
                // every 60 readings, ask the device for its battery level
                countTimes++;
                if (countTimes == 60) {
                    countTimes = 0;
                    try {
                        // The write uses the service and write UUIDs from the last connect-success
                        // broadcast; before any connect, both are still empty strings.
                        BluetoothUtils.writeDeciveOrder(mContext, BluetoothUtils.getBleDeviceByMac(deviceMacTag), serviceUUID, writeUUID, MyTextUtils.hexToBytes("A303A6"));
                    } catch (Exception e) {
                        Log.e(TAG, deviceMacTag + "--onReceive:获取电量出错" + e.getMessage());
                    }
                }
                if (!isReceiveData) {
                    return;
                }
                // Reading pipeline: device compensation, rebroadcast, per-device user offset,
                // storage, repeat counting, alarm check and UI refresh, in that order.
                String dataStr = intent.getStringExtra("temperature").trim();
                String resultValue = "" + compensateUtil.getTemperature(Double.valueOf(dataStr));
                // The rebroadcast value includes compensateUtil's adjustment but not the user
                // offset added below.
                BroadcastUtil.sendBrocastPutValue(mContext, "SendOrReceiverTemper", "deviceMacTag", intent.getStringExtra("deviceMacTag"), "temper", resultValue);
                String compensationTemperature = preferencesUtils.getCompensationTemperature(deviceMacTag);
                if (!TextUtils.isEmpty(compensationTemperature)) {
                    // BigDecimal adds the decimal strings exactly. For example, "36.8" plus "0.3"
                    // gives "37.1", with none of the rounding error that float addition can add.
                    resultValue = new BigDecimal(resultValue).add(new BigDecimal(compensationTemperature)).toString();
                }
                detectionTime = MyDateUtils.getDateTimeNow(null);
                // Readings shown in Fahrenheit are converted and stored in Celsius; readings in
                // Celsius are stored as they are.
                if ("\u2109".equals(preferencesUtils.getTemperatureUnit())) {
                    TemperatureDao.insertTemperature(mContext, famId, devId, detectionTime, MyTextUtils.fahrenheitToCentigrade(Double.parseDouble(resultValue)));
                } else {
                    TemperatureDao.insertTemperature(mContext, famId, devId, detectionTime, resultValue);
                }

                // The whole session is reloaded from the database on every reading, so the chart
                // always matches what is stored.
                temperatureList.clear();
                temperatureList.addAll(TemperatureDao.getAllTemperatureDatas(mContext, famId, devId));
                // Three equal readings in a row raise valiaitySameCount to 2, which saves one
                // validity record (only with a server session) and resets the count. The saved
                // value is converted to Celsius if the current unit is Fahrenheit.
                if (lastTemperatureValue.equals(resultValue)) {
                    valiaitySameCount++;
                    if (valiaitySameCount >= 2) {
                        if (tempId != null && !tempId.isEmpty()) {
                            valiaityTemperatureValue = resultValue;
                            if ("\u2109".equals(preferencesUtils.getTemperatureUnit())) {
                                valiaityTemperatureValue = MyTextUtils.fahrenheitToCentigrade(Double.parseDouble(resultValue));
                            }
                            ValidityTemperatureDao.insertValidityTemperature(mContext, tempId, famId, detectionTime, valiaityTemperatureValue, tempCreateTime, tempUpdateTime);
                        }
                        valiaitySameCount = 0;
                    }
                    stableTempCount++;
                } else {
                    valiaitySameCount = 0;
                    stableTempCount = 0;
                }
                lastTemperatureValue = resultValue;
                Log.e("tempdebug", "stableTempCount = " + stableTempCount + "---温度值：" + lastTemperatureValue + "---高温值：" + preferencesUtils.getHeightWarnTemp() + "---低温值：" + preferencesUtils.getLowWarnTemp());
                // Alarms compare the value in the current unit against the thresholds in
                // preferences. After 9 consecutive repeats, that is 10 equal readings, alarms stop
                // until the value changes.
                if (stableTempCount < 9) {
                    if (Float.parseFloat(lastTemperatureValue) > Float.parseFloat(preferencesUtils.getHeightWarnTemp())) {
                        MyHandlerUtils.handSendStringMsg(myHandler, HandHeightTempWarnnig, "");
                    } else if (Float.parseFloat(lastTemperatureValue) < Float.parseFloat(preferencesUtils.getLowWarnTemp())) {
                        MyHandlerUtils.handSendStringMsg(myHandler, HandLowTempWarnnig, "");
                    }
                }

                // These three messages post the same reading's results: the dashboard angle, a
                // chart rebuild from temperatureList and the database maximum for the max label.
                MyHandlerUtils.handSendStringMsg(myHandler, HandRotateDashboardView, resultValue);
                MyHandlerUtils.handSendStringMsg(myHandler, HandFreshLineChart, "");
                MyHandlerUtils.handSendStringMsg(myHandler, HandChangeMaxTemperature, TemperatureDao.getMaxTemperature(getActivity(), famId, devId));
            } else if (action.equals("com.dalvonor.healthy.ConnectSuccessBroadcast")) {
                if (!deviceMacTag.equals(intent.getStringExtra("deviceMac"))) {
                    return;
                }
                // Keeps the UUIDs from the connect event; the battery query above needs them to
                // write to the device.
                deviceMac = intent.getStringExtra("deviceMac");
                deviceName = intent.getStringExtra("deviceName");
                if (deviceName == null) {
                    deviceName = "";
                }
                serviceUUID = intent.getStringExtra("serviceUUID");
                notifyUUID = intent.getStringExtra("notifyUUID");
                writeUUID = intent.getStringExtra("writeUUID");
                myBluetoothDevice = BluetoothDevicesDao.findDeviceByDeviceMac(mContext, deviceMac);
                if (deviceMac.equals(deviceMacTag)) {
                    MyHandlerUtils.handSendStringMsg(myHandler, HandConnectDevice, intent.getStringExtra("sortFragment"));
                }
                // Code 1 closes the loading dialog whether or not the connect event was tagged for
                // sorting.
                MyHandlerUtils.handSendStringMsg(myHandler, 1, "");
            } else if (action.equals("com.dalvonor.healthy.ConnectFailBroadcast")) {
                if (deviceMacTag.equals(intent.getStringExtra("deviceMacTag"))) {
                    MyHandlerUtils.handSendStringMsg(myHandler, 1, "");
                }
            } else if (action.equals("com.dalvonor.healthy.DisConnectDeviceBroadcast")) {
                if (deviceMacTag.equals(intent.getStringExtra("deviceMacTag"))) {
                    // A disconnect resets compensation in the same way as stopping a session. The
                    // value carried with the message depends on the current unit.
                    compensateUtil.setFirstTime(-2L);
                    if ("\u2103".equals(preferencesUtils.getTemperatureUnit())) {
                        MyHandlerUtils.handSendStringMsg(myHandler, HandDisconnectDevice, "34.0");
                    } else {
                        MyHandlerUtils.handSendStringMsg(myHandler, HandDisconnectDevice, "93.2");
                    }
                }
            } else if (action.equals("com.dalvonor.healthy.GetDeviceBatteryLevelBroadcast")) {
                if (deviceMacTag.equals(intent.getStringExtra("deviceMacTag"))) {
                    MyHandlerUtils.handSendStringMsg(myHandler, HandGetBatteryLevel, intent.getStringExtra("batteryLevel"));
                }
            } else if (action.equals("com.dalvonor.healthy.DownloadFamilyFinishBroadcast")) {
                // A family download or deletion can change which member is bound to this device,
                // so the avatar is looked up again.
                MyHandlerUtils.handSendStringMsg(myHandler, HandFreshHeadPortrait, "");
            } else if (action.equals("com.dalvonor.healthy.DeleteFamilySuccessBroadcast")) {
                MyHandlerUtils.handSendStringMsg(myHandler, HandFreshHeadPortrait, "");
            } else if (action.equals("com.dalvonor.healthy.SetDeviceCentigradeSuccessBroadcast")) {
                MyHandlerUtils.handSendStringMsg(myHandler, HandSetDeviceCentigradeSuccessResult, "");
            } else if (action.equals("com.dalvonor.healthy.SetDeviceFahrenheitSuccessBroadcast")) {
                MyHandlerUtils.handSendStringMsg(myHandler, HandSetDeviceFahrenheitSuccessResult, "");
            } else if (action.equals("com.dalvonor.healthy.RenameConnectDeviceSuccessBroadcast")) {
                if (deviceMacTag.equals(intent.getStringExtra("deviceMacTag"))) {
                    MyHandlerUtils.handSendStringMsg(myHandler, HandRenameSuccessConnectDevice, intent.getStringExtra("newDeviceName"));
                }
            } else if (action.equals("com.dalvonor.healthy.ShowRemindShutdownDialogBrocast")) {
                if (deviceMacTag.equals(intent.getStringExtra("deviceMacTag"))) {
                    MyHandlerUtils.handSendStringMsg(myHandler, HandShowShutdownDialog, intent.getStringExtra("temperrature"));
                }
            } else if (action.equals("com.dalvonor.healthy.SendAutoShutdownOrderSuccessBrocast")) {
                if (deviceMacTag.equals(intent.getStringExtra("deviceMacTag"))) {
                    MyHandlerUtils.handSendStringMsg(myHandler, HandCloseShutdownDialog, "");
                }
            }else if(action.equals("com.dalvonor.healthy.ChangePagerIndexBroadcast")||action.equals("com.dalvonor.healthy.InsertDeviceDbBroadcast")){
                Log.e("tempdebug", "我的广播onReceive: action="+action);
                pageSize = intent.getStringExtra("pageSize");
                pageIndex = intent.getStringExtra("pageIndex");
                Log.e("tempdebug", "pageSize = "+pageSize+"---pageIndex = "+pageIndex);
                MyHandlerUtils.handSendStringMsg(myHandler, HandChangePagerIndex, "");
            }
        }
    }

    /**
     * Reloads the session from the database and rebuilds the chart, dashboard scale and unit
     * label, so they all show the newly selected unit.
     */
    private void freshdViewAfterSetTempUnit() {
        temperatureList.clear();
        temperatureList.addAll(TemperatureDao.getAllTemperatureDatas(mContext, famId, devId));
        initLineChart(temperatureList);
        dashboardView.initView();
        dashboardView.postInvalidate();
        tv_max_temperature_str2.setText(preferencesUtils.getTemperatureUnit());
    }

    /**
     * Treats a numeric server reply as the session id. It stores the id in the field and in
     * preferences and starts UploadTemperatureService with the id and the current famId. Any other
     * reply clears tempId, so end-time reporting and validity records are skipped for this
     * session.
     */
    public void startServiceUploadData(Context context, String tempId) {
        if (MyTextUtils.isNumeric(tempId)) {
            this.tempId = tempId;
            preferencesUtils.setTempId(this.tempId);
            Intent intent = new Intent(context, UploadTemperatureService.class);
            intent.putExtra("tempId", this.tempId);
            intent.putExtra("famId", famId);
            ServiceUtil.startService(getActivity(), intent);
        } else {
            this.tempId = "";
        }
    }

    /**
     * Subscribes to the fifteen actions handled in MyBroadcastReceiver. This is called once, when
     * the view is first built, and undone in onDestroy.
     */
    private void registerReceiver() {
        receiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalvonor.healthy.SendOrReceiverTempture");
        filter.addAction("com.dalvonor.healthy.changeTemperatureNumber");
        filter.addAction("com.dalvonor.healthy.ConnectFailBroadcast");
        filter.addAction("com.dalvonor.healthy.ConnectSuccessBroadcast");
        filter.addAction("com.dalvonor.healthy.DisConnectDeviceBroadcast");
        filter.addAction("com.dalvonor.healthy.GetDeviceBatteryLevelBroadcast");
        filter.addAction("com.dalvonor.healthy.DownloadFamilyFinishBroadcast");
        filter.addAction("com.dalvonor.healthy.DeleteFamilySuccessBroadcast");
        filter.addAction("com.dalvonor.healthy.SetDeviceCentigradeSuccessBroadcast");
        filter.addAction("com.dalvonor.healthy.SetDeviceFahrenheitSuccessBroadcast");
        filter.addAction("com.dalvonor.healthy.RenameConnectDeviceSuccessBroadcast");
        filter.addAction("com.dalvonor.healthy.ChangePagerIndexBroadcast");
        filter.addAction("com.dalvonor.healthy.InsertDeviceDbBroadcast");
        filter.addAction("com.dalvonor.healthy.ShowRemindShutdownDialogBrocast");
        filter.addAction("com.dalvonor.healthy.SendAutoShutdownOrderSuccessBrocast");
        BroadcastUtil.registerAppReceiver(getActivity(), receiver, filter);
    }

    /**
     * Does nothing if registration never happened, and so avoids unregistering a receiver that was
     * never registered.
     */
    private void unRegisterReceiver() {
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    private void initEvent() {

    }

    /**
     * Title denominator, the number of stored devices. initView sets it from the database, and the
     * paging broadcasts set it from their extras.
     */
    private String pageSize = "1";

    /**
     * 1-based position of this page among the devices, shown as the title numerator. It is "0"
     * when no devices are stored.
     */
    private String pageIndex = "1";

}
