/*
 * Measures on the thermometer page through the Bluetooth thermometer. Start makes a record whose
 * id lands in preferences; readings the thermometer notifies are shown, stored locally per member
 * and device, and charted. The third equal reading in a row is also kept as a steady reading,
 * which the services upload under the record. A second click stops: the record's end time reaches
 * the server and later readings are not stored, and after the link drops start is refused with a
 * toast. The Fahrenheit test checks the orders sent on connecting, the shown and stored values,
 * and that closing the activity cancels the duration timer.
 */
package com.dalvonor.healthy.fragment;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.db.BluetoothDevicesDao;
import com.dalvonor.healthy.db.SqliteDataHelper;
import com.dalvonor.healthy.db.TemperatureDao;
import com.dalvonor.healthy.db.ValidityTemperatureDao;
import com.dalvonor.healthy.entity.Temperature;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.lwz.chart.hellocharts.view.LineChartView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Measuring on the thermometer's page, logged in with a chosen member. */
public class MeasureTest extends BleFlow {

    @Test
    public void startReadingsStoredAndUploadedThenStop() throws Exception {
        // famId of the member chosen before the page starts; readings are looked up under it and
        // the device's devId.
        String famId = startWithChosenMember();
        SharedPreferencesUtils prefs = new SharedPreferencesUtils(app);
        TemperatureFragment page = connect();
        String devId = BluetoothDevicesDao.findDeviceByDeviceMac(main, MAC).getDevId();

        page.getView().findViewById(R.id.btn_start_work).performClick();
        waitFor("measurement record", () -> !prefs.getTempId().isEmpty());
        String tempId = prefs.getTempId();
        // 36.2 then 36.8 three times; the looper runs after each so the app handles every
        // notification before the next arrives.
        for (float t : new float[]{36.2f, 36.8f, 36.8f, 36.8f}) {
            assertTrue(thermometer.sendTemperature(t));
            shadowOf(getMainLooper()).idle();
        }
        pass(1000);
        // The big display shows the latest reading with the ℃ sign, the maximum field the number
        // alone.
        assertEquals("36.8\u2103", text(page, R.id.tv_temperature));
        assertEquals("36.8", text(page, R.id.tv_max_temperature));
        List<Temperature> stored = TemperatureDao.getAllTemperatureDatas(main, famId, devId);
        // All four readings are stored, oldest first.
        assertEquals(4, stored.size());
        assertEquals("36.2", stored.get(0).getTemp());
        LineChartView chart = page.getView().findViewById(R.id.chart);
        assertEquals(4, chart.getLineChartData().getLines().get(0).getValues().size());
        // The duration reads hh:mm:ss with seconds from 01 to 59, so the clock has started and
        // less than a minute has passed.
        waitFor("duration runs", () -> text(page, R.id.tv_duration).matches("00:00:(0[1-9]|[1-5]\\d)"));
        // the third equal reading in a row is a steady one
        List<Temperature> steady = ValidityTemperatureDao.getNotUploadTemperatures(main, tempId);
        // Three 36.8s in a row give exactly one steady row, holding 36.8.
        assertEquals(1, steady.size());
        assertEquals("36.8", steady.get(0).getTemp());

        // The upload is done when no steady reading of this record is left unsent; the server then
        // holds that single value as 36.8.
        runServices();
        waitFor("steady reading uploaded", () -> ValidityTemperatureDao.getNotUploadTemperatures(main, tempId).isEmpty());
        JSONArray details = new JSONObject(post("tempCtrl/selTempDetailByTempId.do", "tempId", tempId)).getJSONArray("result");
        assertEquals(1, details.length());
        assertEquals(36.8, details.getJSONObject(0).getDouble("temperatureValue"), 0.001);

        // Second click stops; the stop reaches the server as a non-empty tempUpdateTime on the
        // newest record head, which is this tempId and devId.
        page.getView().findViewById(R.id.btn_start_work).performClick();
        runServices();
        waitFor("end time on the server", () -> !new JSONObject(post("tempCtrl/selTempHeadByFamIdPage.do", "famId", famId, "num", "1"))
                .getJSONArray("result").getJSONObject(0).getString("tempUpdateTime").isEmpty());
        JSONObject head = new JSONObject(post("tempCtrl/selTempHeadByFamIdPage.do", "famId", famId, "num", "1")).getJSONArray("result").getJSONObject(0);
        assertEquals(tempId, head.getString("tempId"));
        assertEquals(devId, head.getString("devId"));
        // A reading sent after the stop leaves the stored count unchanged.
        int stopped = TemperatureDao.getAllTemperatureDatas(main, famId, devId).size();
        thermometer.sendTemperature(36.9f);
        shadowOf(getMainLooper()).idle();
        assertEquals(stopped, TemperatureDao.getAllTemperatureDatas(main, famId, devId).size());

        // offline: start is refused
        thermometer.drop();
        shadowOf(getMainLooper()).idle();
        page.getView().findViewById(R.id.btn_start_work).performClick();
        assertEquals(main.getString(R.string.please_connect_device_first), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fahrenheitOrderedShownAndStoredInCelsius() throws Exception {
        SharedPreferencesUtils prefs = new SharedPreferencesUtils(app);
        // Unit and auto-shutdown are set before main starts so the orders sent on connecting carry
        // them.
        prefs.setTemperatureUnit("\u2109");
        prefs.setAutoShutdownTemp("89.6");
        startMain();
        TemperatureFragment page = connect();
        // A204BB61 orders ℉; A40420C8 is the auto-shutdown order carrying Celsius: 89.6℉ = 32℃ =
        // 0x20, checksum A4+04+20 = C8.
        assertEquals("[A204BB61, A40420C8]", thermometer.writtenHex().toString());
        page.getView().findViewById(R.id.btn_start_work).performClick();
        // In ℉ the thermometer sends 36.8×9/5+32 = 98.24, rounded to tenths as 982, so 98.2 is
        // shown.
        thermometer.sendTemperature(36.8f);
        shadowOf(getMainLooper()).idle();
        pass(1000);
        assertEquals("98.2\u2109", text(page, R.id.tv_temperature));
        assertEquals("98.2", text(page, R.id.tv_max_temperature));
        List<Map<String, String>> rows = SqliteDataHelper.getHelper(app).QueryDbList("temperature", null, null, null);
        assertEquals(1, rows.size());
        // The row is stored in Celsius; 98.2℉ gives 36.78, and the 0.05 tolerance absorbs that
        // rounding.
        assertEquals(36.8, Double.parseDouble(rows.get(0).get("temperatureValue")), 0.05);

        // the app closes during the measurement: the duration clock stops with the page
        mainCtl.pause().stop().destroy();
        // The private timer is read by reflection; scheduling on a cancelled Timer throws
        // IllegalStateException, so a schedule that succeeds means the clock outlived the page.
        Timer duration = ReflectionHelpers.getField(page, "durationTimer");
        try {
            duration.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 1);
            fail("duration timer still runs");
        } catch (IllegalStateException cancelled) {
        }
    }
}
