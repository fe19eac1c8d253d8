/*
 * Exercises MainActivity for the seed user, whose family member and settings are first written to
 * the test server, and for a visitor who is not logged in. Starting with location and storage
 * already granted, it requests GPS updates and fetches the user's settings and family list. The
 * settings are written to preferences, and the local family table is replaced by the server's
 * rows. The two bottom tabs switch the view pager and swap their label colours between green and
 * grey. With a user, the back key asks before quitting; without one it finishes at once.
 */
package com.dalvonor.healthy.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.dalvonor.healthy.AppTestBase;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.db.FamilyDao;
import com.dalvonor.healthy.db.SqliteDataHelper;
import com.dalvonor.healthy.entity.Family;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.views.MyViewPager;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's tabs, the logged-in user's data from the server, and back. */
public class MainScreenTest extends AppTestBase {

    /**
     * Resolves each colour resource against the activity before comparing, so callers pass colour
     * resource ids, not colour values.
     */
    private static void assertTabColours(MainActivity main, int temperature, int mine) {
        assertEquals(ContextCompat.getColor(main, temperature), ((TextView) main.findViewById(R.id.relayout_temperature).findViewById(R.id.tv_temperature)).getCurrentTextColor());
        assertEquals(ContextCompat.getColor(main, mine), ((TextView) main.findViewById(R.id.relayout_mine).findViewById(R.id.tv_mine)).getCurrentTextColor());
    }

    @Test
    public void tabsSwitchUserDataLoadsAndBackAsks() throws Exception {
        // Gives user 1 exactly one member on the server, 李四.
        post("familyCtrl/addFamilyApp.do", "userId", "1", "famName", "李四", "famSex", "0", "famBirthday", "2015-06-01",
                "famHeight", "120", "famWeight", "25", "famBloodType", "A");
        // Fahrenheit settings for user 1 on the server; after start each value is read back from
        // preferences.
        post("settingCtrl/updSettingApp.do", "setId", "1", "userId", "1", "setTempmode", "℉", "setHighTempAlarm", "99.5",
                "setLowTempAlarm", "95.0", "setAlarmPromptTone", "0", "setAlarmVibrationPrompt", "0", "setEndPromptTone", "0",
                "setEndVibrationPrompt", "1", "setAutoShutLowest", "90.0");
        SharedPreferencesUtils prefs = loginSeedUser();
        prefs.setUserUnitCode("1001");
        // a member left from before must give way to the server's list
        SqliteDataHelper.getHelper(RuntimeEnvironment.getApplication()).initDatabase();
        // A stale local member with famId 99 that the server does not know.
        FamilyDao.insertAllFamily(RuntimeEnvironment.getApplication(), new ArrayList<>(Collections.singletonList(
                new Gson().fromJson("{famId:'99',userId:'1',famName:'旧'}", Family.class))));

        // a returning user's start: location and storage were granted before
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // A non-empty GPS request list shows that the granted location permission led to a
        // location request.
        assertFalse(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // The settings arrive asynchronously, so the test waits for one value and then checks the
        // rest.
        waitFor("settings stored", () -> "99.5".equals(prefs.getHeightWarnTemp()));
        assertEquals("℉", prefs.getTemperatureUnit());
        assertEquals("95.0", prefs.getLowWarnTemp());
        assertEquals("90.0", prefs.getAutoShutdownTemp());
        assertEquals("0", prefs.getAlarmPromptTone());
        waitFor("family stored", () -> "李四".equals(FamilyDao.queryFamily(main, "1").get(0).getFamName()));
        // One row only: the stale member 99 was removed, not merged with the server's list.
        assertEquals(1, FamilyDao.queryFamily(main, "1").size());

        MyViewPager pager = main.findViewById(R.id.viewPagerMain);
        assertTabColours(main, R.color.green, R.color.gray_text);
        main.findViewById(R.id.relayout_mine).performClick();
        // Idling runs the posted tab change before the pager and colours are checked.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertTabColours(main, R.color.gray_text, R.color.green);
        // The Mine page shows the logged-in account.
        assertEquals("13800138000", ((TextView) main.findViewById(R.id.tv_account)).getText().toString());
        main.findViewById(R.id.relayout_temperature).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        assertTabColours(main, R.color.green, R.color.gray_text);

        main.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.do_you_want_to_quit_the_application),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // The negative button dismisses the question and leaves the activity running.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void withoutUserBackQuitsAtOnce() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no user logged in, back finishes at once without a dialog.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
