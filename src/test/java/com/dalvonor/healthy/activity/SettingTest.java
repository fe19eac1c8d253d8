/*
 * Exercises SettingActivity against the test server. When the server offers a newer version, the
 * screen shows a badge with "1" and an update prompt. Confirming the prompt starts
 * DownloadApkService, which saves the APK to the external cache and opens the installer. With the
 * installed version code set to 2, neither a prompt nor a badge appears, and a download of a
 * missing file ends in a failure toast with no installer. Clearing the cache removes temperature
 * rows but keeps devices. Signing out clears the stored account fields and sends MainActivity back
 * to login, and a later login of another account drops the first account's members.
 */
package com.dalvonor.healthy.activity;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.dalvonor.healthy.AppTestBase;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.Service.DownloadApkService;
import com.dalvonor.healthy.db.BluetoothDevicesDao;
import com.dalvonor.healthy.db.FamilyDao;
import com.dalvonor.healthy.db.SqliteDataHelper;
import com.dalvonor.healthy.db.TemperatureDao;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.views.BadgeView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SettingActivity (version check and update, clear cache, about us, sign out through MainActivity). */
public class SettingTest extends AppTestBase {

    /**
     * The badge sits beside the version text, so it is looked for among the visible BadgeView
     * children of the parent of tv_update_version; null means no badge is shown.
     */
    private static BadgeView badgeOf(SettingActivity setting) {
        ViewGroup parent = (ViewGroup) setting.findViewById(R.id.tv_update_version).getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof BadgeView && child.getVisibility() == View.VISIBLE) {
                return (BadgeView) child;
            }
        }
        return null;
    }

    /**
     * Clicks the positive button of the latest AlertDialog, then idles so that the click's work
     * runs before the caller checks the outcome.
     */
    private static void confirmLatestDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void newVersionShowsBadgeAndUpdateDownloadsApk() throws Exception {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The version check is asynchronous, and the badge appears only once the answer arrives.
        waitFor("badge", () -> badgeOf(setting) != null);
        assertEquals("1", badgeOf(setting).getText().toString());

        setting.findViewById(R.id.relayout_update_version).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The prompt begins with it_is_update_to followed by the server's version name "1.1".
        assertTrue(((TextView) ask.findViewById(android.R.id.message)).getText().toString()
                .startsWith(setting.getString(R.string.it_is_update_to) + "1.1"));
        confirmLatestDialog();
        Application app = RuntimeEnvironment.getApplication();
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(DownloadApkService.class.getName(), download.getComponent().getClassName());
        // The download intent carries the APK address under "url": the server base URL plus
        // "files/healthy.apk".
        String url = download.getStringExtra("url");
        assertEquals(server.baseUrl() + "files/healthy.apk", url);

        // Robolectric does not run a service from a start intent, so the service is built and
        // started by hand.
        Robolectric.buildService(DownloadApkService.class, download).create().startCommand(0, 1);
        waitFor("installer", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The service saves the file as healthy_update.apk in the external cache directory, and
        // its bytes must equal a fresh download of the same URL.
        File apk = new File(app.getExternalCacheDir(), "healthy_update.apk");
        try (Response served = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertTrue(Arrays.equals(served.body().bytes(), Files.readAllBytes(apk.toPath())));
        }
    }

    @Test
    public void sameVersionOffersNoUpdateAndAFailedDownloadSaysSo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the installed versionCode to 2, so the version from the server is not offered as an
        // update.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        String best = setting.getString(R.string.now_is_best_new_version_no_need_update);
        // versionName is private and is read by reflection; it is set only once the version answer
        // arrives, so it shows when the check is done.
        Field versionName = SettingActivity.class.getDeclaredField("versionName");
        versionName.setAccessible(true);
        waitFor("version answer", () -> "1.1".equals(versionName.get(setting)));
        setting.findViewById(R.id.relayout_update_version).performClick();
        assertEquals(best, ShadowToast.getTextOfLatestToast());
        // No dialog has been shown in this test at all, so a null latest dialog proves that no
        // update prompt appeared.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(badgeOf(setting));

        // A URL with no file behind it makes the download fail; the service then shows
        // screens_download_apk_failed and starts no installer.
        Intent download = new Intent(app, DownloadApkService.class).putExtra("url", server.baseUrl() + "files/none.apk");
        Robolectric.buildService(DownloadApkService.class, download).create().startCommand(0, 1);
        String failed = app.getString(R.string.screens_download_apk_failed);
        waitFor("failure message", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void clearCacheKeepsDevicesAndAboutUsOpens() {
        Application app = RuntimeEnvironment.getApplication();
        // Creates the tables before the DAO calls, then seeds one temperature row and one device
        // row.
        SqliteDataHelper.getHelper(app).initDatabase();
        TemperatureDao.insertTemperature(app, "1", "7", "2024-01-01 08:00:00", "36.8");
        BluetoothDevicesDao.insertDevice(app, "7", "T1", "AA:BB:CC:DD:EE:FF", "s", "n", "w", "1", "");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.relayout_clear_cache).performClick();
        assertEquals(setting.getString(R.string.clear_complete), ShadowToast.getTextOfLatestToast());
        assertTrue(TemperatureDao.getAllTemperatureDatas(app, "1", "7").isEmpty());
        // Clear cache empties the temperature data but keeps the single device row.
        assertEquals(1, BluetoothDevicesDao.getAllDevices(app).size());

        setting.findViewById(R.id.relayout_about_us).performClick();
        assertEquals(AboutUsActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signOutClearsAccountAndMainReturnsToLogin() throws Exception {
        // Puts a member for the seed user on the server so that MainActivity loads exactly one
        // member.
        FamilyTest.memberOnServer("李四");
        SharedPreferencesUtils prefs = loginSeedUser();
        // A stored unit code is set so the test can check that sign out clears it too.
        prefs.setUserUnitCode("1001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("member loaded", () -> FamilyDao.queryFamily(main, "").size() == 1);
        main.findViewById(R.id.relayout_mine).performClick();
        shadowOf(getMainLooper()).idle();
        main.findViewById(R.id.relayout_setting).performClick();
        ShadowActivity.IntentForResult forResult;
        // Permission requests are also recorded as started activities, without a component, so the
        // loop skips them until the SettingActivity request.
        do { // skips the permission requests
            forResult = shadowOf(main).getNextStartedActivityForResult();
        } while (forResult.intent.getComponent() == null);
        assertEquals(SettingActivity.class.getName(), forResult.intent.getComponent().getClassName());

        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, forResult.intent).setup().get();
        setting.findViewById(R.id.tv_sign_out).performClick();
        confirmLatestDialog();
        // Sign out finishes the screen with RESULT_OK after clearing the user id, the password and
        // the unit code.
        assertTrue(setting.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        assertEquals("", prefs.getUserId());
        assertEquals("", prefs.getPassword());
        assertEquals("", prefs.getUserUnitCode());

        // Once it receives RESULT_OK, MainActivity starts IndexActivity and finishes.
        shadowOf(main).receiveResult(forResult.intent, Activity.RESULT_OK, null);
        assertNotNull(UnitCodeTest.nextStarted(IndexActivity.class));
        assertTrue(main.isFinishing());

        // another account with no member logs in on the same phone: the first account's members are gone
        LoginTest.loginWith("13900139000", "654321");
        // The second account has no member on the server, and its login is complete once the
        // stored user id becomes "2".
        waitFor("second account", () -> "2".equals(prefs.getUserId()));
        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity of the new account must drop the members stored locally for the first
        // account.
        waitFor("members of the first account dropped", () -> FamilyDao.queryFamily(other, "").isEmpty());
        Application app = RuntimeEnvironment.getApplication();
        other.findViewById(R.id.iv_head_portrait).performClick();
        waitFor("member popup", () -> shadowOf(app).getLatestPopupWindow() != null);
        GridView members = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.gridview_add_member);
        // The member grid of the popup holds a single entry, so none of the first account's
        // members remain.
        assertEquals(1, members.getAdapter().getCount());
    }
}
