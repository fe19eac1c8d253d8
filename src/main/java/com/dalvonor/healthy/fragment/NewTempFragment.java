/*
 * Shows one TemperatureFragment page per stored Bluetooth device in a ViewPager and keeps the
 * local device table in step with the server and with connect and delete broadcasts. On the first
 * view creation it inflates the layout, registers a receiver, builds pages from the local table,
 * requests the user's device list over HTTP and may open unit and profile dialogs. HTTP callbacks
 * and broadcasts only store values in fields and post messages to MyHandler, which rewrites the
 * table, appends missing pages and refreshes the adapter. devMacList, devNameList and fragmentList
 * grow and shrink together, so one index addresses the same device in all three. Page count and
 * current index go out through a ChangePagerIndexBroadcast.
 */
package com.dalvonor.healthy.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.adapter.PagerAdapter;
import com.dalvonor.healthy.blebluetooth.MyBluetoothDevice;
import com.dalvonor.healthy.db.BluetoothDevicesDao;
import com.dalvonor.healthy.https.GeneralHttpCallBack;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.BroadcastUtil;
import com.dalvonor.healthy.utils.MyHandlerUtils;
import com.dalvonor.healthy.utils.MyTextUtils;
import com.dalvonor.healthy.utils.NetManagerUtils;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.views.MySomeDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewTempFragment extends Fragment {

    private final String TAG = "NewTempFragment";
    private View view;
    private Dialog mUnitDialog;
    private Dialog mInfoDialog;
    private ViewPager viewPager;
    private MyBroadcastReceiver receiver;
    private Context mContext;
    /**
     * Device details from the latest connect or delete broadcast, held here until MyHandler reads
     * them; the empty-string defaults let the isEmpty checks in HandConnectDevice run before any
     * broadcast has arrived.
     */
    private String deviceName="";
    private String deviceMac ="";
    private String serviceUUID="";
    private String notifyUUID="";
    private String writeUUID="";

    //handler常量
    private final int HandSortFragment = 6;
    /**
     * Used as Message.what values in MyHandler, next to the literal 2 that carries the server
     * device list.
     */
    private final int HandConnectDevice = 8;
    private final int HandDisconnectDevice = 9;
    private final int HandDeleteDeviceSuccess = 10;

    //handler
    private MyHandler myHandler;
    private SharedPreferencesUtils preferencesUtils;
    private ArrayList<String> devMacList;
    private ArrayList<String> devNameList;
    private List<Fragment> connectList;
    private List<Fragment> noConnectList;
    /**
     * Next key for fragmentList. It is only ever incremented, so keys stay unique after removals,
     * and since SparseArray keeps keys ascending, pages keep their insertion order.
     */
    private int key;

    private FragmentManager manager;
    private SparseArray<Fragment> fragmentList;
    private PagerAdapter myFixedPagerAdapter;
    /**
     * Zero-based pager position; every broadcast sends it plus one.
     */
    private int selPageIndex = 0;
    private SparseArray<Fragment> temp;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is cached, so all setup below runs once per fragment instance, and
        // later calls reuse the same view.
        if (view == null){
            view = inflater.inflate(R.layout.layout_fragment_new_temperature, container, false);
            Log.e("wangmeng", "NewTempFragment--->");

            mContext = getActivity();

            myHandler = new MyHandler();
            preferencesUtils = new SharedPreferencesUtils(mContext);
            devMacList = new ArrayList<>();
            devNameList = new ArrayList<>();
            connectList = new ArrayList<>();
            noConnectList = new ArrayList<>();

            // The receiver is registered once here and unregistered in onDestroy.
            registerReceiver();

            viewPager = (ViewPager) view.findViewById(R.id.viewPager);
            fragmentList = new SparseArray<Fragment>();
            // The pages are nested fragments, so the adapter uses the child fragment manager
            // rather than the activity's.
            manager = getChildFragmentManager();
            initViewPager();

            //获取设备列表
            if (NetManagerUtils.isNetworkAvalible(mContext)) {
                selDeviceByUserId(mContext, preferencesUtils.getUserId());
            }

            // Shown only when a user id exists but no unit code is stored; a CloseUnitDialog
            // broadcast dismisses it.
            if (!preferencesUtils.getUserId().isEmpty() && preferencesUtils.getUserUnitCode().isEmpty()){
                //弹出单位选择对话框
                mUnitDialog  = MySomeDialog.showUnitDialog(getActivity());
                if (mUnitDialog != null && !mUnitDialog.isShowing()) {
                    mUnitDialog.show();
                }
            }

            if (!preferencesUtils.getUserId().isEmpty() && preferencesUtils.getUserName().isEmpty()){
                //弹出完善资料对话框
                mInfoDialog  = MySomeDialog.showFinishInfoDialog(getActivity());
                if (mInfoDialog != null && !mInfoDialog.isShowing()) {
                    mInfoDialog.show();
                }
            }
        }

        // A reused view may still be attached to a previous container, and adding a view that
        // already has a parent throws, so it is detached first.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        return view;
    }

    /**
     * Appends a page for each table device whose MAC is not yet in devMacList; it never removes
     * pages. Example: devMacList [A, B], table [A, B, C], key 2 gives one new page for C under key
     * 2, and key becomes 3.
     */
    private void initTempFragment() {
        ArrayList<MyBluetoothDevice> deviceList = BluetoothDevicesDao.getAllDevices(mContext);
        Log.e("wangmeng", "initTempFragment deviceList.size = "+deviceList.size());

        // When the only entry is the fixed one added below for an empty table, all three
        // collections are cleared so real devices replace it; if the table is still empty, the
        // block at the end adds it again under a new key.
        if (devMacList.size() == 1 && devMacList.get(0).equals("dalvonor")) {
            devMacList.clear();
            devNameList.clear();
            fragmentList.clear();
        }

        for (MyBluetoothDevice device : deviceList) {
            if (devMacList.contains(device.getDeviceMac())){
                continue;
            }
            Bundle bundle = new Bundle();
            bundle.putString("deviceMacTag", device.getDeviceMac());
            bundle.putString("deviceNameTag", device.getDeviceName());

            TemperatureFragment temperatureFragment = new TemperatureFragment();
            temperatureFragment.setArguments(bundle);

            devMacList.add(device.getDeviceMac());
            devNameList.add(device.getDeviceName());

            fragmentList.put(key++,temperatureFragment);
        }

        // With no page at all, one page with fixed arguments is added so the pager never stays
        // empty.
        if (fragmentList.size() == 0) {
            Log.e("wangmeng", "添加虚拟数据...");
            Bundle bundle = new Bundle();
            bundle.putString("deviceMacTag", "A-8687");
            bundle.putString("deviceNameTag", "A-8687");

            TemperatureFragment fragment = new TemperatureFragment();
            fragment.setArguments(bundle);

            fragmentList.put(key++, fragment);

            // This fixed MAC string is what the check at the top of the method looks for.
            devMacList.add("dalvonor");
            devNameList.add("dalvonor");
        }

    }

    /**
     * 解析jsonarray
     * */
    public void analyzeJsonArray(Context context, String strJsonArray){
        try {
            JSONArray arrJsonArray = new JSONArray(strJsonArray);

            //获取所有设备的isCanReconnect值
            Map<String, Boolean> isCanReconnectMap = BluetoothDevicesDao.getAllDevicesIsCanReconnect(mContext);
            //获取所有设备的bindFamId值
            Map<String, String> bindFamIdMap = BluetoothDevicesDao.getAllDevicesBindFamId(mContext);

            //删除设备表所有消息
            BluetoothDevicesDao.deleteDeviceByMac(context, "");
            //插入最新消息
            for (int i = 0;i < arrJsonArray.length();i++){
                // getString throws on a missing key, which ends the loop in the catch; rows
                // inserted before that stay, and the rest of the array is not inserted.
                JSONObject objJson = (JSONObject) arrJsonArray.opt(i);
                String devId = objJson.getString("devId");
                String userId = objJson.getString("userId");
                String devMacAddress = objJson.getString("devMacAddress");
                String devName = objJson.getString("devName");
                String devIsCheck = objJson.getString("devIsCheck");
                String serviceUUID = objJson.getString("serviceUUID");
                String notifyUUID = objJson.getString("notifyUUID");
                String writeUUID = objJson.getString("writeUUID");

                // The reconnect flag becomes "1" only when the MAC was stored before with a true
                // flag; an unknown MAC or a false or null flag gives "0". For an unknown MAC,
                // bindFamIdMap.get returns null, and that null is passed on.
                if (isCanReconnectMap.containsKey(devMacAddress)) {
                    if (isCanReconnectMap.get(devMacAddress) != null && isCanReconnectMap.get(devMacAddress)) {
                        BluetoothDevicesDao.insertDevice(context, devId,
                                devName, devMacAddress,
                                serviceUUID, notifyUUID,writeUUID ,"1", bindFamIdMap.get(devMacAddress));
                    } else {
                        BluetoothDevicesDao.insertDevice(context, devId,
                                devName, devMacAddress,
                                serviceUUID, notifyUUID,writeUUID ,"0", bindFamIdMap.get(devMacAddress));
                    }
                } else {
                    BluetoothDevicesDao.insertDevice(context, devId,
                            devName, devMacAddress,
                            serviceUUID, notifyUUID,writeUUID ,"0", bindFamIdMap.get(devMacAddress));
                }
            }
        } catch (JSONException e) {
            Log.e("main", "analyzeJsonArray: 解析出错" + e.getMessage());
        }
    }
    /**
     * 查询设备列表
     * */
    public void selDeviceByUserId(final Context context , String userId){

        RequestBody formBody = new FormBody.Builder()
                .add("userId", userId)
                .build();
        GeneralHttpConnector.sendGeneralRequestBody(context,"deviceCtrl/selDeviceByUserId.do",formBody,new GeneralHttpCallBack() {
            @Override
            public void onFaile(int faile) {
                Log.e("wangmeng", "获取设备onFaile: " +faile);
                MyHandlerUtils.handSendStringMsg(myHandler, 3,mContext.getString(R.string.getting_device_list_faile)+faile );
            }

            @Override
            public void onSuccess(String response) {
                Log.e("wangmeng", "获取设备onSuccess: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    //将数据传输到消息线程处理
                    MyHandlerUtils.handSendStringMsg(myHandler,2,jsonObject.getString("result") );
                } catch (JSONException e) {
                    Log.e("wangmeng", "onSuccess:获取设备出错 " + e.getMessage());
                    MyHandlerUtils.handSendStringMsg(myHandler, 3,mContext.getString(R.string.getting_device_list_wrong)+e.getMessage() );
                }
            }

            @Override
            public void onError(String error) {
                Log.e("wangmeng", "获取设备onError: " + error);
                MyHandlerUtils.handSendStringMsg(myHandler, 3,mContext.getString(R.string.getting_device_list_error)+error );
            }

            @Override
            public void onComplete() {

            }
        });
    }
    @Override
    public void onDestroy() {
        if (receiver != null) {
            mContext.unregisterReceiver(receiver);
        }
        super.onDestroy();
    }


    private void initViewPager() {
        initTempFragment();

        // The adapter shares fragmentList itself, so later edits to it show up after
        // notifyDataSetChanged.
        myFixedPagerAdapter = new PagerAdapter(manager, fragmentList);
        viewPager.setAdapter(myFixedPagerAdapter);
        // Keeps every page built so far alive; the limit is set once, with the page count at
        // setup.
        viewPager.setOffscreenPageLimit(fragmentList.size());
        viewPager.addOnPageChangeListener(new MyOnPagerChangeListener());

        // An empty table reports pageSize 0 even though the one fixed page is shown; otherwise,
        // with 3 devices and selPageIndex 0, it sends pageSize "3" and pageIndex "1".
        if (BluetoothDevicesDao.getAllDevices(mContext).size() == 0) {
            BroadcastUtil.sendBrocastPutValue(mContext, "com.dalvonor.healthy.ChangePagerIndexBroadcast",
                     "pageSize", "0",
                     "pageIndex", "0");
        } else {
            BroadcastUtil.sendBrocastPutValue(mContext, "com.dalvonor.healthy.ChangePagerIndexBroadcast",
                    "pageSize", String.valueOf(devMacList.size()),
                    "pageIndex", String.valueOf(selPageIndex + 1));
        }

    }

    private class MyOnPagerChangeListener implements ViewPager.OnPageChangeListener{

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Counts pages from fragmentList, so while only the fixed page exists it reports size
            // 1.
            selPageIndex = position;

            BroadcastUtil.sendBrocastPutValue(mContext, "com.dalvonor.healthy.ChangePagerIndexBroadcast",
                    "pageSize", String.valueOf(fragmentList.size()),
                    "pageIndex", String.valueOf(selPageIndex+1));

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Only asks the adapter to reload from fragmentList; the order comes from fragmentList's
     * ascending keys.
     */
    private void sort() {
        if (myFixedPagerAdapter != null) {
            myFixedPagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Created in onCreateView, so its messages run on the main thread, where views and the lists
     * may be changed.
     */
    private class MyHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    // The server list is written to the table first, so initTempFragment can then
                    // add pages for any new MACs.
                    MyHandlerUtils.handSendStringMsg(myHandler,1,"" );
                    analyzeJsonArray(mContext,msg.obj.toString());
                    initTempFragment();
                    sort();
                    break;
                case HandSortFragment:
                    initTempFragment();
                    sort();

                    // Sends ConnectSuccessBroadcast again with the stored device details plus a
                    // sortFragment extra; this class's own receiver returns early on that extra,
                    // so this message does not repeat.
                    Intent intent = new Intent();
                    intent.putExtra("sortFragment", "sortFragment");
                    intent.putExtra("deviceMac", deviceMac);
                    intent.putExtra("deviceName", deviceName);
                    intent.putExtra("serviceUUID", serviceUUID);
                    intent.putExtra("notifyUUID", notifyUUID);
                    intent.putExtra("writeUUID", writeUUID);
                    intent.setAction("com.dalvonor.healthy.ConnectSuccessBroadcast");
                    mContext.sendBroadcast(intent);
                    break;
                case HandDeleteDeviceSuccess:
                    // The index is read before removal because the MAC is removed by value while
                    // the name list and fragmentList are removed by position. An unknown MAC gives
                    // -1: nothing is removed, but the pager still refreshes and moves to page 0.
                    int index = devMacList.indexOf(deviceMac);
                    Log.e("wangmeng","删除成功：index = "+index);
                    if (index >= 0){
                        Log.e("wangmeng","remove list");
                        devMacList.remove(deviceMac);
                        devNameList.remove(index);
                        fragmentList.removeAt(index);
                    }

                    Log.e("wangmeng", "fragmentList.size = "+fragmentList.size() );
                    // After the last page is removed, the pages are rebuilt from the table, which
                    // adds the fixed page when the table is empty.
                    if (fragmentList.size() == 0) {
                        initTempFragment();
                    }
                    myFixedPagerAdapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(0);

                    ArrayList<MyBluetoothDevice> deviceList = BluetoothDevicesDao.getAllDevices(mContext);
                    String currentIndex = "";
                    if (deviceList.size() == 0) {
                        currentIndex = "0";
                    } else {
                        // pageIndex is 1 whenever devices remain, because the pager was just reset
                        // to its first item.
                        currentIndex = "1";
                    }
                    BroadcastUtil.sendBrocastPutValue(mContext, "com.dalvonor.healthy.ChangePagerIndexBroadcast",
                            "pageSize", String.valueOf(deviceList.size()),
                            "pageIndex", currentIndex);
                    break;
                case HandConnectDevice:
                    Log.e("wangmeng","preferencesUtils.getUserId() = "+preferencesUtils.getUserId()+"---serviceUUID.isEmpty() = "+serviceUUID.isEmpty());

                    // A logged-in user with a known service UUID is added through the server. A
                    // guest is added straight into the table, with an empty devId and reconnect
                    // flag "1", if the MAC is not stored yet. A logged-in user with no service
                    // UUID leads to nothing.
                    if (!preferencesUtils.getUserId().isEmpty() && !serviceUUID.isEmpty()){
                        //已登录：添加到服务器
                        doAddDevice(mContext, preferencesUtils.getUserId(),deviceMac, deviceName, serviceUUID, notifyUUID, writeUUID);
                    }else if (preferencesUtils.getUserId().isEmpty() && !BluetoothDevicesDao.isEsixtDeviceByMac(mContext,deviceMac)){
                        //未登录本地添加
                        BluetoothDevicesDao.insertDevice(mContext, "", deviceName, deviceMac,
                                serviceUUID, notifyUUID, writeUUID, "1", "");
                        BroadcastUtil.sendBrocastPutValue(mContext, "com.dalvonor.healthy.InsertDeviceDbBroadcast",
                                "pageSize", String.valueOf(BluetoothDevicesDao.getAllDevices(mContext).size()),
                                "pageIndex", String.valueOf(selPageIndex+1));
                        // Posting the sort message adds the new page and sends the device details
                        // on through ConnectSuccessBroadcast.
                        MyHandlerUtils.handSendStringMsg(myHandler, HandSortFragment, "");
                    }

                    break;
            }
        }
    }



    /**
     * 注册广播
     * ①连接
     * ②断开连接
     * ③删除
     */
    private void  registerReceiver(){
        receiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalvonor.healthy.ConnectSuccessBroadcast");
        filter.addAction("com.dalvonor.healthy.DisConnectDeviceBroadcast");
        filter.addAction("com.dalvonor.healthy.DeleteDeviceSuccessBroadcast");
        filter.addAction("CloseUnitDialog");
        BroadcastUtil.registerAppReceiver(getActivity(), receiver, filter);
    }
    /**
     * Only copies extras into fields and posts a handler message; all list and pager changes
     * happen in MyHandler.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (intentAction.equals("CloseUnitDialog")) {
                if (mUnitDialog != null) {
                    mUnitDialog.dismiss();
                }
            } else if ("com.dalvonor.healthy.ConnectSuccessBroadcast".equals(intentAction)) {
                // The extra marks the rebroadcast from HandSortFragment, so it must not start
                // another connect.
                if (intent.getStringExtra("sortFragment") != null && intent.getStringExtra("sortFragment").equals("sortFragment")) {
                    return;
                }
                deviceName = intent.getStringExtra("deviceName");
                if (deviceName == null) {
                    deviceName = "";
                }
                deviceMac = intent.getStringExtra("deviceMac");
                serviceUUID = intent.getStringExtra("serviceUUID");
                notifyUUID = intent.getStringExtra("notifyUUID");
                writeUUID = intent.getStringExtra("writeUUID");

                MyHandlerUtils.handSendStringMsg(myHandler, HandConnectDevice, "");
            } else if ("com.dalvonor.healthy.DeleteDeviceSuccessBroadcast".equals(intentAction)) {
                // The delete broadcast carries the MAC under "deviceMacTag", the same key the
                // pages get as arguments.
                deviceMac = intent.getStringExtra("deviceMacTag");
                deviceName = intent.getStringExtra("deviceName");

                MyHandlerUtils.handSendStringMsg(myHandler, HandDeleteDeviceSuccess, "");

            }
        }
    }


    /**
     * 添加设备到网接口
     * @param userId  用户id
     * @param devMacAddress 设备mac地址
     * @param devName 设备名称
     * @param serviceUUID 服务UUID
     * @param notifyUUID  NotifyUUID
     * @param writeUUID 写人UUID
     */
    public void doAddDevice(Context context,String userId, String devMacAddress , String devName,String serviceUUID,String notifyUUID,String writeUUID){

        // devType is the first two characters of the MAC, e.g. "AB:CD:..." gives "AB"; a null or
        // shorter MAC keeps "00".
        String devType = "00";//先设置00其他类型的
        if (devMacAddress != null && !devMacAddress.isEmpty() && devMacAddress.length() >= 2){
            devType = devMacAddress.substring(0,2);
        }
        String isCheck = "0";

        addDeviceApp(context, userId, devType, devMacAddress, devName, isCheck,serviceUUID,notifyUUID,writeUUID);
    }

    /**
     * 添加设备到网接口
     *
     * @param userId        用户id
     * @param devType       设备分类
     * @param devMacAddress 设备mac地址
     * @param devName       设备名称
     * @param isCheck       未提交到服务器
     * @param serviceUUID 服务UUID
     * @param notifyUUID 获取数据UUID
     * @param writeUUID 应答UUID
     */
    public void addDeviceApp(final Context context, String userId, String devType, final String devMacAddress, final String devName, String isCheck,final String serviceUUID,final String notifyUUID,final String writeUUID) {
        RequestBody formBody = new FormBody.Builder()
                .add("userId", userId)
                .add("devType", devType)
                .add("devMacAddress", devMacAddress)
                .add("devName", devName)
                .add("serviceUUID", serviceUUID)
                .add("notifyUUID", notifyUUID)
                .add("writeUUID", writeUUID)
                .build();

        GeneralHttpConnector.sendGeneralRequestBody(context, "deviceCtrl/addDeviceApp.do", formBody, new GeneralHttpCallBack() {
            @Override
            public void onFaile(int faile) {
                Log.e("main", "添加设备onFaile: " + faile);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Only a numeric result counts as the new devId; any other result leaves the
                    // table and the pages unchanged.
                    if (MyTextUtils.isNumeric(jsonObject.getString("result"))) {
                        String devId = jsonObject.getString("result");//返回的devId

                        boolean isEsixtDevice = BluetoothDevicesDao.isEsixtDeviceByMac(mContext,devMacAddress);
                        // A MAC that is already stored is not inserted again, but the page refresh
                        // below still runs.
                        if (!isEsixtDevice){//判断数据库是不是唯一的
                            BluetoothDevicesDao.insertDevice(mContext, devId,
                                    devName, devMacAddress,
                                    serviceUUID, notifyUUID, writeUUID, "1","");

                            BroadcastUtil.sendBrocastPutValue(mContext, "com.dalvonor.healthy.InsertDeviceDbBroadcast",
                                    "pageSize", String.valueOf(BluetoothDevicesDao.getAllDevices(mContext).size()),
                                    "pageIndex", String.valueOf(selPageIndex+1));

                        }

                        // Sent in both cases so initTempFragment adds the page and the device
                        // details are broadcast on.
                        MyHandlerUtils.handSendStringMsg(myHandler, HandSortFragment, "");
                    }
                } catch (JSONException e) {
                    Log.e("main", "onSuccess:添加设备出错 " + e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                Log.e("main", "添加设备onError: " + error);
            }

            @Override
            public void onComplete() {

            }
        });
    }
}
