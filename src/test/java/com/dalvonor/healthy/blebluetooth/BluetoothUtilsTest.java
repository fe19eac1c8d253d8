/*
 * Drives BluetoothUtils against a thermometer at one MAC. It checks the unit and auto-shutdown
 * orders written on connect, temperatures notified back and broadcast in the chosen unit, a
 * battery reply broadcast under its own action, and frames of other kinds that parse to "0".
 * Readings and levels are observed through the application's recorded broadcasts, which sent
 * filters by action.
 */
package com.dalvonor.healthy.blebluetooth;

import android.app.Application;
import android.content.Intent;

import com.clj.fastble.BleManager;
import com.dalvonor.healthy.AppTestBase;
import com.dalvonor.healthy.stub.device.StubThermometer;
import com.dalvonor.healthy.utils.MyTextUtils;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** BluetoothUtils' protocol: orders on connect, notified readings and battery level, other frames. */
public class BluetoothUtilsTest extends AppTestBase {
    /**
     * Passed to BluetoothUtils as its context, so the broadcasts it sends are recorded on this
     * application's shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The extra of every broadcast of this action sent so far. */
    private List<String> sent(String action, String extra) {
        List<String> values = new ArrayList<>();
        // The shadow keeps every broadcast since the test began, so counts only grow. An intent
        // without the extra adds null.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                values.add(intent.getStringExtra(extra));
            }
        }
        return values;
    }

    @Test
    public void ordersAndFramesOverTheNotifyPath() throws Exception {
        SharedPreferencesUtils prefs = new SharedPreferencesUtils(app);
        // Set before connecting, because the orders written on connect follow these preferences.
        prefs.setTemperatureUnit("℉");
        prefs.setAutoShutdownTemp("86");
        String mac = "A4:C1:38:00:00:07";
        StubThermometer thermometer = StubThermometer.install(app, mac);
        BleManager.getInstance().init(app);
        new BluetoothUtils(app).connectDevice(app, mac);
        waitFor("orders on connect", () -> thermometer.writtenHex().size() == 2);
        // ℉ unit, then auto-shutdown 86 ℉ = 30 ℃: A404 1E (30+168=C6)
        assertEquals(Arrays.asList("A204BB61", "A4041EC6"), thermometer.writtenHex());
        // ℃, under 16: zero-padded
        assertEquals("A40405AD", MyTextUtils.bytesArrayToHexString(BluetoothUtils.getAutoShutdownOrder(5)));

        // readings come in the ordered unit: 36.6 ℃ = 97.9 ℉, -25 ℃ = -13 ℉
        thermometer.sendTemperature(36.6f);
        // Traced: 36.6 × 1.8 + 32 = 97.88, shown as 97.9; -25 × 1.8 + 32 = -13, shown with one
        // decimal as -13.0.
        thermometer.sendTemperature(-25f);
        // Idling the main looper delivers the notified readings before the broadcast list is read.
        shadowOf(getMainLooper()).idle();
        String readings = "com.dalvonor.healthy.SendOrReceiverTempture";
        assertEquals(Arrays.asList("97.9", "-13.0"), sent(readings, "temperature"));

        thermometer.setBattery(5);
        // A303A6 asks for the battery; the level comes back on the notify path and is broadcast as
        // a string.
        BluetoothUtils.writeDeciveOrder(app, BluetoothUtils.getBleDeviceByMac(mac), StubThermometer.SERVICE_UUID.toString(),
                StubThermometer.WRITE_UUID.toString(), MyTextUtils.hexToBytes("A303A6"));
        waitFor("battery level", () -> sent("com.dalvonor.healthy.GetDeviceBatteryLevelBroadcast", "batteryLevel").contains("5"));
        assertEquals(2, sent(readings, "temperature").size());   // the level frame is no reading

        // a frame of another kind gives neither a reading nor a level
        assertEquals("0", new BluetoothUtils(app).getTemperatureFromDevice("A30305AB"));
        assertEquals("0", BluetoothUtils.getBatteryLevel("A106016E0117"));
    }
}
