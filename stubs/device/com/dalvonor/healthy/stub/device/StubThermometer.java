/*
 * Stand-in thermometer for tests and the start example: the "T3" Bluetooth LE thermometer the app
 * measures with, which can't be had here, played on Robolectric's Bluetooth shadows. The app
 * reaches it only through Android's Bluetooth API (the FastBle stand-in): it shows up in every
 * scan, takes a GATT connection, offers service 0000cf66 with write characteristic 0000cf64 and
 * notify characteristic 0000cf65, answers the app's orders, and sends readings when its user
 * (a test or the start example) says so. Frames are hex bytes ending in a checksum (the sum of
 * the bytes before it, low byte), as the app's own orders are built:
 *   A204AA50 / A204BB61  set ℃ / ℉ (later readings come in that unit)
 *   A404 tt cs           auto-shutdown temperature (acknowledged by the write answer)
 *   A303A6               battery query, answered by the notification A303 ll cs (ll = level)
 *   A106 ss lo hi cs     a reading in tenths, lo byte first; ss 00 = negative, 01 = positive
 * Its methods run on the test (main) thread; the app sees the effects once the main looper runs.
 */
package com.dalvonor.healthy.stub.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class StubThermometer {

    public static final UUID SERVICE_UUID = UUID.fromString("0000cf66-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000cf64-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000cf65-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int RSSI = -58;

    private final String mac;
    private final String name;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<String> written = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private int battery = 100;
    private boolean fahrenheit = false;

    private StubThermometer(String mac, String name) {
        this.mac = mac;
        this.name = name;
    }

    /**
     * Lays a thermometer with this MAC (upper case, e.g. "A4:C1:38:00:00:01") within reach: the
     * phone gets Bluetooth LE and its adapter is switched on, every scan sees the device (named
     * "T3-" + the MAC's last four hex digits), and a connection to it is accepted.
     */
    public static StubThermometer install(Context ctx, String mac) {
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        final StubThermometer thermometer = new StubThermometer(mac, "T3-" + mac.replace(":", "").substring(8));
        shadowOf(device).setName(thermometer.name);
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                thermometer.accept(newGatt);
            }
        });
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, null, RSSI, SystemClock.elapsedRealtimeNanos()));
        return thermometer;
    }

    public String getName() {
        return name;
    }

    /** Sends a reading (in the unit last ordered); false when not connected or notifications are off. */
    public boolean sendTemperature(float celsius) {
        float value = fahrenheit ? celsius * 9 / 5 + 32 : celsius;
        int tenths = Math.round(Math.abs(value) * 10);
        return push(frame(0xA1, 0x06, value < 0 ? 0x00 : 0x01, tenths & 0xFF, (tenths >> 8) & 0xFF));
    }

    /** The level (0-100) the next battery query is answered with. */
    public void setBattery(int level) {
        battery = level;
    }

    /** The thermometer drops the connection (switched off, out of reach). */
    public void drop() {
        if (isConnected()) {
            shadowOf(gatt).notifyDisconnection(mac);
        }
    }

    /** Every order written to it, as upper-case hex, oldest first. */
    public List<String> writtenHex() {
        return new ArrayList<>(written);
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** A new connection from the phone: offer the service, hear writes, accept a moment later. */
    private void accept(final BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);

        final BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                String order = hex(shadowGatt.getLatestWrittenBytes());
                app.onCharacteristicWrite(g, characteristic, status);
                if (g == gatt) {
                    received(order);
                }
            }
        });
        gatt = newGatt;
        appCallback = app;
        notifyCharacteristic = notify;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (gatt == newGatt) {
                    shadowGatt.notifyConnection(mac);
                }
            }
        });
    }

    private void received(String order) {
        written.add(order);
        if ("A204AA50".equals(order)) {
            fahrenheit = false;
        } else if ("A204BB61".equals(order)) {
            fahrenheit = true;
        } else if ("A303A6".equals(order)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    push(frame(0xA3, 0x03, battery));
                }
            });
        }
    }

    private boolean push(byte[] frame) {
        if (!isConnected() || !Arrays.equals(notifyCharacteristic.getDescriptor(CLIENT_CONFIG).getValue(),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return false;
        }
        notifyCharacteristic.setValue(frame);
        appCallback.onCharacteristicChanged(gatt, notifyCharacteristic, frame.clone());
        return true;
    }

    private static byte[] frame(int... values) {
        byte[] bytes = new byte[values.length + 1];
        int sum = 0;
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
            sum += values[i];
        }
        bytes[values.length] = (byte) sum;
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                builder.append(String.format("%02X", b & 0xFF));
            }
        }
        return builder.toString();
    }
}
