/*
 * Scans for Bluetooth LE devices whose name contains "T3", lists them sorted, and starts
 * BluetoothMonitorService to connect to the one the user taps. Control runs from onCreate (BLE
 * support and enabled checks) or the search button through doStartSearch, checkPermissions and
 * onPermissionGranted (location permission and GPS) into startScan. Scan callbacks, the 10-second
 * timer and connect broadcasts never touch views directly; they post codes to MyHandler, which
 * updates the list, label and animations. tempList gathers the current scan's matches, devicesList
 * is the adapter's copy of them, and isStartAnim blocks a second search until the timer clears it.
 */
package com.dalvonor.healthy.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.Service.AutoReConnectService;
import com.dalvonor.healthy.Service.BluetoothMonitorService;
import com.dalvonor.healthy.adapter.SearchBluetoothListViewAdapter;
import com.dalvonor.healthy.blebluetooth.BluetoothUtils;
import com.dalvonor.healthy.blebluetooth.MyBluetoothDevice;
import com.dalvonor.healthy.db.BluetoothDevicesDao;
import com.dalvonor.healthy.utils.MyHandlerUtils;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.utils.ServiceUtil;
import com.dalvonor.healthy.utils.SortBleDeviceComparator;
import com.dalvonor.healthy.views.MySomeDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own click listener for the back, help and search views, and receives the runtime
 * permission result for the location request.
 */
@TargetApi(18)
public class SearchBluetoothActivity extends AppCompatActivity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private Context mContext;

    private BluetoothUtils bluetoothUtils;

    /**
     * Created in onCreate on the main thread, so every message code below is handled on the UI
     * thread even when sent from the Timer thread.
     */
    private MyHandler myHandler;
    /**
     * Codes for MyHandler: 1 refreshes and ends the search state, 2 only copies tempList into the
     * shown list, 3 closes the screen, 4 stops animations, 5 closes the loading dialog.
     */
    private final int HandFreshListView = 1;
    private final int HandFreshListViewOnly = 2;
    private final int HandConnectDeviceSuccess = 3;
    private final int HandStopAnim = 4;
    private final int HandDimissLoadingDialog = 5;


    private ImageView iv_back;  //返回
    private ImageView iv_search_bluetooth0;
    private ImageView iv_search_bluetooth2;
    private ImageView iv_search_bluetooth3;
    private TextView tv_connect_state;  //连接状态
    private TextView tv_help;   //帮助文档


    private TextView tv_search;
    private TextView tv_no_devices;
    private ListView listview_search_bluetooth; //显示搜索到的设备列表
    private SearchBluetoothListViewAdapter searchAdapter;
    private FrameLayout framlayout_btn_search;  //搜索按钮

    /**
     * tempList is cleared at each scan start and filled by onScanning; devicesList is the list the
     * adapter was built with, so it is changed in place and never reassigned.
     */
    private List<BleDevice> tempList;
    private List<BleDevice> devicesList;

    private Animation searchTextAnim;   //搜索按钮文字动画
    private Animation  btn_yaunAnim0;     //扫描按钮动画
    private Animation btn_yaunAnim2;
    private Animation btn_yaunAnim3;



    /**
     * Set in startScan and cleared only by the timer in stopAnimTimer; while true, doStartSearch
     * ignores presses.
     */
    private boolean isStartAnim = false;
    /**
     * The device from the last list tap.
     */
    private BleDevice bleDevice;
    private MySearchBroadcastReceiver searchBroadcastReceiver;

    private AlertDialog loadingDialog;
    /**
     * Holds the Timer of the latest scan so onDestroy can cancel it.
     */
    private Timer timer;

    /**
     * Keep these distinct from Open_Bluetooth (10), used for the Bluetooth-enable request, since
     * onActivityResult tells the requests apart by code.
     */
    private static final int REQUEST_CODE_OPEN_GPS = 1;   //打开设备位置服务
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 2;//特殊权限访问GPS

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_bluetooth);
        getSupportActionBar().hide();
        mContext = this;
        myHandler = new MyHandler();
        bluetoothUtils = new BluetoothUtils(mContext);


        initView();
        //注册广播
        registerReceiver();
        searchTextAnim = AnimationUtils.loadAnimation(mContext, R.anim.search_btn_tv);    //搜索按钮文字动画
        btn_yaunAnim0 = AnimationUtils.loadAnimation(mContext, R.anim.search_btn_yuan0);
        btn_yaunAnim2 = AnimationUtils.loadAnimation(mContext, R.anim.search_btn_yuan2);
        // A linear interpolator makes these two circle animations run at an even rate.
        btn_yaunAnim2.setInterpolator(new LinearInterpolator());
        btn_yaunAnim3 = AnimationUtils.loadAnimation(mContext, R.anim.search_btn_yuan3);
        btn_yaunAnim3.setInterpolator(new LinearInterpolator());


        // Without BLE support only a toast is shown; no scan is started and the screen stays open.
        if (!BleManager.getInstance().isSupportBle()) {
            MyToaskUtils.showCenterToask(mContext, getString(R.string.sorry_your_phone_not_support_ble_bluetooth));
            return;
        }
        // When Bluetooth is off the system enable request is shown; onActivityResult starts the
        // search unless the user cancelled it.
        if (!BleManager.getInstance().isBlueEnable()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, BluetoothUtils.Open_Bluetooth); //请求开启蓝牙
        } else {
            doStartSearch();    //开启扫描设备
        }
    }

    /**
     * 初始化界面控件
     */
    public void initView() {
        iv_back = findViewById(R.id.iv_back);   //返回
        iv_search_bluetooth0 = findViewById(R.id.iv_search_bluetooth0);
        iv_search_bluetooth2 = findViewById(R.id.iv_search_bluetooth2);
        iv_search_bluetooth3 = findViewById(R.id.iv_search_bluetooth3);
        tv_connect_state = findViewById(R.id.tv_connect_state);
        tv_help = findViewById(R.id.tv_help);

        listview_search_bluetooth = findViewById(R.id.listview_search_bluetooth);   //显示搜索到的设备列表
        tv_search = findViewById(R.id.tv_search);

        tv_no_devices = findViewById(R.id.tv_no_devices);

        framlayout_btn_search = findViewById(R.id.framlayout_btn_search);  //搜索按钮

        iv_back.setOnClickListener(this);
        tv_help.setOnClickListener(this);
        framlayout_btn_search.setOnClickListener(this);

        tempList = new ArrayList<>();   //用于临时保存扫描到的蓝牙设备
        devicesList = new ArrayList<>();   //用于保存扫描到的蓝牙设备

        searchAdapter = new SearchBluetoothListViewAdapter(this, devicesList);   //显示界面的列表适配器
        listview_search_bluetooth.setAdapter(searchAdapter);  //绑定适配器
        listview_search_bluetooth.setOnItemClickListener(new DeviceListItemClick());    //列表点击事件
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_help:
                Intent intent = new Intent(mContext, SearchHelpActivity.class);
                startActivity(intent);
                break;
            // Goes through doStartSearch, so a press during a running search does nothing.
            case R.id.framlayout_btn_search:
                doStartSearch();
                break;
            default:
                break;
        }
    }

    /**
     * 10S后停止动画
     */
    public void stopAnimTimer() {
        // A new Timer is made for each scan and fires once after 10 s; its task runs off the UI
        // thread, so it only clears the flag and posts HandFreshListView for the handler to apply.
        timer = new Timer();
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    isStartAnim = false;
                    MyHandlerUtils.handSendStringMsg(myHandler, HandFreshListView, "");
                }
            }, 10 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 检查权限
     */
    private void checkPermissions() {

        // Only fine location is checked: if granted, the flow goes straight on through
        // onPermissionGranted; if denied, it is requested and the answer arrives in
        // onRequestPermissionsResult.
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            int result = ContextCompat.checkSelfPermission(this, permission);
            if (result == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(permission);
            } else {
                deniedPermissions.add(permission);
            }
        }
        // Nothing is requested when every permission is already granted.
        if (!deniedPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, deniedPermissions.toArray(new String[deniedPermissions.size()]), REQUEST_CODE_PERMISSION_LOCATION);
        }
    }

    private void onPermissionGranted(String permission) {
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                // On API 23+ with the GPS provider off, a dialog that can't be dismissed by back
                // forces a choice: cancel closes this screen, the other button opens location
                // settings and returns through onActivityResult with REQUEST_CODE_OPEN_GPS.
                if (Build.VERSION.SDK_INT >= 23 && !checkGPSIsOpen()) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notifyTitle)
                            .setMessage(R.string.gpsNotifyMsg)
                            .setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                            .setPositiveButton(R.string.go_to_setting,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            startActivityForResult(intent, REQUEST_CODE_OPEN_GPS);
                                        }
                                    })

                            .setCancelable(false)
                            .show();
                } else {
                    // Passes 10 * 1000 to setScanRule, the same span as stopAnimTimer's delay;
                    // onDestroy passes 5 * 1000 when the screen closes.
                    BluetoothUtils.setScanRule(10 * 1000);
                    startScan();
                }
                break;
        }
    }

    /**
     * Reports false when the location service is not available, which keeps the GPS dialog
     * showing.
     */
    private boolean checkGPSIsOpen() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from location settings the GPS state is checked again; if it is still off nothing
        // happens and the user must press search again.
        if (requestCode == REQUEST_CODE_OPEN_GPS) {
            if (checkGPSIsOpen()) {
                BluetoothUtils.setScanRule(10 * 1000);
                startScan();
            }
        } else {
            // Any result other than cancelled from the Bluetooth enable request restarts the
            // permission and GPS flow.
            if (requestCode == BluetoothUtils.Open_Bluetooth && resultCode != RESULT_CANCELED) {
                doStartSearch();
            }

        }
    }

    /**
     * 开始搜索
     */
    private void doStartSearch() {
        if (!isStartAnim) {
            checkPermissions();
        }
    }

    /**
     * 开始扫描设备
     */
    public void startScan() {
        // The flag and animation start before anything else, so repeat presses are blocked from
        // here on; any running scan is cancelled before the new one, and a failure there is only
        // logged.
        isStartAnim = true;
        startSearchBtnAnim(); //开始扫描后开始动画
        stopAnimTimer();    //开启计时，10S后动画自动停止
        tv_connect_state.setText(R.string.searching_for_temperature_stickers_please_wait);

        tv_no_devices.setVisibility(View.GONE);
        // Only tempList is cleared: devicesList keeps the previous results on screen until the
        // first match of this scan replaces them, and stays as it was if nothing matches.
        tempList.clear();
        try {   //先取消扫描
            BleManager.getInstance().cancelScan();
        } catch (Exception e) {
            Log.e("main", "startScan: 取消扫描出错===" + e.getMessage());
        }

        BleManager.getInstance().scan(new BleScanCallback() {

            @Override
            public void onScanStarted(boolean success) {

            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);

            }

            @Override
            public void onScanning(BleDevice bleDevice) {   //添加到临时列表
                // Keeps only devices with a non-empty name containing "T3"; a nameless device or
                // one named "AB" is skipped. After each match the whole tempList is sorted again
                // and the handler copies it into the shown list.
                if (!TextUtils.isEmpty(bleDevice.getName()) && bleDevice.getName().indexOf("T3") != -1) {    //符合过滤条件，添加到临时搜索列表
                    tempList.add(bleDevice);
                    Collections.sort(tempList, new SortBleDeviceComparator());  //把扫描到的列表排序
                    MyHandlerUtils.handSendStringMsg(myHandler, HandFreshListViewOnly, "");   //只更新列表
                }

            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                // Posts the same code as the timer, so whichever fires first stops the animation;
                // isStartAnim itself is reset only by the timer.
                MyHandlerUtils.handSendStringMsg(myHandler, HandFreshListView, "");   //更新列表的同时停止 搜索按钮的动画效果
            }
        });

    }

    /**
     * The clicked position indexes devicesList, the list the adapter shows.
     */
    class DeviceListItemClick implements AdapterView.OnItemClickListener {
        /*列表点击
         * 判断是否已经绑定
         * 没有绑定则传入扫描到的 name
         * 有绑定则传入数据库保存的 name
         * 都传入扫描到的 mac地址
         * */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            bleDevice = devicesList.get(position);
            // Looks for a device already stored under this MAC; the name passed on comes from that
            // record if found, otherwise from the scan.
            MyBluetoothDevice myBluetoothDevice = BluetoothDevicesDao.findDeviceByDeviceMac(mContext, bleDevice.getMac());
            if (myBluetoothDevice == null) {
                startServiceConnectDevice(mContext, bleDevice.getName(), bleDevice.getMac(), "search");
            } else {
                startServiceConnectDevice(mContext, myBluetoothDevice.getDeviceName(), bleDevice.getMac(), "search");
            }
        }
    }


    /**
     * 开始动画
     */
    public void startSearchBtnAnim() {
        // The button text animation starts at once; the three circle images get theirs through
        // setAnimation.
        tv_search.startAnimation(searchTextAnim);
        iv_search_bluetooth0.setAnimation(btn_yaunAnim0);
        iv_search_bluetooth2.setAnimation(btn_yaunAnim2);
        iv_search_bluetooth3.setAnimation(btn_yaunAnim3);
    }


    /**
     * Run by the handler when a search ends, whether by scan finish or by timer.
     */
    public void stopSearchBtnAnim() {
        timer = null;
        tv_search.clearAnimation();
        iv_search_bluetooth0.clearAnimation();
        iv_search_bluetooth2.clearAnimation();
        iv_search_bluetooth3.clearAnimation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A permission granted in the system dialog goes on as an already granted one does.
        if (requestCode == REQUEST_CODE_PERMISSION_LOCATION) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted(permissions[i]);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Closes a showing loading dialog when the screen leaves the foreground.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onPause();
    }

    /**
     * 开启服务连接外来传入的设备
     * deviceName 设备名
     * deviceMac  设备mac地址
     * from  连接来源
     */
    public void startServiceConnectDevice(Context mContext, String deviceName, String deviceMac, String from) {

        // A failure to build or show the loading dialog is only logged; the service is still
        // started.
        try {
            loadingDialog = MySomeDialog.createLoadingDialog(mContext, getString(R.string.please_wait_connecting) + "···", true, false);
            loadingDialog.show();
        } catch (Exception e) {
            Log.e("main", "SearchBluetoothActivity--startServiceConnectDevice: " + e.getMessage());
        }
        Log.i("kjl", "startServiceConnectDevice:开始连接---" + deviceMac);
        Intent msgIntent = new Intent(mContext, BluetoothMonitorService.class);
        //传入设备
        msgIntent.putExtra("from", from);
        msgIntent.putExtra("deviceMac", deviceMac);
        ServiceUtil.startService(this, msgIntent);
    }

    /**
     * 注册广播接收器
     */
    private void registerReceiver() {
        // The two actions drive the connect outcome: success closes this screen through the
        // handler, failure only closes the loading dialog so another device can be picked.
        searchBroadcastReceiver = new MySearchBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dalvonor.healthy.ConnectSuccessBroadcast");
        intentFilter.addAction("com.dalvonor.healthy.ConnectFailBroadcast");
        registerReceiver(searchBroadcastReceiver, intentFilter);
    }

    /**
     * Applies every UI change requested by the timer, the scan callbacks and the broadcast
     * receiver.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HandFreshListView:
                    searchAdapter.notifyDataSetChanged();
                    stopSearchBtnAnim();    //停止按钮动画
                    tv_connect_state.setText(R.string.click_the_button_to_start_search);
                    // Shows the no-devices label when the search ends with an empty list, hides it
                    // otherwise.
                    if (devicesList.size() == 0) {
                        tv_no_devices.setVisibility(View.VISIBLE);
                    } else {
                        tv_no_devices.setVisibility(View.GONE);
                    }

                    break;
                case HandFreshListViewOnly:
                    // Copies tempList into the adapter's own list instead of replacing it, since
                    // the adapter keeps a reference to devicesList.
                    devicesList.clear();
                    devicesList.addAll(tempList);
                    searchAdapter.notifyDataSetChanged();
                    break;
                case HandConnectDeviceSuccess:
                    finish();
                    break;
                case HandStopAnim:
                    stopSearchBtnAnim();
                    break;
                case HandDimissLoadingDialog:   //等待信息关闭
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private class MySearchBroadcastReceiver extends BroadcastReceiver {
        public MySearchBroadcastReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The filter registers only these two actions, so any intent here has one of them.
            if (action.equals("com.dalvonor.healthy.ConnectSuccessBroadcast")) {     //连接成功
                MyHandlerUtils.handSendStringMsg(myHandler, HandConnectDeviceSuccess, "");
            } else if (action.equals("com.dalvonor.healthy.ConnectFailBroadcast")) {   //连接失败
                MyHandlerUtils.handSendStringMsg(myHandler, HandDimissLoadingDialog, "");
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a pending scan timer, passes 5 * 1000 back to setScanRule, clears
        // AutoReConnectService.isScanning and unregisters the receiver registered in onCreate.
        super.onDestroy();
        // A scan's timer still pending would post to this screen after it is gone.
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        BluetoothUtils.setScanRule(5 * 1000);
        AutoReConnectService.isScanning=false;
        unregisterReceiver(searchBroadcastReceiver);
    }
}
