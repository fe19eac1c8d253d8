/*
 * Runs a repeating check on the main thread: onCreate schedules the first message, and the handler
 * runs checkReconnect and then schedules the next one. onDestroy drops all pending messages, so
 * the loop ends with the service. checkReconnect builds the list of wanted macs first and scans
 * only when that list is not empty. The scan callback then filters the scan results against that
 * same list. The static isScanning flag is shared with other screens and keeps this service from
 * starting a second scan while its own scan is outstanding.
 */
package com.dalvonor.healthy.Service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.dalvonor.healthy.blebluetooth.BluetoothUtils;
import com.dalvonor.healthy.db.BluetoothDevicesDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 自动重连服务: every few seconds, while auto reconnect is allowed
 * (BluetoothUtils.isIsCanAutoReConnect) and no connect is under way, it looks for the stored
 * devices marked reconnectable that are not connected, scans (isScanning is set meanwhile) and
 * connects those the scan saw through BluetoothUtils.connectDevice. Nothing to reconnect, no scan.
 */
public class AutoReConnectService extends Service {

    private static final String TAG = "AutoReConnectService";
    private static final int HandCheckReconnect = 1;
    /**
     * Milliseconds between checks: 5 * 1000 = 5000, so a check runs about every five seconds while
     * the service lives.
     */
    private static final long CHECK_INTERVAL = 5 * 1000;

    /** true while this service's scan runs; SearchBluetoothActivity clears it when it closes */
    public static boolean isScanning = false;

    private BluetoothUtils bluetoothUtils;
    private MyHandler myHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        isScanning = false;
        bluetoothUtils = new BluetoothUtils(this);
        myHandler = new MyHandler();
        // The first check waits one full interval instead of running at once.
        myHandler.sendEmptyMessageDelayed(HandCheckReconnect, CHECK_INTERVAL);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // runs again and restarts the check loop.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        myHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private boolean canReconnect() {
        // Both flags are read again in onScanFinished, because either may change while the scan
        // runs.
        return BluetoothUtils.isIsCanAutoReConnect() && !BluetoothUtils.isIsStartAutoConnecting();
    }

    private void checkReconnect() {
        if (!canReconnect() || isScanning) {
            return;
        }
        final List<String> macs = new ArrayList<>();
        Map<String, Boolean> map = BluetoothDevicesDao.getAllDevicesIsCanReconnect(this);
        for (Map.Entry<String, Boolean> entry : map.entrySet()) {
            // Example: stored {A: true, B: false, C: true} with A already connected leaves macs =
            // [C], so only C is looked for in the scan.
            if (Boolean.TRUE.equals(entry.getValue()) && !BleManager.getInstance().isConnected(entry.getKey())) {
                macs.add(entry.getKey());
            }
        }
        if (macs.isEmpty()) {
            return;
        }
        isScanning = true;
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                // another scan (the search screen's) is running: try again later
                if (!success) {
                    // Clearing the flag here lets the next timed check try again; without it every
                    // later check would return early.
                    isScanning = false;
                }
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                // Cleared before the permission check, so a later check can still scan even when
                // reconnecting is now disallowed.
                isScanning = false;
                if (!canReconnect()) {
                    return;
                }
                for (BleDevice bleDevice : scanResultList) {
                    // The connection state is checked again because a device may have connected
                    // while the scan ran.
                    if (macs.contains(bleDevice.getMac()) && !BleManager.getInstance().isConnected(bleDevice.getMac())) {
                        Log.i(TAG, "自动重连: " + bleDevice.getMac());
                        bluetoothUtils.connectDevice(AutoReConnectService.this, bleDevice.getMac());
                    }
                }
            }
        });
    }

    private class MyHandler extends Handler {
        MyHandler() {
            // Bound to the main looper, so every check runs on the main thread whichever thread
            // created the handler.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == HandCheckReconnect) {
                checkReconnect();
                // Rescheduled after every check, including checks that returned early, so the loop
                // keeps going until onDestroy removes the message.
                sendEmptyMessageDelayed(HandCheckReconnect, CHECK_INTERVAL);
            }
        }
    }
}
