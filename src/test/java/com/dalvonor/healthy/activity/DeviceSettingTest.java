/*
 * Checks DeviceSettingActivity end to end. Settings seeded on the server in ℉ are loaded and
 * shown, switching units converts the values, and ruler dialogs edit them. An invalid pair of
 * limits is refused before anything is sent. A valid save writes two orders to the thermometer and
 * stores the values on the server and in the preferences. The connection is made through
 * BluetoothMonitorService as the device list makes it, and the device is stored locally so the
 * activity can find it.
 */
package com.dalvonor.healthy.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.Service.BluetoothMonitorService;
import com.dalvonor.healthy.db.BluetoothDevicesDao;
import com.dalvonor.healthy.fragment.BleFlow;
import com.dalvonor.healthy.stub.device.StubThermometer;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.zkk.view.rulerview.RulerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** DeviceSettingActivity loads, converts, edits and saves the settings. */
public class DeviceSettingTest extends BleFlow {

    private static String text(DeviceSettingActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the ruler dialog of a row, drags the ruler by whole steps and confirms. */
    private static void ruler(DeviceSettingActivity a, int row, int steps) {
        a.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RulerView ruler = dialog.findViewById(R.id.ruler_height);
        // The drag distance is steps times 10 dp in pixels, plus 0.5 px signed like steps. At
        // density 1, steps 5 gives 50.5 px and steps -2 gives -20.5 px.
        float px = steps * 10 * a.getResources().getDisplayMetrics().density + Math.signum(steps) * 0.5f;
        // Moves from x=500 to 500 - px, so positive steps drag left and negative steps drag right.
        // The event times and meta state are 0.
        ruler.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 10, 0));
        ruler.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 500 - px, 10, 0));
        ruler.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 500 - px, 10, 0));
        // Confirming copies the ruler's value into the row's text.
        dialog.findViewById(R.id.tv_btn_ok).performClick();
    }

    @Test
    public void loadsConvertsEditsRefusesAndSaves() throws Exception {
        // Seeds user 1's settings on the server in ℉ before the activity loads them.
        post("settingCtrl/updSettingApp.do", "setId", "1", "userId", "1", "setTempmode", "℉", "setHighTempAlarm", "100.4",
                "setLowTempAlarm", "95.9", "setAlarmPromptTone", "1", "setAlarmVibrationPrompt", "0", "setEndPromptTone", "1",
                "setEndVibrationPrompt", "1", "setAutoShutLowest", "86");
        SharedPreferencesUtils prefs = loginSeedUser();
        thermometer = StubThermometer.install(app, MAC);
        BleManager.getInstance().init(app);
        // The "from" and "deviceMac" extras make the service connect this MAC the way a
        // device-list connect does.
        app.startService(new Intent(app, BluetoothMonitorService.class).putExtra("from", "deviceListConnect").putExtra("deviceMac", MAC));
        runServices();
        // Two writes mean the connection is up and its unit and auto-shutdown orders have gone
        // out.
        waitFor("unit and auto-shutdown orders", () -> thermometer.writtenHex().size() == 2);
        // stored as the device list stores a connected device
        BluetoothDevicesDao.insertDevice(app, "1", thermometer.getName(), MAC,
                StubThermometer.SERVICE_UUID.toString(), StubThermometer.NOTIFY_UUID.toString(),
                StubThermometer.WRITE_UUID.toString(), "1", "");

        DeviceSettingActivity a = Robolectric.buildActivity(DeviceSettingActivity.class).setup().get();
        // The server's settings arrive asynchronously, so the test waits for the unit text.
        waitFor("server settings", () -> "℉".equals(text(a, R.id.tv_height_temp_unit)));
        assertEquals(Arrays.asList("100.4", "95.9", "86", "℉"), Arrays.asList(text(a, R.id.tv_height_temp),
                text(a, R.id.tv_low_temp), text(a, R.id.tv_auto_shutdown_temp), text(a, R.id.tv_auto_shutdown_temp_unit)));

        // Going to ℃ and back to ℉ must restore the exact seeded text, with no rounding drift.
        a.findViewById(R.id.rbtn_centigrade).performClick();
        a.findViewById(R.id.rbtn_fahrenheit).performClick();
        assertEquals("100.4|95.9|86", text(a, R.id.tv_height_temp) + "|" + text(a, R.id.tv_low_temp) + "|" + text(a, R.id.tv_auto_shutdown_temp));
        a.findViewById(R.id.rbtn_centigrade).performClick();
        // (100.4-32)×5/9 = 38.0, (95.9-32)×5/9 = 35.5 and (86-32)×5/9 = 30.
        assertEquals(Arrays.asList("38.0", "35.5", "30", "℃"), Arrays.asList(text(a, R.id.tv_height_temp),
                text(a, R.id.tv_low_temp), text(a, R.id.tv_auto_shutdown_temp), text(a, R.id.tv_low_temp_unit)));

        // The results show the step sizes: high 38.0 + 5 steps = 38.5, auto-shutdown 30 - 2 = 28,
        // low 35.5 + 35 steps = 39.0. That is 0.1 per step for the limits and 1 for auto-shutdown.
        ruler(a, R.id.relayout_height_temp, 5);
        ruler(a, R.id.relayout_auto_shutdown, -2);
        ruler(a, R.id.relayout_low_temp, 35);
        assertEquals(Arrays.asList("38.5", "39.0", "28"), Arrays.asList(text(a, R.id.tv_height_temp),
                text(a, R.id.tv_low_temp), text(a, R.id.tv_auto_shutdown_temp)));
        // Remembers the write count so the refusal can be shown to send nothing.
        int written = thermometer.writtenHex().size();
        a.findViewById(R.id.btn_ok).performClick();
        // The low limit of 39.0 is now above the high limit of 38.5, so saving is refused.
        waitFor("refusal", () -> a.getString(R.string.high_temp_must_bigger_low_temp).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(written, thermometer.writtenHex().size());
        // refused before the server or the preferences get the limits
        JSONObject kept = new JSONObject(result(post("settingCtrl/selSettingApp.do", "userId", "1")));
        assertEquals("100.4|95.9|100.4|95.9", kept.getString("setHighTempAlarm") + "|" + kept.getString("setLowTempAlarm")
                + "|" + prefs.getHeightWarnTemp() + "|" + prefs.getLowWarnTemp());

        // 39.0 - 30 steps = 36.0, which is below 38.5, so the next save is accepted.
        ruler(a, R.id.relayout_low_temp, -30);
        // Flips alarm tone from 1 to 0 and alarm vibration from 0 to 1, as the saved "0|1" shows.
        a.findViewById(R.id.iv_play_warn_voice).performClick();
        a.findViewById(R.id.relayout_play_warn_vibrate).performClick();
        a.findViewById(R.id.btn_ok).performClick();
        waitFor("orders", () -> thermometer.writtenHex().size() == written + 2);
        // ℃ unit order, then auto-shutdown 28 ℃: A404 1C (28+168=C4)
        assertEquals(Arrays.asList("A204AA50", "A4041CC4"), thermometer.writtenHex().subList(written, written + 2));
        waitFor("success", () -> a.getString(R.string.set_up_success).equals(ShadowToast.getTextOfLatestToast()));
        // The server now holds the ℃ values chosen on screen.
        JSONObject saved = new JSONObject(result(post("settingCtrl/selSettingApp.do", "userId", "1")));
        assertEquals("℃|38.5|36.0|28|0|1", saved.getString("setTempmode") + "|" + saved.getString("setHighTempAlarm") + "|"
                + saved.getString("setLowTempAlarm") + "|" + saved.getString("setAutoShutLowest") + "|"
                + saved.getString("setAlarmPromptTone") + "|" + saved.getString("setAlarmVibrationPrompt"));
        // The preferences must match what the server stored.
        assertEquals("℃|38.5|36.0|28|0|1", prefs.getTemperatureUnit() + "|" + prefs.getHeightWarnTemp() + "|"
                + prefs.getLowWarnTemp() + "|" + prefs.getAutoShutdownTemp() + "|" + prefs.getAlarmPromptTone() + "|"
                + prefs.getAlarmVibrationPrompt());
    }
}
