/*
 * Exercises the SQLite DAOs through their static calls. fillAll builds a shared fixture: one
 * device, one family member, two temperatures and one validity record, tied together by the ids
 * "3", "7" and "9" and one MAC. Names with apostrophes check that stored text round-trips and can
 * be found and updated. One test reads every table empty; another checks that cleanDataBase(false)
 * keeps devices and members while dropping readings, and that cleanDataBase(true) empties all four
 * tables.
 */
package com.dalvonor.healthy.db;

import android.content.Context;

import com.dalvonor.healthy.AppTestBase;
import com.dalvonor.healthy.entity.Family;
import com.dalvonor.healthy.entity.Temperature;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** SqliteDataHelper and the DAOs: values with quotes, empty tables, cleanDataBase with and without devices. */
public class DaoTest extends AppTestBase {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private static final String MAC = "AA:BB:CC:DD:EE:01";

    private void fillAll() {
        // The values "7" and "3" recur in the temperature rows and the queries below; they link
        // the rows of the fixture.
        BluetoothDevicesDao.insertDevice(ctx, "7", "Tom's 体温计", MAC, "s", "n", "w", "1", "3");
        // Gson reads leniently here, accepting unquoted keys and single-quoted values; the name is
        // double-quoted because it holds an apostrophe.
        Family fam = new Gson().fromJson("{famId:'3',userId:'1',famName:\"D'Arcy\",famIsCheck:'0'}", Family.class);
        FamilyDao.insertAllFamily(ctx, new ArrayList<>(Collections.singletonList(fam)));
        TemperatureDao.insertTemperature(ctx, "3", "7", "2024-01-01 10:00:00", "37.0");
        TemperatureDao.insertTemperature(ctx, "3", "7", "2024-01-01 10:00:05", "38.5");
        // Uses the same time and value as the second reading; "9" and this time are what
        // updateUploaded matches below.
        ValidityTemperatureDao.insertValidityTemperature(ctx, "9", "3", "2024-01-01 10:00:05", "38.5", "t0", "t1");
    }

    @Test
    public void valuesWithQuotesAreStoredAndFound() {
        fillAll();
        assertEquals("Tom's 体温计", BluetoothDevicesDao.findDeviceByDeviceMac(ctx, MAC).getDeviceName());
        assertTrue(BluetoothDevicesDao.isEsixtDeviceByMac(ctx, MAC));
        // An update count of 1 shows that the quoted MAC matched exactly one row.
        assertEquals(1, BluetoothDevicesDao.updateDeviceNameByMac(ctx, MAC, "O'Brien's"));
        assertEquals("O'Brien's", BluetoothDevicesDao.getAllDevices(ctx).get(0).getDeviceName());
        assertEquals("D'Arcy", FamilyDao.queryFamily(ctx, "1").get(0).getFamName());
        assertEquals(1, FamilyDao.updateFamilyCheckByFamId(ctx, "3"));
        assertEquals("D'Arcy", FamilyDao.findIsCheckFamily(ctx).getFamName());
        // Max and min are taken over the two rows, 38.5 and 37.0, and returned as strings.
        assertEquals("38.5", TemperatureDao.getMaxTemperature(ctx, "3", "7"));
        assertEquals("37.0", TemperatureDao.getMinTemperature(ctx, "3", "7"));
        // The unit is switched after storing, so conversion happens on read: 37.0 × 1.8 + 32 =
        // 98.6 and 38.5 × 1.8 + 32 = 101.3.
        new SharedPreferencesUtils(ctx).setTemperatureUnit("℉");
        ArrayList<Temperature> temps = TemperatureDao.getAllTemperatureDatas(ctx, "3", "7");
        // Rows come back with the 10:00:00 reading first.
        assertEquals("98.6", temps.get(0).getTemp());
        assertEquals("101.3", temps.get(1).getTemp());
        assertEquals(1, ValidityTemperatureDao.updateUploaded(ctx, "9", "2024-01-01 10:00:05"));
        // Once marked uploaded, the only record no longer counts as not uploaded.
        assertTrue(ValidityTemperatureDao.getNotUploadTemperatures(ctx, "9").isEmpty());
    }

    @Test
    public void emptyTablesGiveEmptyAnswers() {
        assertNull(BluetoothDevicesDao.findDeviceByDeviceMac(ctx, MAC));
        assertTrue(BluetoothDevicesDao.getAllDevices(ctx).isEmpty());
        assertTrue(BluetoothDevicesDao.getAllDevicesBindFamId(ctx).isEmpty());
        // An empty user id on an empty table gives an empty list, not null.
        assertTrue(FamilyDao.queryFamily(ctx, "").isEmpty());
        assertNull(FamilyDao.findIsCheckFamily(ctx));
        assertNull(FamilyDao.findFamilyById(ctx, "3"));
        // A max over no rows gives the string "0" rather than null.
        assertEquals("0", TemperatureDao.getMaxTemperature(ctx, "3", "7"));
        assertTrue(TemperatureDao.getAllTemperatureDatas(ctx, "3", "7").isEmpty());
        assertTrue(ValidityTemperatureDao.getNotUploadTemperatures(ctx, "9").isEmpty());
    }

    @Test
    public void cleanDataBaseKeepsOrRemovesDevicesAndMembers() {
        fillAll();
        SqliteDataHelper helper = SqliteDataHelper.getHelper(ctx);
        // Returns true on success in both modes.
        assertTrue(helper.cleanDataBase(false));
        assertEquals(1, BluetoothDevicesDao.getAllDevices(ctx).size());
        assertEquals(1, FamilyDao.queryFamily(ctx, "1").size());
        assertTrue(TemperatureDao.getAllTemperatureDatas(ctx, "3", "7").isEmpty());
        assertTrue(ValidityTemperatureDao.getNotUploadTemperatures(ctx, "9").isEmpty());
        // Filled again so that cleanDataBase(true) is checked with every table holding rows.
        fillAll();
        assertTrue(helper.cleanDataBase(true));
        assertTrue(BluetoothDevicesDao.getAllDevices(ctx).isEmpty());
        assertTrue(FamilyDao.queryFamily(ctx, "1").isEmpty());
        assertTrue(TemperatureDao.getAllTemperatureDatas(ctx, "3", "7").isEmpty());
        assertTrue(ValidityTemperatureDao.getNotUploadTemperatures(ctx, "9").isEmpty());
    }
}
