package com.dalvonor.healthy.Service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dalvonor.healthy.blebluetooth.BluetoothUtils;

/**
 * 蓝牙连接服务: connects and disconnects the device the screens ask for.
 * Extras: "from" (search / scanCodeConnect / deviceListConnect to connect, deviceListDisConnect to
 * disconnect) and "deviceMac". One BluetoothUtils serves the service's whole life, so its
 * per-connection state (fail counter, notify retry) carries from one connect to the next; the
 * connect, disconnect, temperature, battery and shutdown broadcasts come from it.
 */
public class BluetoothMonitorService extends Service {

    private static final String TAG = "BluetoothMonitorService";
    private BluetoothUtils bluetoothUtils;

    @Override
    public void onCreate() {
        super.onCreate();
        bluetoothUtils = new BluetoothUtils(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String from = intent.getStringExtra("from");
            String deviceMac = intent.getStringExtra("deviceMac");
            Log.i(TAG, "onStartCommand: from=" + from + ", deviceMac=" + deviceMac);
            if (deviceMac != null && !deviceMac.isEmpty()) {
                if ("search".equals(from) || "scanCodeConnect".equals(from) || "deviceListConnect".equals(from)) {
                    bluetoothUtils.connectDevice(this, deviceMac);
                } else if ("deviceListDisConnect".equals(from)) {
                    BluetoothUtils.disConnectDeviceByMac(deviceMac);
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
