/*
 * Stand-in written for this project replacing the FastBle library (com.clj.fastble), which is not
 * served anywhere. Only what this app calls is here. Every call is handed on to Android's own
 * Bluetooth LE API (BluetoothAdapter, BluetoothLeScanner, BluetoothDevice.connectGatt,
 * BluetoothGatt) and every answer is reported on the main thread. The operate timeout applies to
 * connect, write, read and notify: an operation the device has not answered in time fails.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {

    private static final String TAG = "FastBle";
    /** Client Characteristic Configuration descriptor: turns notifications on at the device */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static BleManager instance;

    private Application context;
    private Handler handler = new Handler(Looper.getMainLooper());
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private boolean logEnabled = false;
    private int reConnectCount = 0;
    private long reConnectInterval = 5000;
    private int operateTimeout = 5000;

    /** every link by MAC, connecting or connected */
    private final Map<String, Link> links = new LinkedHashMap<>();
    private LeScan currentScan;

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    /** A fresh start: links, scans and the scan rule of an earlier init are forgotten. */
    public void init(Application app) {
        handler.removeCallbacksAndMessages(null);
        handler = new Handler(Looper.getMainLooper());
        context = app;
        links.clear();
        currentScan = null;
        scanRule = new BleScanRuleConfig.Builder().build();
    }

    public BleManager enableLog(boolean enable) {
        logEnabled = enable;
        return this;
    }

    /** A failed connect is tried again count times, interval ms apart, before onConnectFail. */
    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        operateTimeout = timeout;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public boolean isSupportBle() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /** Before init there is no adapter: the calls that need one do nothing or answer "not enabled". */
    private BluetoothAdapter adapter() {
        if (context == null) {
            return null;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth() {
        BluetoothAdapter adapter = adapter();
        if (adapter != null) {
            adapter.enable();
        }
    }

    // ---------------------------------------------------------------- scan

    /** One scan: its callback and the devices it has seen. */
    private class LeScan extends ScanCallback {
        final BleScanCallback callback;
        final BluetoothLeScanner scanner;
        final List<BleDevice> found = new ArrayList<>();
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                cancelScan();
            }
        };

        LeScan(BleScanCallback callback, BluetoothLeScanner scanner) {
            this.callback = callback;
            this.scanner = scanner;
        }

        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (currentScan != LeScan.this) {
                        return;
                    }
                    BleDevice bleDevice = new BleDevice(result.getDevice(), result.getRssi());
                    callback.onLeScan(bleDevice);
                    for (BleDevice seen : found) {
                        if (seen.getMac().equals(bleDevice.getMac())) {
                            return;
                        }
                    }
                    found.add(bleDevice);
                    callback.onScanning(bleDevice);
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            log("scan failed: " + errorCode);
            post(timeout);
        }
    }

    /** onScanStarted(false) when Bluetooth is off or another scan runs. */
    public void scan(final BleScanCallback callback) {
        BluetoothAdapter adapter = adapter();
        BluetoothLeScanner scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null || currentScan != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onScanStarted(false);
                }
            });
            return;
        }
        currentScan = new LeScan(callback, scanner);
        post(new Runnable() {
            @Override
            public void run() {
                callback.onScanStarted(true);
            }
        });
        scanner.startScan(currentScan);
        // Only the rule's scan timeout takes effect here. FastBle also filters what it reports by
        // the rule's device names, MACs and service UUIDs, but in this stub every device the
        // scanner sees reaches the callback.
        if (scanRule.getScanTimeOut() > 0) {
            handler.postDelayed(currentScan.timeout, scanRule.getScanTimeOut());
        }
    }

    /** Stops the running scan, which then reports onScanFinished with what it saw. */
    public void cancelScan() {
        final LeScan scan = currentScan;
        if (scan == null) {
            return;
        }
        currentScan = null;
        handler.removeCallbacks(scan.timeout);
        scan.scanner.stopScan(scan);
        post(new Runnable() {
            @Override
            public void run() {
                scan.callback.onScanFinished(new ArrayList<>(scan.found));
            }
        });
    }

    // ---------------------------------------------------------------- connection

    public BluetoothGatt connect(String mac, final BleGattCallback callback) {
        final Link old = links.get(mac);
        if (old != null) {
            if (old.connected) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onConnectSuccess(old.device, old.gatt, BluetoothGatt.GATT_SUCCESS);
                    }
                });
            } else {
                // already connecting: the answer goes to the newer callback
                old.callback = callback;
            }
            return old.gatt;
        }
        // This stub does not check that Bluetooth is on. FastBle reports onConnectFail with
        // "Bluetooth not enable!" and returns null in that case.
        Link link = new Link(new BleDevice(adapter().getRemoteDevice(mac), 0), callback);
        links.put(mac, link);
        post(new Runnable() {
            @Override
            public void run() {
                callback.onStartConnect();
            }
        });
        link.open();
        return link.gatt;
    }

    public boolean isConnected(String mac) {
        Link link = links.get(mac);
        return link != null && link.connected;
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> list = new ArrayList<>();
        for (Link link : links.values()) {
            if (link.connected) {
                list.add(link.device);
            }
        }
        return list;
    }

    /** The device's answer reports onDisConnected(true, …); a link still connecting is just dropped. */
    public void disconnect(BleDevice bleDevice) {
        Link link = links.get(bleDevice.getMac());
        if (link == null) {
            return;
        }
        log("disconnect " + link.mac);
        link.activeDisconnect = true;
        if (link.connected) {
            link.gatt.disconnect();
        } else {
            links.remove(link.mac);
            handler.removeCallbacks(link.connectTimeout);
            if (link.gatt != null) {
                link.gatt.close();
            }
        }
    }

    public void disconnectAllDevice() {
        for (Link link : new ArrayList<>(links.values())) {
            disconnect(link.device);
        }
    }

    // ---------------------------------------------------------------- operations

    public void notify(BleDevice bleDevice, String uuid_service, String uuid_notify, BleNotifyCallback callback) {
        Link link = connectedLink(bleDevice);
        if (link == null) {
            postFailure(callback, "This device not connect!");
            return;
        }
        BluetoothGattCharacteristic characteristic = link.characteristic(uuid_service, uuid_notify);
        if (characteristic == null || (characteristic.getProperties()
                & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) == 0) {
            postFailure(callback, "this characteristic not support notify!");
            return;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (!link.gatt.setCharacteristicNotification(characteristic, true) || descriptor == null) {
            postFailure(callback, "gatt setCharacteristicNotification fail");
            return;
        }
        Pending pending = new Pending(link.notifyOps, characteristic.getUuid(), callback, null);
        descriptor.setValue((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        if (!link.gatt.writeDescriptor(descriptor)) {
            pending.failNow("gatt writeDescriptor fail");
        }
    }

    public void write(BleDevice bleDevice, String uuid_service, String uuid_write, byte[] data, BleWriteCallback callback) {
        Link link = connectedLink(bleDevice);
        if (link == null) {
            postFailure(callback, "This device not connect!");
            return;
        }
        BluetoothGattCharacteristic characteristic = link.characteristic(uuid_service, uuid_write);
        if (characteristic == null || (characteristic.getProperties()
                & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            postFailure(callback, "this characteristic not support write!");
            return;
        }
        Pending pending = new Pending(link.writes, characteristic.getUuid(), callback, data);
        characteristic.setValue(data);
        // The whole array goes out in one characteristic write. FastBle by default splits data
        // longer than 20 bytes into 20-byte packets and writes them one after another.
        if (!link.gatt.writeCharacteristic(characteristic)) {
            pending.failNow("gatt writeCharacteristic fail");
        }
    }

    public void read(BleDevice bleDevice, String uuid_service, String uuid_read, BleReadCallback callback) {
        Link link = connectedLink(bleDevice);
        if (link == null) {
            postFailure(callback, "This device not connect!");
            return;
        }
        BluetoothGattCharacteristic characteristic = link.characteristic(uuid_service, uuid_read);
        if (characteristic == null || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            postFailure(callback, "this characteristic not support read!");
            return;
        }
        Pending pending = new Pending(link.reads, characteristic.getUuid(), callback, null);
        if (!link.gatt.readCharacteristic(characteristic)) {
            pending.failNow("gatt readCharacteristic fail");
        }
    }

    private Link connectedLink(BleDevice bleDevice) {
        Link link = links.get(bleDevice.getMac());
        return link != null && link.connected ? link : null;
    }

    // ---------------------------------------------------------------- internals

    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    private void log(String message) {
        if (logEnabled) {
            Log.i(TAG, message);
        }
    }

    private void postFailure(final Object callback, final String description) {
        post(new Runnable() {
            @Override
            public void run() {
                failed(callback, new BleException(BleException.ERROR_CODE_OTHER, description));
            }
        });
    }

    private static void failed(Object callback, BleException exception) {
        if (callback instanceof BleWriteCallback) {
            ((BleWriteCallback) callback).onWriteFailure(exception);
        } else if (callback instanceof BleReadCallback) {
            ((BleReadCallback) callback).onReadFailure(exception);
        } else if (callback instanceof BleNotifyCallback) {
            ((BleNotifyCallback) callback).onNotifyFailure(exception);
        }
    }

    private static byte[] copy(byte[] value) {
        return value == null ? null : value.clone();
    }

    /** An operation waiting for the device's answer; it fails when none came in the operate timeout. */
    private class Pending implements Runnable {
        final Map<UUID, Pending> owner;
        final UUID key;
        final Object callback;
        final byte[] data;

        Pending(Map<UUID, Pending> owner, UUID key, Object callback, byte[] data) {
            this.owner = owner;
            this.key = key;
            this.callback = callback;
            this.data = data;
            owner.put(key, this);
            handler.postDelayed(this, operateTimeout);
        }

        @Override
        public void run() {
            if (finish()) {
                failed(callback, new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!"));
            }
        }

        /** true once, for the answer (or the timeout) that ends this operation */
        boolean finish() {
            if (owner.get(key) != this) {
                return false;
            }
            owner.remove(key);
            handler.removeCallbacks(this);
            return true;
        }

        void failNow(String description) {
            if (finish()) {
                postFailure(callback, description);
            }
        }
    }

    /** One device's link, and the GATT callback of its connection. */
    private class Link extends BluetoothGattCallback {
        final BleDevice device;
        final String mac;
        BleGattCallback callback;
        BluetoothGatt gatt;
        boolean connected;
        boolean activeDisconnect;
        int retries;
        final Map<UUID, Pending> writes = new HashMap<>();
        final Map<UUID, Pending> reads = new HashMap<>();
        final Map<UUID, Pending> notifyOps = new HashMap<>();
        final Map<UUID, BleNotifyCallback> notifies = new HashMap<>();
        final Runnable connectTimeout = new Runnable() {
            @Override
            public void run() {
                connectFailed(new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!"));
            }
        };

        Link(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.mac = device.getMac();
            this.callback = callback;
        }

        void open() {
            log("connect " + mac);
            gatt = device.getDevice().connectGatt(context, false, this);
            // The connect is timed with the operate timeout here. FastBle times a connect with its
            // own connect-over-time setting instead.
            handler.postDelayed(connectTimeout, operateTimeout);
        }

        boolean current(BluetoothGatt g) {
            return g == gatt && links.get(mac) == this;
        }

        BluetoothGattCharacteristic characteristic(String uuid_service, String uuid_characteristic) {
            BluetoothGattService service = gatt.getService(UUID.fromString(uuid_service));
            return service == null ? null : service.getCharacteristic(UUID.fromString(uuid_characteristic));
        }

        void connectFailed(BleException exception) {
            log("connect " + mac + " failed: " + exception.getDescription());
            handler.removeCallbacks(connectTimeout);
            BluetoothGatt old = gatt;
            gatt = null;
            if (old != null) {
                old.disconnect();
                old.close();
            }
            if (retries < reConnectCount) {
                retries++;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (links.get(mac) == Link.this) {
                            open();
                        }
                    }
                }, reConnectInterval);
            } else {
                links.remove(mac);
                callback.onConnectFail(device, exception);
            }
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (!current(g)) {
                        return;
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        if (!connected && !gatt.discoverServices()) {
                            connectFailed(new BleException(BleException.ERROR_CODE_GATT, "GATT discover services exception occurred!"));
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        if (!connected) {
                            connectFailed(new BleException(BleException.ERROR_CODE_GATT, "Gatt Exception Occurred! status: " + status));
                            return;
                        }
                        log("disconnected " + mac + (activeDisconnect ? " (asked)" : " (dropped)"));
                        connected = false;
                        links.remove(mac);
                        gatt.close();
                        callback.onDisConnected(activeDisconnect, device, gatt, status);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (!current(g) || connected) {
                        return;
                    }
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        connectFailed(new BleException(BleException.ERROR_CODE_GATT, "GATT discover services exception occurred!"));
                        return;
                    }
                    handler.removeCallbacks(connectTimeout);
                    connected = true;
                    log("connected " + mac);
                    callback.onConnectSuccess(device, gatt, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    Pending pending = writes.get(characteristic.getUuid());
                    if (pending == null || !pending.finish()) {
                        return;
                    }
                    BleWriteCallback writeCallback = (BleWriteCallback) pending.callback;
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Success is always reported as packet 1 of 1 with the whole array. This
                        // matches FastBle only for data of at most 20 bytes, since FastBle reports
                        // each packet with its own index and the total.
                        writeCallback.onWriteSuccess(1, 1, pending.data);
                    } else {
                        writeCallback.onWriteFailure(new BleException(BleException.ERROR_CODE_GATT, "Gatt Exception Occurred! status: " + status));
                    }
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            readAnswer(characteristic.getUuid(), copy(value), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            readAnswer(characteristic.getUuid(), copy(characteristic.getValue()), status);
        }

        private void readAnswer(final UUID uuid, final byte[] value, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    Pending pending = reads.get(uuid);
                    if (pending == null || !pending.finish()) {
                        return;
                    }
                    BleReadCallback readCallback = (BleReadCallback) pending.callback;
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        readCallback.onReadSuccess(value);
                    } else {
                        readCallback.onReadFailure(new BleException(BleException.ERROR_CODE_GATT, "Gatt Exception Occurred! status: " + status));
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    UUID uuid = descriptor.getCharacteristic().getUuid();
                    Pending pending = notifyOps.get(uuid);
                    if (pending == null || !pending.finish()) {
                        return;
                    }
                    BleNotifyCallback notifyCallback = (BleNotifyCallback) pending.callback;
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        notifies.put(uuid, notifyCallback);
                        notifyCallback.onNotifySuccess();
                    } else {
                        notifyCallback.onNotifyFailure(new BleException(BleException.ERROR_CODE_GATT, "Gatt Exception Occurred! status: " + status));
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            changed(g, characteristic.getUuid(), copy(value));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            changed(g, characteristic.getUuid(), copy(characteristic.getValue()));
        }

        private void changed(final BluetoothGatt g, final UUID uuid, final byte[] value) {
            post(new Runnable() {
                @Override
                public void run() {
                    BleNotifyCallback notifyCallback = notifies.get(uuid);
                    if (current(g) && connected && notifyCallback != null) {
                        notifyCallback.onCharacteristicChanged(value);
                    }
                }
            });
        }
    }
}
