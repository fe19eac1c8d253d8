/*
 * Drives a Bluetooth LE thermometer through the FastBle BleManager singleton: it sets the scan
 * rule, connects by MAC, finds the protocol service and its notify and write characteristics by
 * UUID prefix, writes the temperature-unit and auto-shutdown orders, and turns hex notifications
 * into temperature and battery strings that are sent to the rest of the app as broadcasts. After
 * connectDevice succeeds it writes the unit order. That write's callback then writes the
 * auto-shutdown order, and connectDevice goes on to subscribe through notifyDevice. The static
 * flags are shared by every instance. The failure counter, notify counter, last values and
 * preferences helper belong to one instance and are shared by all devices it serves.
 */
package com.dalvonor.healthy.blebluetooth;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.db.BluetoothDevicesDao;
import com.dalvonor.healthy.utils.BroadcastUtil;
import com.dalvonor.healthy.utils.KissLog;
import com.dalvonor.healthy.utils.MyTextUtils;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.views.CustomDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Bluetooth GATT classes used here first appeared at API level 18.
 */
@TargetApi(18)
public class BluetoothUtils {

    /**
     * Log tag passed to KissLog in the connect callbacks.
     */
    private static final String TAG = "BluetoothUtils";
    /**
     * Set true by onStartConnect and back to false by onConnectFail and onConnectSuccess; read
     * from elsewhere through the accessor.
     */
    public static boolean isStartAutoConnecting = false;
    public static boolean isCanAutoReConnect = true;
    /**
     * Gates the shutdown-reminder broadcast in onCharacteristicChanged; set true again each time
     * an auto-shutdown order (prefix "A4") is written successfully.
     */
    public static boolean isNeedShowShutdownDialog = true;
    /**
     * First two hex characters of a notification that carries the battery level.
     */
    public static final String PROTOCOL_BATTERY = "A3";
    /**
     * First two hex characters of a notification that carries a temperature reading.
     */
    public static final String PROTOCOL_TEMPER = "A1";

    /**
     * Latest temperature parsed from an "A1" notification, overwritten on each one and broadcast
     * right away.
     */
    private String temperrature = "";
    /**
     * Latest battery level parsed from an "A3" notification.
     */
    private String batteryLevel = "0";
    /**
     * Retry counter for notify subscription; starts at 1, is reset to 1 on success and grows by
     * one on each failure.
     */
    private int notifyCount = 1;
    /**
     * Used for the broadcasts in writeDecive; connectDevice and notifyDevice broadcast through
     * their own Context parameters instead.
     */
    private Context context;
    /**
     * Source of the temperature unit, the auto-shutdown temperature and the last connected MAC,
     * and sink for the after-set-unit flag.
     */
    private SharedPreferencesUtils preferencesUtils;
    /**
     * Hex form of the most recent notification payload; its prefix selects how it is parsed.
     */
    private String receiverMess;

    public static boolean isIsNeedShowShutdownDialog() {
        return isNeedShowShutdownDialog;
    }

    public static void setIsNeedShowShutdownDialog(boolean isNeedShowShutdownDialog1) {
        isNeedShowShutdownDialog = isNeedShowShutdownDialog1;
    }

    public static boolean isIsCanAutoReConnect() {
        return isCanAutoReConnect;
    }

    public static void setIsCanAutoReConnect(boolean isCanAutoReConnect1) {
        isCanAutoReConnect = isCanAutoReConnect1;
    }

    public static boolean isIsStartAutoConnecting() {
        return isStartAutoConnecting;
    }

    public static void setIsStartAutoConnecting(boolean isStartAutoConnecting1) {
        isStartAutoConnecting = isStartAutoConnecting1;
    }

    /**
     * The preferences helper is built once here and then used by every callback this instance
     * creates.
     */
    public BluetoothUtils(Context context) {
        this.context = context;
        preferencesUtils = new SharedPreferencesUtils(context);
    }

    /**
     * 设置扫描规则
     */
    public static void setScanRule(int timeout) {
        // autoConnect false makes each scan-based connection a direct one; the timeout goes to the
        // builder unchanged.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setAutoConnect(false)
                .setScanTimeOut(timeout)              // 扫描超时时间
                .build();
        // The rule is stored in the singleton and applies to every later BleManager scan,
        // including the one started in onConnectSuccess.
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    /**
     * 当前手机蓝牙不可用
     */
    public static void showCanNotUseBluetoothDialog(Context context) {
        // One-button dialog whose button dismisses it and asks the system to turn Bluetooth on.
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setMessage1(context.getString(R.string.bluetooth_is_not_available_at_present));
        builder.setMessage2(context.getString(R.string.please_go_to_set_open_bluetooth));
        builder.setTvBtnOkClick(context.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The cast requires an Activity context; any other Context throws
                        // ClassCastException when the button is tapped. The outcome reaches that
                        // Activity's onActivityResult under the request code Open_Bluetooth.
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        ((Activity) context).startActivityForResult(enableBtIntent,
                                Open_Bluetooth);
                    }
                });
        CustomDialog dialog = builder.create();
        dialog.setCancelable(true);
        // The back key can close the dialog, but a touch outside it cannot.
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = 0; //设置x坐标
        lp.y = -220; //设置y坐标
        window.setAttributes(lp);
        dialog.show();
    }

    /**
     * Request code for the enable-Bluetooth intent; the calling Activity must match it in
     * onActivityResult.
     */
    public static final int Open_Bluetooth = 10;

    /**
     * MAC and repeat count of the last reported connect failure; shared by every connectDevice
     * call on this instance.
     */
    private String connectFailMac;
    private int connectFailCount = 0;

    /**
     * 连接设备,并且发送广播给设备列表
     */
    public void connectDevice(final Context context, final String deviceMac) {
        try {
            // The connect call returns at once and the callbacks below run later. The surrounding
            // try only catches exceptions thrown while starting the connection.
            BleManager.getInstance().connect(deviceMac, new BleGattCallback() {
                @Override
                public void onStartConnect() {
                    KissLog.e(TAG, "onStartConnect: 开始连接蓝牙deviceMac==" + deviceMac);
                    BluetoothUtils.setIsStartAutoConnecting(true);
                }

                @Override
                public void onConnectFail(BleDevice bleDevice, BleException exception) {
                    BluetoothUtils.setIsStartAutoConnecting(false);
                    KissLog.e(TAG, "蓝牙连接失败：" + bleDevice.getMac() + "---错误码--->" + exception.getCode() + "---错误信息--->" + exception.getDescription());
                    // Failures are counted only while they repeat on the same MAC. The first two
                    // failures toast and broadcast; from the third on, the method returns
                    // silently. onConnectSuccess and a change of MAC reset the counter, so each
                    // MAC gets its first two failures reported.
                    if (connectFailMac != null && !connectFailMac.isEmpty() && connectFailMac.equals(bleDevice.getMac())) {
                        ++connectFailCount;
                        if (connectFailCount > 1) {
                            return;
                        }
                    } else {
                        connectFailCount = 0;
                    }
                    connectFailMac = bleDevice.getMac();
                    MyToaskUtils.showCenterToask(context, context.getString(R.string.sorry_bluetooth_connect_failed_please_try_again_later));
                    // Receivers read the MAC under "deviceMacTag"; the first key/value pair is
                    // left empty.
                    BroadcastUtil.sendBrocastPutValue(context, "com.dalvonor.healthy.ConnectFailBroadcast",
                            "", "", "deviceMacTag", bleDevice.getMac());
                }

                @Override
                public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                    BluetoothUtils.setIsStartAutoConnecting(false);
                    connectFailCount = 0;
                    KissLog.e(TAG, "onConnectSuccess:连接成功>>>>>>>>>>--bleDevice.getName==" + bleDevice.getName() + ",,,bleDevice.getMac==" + bleDevice.getMac());
                    // A connected device with no name is handled as a failed connection: it is
                    // disconnected and reported through the same toast and broadcast as
                    // onConnectFail, and then a new scan is started whose callbacks ignore the
                    // results.
                    if (bleDevice.getName() == null) {
                        disConnectDeviceByMac(bleDevice.getMac());
                        MyToaskUtils.showCenterToask(context, context.getString(R.string.sorry_bluetooth_connect_failed_please_try_again_later));
                        BroadcastUtil.sendBrocastPutValue(context, "com.dalvonor.healthy.ConnectFailBroadcast",
                                "", "", "deviceMacTag", bleDevice.getMac());
                        BleManager.getInstance().scan(new BleScanCallback() {
                            @Override
                            public void onScanStarted(boolean success) {

                            }

                            @Override
                            public void onLeScan(BleDevice bleDevice) {
                                super.onLeScan(bleDevice);
                            }

                            @Override
                            public void onScanning(BleDevice result) {
                            }

                            @Override
                            public void onScanFinished(List<BleDevice> scanResultList) {
                            }
                        });
                        return;
                    }
                    // Each UUID stays null unless a service matches the protocol prefix.
                    // UUID.toString gives lowercase hex, so the prefixes are compared against that
                    // form.
                    UUID UUID_SERVICE = null;
                    UUID UUID_CHAR_READ_NOTIFY = null;
                    UUID UUID_CHAR_WRITE = null;
                    List<BluetoothGattService> serviceList = gatt.getServices();
                    // When several services match, the last one sets UUID_SERVICE, and
                    // characteristic UUIDs found under an earlier match stay unless a later
                    // service overwrites them.
                    for (BluetoothGattService service : serviceList) {
                        UUID serUuid = service.getUuid();
                        String servUuid = serUuid.toString();
                        if (servUuid.startsWith(BleProtocol.ServiceUUID)) {
                            UUID_SERVICE = serUuid;

                            List<BluetoothGattCharacteristic> characteristicList = service.getCharacteristics();
                            for (BluetoothGattCharacteristic characteristic : characteristicList) {
                                UUID charUuid = characteristic.getUuid();
                                String charsUuid = charUuid.toString();
                                // The notify prefix is tested first, so a characteristic that
                                // matches both prefixes counts as the notify one.
                                if (charsUuid.startsWith(BleProtocol.NotifyUUID)) {
                                    UUID_CHAR_READ_NOTIFY = charUuid;
                                } else if (charsUuid.startsWith(BleProtocol.WriteUUID)) {
                                    UUID_CHAR_WRITE = charUuid;
                                }
                            }
                        }
                    }
                    // A device already saved in the database keeps its saved name and has its
                    // checked state updated; an unsaved one is announced under its advertised
                    // name.
                    MyBluetoothDevice device = BluetoothDevicesDao.findDeviceByDeviceMac(context, bleDevice.getMac());
                    Intent mIntent = new Intent();
                    if (device == null) {
                        mIntent.putExtra("deviceName", bleDevice.getName());
                        MyToaskUtils.showCenterToask(context, context.getString(R.string.successful_connection));
                    } else {
                        mIntent.putExtra("deviceName", device.getDeviceName());
                        MyToaskUtils.showCenterToask(context, context.getString(R.string.successful_connection) + " 【A-8687】");
                        //更新checked状态
                        BluetoothDevicesDao.updateDeviceCheckByMac(context, bleDevice.getMac());
                    }
                    mIntent.putExtra("deviceMac", bleDevice.getMac());
                    // Empty strings tell receivers of the success broadcast that the protocol
                    // service was not found.
                    if (UUID_SERVICE != null) {
                        mIntent.putExtra("serviceUUID", UUID_SERVICE.toString());
                        mIntent.putExtra("notifyUUID", UUID_CHAR_READ_NOTIFY.toString());
                        mIntent.putExtra("writeUUID", UUID_CHAR_WRITE.toString());
                    } else {
                        mIntent.putExtra("serviceUUID", "");
                        mIntent.putExtra("notifyUUID", "");
                        mIntent.putExtra("writeUUID", "");
                    }
                    mIntent.setAction("com.dalvonor.healthy.ConnectSuccessBroadcast");
                    context.sendBroadcast(mIntent);
                    // Marks the device as reconnectable with "1" before the protocol check, so
                    // this also happens when the service is missing.
                    BluetoothDevicesDao.updateDeviceIsCanReConnByMac(context, bleDevice.getMac(), "1");

                    // Receivers have already got the success broadcast, so a device with the wrong
                    // protocol is shown as connected but gets no unit order and no notify
                    // subscription.
                    if (UUID_SERVICE == null) {
                        MyToaskUtils.showTopToask(context, context.getString(R.string.sorry_the_bluetooth_protocol_defferent));
                        return;
                    }
                    // Only devices that speak the protocol are remembered as the last connected
                    // one.
                    preferencesUtils.setLastConnectDeviceMac(bleDevice.getMac());
                    // Blocks the callback thread for 250 ms to space out GATT operations, which
                    // Android carries out one at a time.
                    try {
                        Thread.sleep(250);
                    } catch (Exception e) {
                    }
                    //连接之后先设置温标,再获取温度
                    if ("℃".equals(preferencesUtils.getTemperatureUnit())) {
                        writeDecive(bleDevice, UUID_SERVICE.toString(), UUID_CHAR_WRITE.toString(),
                                MyTextUtils.hexToBytes(BleProtocol.SetCentigradeUnitOrder));
                    } else {
                        writeDecive(bleDevice, UUID_SERVICE.toString(), UUID_CHAR_WRITE.toString(),
                                MyTextUtils.hexToBytes(BleProtocol.SetFahrenheitUnitOrder));
                    }
                    try {
                        Thread.sleep(250);
                    } catch (Exception e) {
                    }
                    //设置温标之后读取温度
                    notifyDevice(context, bleDevice, UUID_SERVICE.toString(), UUID_CHAR_READ_NOTIFY.toString(),
                            UUID_CHAR_WRITE.toString());
                }

                @Override
                public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                    // Called on the GATT object the library hands over after the link has already
                    // dropped.
                    gatt.disconnect();
                    KissLog.e(TAG, "断开连接 mac:" + bleDevice.getMac() + "---状态：" + status);
                    // The broadcast goes out for every disconnect. The toast appears only for a
                    // saved device or a named one, so an unnamed device that is not saved
                    // disconnects without a toast.
                    BroadcastUtil.sendBrocastPutValue(context, "com.dalvonor.healthy.DisConnectDeviceBroadcast",
                            "", "", "deviceMacTag", bleDevice.getMac());
                    if (BluetoothDevicesDao.findDeviceByDeviceMac(context, bleDevice.getMac()) != null) {
                        MyToaskUtils.showCenterToask(context, context.getString(R.string.bluetooth_device) + "A-8687" +
                                context.getString(R.string.already_disconnected));
                    } else if (bleDevice.getName() != null) {
                        MyToaskUtils.showCenterToask(context, context.getString(R.string.bluetooth_device) + "A-8687" +
                                context.getString(R.string.already_disconnected));
                    }
                }
            });
        } catch (Exception e) {
            // Reached only when starting the connection throws; it reports failure in the same way
            // as onConnectFail but without a toast.
            BroadcastUtil.sendBrocastPutValue(context, "com.dalvonor.healthy.ConnectFailBroadcast",
                    "", "", "deviceMacTag", deviceMac);
        }
    }

    // 获取Notity,接受数据
    public void notifyDevice(Context context1, BleDevice bleDevice, String serviceUUID, String notifyUUID,
                             String writeUUID) {
        try {
            // notifyCount is a field, so all devices subscribed through this instance share one
            // retry budget.
            BleManager.getInstance().notify(
                    bleDevice, serviceUUID, notifyUUID, new BleNotifyCallback() {
                        @Override
                        public void onNotifySuccess() {
                            notifyCount = 1;
                        }

                        @Override
                        public void onNotifyFailure(BleException exception) {
                            Log.e("main", "onNotifyFailure: @@@@@@@@@notifyCount==" + notifyCount);
                            // Starting from 1, the first failure makes it 2 and retries once, and
                            // a second failure makes it 3 and stops. Without a success in between,
                            // later notifyDevice calls on this instance get no retries.
                            notifyCount++;
                            if (notifyCount <= 2) {
                                try {
                                    // The 500 ms pause blocks the callback thread before the
                                    // recursive retry with the same arguments.
                                    Thread.sleep(500);
                                    notifyDevice(context1, bleDevice, serviceUUID, notifyUUID, writeUUID);
                                } catch (Exception e) {
                                }
                            }
                        }

                        @Override
                        public void onCharacteristicChanged(byte[] data) {
                            // 接受到返回的温度
                            receiverMess = MyTextUtils.bytesArrayToHexString(data);
                            // Replies are told apart by their first byte in hex: "A1" is
                            // temperature, "A3" is battery, and "A4" is matched but ignored.
                            if (receiverMess.startsWith(PROTOCOL_TEMPER)) {
                                temperrature = getTemperatureFromDevice(receiverMess);

                                BroadcastUtil.sendBrocastPutValue(context1, "com.dalvonor.healthy.SendOrReceiverTempture",
                                        "temperature", temperrature, "deviceMacTag", bleDevice.getMac());
                                // A leading "-" from getTemperatureFromDevice parses as a negative
                                // number. The stored auto-shutdown value must parse as a float, or
                                // NumberFormatException escapes the callback.
                                if (isIsNeedShowShutdownDialog() && Float.parseFloat(temperrature) <= Float.parseFloat(preferencesUtils.getAutoShutdownTemp())) {
                                    BroadcastUtil.sendBrocastPutValue(context1, "com.dalvonor.healthy.ShowRemindShutdownDialogBrocast",
                                            "temperrature", temperrature, "deviceMacTag", bleDevice.getMac());
                                }
                            } else if (receiverMess.startsWith(PROTOCOL_BATTERY)) {
                                //接受到返回的电量
                                batteryLevel = getBatteryLevel(receiverMess);
                                BroadcastUtil.sendBrocastPutValue(context1,
                                        "com.dalvonor.healthy.GetDeviceBatteryLevelBroadcast",
                                        "batteryLevel", batteryLevel, "deviceMacTag", bleDevice.getMac());
                            } else if (receiverMess.startsWith("A4")) {
                            }
                        }
                    });
        } catch (Exception e) {
        }
    }

    /**
     * 将从设备上获取到的温度进行转换，温差为正时加到温度上，转换后的值会比实际温度值偏高
     *
     * @return 转换之后的温度值
     */
    private List<String> tempList;

    private String getTemperature(String temperature) {
        if (tempList == null) {
            tempList = new ArrayList<>();
        }
        if (tempList.size() < 3) {
            return temperature;
        } else if (tempList.size() == 3) {
            tempList.remove(0);
        }
        //小于30的温度直接返回
        if (Double.valueOf(temperature) < 30) {
            tempList.add(temperature);
            return temperature;
        } else {
            //取前两个值的温差，为正时加到当前温度上
            double newTem = Double.valueOf(tempList.get(1)) - Double.valueOf(tempList.get(0));
            if (newTem > 0) {
                tempList.add(String.valueOf(newTem));
                return String.valueOf(Double.valueOf(temperature) + newTem);
            }
        }
        tempList.add(temperature);
        return temperature;
    }

    // 写入数据
    public void writeDecive(final BleDevice bleDevice, String serviceUUID, String writeUUID, final byte[] data) {
        // Hex form of the outgoing bytes, used to classify the write. The success branch compares
        // the bytes the library reports as written instead.
        final String orders = MyTextUtils.bytesArrayToHexString(data);
        BleManager.getInstance().write(bleDevice, serviceUUID, writeUUID, data,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        // A unit order is followed by the auto-shutdown order whether it succeeds
                        // or fails, so each unit write leads to exactly one shutdown write.
                        if (BleProtocol.SetCentigradeUnitOrder.equals(MyTextUtils.bytesArrayToHexString(justWrite))
                                || BleProtocol.SetFahrenheitUnitOrder.equals(MyTextUtils.bytesArrayToHexString(justWrite))) {
                            preferencesUtils.setIsReceiveAfterSetUnit(true);
                            try {
                                Thread.sleep(250);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if ("℃".equals(preferencesUtils.getTemperatureUnit())) {
                                // With ℃ the stored temperature is rounded straight away, for
                                // example "36.6" becomes 37. The other branch passes the stored
                                // value through fahrenheitToCentigrade before rounding.
                                writeDecive(bleDevice, serviceUUID, writeUUID, getAutoShutdownOrder(Math.round(Float.parseFloat(preferencesUtils.getAutoShutdownTemp()))));
                            } else {
                                writeDecive(bleDevice, serviceUUID.toString(), writeUUID.toString(),
                                        getAutoShutdownOrder(Math.round(Float.parseFloat(
                                                MyTextUtils.fahrenheitToCentigrade(Float.parseFloat(
                                                        preferencesUtils.getAutoShutdownTemp()))))));
                            }
                        } else if (orders.startsWith("A4")) {
                            setIsNeedShowShutdownDialog(true);
                            BroadcastUtil.sendBrocastPutValue(context, "com.dalvonor.healthy.SendAutoShutdownOrderSuccessBrocast",
                                    "deviceMacTag", bleDevice.getMac(), "", "");
                        }
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.e("main", "onWriteFailure: @@@@@@@指令失败==" + MyTextUtils.bytesArrayToHexString(data) + "----exection==" + exception.getDescription());
                        // A failed unit order still sets the after-set-unit flag, reports the
                        // failure with the exception text, and goes on to the auto-shutdown order.
                        if (BleProtocol.SetCentigradeUnitOrder.equals(orders) || BleProtocol.SetFahrenheitUnitOrder.equals(orders)) {
                            preferencesUtils.setIsReceiveAfterSetUnit(true);
                            BroadcastUtil.sendBrocastPutValue(context, "com.dalvonor.healthy.SetDeviceCenOrFahFailedBroadcast",
                                    "exception", exception.getDescription(), "deviceMacTag", bleDevice.getMac());
                            try {
                                Thread.sleep(250);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if ("℃".equals(preferencesUtils.getTemperatureUnit())) {
                                writeDecive(bleDevice, serviceUUID, writeUUID, getAutoShutdownOrder(Math.round(Float.parseFloat(preferencesUtils.getAutoShutdownTemp()))));
                            } else {
                                writeDecive(bleDevice, serviceUUID.toString(), writeUUID.toString(),
                                        getAutoShutdownOrder(Math.round(Float.parseFloat(
                                                MyTextUtils.fahrenheitToCentigrade(Float.parseFloat(
                                                        preferencesUtils.getAutoShutdownTemp()))))));
                            }
                        } else if (orders.startsWith("A4")) {
                            // A failed auto-shutdown order is only logged; the reminder flag stays
                            // as it was.
                            Log.e("main", "onWriteFailure: 发送自动关机指令失败####");
                        }
                    }
                });
    }

    /**
     * Static version of writeDecive for callers with no instance. It builds its own preferences
     * helper, broadcasts through context1 and chains the same unit-then-shutdown sequence by
     * calling itself.
     */
    public static void writeDeciveOrder(final Context context1, final BleDevice bleDevice, final String serviceUUID, final String writeUUID, final byte[] data) {
        final SharedPreferencesUtils preferencesUtils = new SharedPreferencesUtils(context1);
        final String orders = MyTextUtils.bytesArrayToHexString(data);
        Log.e("ble_debug", "serviceUUID = " + serviceUUID + "---writeUUID = " + writeUUID);
        BleManager.getInstance().write(bleDevice, serviceUUID, writeUUID, data,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if (BleProtocol.SetCentigradeUnitOrder.equals(MyTextUtils.bytesArrayToHexString(justWrite))
                                || BleProtocol.SetFahrenheitUnitOrder.equals(MyTextUtils.bytesArrayToHexString(justWrite))) {
                            preferencesUtils.setIsReceiveAfterSetUnit(true);
                            try {
                                Thread.sleep(250);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if ("℃".equals(preferencesUtils.getTemperatureUnit())) {
                                writeDeciveOrder(context1, bleDevice, serviceUUID, writeUUID, getAutoShutdownOrder(Math.round(Float.parseFloat(preferencesUtils.getAutoShutdownTemp()))));
                            } else {
                                writeDeciveOrder(context1, bleDevice, serviceUUID.toString(), writeUUID.toString(),
                                        getAutoShutdownOrder(Math.round(Float.parseFloat(
                                                MyTextUtils.fahrenheitToCentigrade(Float.parseFloat(
                                                        preferencesUtils.getAutoShutdownTemp()))))));
                            }
                        } else if (orders.startsWith("A4")) {
                            setIsNeedShowShutdownDialog(true);
                            BroadcastUtil.sendBrocastPutValue(context1, "com.dalvonor.healthy.SendAutoShutdownOrderSuccessBrocast",
                                    "deviceMacTag", bleDevice.getMac(), "", "");
                        }
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.e("main", "onWriteFailure: @@@@@@@指令失败==" + MyTextUtils.bytesArrayToHexString(data) + "----exection==" + exception.getDescription());
                        if (BleProtocol.SetCentigradeUnitOrder.equals(orders) || BleProtocol.SetFahrenheitUnitOrder.equals(orders)) {
                            preferencesUtils.setIsReceiveAfterSetUnit(true);
                            BroadcastUtil.sendBrocastPutValue(context1, "com.dalvonor.healthy.SetDeviceCenOrFahFailedBroadcast",
                                    "exception", exception.getDescription(), "deviceMacTag", bleDevice.getMac());
                            try {
                                Thread.sleep(250);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if ("℃".equals(preferencesUtils.getTemperatureUnit())) {
                                writeDeciveOrder(context1, bleDevice, serviceUUID, writeUUID, getAutoShutdownOrder(Math.round(Float.parseFloat(preferencesUtils.getAutoShutdownTemp()))));
                            } else {
                                writeDeciveOrder(context1, bleDevice, serviceUUID.toString(), writeUUID.toString(),
                                        getAutoShutdownOrder(Math.round(Float.parseFloat(
                                                MyTextUtils.fahrenheitToCentigrade(Float.parseFloat(
                                                        preferencesUtils.getAutoShutdownTemp()))))));
                            }
                        } else if (orders.startsWith("A4")) {
                            Log.e("main", "onWriteFailure: 发送自动关机指令失败####");
                        }
                    }
                });
    }

    //读取设备传回的数据  由于返回的数据在数据变化的监听里面所以不需要（当手机发送指令之后，若设备有数据返回，那么就会触发onCharacteristicChanged回调）
    public void readDevice(BleDevice bleDevice, String serviceUUID, String readUUID) {
        try {
            BleManager.getInstance().read(
                    bleDevice, serviceUUID, readUUID, new BleReadCallback() {
                        @Override
                        public void onReadSuccess(byte[] data) {
                        }

                        @Override
                        public void onReadFailure(BleException exception) {

                        }
                    });
        } catch (Exception e) {
        }
    }

    //根据特定的Mac地址断开连接蓝牙
    public static void disConnectDeviceByMac(String deviceMac) {
        Log.e("ble_debug", "disConnectDeviceByMac:断开的蓝牙deviceMac==" + deviceMac);
        // Every connected entry whose MAC matches is disconnected, and nothing happens when the
        // library reports the MAC as not connected.
        if (BleManager.getInstance().isConnected(deviceMac)) {
            List<BleDevice> allList = BleManager.getInstance().getAllConnectedDevice();
            for (BleDevice device : allList) {
                if (deviceMac.equals(device.getMac())) {
                    BleManager.getInstance().disconnect(device);
                }
            }
        }
    }

    //根据特定的Mac地址获取BleDevice
    public static BleDevice getBleDeviceByMac(String deviceMac) {
        // Returns the first connected device whose MAC matches, or null. deviceMac must not be
        // null because equals is called on it.
        List<BleDevice> allList = BleManager.getInstance().getAllConnectedDevice();
        for (BleDevice device : allList) {
            if (deviceMac.equals(device.getMac())) {
                return device;
            }
        }
        return null;
    }

    /**
     * 从设备拿到的温度
     *
     * @return 参数值/10
     */
    public String getTemperatureFromDevice(String receiverMess) {
        if (receiverMess.startsWith(PROTOCOL_TEMPER)) {
            // The two bytes just before the last byte are read in swapped order as one base-16
            // value, low byte first. For a 12-character "A1" message with characters 4-6 "01", 6-8
            // "71" and 8-10 "01", the value is "0171" = 369, and 369 / 10F gives "36.9".
            int hexTempedtureInt = MyTextUtils.hexToInt(receiverMess.substring(receiverMess.length() - 4, receiverMess.length() - 2) +
                    receiverMess.substring(receiverMess.length() - 6, receiverMess.length() - 4), 16);
            String value = String.valueOf(hexTempedtureInt / 10F);
            // The byte at characters 4-6 is the sign: "00" adds a leading "-". In a 10-character
            // message that byte is also the low byte of the value.
            return receiverMess.substring(4, 6).equals("00") ? "-" + value : value;
        } else {
            return "0";
        }
    }

    /**
     * 获取电量的方法
     */
    public static String getBatteryLevel(String receivedMess) {
        if (receivedMess.startsWith(PROTOCOL_BATTERY)) {
            // The byte at characters 4-6 is read as a base-16 integer, so "64" gives "100"; any
            // other prefix gives "0".
            int batteryLevel = MyTextUtils.hexToInt(receivedMess.substring(4, 6), 16);
            return String.valueOf(batteryLevel);
        } else {
            return "0";
        }
    }

    /**
     * 生成自动关机指令：A404 + 关机温度(十六进制) + (关机温度+168)(十六进制)
     */
    public static byte[] getAutoShutdownOrder(int temperrature) {
        // The order is "A404", then the shutdown temperature, then temperature + 168, each in hex.
        // Only the temperature goes through changeStringFormat(2, ...); the sum is appended
        // exactly as toHexString returns it. For 37 that gives "25" and 205 = "cd". From 88 upward
        // the sum reaches 256 and becomes three hex digits ("100").
        String sumHex = Integer.toHexString(168 + temperrature);
        String temperatureHex = Integer.toHexString(temperrature);
        // The resulting bytes begin with 0xA4, so the write callbacks recognise this order by its
        // "A4" hex prefix.
        return MyTextUtils.hexToBytes("A404" + MyTextUtils.changeStringFormat(2, temperatureHex) + sumHex);
    }

}
