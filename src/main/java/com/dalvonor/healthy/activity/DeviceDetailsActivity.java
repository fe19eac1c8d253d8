/*
 * Shows the Bluetooth devices stored in the local device table and lets the user connect,
 * disconnect, rename or delete one through a bottom popup menu, or add one by QR scan or by
 * search. HTTP callbacks and broadcasts only log and post numbered messages to MyHandler, which
 * dismisses the shared loading dialog, parses the server device list into the table, refreshes the
 * list view and applies local deletes and renames. The last tapped device is kept in the devId,
 * deviceName and deviceMac fields, and later handler cases act on those fields rather than on
 * method arguments. Connecting and disconnecting are handed to BluetoothMonitorService, whose
 * result broadcasts come back through MyDeviceListBroadcastReceiver.
 */
package com.dalvonor.healthy.activity;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.Service.BluetoothMonitorService;
import com.dalvonor.healthy.adapter.DetailBluetoothListViewAdapter;
import com.dalvonor.healthy.blebluetooth.BluetoothUtils;
import com.dalvonor.healthy.blebluetooth.MyBluetoothDevice;
import com.dalvonor.healthy.db.BluetoothDevicesDao;
import com.dalvonor.healthy.https.GeneralHttpCallBack;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.qrcode2.CaptureActivity2;
import com.dalvonor.healthy.utils.BroadcastUtil;
import com.dalvonor.healthy.utils.MyHandlerUtils;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.utils.NetManagerUtils;
import com.dalvonor.healthy.utils.PhoneUtils;
import com.dalvonor.healthy.utils.ServiceUtil;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.utils.SomeUtil;
import com.dalvonor.healthy.views.MySomeDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device list screen; it turns automatic reconnecting off for as long as it exists and turns it
 * back on in onDestroy.
 */
public class DeviceDetailsActivity extends AppCompatActivity implements View.OnClickListener {
    private Context mContext;
    private ImageView iv_back;
    private TextView tv_title, tv_add_bluetooth;
    private ListView listview_bluetooth_devices;
    private DetailBluetoothListViewAdapter detailAdapter;
    /**
     * Rows behind the adapter; created in initView from the DAO, then refilled in place by
     * freshListView rather than replaced.
     */
    private ArrayList<MyBluetoothDevice> list;

    private List<MyBluetoothDevice> connectList, noConnectList;
    /**
     * Created in onCreate on the main thread, so handleMessage runs there whatever thread an HTTP
     * callback or sender uses.
     */
    private MyHandler myHandler;
    private SharedPreferencesUtils preferencesUtils;
    /**
     * One shared slot for whichever loading dialog was shown last; each request overwrites it, and
     * handler code 1 dismisses whatever it holds at that moment.
     */
    private AlertDialog loadingDialog;
    /**
     * popupWindow is the device menu and also serves as the guard against opening it twice;
     * scanOrSearchPopupWindow is the title drop-down.
     */
    private PopupWindow popupWindow, scanOrSearchPopupWindow;
    /**
     * Set by DeviceListViewItemClick; the Open_Bluetooth result, the delete case and the rename
     * case all read these instead of their own parameters.
     */
    private String devId, deviceName, deviceMac;

    /**
     * Last alpha passed to backgroundAlpha; 0.5 while the device menu is open, 1.0 after it
     * closes.
     */
    private float alpha = 0.5f;
    /**
     * Handler codes 1 to 4 are used as bare literals in MyHandler, so HandFreshListView,
     * HandDeleteDeviceList and HandChangeBackgroudAlpha must stay clear of 1 to 4. Request codes
     * are a separate channel, and Open_Bluetooth (10) is used for the enable-Bluetooth request, so 6, 7
     * and 8 must not become 10.
     */
    private final int HandFreshListView = 5, HandDeleteDeviceList = 6, HandChangeBackgroudAlpha = 7,GoToSearchRequestCode=6,GoToSearchRequestCode2=7
    ,GoToCameraScanRequestCode=8;
    /**
     * Registered in onCreate and unregistered in onDestroy, so the two calls must stay paired.
     */
    private MyDeviceListBroadcastReceiver deviceListBroadcastReceiver;

    /**
     * The order matters: the handler and lists exist before registerReceiver, because onReceive
     * posts to myHandler, and initView runs before freshListView, because freshListView uses list
     * and detailAdapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_devices_layout);
        mContext = this;
        myHandler = new MyHandler();
        preferencesUtils = new SharedPreferencesUtils(mContext);
        connectList = new ArrayList<>();
        noConnectList = new ArrayList<>();
        getSupportActionBar().hide();  //隐藏顶部Actionbar
        // Asks the adapter to power on Bluetooth up front; item clicks still check isBlueEnable in
        // case it is off.
        BleManager.getInstance().enableBluetooth();
        // Reset to true in onDestroy, so auto reconnect stays off only while this screen is alive.
        BluetoothUtils.setIsCanAutoReConnect(false);//设置状态不能自动重新连接
        registerReceiver();
        initView();
        // Loads from the local table only; server data is fetched later, when a search activity
        // returns.
        freshListView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Chooses between a server reload and a local refresh: with network and a user id it fetches
     * from the server, with network and no user id it just refreshes from the table, and without
     * network it only shows a toast and leaves the list as it was.
     */
    private void getDeviceDataes() {
        Log.e("appdebug", "1--->");
        if (NetManagerUtils.isNetworkAvalible(mContext)) {
            Log.e("appdebug", "2--->");
            if (!preferencesUtils.getUserId().isEmpty()) {
                Log.e("appdebug", "3--->");
                doSelDevice(mContext, preferencesUtils.getUserId());
            } else {
                Log.e("appdebug", "4--->");
                // Handler code 5 (HandFreshListView) rereads the table, so users who are not
                // logged in see only locally stored devices.
                MyHandlerUtils.handSendStringMsg(myHandler, HandFreshListView, "");
            }
        } else {
            MyToaskUtils.showTopToask(mContext, getString(R.string.network_is_not_available));
        }
    }

    /**
     * Clears and refills the same list object given to the adapter in initView, then tells the
     * adapter to redraw.
     */
    public void freshListView() {
        list.clear();
        list.addAll(BluetoothDevicesDao.getAllDevices(mContext));
        detailAdapter.notifyDataSetChanged();
        detailAdapter.notifyDataSetChanged();
    }

    public void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_add_bluetooth = (TextView) findViewById(R.id.tv_add_bluetooth);
        listview_bluetooth_devices = (ListView) findViewById(R.id.listview_bluetooth_devices);
        iv_back.setOnClickListener(this);
        tv_title.setOnClickListener(this);
        tv_add_bluetooth.setOnClickListener(this);
        listview_bluetooth_devices.setOnItemClickListener(new DeviceListViewItemClick());

        // First load of the table; this object is kept for the whole life of the screen.
        list = BluetoothDevicesDao.getAllDevices(mContext);
        detailAdapter = new DetailBluetoothListViewAdapter(this, list);
        listview_bluetooth_devices.setAdapter(detailAdapter);
    }

    /**
     * Shows the loading dialog before the request; handler case 2 or 3 later dismisses it through
     * code 1.
     */
    public void doSelDevice(Context context, String userId) {
        loadingDialog = MySomeDialog.createLoadingDialog(mContext, getString(R.string.getting_device_list_place_wait_a_minute), true, false);
        loadingDialog.show();
        selDeviceByUserId(context, userId);
    }

    public void selDeviceByUserId(Context context, String userId) {
        Log.i("appdebug", "selDeviceByUserId:传参：userId=" + userId);
        // Posts userId as a form field; each outcome is turned into a handler message, code 2 with
        // the result text on success and code 3 with an error text otherwise.
        GeneralHttpConnector.sendGeneralRequestBody(context, "deviceCtrl/selDeviceByUserId.do",
                new FormBody.Builder()
                        .add("userId", userId).build(), new GeneralHttpCallBack() {
                    @Override
                    public void onFaile(int errorNo) {
                        Log.e("appdebug", "获取设备onFaile: " + errorNo);
                        MyHandlerUtils.handSendStringMsg(myHandler, 3, getString(R.string.getting_device_list_faile) + errorNo);
                    }

                    @Override
                    public void onSuccess(String response) {
                        Log.e("appdebug", "获取设备onSuccess: " + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The "result" value is passed on as a string and parsed as a JSON
                            // array in handler case 2; a response without "result" goes to the
                            // catch and becomes code 3.
                            MyHandlerUtils.handSendStringMsg(myHandler, 2, jsonObject.getString("result"));
                        } catch (JSONException e) {
                            Log.e("main", "onSuccess:获取设备出错 " + e.getMessage());
                            MyHandlerUtils.handSendStringMsg(myHandler, 3, getString(R.string.getting_device_list_wrong) + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(String message) {
                        Log.e("appdebug", "获取设备onError: " + message);
                        MyHandlerUtils.handSendStringMsg(myHandler, 3, getString(R.string.getting_device_list_error) + message);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Back closes the screen, the add label opens the search screen, and the title opens the
     * scan-or-search drop-down.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_add_bluetooth:
                startActivityForResult(new Intent(DeviceDetailsActivity.this, SearchBluetoothActivity.class), GoToSearchRequestCode);
                break;
            case R.id.tv_title:
                showScanOrSearchMenuPopupWindow(mContext, tv_title);
                break;
        }
    }

    /**
     * Builds a fresh drop-down on every call; each choice dismisses it first, then starts its
     * activity with its own request code so onActivityResult can tell the flows apart.
     */
    private void showScanOrSearchMenuPopupWindow(Context context, View anchorView) {
        View contentView = getLayoutInflater().inflate(R.layout.layout_device_list_choice_menu, null);
        TextView tvScanConnect = (TextView) contentView.findViewById(R.id.tv_scan_connect);
        TextView tvSearchDevice = (TextView) contentView.findViewById(R.id.tv_search_device);
        tvScanConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (scanOrSearchPopupWindow != null && scanOrSearchPopupWindow.isShowing()) {
                    scanOrSearchPopupWindow.dismiss();
                }
                Intent scanCodeToConnectDeviceIntent=new Intent(DeviceDetailsActivity.this, CaptureActivity2.class);
                startActivityForResult(scanCodeToConnectDeviceIntent,GoToCameraScanRequestCode);
            }
        });
        tvSearchDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (scanOrSearchPopupWindow != null && scanOrSearchPopupWindow.isShowing()) {
                    scanOrSearchPopupWindow.dismiss();
                }
                Intent searchDeviceIntent=new Intent(DeviceDetailsActivity.this, SearchBluetoothActivity.class);
                startActivityForResult(searchDeviceIntent,GoToSearchRequestCode2);
            }
        });

        scanOrSearchPopupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is set here, and the window is shown 30 pixels below the title.
        scanOrSearchPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#F8F8F8")));
        scanOrSearchPopupWindow.setFocusable(true);
        scanOrSearchPopupWindow.setOutsideTouchable(false);
        scanOrSearchPopupWindow.update();
        scanOrSearchPopupWindow.setAnimationStyle(R.style.scan_search_popwindow_anim_style);
        scanOrSearchPopupWindow.showAsDropDown(anchorView, 0, 30);
        scanOrSearchPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    /**
     * Dispatches on request code: both search codes reload devices, the camera code connects to a
     * scanned address, and Open_Bluetooth reopens the device menu.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case GoToSearchRequestCode:
            case GoToSearchRequestCode2:
                // Reloads whatever resultCode is, since the search screen may have added devices
                // before the user backed out.
                getDeviceDataes();
                break;
            case GoToCameraScanRequestCode:
                if (resultCode == RESULT_OK) {
                    String scanResult = data.getStringExtra("SCAN_RESULT");
                    // A plain MAC such as "AA:BB:CC:DD:EE:FF" splits into 6 parts and goes on;
                    // text with any other number of colon-separated parts shows the wrong-code
                    // toast.
                    String[] macParts=scanResult.split(":");
                    if(macParts.length==6){
                        //启动前台服务连接
                        if(BleManager.getInstance().isConnected(scanResult)){
                            // This return leaves the method before super.onActivityResult is
                            // reached.
                            MyToaskUtils.showTopToask(mContext,getString(R.string.the_current_device_is_connected));
                            return;
                        }else {
                            try {
                                // Drops every current connection and pauses 150 ms before the
                                // service is asked to connect the scanned device.
                                BleManager.getInstance().disconnectAllDevice();
                                Thread.sleep(150);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Dismissed through handler code 1 when a ConnectSuccess or
                            // ConnectFail broadcast arrives.
                            loadingDialog = MySomeDialog.createLoadingDialog(mContext, getString(R.string.please_wait_connecting), true, false);
                            loadingDialog.show();
                            Intent startServiceInent=new Intent(mContext,BluetoothMonitorService.class);
                            startServiceInent.putExtra("from","scanCodeConnect");
                            startServiceInent.putExtra("deviceMac",scanResult);
                            ServiceUtil.startService(this,startServiceInent);
                        }
                    }else{//提示请扫描正确的设备二维码
                        MyToaskUtils.showCenterToask(mContext,getString(R.string.equipment_code_error));
                    }
                }
                break;
            case BluetoothUtils.Open_Bluetooth:
                //系统开启蓝牙界面返回后弹出设备菜单
                if (resultCode != RESULT_CANCELED) {
                    // Uses the device fields saved by the item click that asked for Bluetooth,
                    // because the result Intent carries no device.
                    showMenuPopwindow(mContext, listview_bluetooth_devices, deviceName, deviceMac, devId);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //解析json数据保存到本地
    public void analyzeJsonArray(Context context, String jsonArrayString) {
        // Rebuilds the local table from the server array while carrying over each known device's
        // reconnect flag and bound famId, which are read from the table before it is changed.
        try {
            JSONArray array = new JSONArray(jsonArrayString);

            // Both maps must be read before deleteDeviceByMac below, or the old values would be
            // gone.
            Map<String, Boolean> deviceMap = BluetoothDevicesDao.getAllDevicesIsCanReconnect(mContext);//保存库中的数据，保存数据时候，判断当前设备最好时什么连接状态
            Map<String, String> deviceFamId = BluetoothDevicesDao.getAllDevicesBindFamId(mContext);//保存库中各设备绑定的famId
            BluetoothDevicesDao.deleteDeviceByMac(context, "");
            for (int i = 0; i < array.length(); i++) {
                JSONObject deviceJson = (JSONObject) array.opt(i);
                String devId = deviceJson.getString("devId");
                // The values are not kept, but getString still throws if "userId" or "devIsCheck"
                // is missing, which ends the loop and leaves only the rows inserted so far.
                deviceJson.getString("userId");
                String deviceMac = deviceJson.getString("devMacAddress");
                String deviceName = deviceJson.getString("devName");
                deviceJson.getString("devIsCheck");
                String serviceUUID = deviceJson.getString("serviceUUID");
                String notifyUUID = deviceJson.getString("notifyUUID");
                String writeUUID = deviceJson.getString("writeUUID");
                //库中已存在该设备时沿用原来的重连状态，否则保存为"0"
                if (deviceMap.containsKey(deviceMac)) {
                    // Example: table maps A to true and B to false, server returns A and C; A is
                    // stored with "1", C with "0", and each takes famId from deviceFamId.get for
                    // its MAC.
                    if (deviceMap.get(deviceMac) != null && deviceMap.get(deviceMac)) {//为true的情况下为该设备的状态，其他情况都是false。
                        BluetoothDevicesDao.insertDevice(context, devId, deviceName, deviceMac, serviceUUID, notifyUUID, writeUUID, "1", deviceFamId.get(deviceMac));
                    } else {
                        BluetoothDevicesDao.insertDevice(context, devId, deviceName, deviceMac, serviceUUID, notifyUUID, writeUUID, "0", deviceFamId.get(deviceMac));
                    }
                } else {
                    BluetoothDevicesDao.insertDevice(context, devId, deviceName, deviceMac, serviceUUID, notifyUUID, writeUUID, "0", deviceFamId.get(deviceMac));
                }
            }
        } catch (JSONException e) {
            Log.e("main", "analyzeJsonArray: 解析出错" + e.getMessage());
        }
    }

    /**
     * Opens the bottom menu for one device; its connect label, delete, rename and cancel items
     * each dismiss the menu before acting, and the screen is dimmed while it is open.
     */
    public void showMenuPopwindow(Context context, View anchorView, String deviceName, String deviceMac, String devId) {
        // Prevents a second menu from stacking on top when the item is tapped again while one is
        // showing.
        if (popupWindow != null && popupWindow.isShowing()) {
            return;
        }
        View contentView = getLayoutInflater().inflate(R.layout.popwindow_device_menu_layout, null);
        popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(R.style.Popupwindow);
        //获取控件在屏幕上的位置
        int[] location = new int[2];
        // The y offset is the negated top of the anchor, so a list whose top is 200 px down the
        // screen gives -200.
        anchorView.getLocationOnScreen(location);
        //在底部显示
        popupWindow.showAtLocation(anchorView, Gravity.LEFT | Gravity.BOTTOM, 0, -location[1]);
        TextView tvDeviceName = (TextView) contentView.findViewById(R.id.tv_device_name);
        TextView tv_connect = (TextView) contentView.findViewById(R.id.tv_connect);
        TextView tvDelete = (TextView) contentView.findViewById(R.id.tv_delete);
        TextView tvRename = (TextView) contentView.findViewById(R.id.tv_rename);
        TextView tvCancel = (TextView) contentView.findViewById(R.id.tv_cancel);
        tvDeviceName.setText(deviceName);
        // The label is fixed when the menu opens; the click handler below reads the label back to
        // decide whether to connect or disconnect.
        if (BleManager.getInstance().isConnected(deviceMac)) {
            tv_connect.setText(getString(R.string.disconnect));
        } else {
            tv_connect.setText(getString(R.string.connect));
        }
        tv_connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    // The label is compared with the connect string, so a device that connects
                    // while the menu is open still goes down the connect branch.
                    if (getString(R.string.connect).equals(tv_connect.getText().toString())) {
                        startServiceConnectDevice(context, deviceName, deviceMac,"deviceListConnect",getString(R.string.please_wait_connecting));
                    } else {
                        // Sets the reconnect flag to "0" in the table before asking the service to
                        // disconnect.
                        BluetoothDevicesDao.updateDeviceIsCanReConnByMac(context, deviceMac, "0");
                        startServiceConnectDevice(context, deviceName, deviceMac,"deviceListDisConnect",getString(R.string.disconnecting_bluetooth_please_wait));
                    }
                }
            }
        });
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    showDeleteDeviceDialog(context, deviceName, deviceMac, devId);
                }
            }
        });
        tvRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                showRenameDialog(context, devId, deviceName, deviceMac);
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        });
        // Dim to 0.5 right after showing; the dismiss listener restores 1.0 through handler code
        // 7, whichever item closed the menu.
        popupWindow.setOnDismissListener(new PopupWindownDismissListener());
        backgroundAlpha(0.5f);
    }

    /**
     * Confirming disconnects the device if connected, then deletes on the server when a user id
     * exists, or straight to the local delete case when none does.
     */
    public void showDeleteDeviceDialog(Context context, String deviceName, String deviceMac, String devId) {

        AlertDialog deleteAlertDialog = new AlertDialog.Builder(context)
                .setIcon(R.mipmap.take_attention)
                .setTitle(R.string.reminder)
                .setMessage(getString(R.string.confirm_delete_device) + "【" + deviceName + "】？")
                //设置对话框的按钮
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (BleManager.getInstance().isConnected(deviceMac)) {
                            BluetoothUtils.disConnectDeviceByMac(deviceMac);
                        }
                        // An empty user id means nothing was stored on the server, so handler code
                        // 6 removes only the local row.
                        if (preferencesUtils.getUserId().isEmpty()) {
                            MyHandlerUtils.handSendStringMsg(myHandler, HandDeleteDeviceList, "");
                        } else {
                            delDeviceApp(context, devId);
                        }
                    }
                }).setNegativeButton(getString(R.string.cancel), null).create();
        deleteAlertDialog.show();
    }

    /**
     * Deletes one device on the server by devId; only a matching result goes on to handler code 6,
     * which removes the row for the deviceMac field.
     */
    public void delDeviceApp(Context context, String devId) {
        loadingDialog = MySomeDialog.createLoadingDialog(mContext, getString(R.string.delete_device_please_wait), true, false);
        loadingDialog.show();
        GeneralHttpConnector.sendGeneralRequestBody(context, "deviceCtrl/delDeviceApp.do",
                new FormBody.Builder()
                        .add("devId", devId).build(), new GeneralHttpCallBack() {
                    @Override
                    public void onFaile(int errorNo) {
                        MyHandlerUtils.handSendStringMsg(myHandler, 3, getString(R.string.delete_faile) + errorNo);
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Only an exact "DeleteSuccess" result leads to the local delete; any
                            // other result is shown as an error.
                            if ("DeleteSuccess".equals(jsonObject.getString("result"))) {
                                MyHandlerUtils.handSendStringMsg(myHandler, HandDeleteDeviceList, jsonObject.getString("result"));
                            } else {
                                MyHandlerUtils.handSendStringMsg(myHandler, 3, getString(R.string.delete_device_wrong) + jsonObject.getString("result"));
                            }
                        } catch (JSONException e) {
                            MyHandlerUtils.handSendStringMsg(myHandler, 3, getString(R.string.delete_device_wrong) + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(String message) {
                        MyHandlerUtils.handSendStringMsg(myHandler, 3, getString(R.string.delete_device_error) + message);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Sends devId and the new name to the server; on the matching result, handler code 4 saves
     * devName under the deviceMac field.
     */
    private void doReNameDevice(Context context, String devId, String deviceMac, String devName) {
        loadingDialog = MySomeDialog.createLoadingDialog(mContext, getString(R.string.renaming_devices_please_wait), true, false);
        loadingDialog.show();
        GeneralHttpConnector.sendGeneralRequestBody(context, "deviceCtrl/updDeviceNameApp.do",
                new FormBody.Builder()
                        .add("devId", devId)
                        .add("devName", devName)
                        .build(), new GeneralHttpCallBack() {
                    @Override
                    public void onFaile(int errorNo) {
                        MyHandlerUtils.handSendStringMsg(myHandler, 3, getString(R.string.rename_faile) + errorNo);
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Only an exact "UpdateSuccess" result updates the local name, through
                            // handler code 4; any other result is shown as an error.
                            if ("UpdateSuccess".equals(jsonObject.getString("result"))) {
                                MyHandlerUtils.handSendStringMsg(myHandler, 4, devName);
                            } else {
                                MyHandlerUtils.handSendStringMsg(myHandler, 3, getString(R.string.rename_wrong) + jsonObject.getString("result"));
                            }
                        } catch (JSONException e) {
                            MyHandlerUtils.handSendStringMsg(myHandler, 3, getString(R.string.rename_wrong) + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(String message) {
                        MyHandlerUtils.handSendStringMsg(myHandler, 3, getString(R.string.rename_error) + message);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Custom rename dialog prefilled with the current name; OK rejects empty text, skips any
     * request when the trimmed text equals the old name, and otherwise renames locally or on the
     * server depending on login.
     */
    private void showRenameDialog(Context context, String devId, String deviceName, String deviceMac) {
        final Dialog myDialog = new Dialog(context, R.style.MyDialog);
        myDialog.setContentView(R.layout.layout_my_rename_dailog);
        myDialog.setCancelable(true);
        myDialog.setCanceledOnTouchOutside(false);

        final TextView cancelView = (TextView) myDialog.findViewById(R.id.tv_cancel);
        final TextView okView = (TextView) myDialog.findViewById(R.id.tv_ok);
        final EditText et_device_name = (EditText) myDialog.findViewById(R.id.et_device_name);
        et_device_name.setText(deviceName);
        SomeUtil.moveFocus(et_device_name);//让editText光标处于末端
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty check is on the untrimmed text, while the equality check below trims
                // it.
                if (et_device_name.getText().toString().isEmpty()) {
                    MyToaskUtils.showCenterToask(context, getString(R.string.please_rename_the_device));
                } else {
                    myDialog.dismiss();
                    // Example: old name "Cuff" and input "Cuff " trim to equal values, so success
                    // is shown with no request or table change.
                    if (deviceName.equals(et_device_name.getText().toString().trim())) {
                        MyToaskUtils.showTopToask(mContext, getString(R.string.rename_success));
                    } else {
                        if (preferencesUtils.getUserId().isEmpty()) {
                            // No user id means a local rename only: code 4 writes the name to the
                            // table and broadcasts it.
                            MyHandlerUtils.handSendStringMsg(myHandler, 4, et_device_name.getText().toString());
                        } else {
                            doReNameDevice(mContext, devId, deviceMac, et_device_name.getText().toString());
                        }
                    }
                }
            }
        });
        myDialog.show();
        //更改窗口大小
        Window window = myDialog.getWindow();
        // Size is changed after show(); on a 1080 by 1920 screen this gives 864 by 614 pixels,
        // since 1920 times 0.32 is 614.4 and the cast drops the fraction.
        WindowManager.LayoutParams params = window.getAttributes();  //获取对话框当前的参数值
        params.height = (int) (PhoneUtils.getScreenHeight(context) * 0.32); //高度设置为屏幕的0.32
        params.width = (int) (PhoneUtils.getScreenWidth(context) * 0.8);
        window.setAttributes(params);
    }

    /**
     * A loading dialog is shown only when message is non-empty; the from extra carries one of the
     * tags this screen uses, "deviceListConnect" or "deviceListDisConnect", and deviceMac names
     * the target.
     */
    public void startServiceConnectDevice(Context context, String deviceName, String deviceMac,String from,String message) {
        if(message!=null&&!message.isEmpty()){
            loadingDialog = MySomeDialog.createLoadingDialog(context, message, true, false);
            loadingDialog.show();
        }
        Intent intent=new Intent(context,BluetoothMonitorService.class);
        intent.putExtra("from",from);
        intent.putExtra("deviceMac",deviceMac);
        ServiceUtil.startService(this,intent);
    }

    //设置窗口背景透明度
    public void backgroundAlpha(float bgAlpha) {
        // Sets the whole activity window's alpha and adds FLAG_DIM_BEHIND; 1.0 is full opacity,
        // 0.5 half.
        alpha = bgAlpha;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Saves the tapped device into the shared fields first, so both the direct menu path and the
     * enable-Bluetooth round trip use the same values.
     */
    class DeviceListViewItemClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            devId = list.get(position).getDevId();
            deviceName = list.get(position).getDeviceName();
            deviceMac = list.get(position).getDeviceMac();
            //蓝牙未开启时请求开启
            if (!BleManager.getInstance().isBlueEnable()) {
                // The menu is shown from onActivityResult once the system dialog returns with
                // anything but RESULT_CANCELED.
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent, BluetoothUtils.Open_Bluetooth);
            } else {
                showMenuPopwindow(mContext, listview_bluetooth_devices, deviceName, deviceMac, devId);
            }
        }
    }

    //弹出窗口恢复原来窗口透明度
    class PopupWindownDismissListener implements PopupWindow.OnDismissListener {

        /**
         * Restores full opacity by posting handler code 7 with 1.0f; the new thread only sends the
         * message, and the window change runs on the handler's thread.
         */
        @Override
        public void onDismiss() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MyHandlerUtils.handSendObjectMsg(myHandler, HandChangeBackgroudAlpha, 1.0f);
                }
            }).start();
        }
    }

    /**
     * Code 1 closes the loading dialog; 2 and 3 end a device-list request in success or failure; 4
     * and 6 apply a rename or delete to the device in the shared fields; 5 redraws; 7 sets window
     * alpha.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    break;
                case 2:
                    // Dismissal is queued rather than done here, so it runs after this message,
                    // just before the refresh queued below.
                    MyHandlerUtils.handSendStringMsg(myHandler, 1, "");
                    // Rewrites the local table from the server array before the refresh message
                    // rereads it.
                    analyzeJsonArray(mContext, msg.obj.toString());

                    MyHandlerUtils.handSendStringMsg(myHandler, HandFreshListView, "");
                    break;
                case 3:
                    MyHandlerUtils.handSendStringMsg(myHandler, 1, "");
                    // msg.obj already holds the localized error prefix joined with the code or
                    // message.
                    MyToaskUtils.showCenterToask(mContext, msg.obj.toString());
                    break;
                case HandFreshListView:
                    freshListView();
                    break;
                case HandDeleteDeviceList:
                    MyHandlerUtils.handSendStringMsg(myHandler, 1, "");
                    // Acts on the deviceMac and deviceName fields from the last item click, not on
                    // the devId sent to the server.
                    BluetoothUtils.disConnectDeviceByMac(deviceMac);
                    //删除数据库中的设备
                    BluetoothDevicesDao.deleteDeviceByMac(mContext, deviceMac);
                    //发广播
                    BroadcastUtil.sendBrocastPutValue(mContext, "com.dalvonor.healthy.DeleteDeviceSuccessBroadcast", "deviceName", deviceName, "deviceMacTag", deviceMac);
                    // The table row is already gone and the delete broadcast sent before this
                    // toast and the refresh.
                    MyToaskUtils.showCenterToask(mContext, getString(R.string.deleted_from_list));
                    freshListView();
                    break;
                case HandChangeBackgroudAlpha:
                    // msg.obj must be a Float here; the only sender in this file posts 1.0f.
                    backgroundAlpha((Float) msg.obj);
                    break;
                case 4:
                    MyHandlerUtils.handSendStringMsg(myHandler, 1, "");
                    MyToaskUtils.showTopToask(mContext, getString(R.string.rename_success));
                    // Saves the new name under the deviceMac field, then redraws and broadcasts
                    // the name with that MAC.
                    BluetoothDevicesDao.updateDeviceNameByMac(mContext, deviceMac, msg.obj.toString());
                    freshListView();
                    //发送广播出去
                    BroadcastUtil.sendBrocastPutValue(mContext, "com.dalvonor.healthy.RenameConnectDeviceSuccessBroadcast","newDeviceName",msg.obj.toString(),"deviceMacTag",deviceMac);
                    break;
            }
        }
    }

    /**
     * Listens for four service actions; the receiver must exist before any connect request is
     * started.
     */
    private void registerReceiver() {
        deviceListBroadcastReceiver = new MyDeviceListBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalvonor.healthy.ConnectSuccessBroadcast");
        filter.addAction("com.dalvonor.healthy.ConnectFailBroadcast");
        filter.addAction("com.dalvonor.healthy.DisConnectDeviceBroadcast");
        filter.addAction("com.dalvonor.healthy.InsertDeviceDbBroadcast");
        registerReceiver(deviceListBroadcastReceiver, filter);
    }

    /**
     * Restores auto reconnect before unregistering, so leaving the screen lets the app reconnect
     * devices again.
     */
    @Override
    public void onDestroy() {
        BluetoothUtils.setIsCanAutoReConnect(true);
        unregisterReceiver(deviceListBroadcastReceiver);
        super.onDestroy();
    }

    private class MyDeviceListBroadcastReceiver extends BroadcastReceiver {
        public MyDeviceListBroadcastReceiver() {
        }

        /**
         * Success, insert and disconnect each close the loading dialog and redraw the list; a
         * failed connect only closes the dialog, since the table did not change.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.dalvonor.healthy.ConnectSuccessBroadcast")) {
                MyHandlerUtils.handSendStringMsg(myHandler, 1, "");
                MyHandlerUtils.handSendStringMsg(myHandler, HandFreshListView, "");
            } else if (action.equals("com.dalvonor.healthy.InsertDeviceDbBroadcast")) {
                MyHandlerUtils.handSendStringMsg(myHandler, 1, "");
                MyHandlerUtils.handSendStringMsg(myHandler, HandFreshListView, "");
            } else if (action.equals("com.dalvonor.healthy.DisConnectDeviceBroadcast")) {
                MyHandlerUtils.handSendStringMsg(myHandler, 1, "");
                MyHandlerUtils.handSendStringMsg(myHandler, HandFreshListView, "");
            } else if (action.equals("com.dalvonor.healthy.ConnectFailBroadcast")) {
                MyHandlerUtils.handSendStringMsg(myHandler, 1, "");
            }
        }
    }
}
