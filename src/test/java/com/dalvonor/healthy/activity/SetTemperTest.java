/*
 * Sets a temperature compensation in SetTemperActivity while two thermometers are connected. The
 * screen opens only after a password dialog accepts the right password. It lets the user pick a
 * connected device and stores, under that device's MAC, the difference between the entered value
 * and the device's latest reading. Later readings of that device are shown raised by the stored
 * value. A second test checks that an outside touch keeps the password dialog, and that a non-JSON
 * answer or no server closes the loading dialog with the matching failure text.
 */
package com.dalvonor.healthy.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.Service.BluetoothMonitorService;
import com.dalvonor.healthy.fragment.BleFlow;
import com.dalvonor.healthy.fragment.TemperatureFragment;
import com.dalvonor.healthy.stub.device.StubThermometer;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Temperature compensation behind the password, for the chosen device, applied to later readings. */
public class SetTemperTest extends BleFlow {
    /**
     * MAC of the second thermometer, which differs from the inherited MAC of the first one.
     */
    private static final String MAC2 = "A4:C1:38:00:00:02";

    @Test
    public void passwordDeviceChoiceAndCompensation() throws Exception {
        startWithChosenMember();
        SharedPreferencesUtils prefs = new SharedPreferencesUtils(app);
        connect();
        // a second thermometer, connected from the device list; the compensation is set for it
        StubThermometer second = StubThermometer.install(app, MAC2);
        // Starts the monitor service the way the device list does, with "from" set to
        // "deviceListConnect" and the MAC under "deviceMac".
        app.startService(new Intent(app, BluetoothMonitorService.class).putExtra("from", "deviceListConnect").putExtra("deviceMac", MAC2));
        runServices();
        // Waits until the second page exists and at least two commands have been written to the
        // second device.
        waitFor("second page", () -> page(MAC2) != null && second.writtenHex().size() >= 2);
        TemperatureFragment page = page(MAC2);
        // Starts the measurement on the second page so that its readings reach the app.
        page.getView().findViewById(R.id.btn_start_work).performClick();
        runServices();

        SetTemperActivity set = Robolectric.buildActivity(SetTemperActivity.class).setup().get();
        Dialog pwd = ShadowDialog.getLatestDialog();
        // The password dialog uses the platform ids for its text field and its positive button.
        EditText pwdText = pwd.findViewById(android.R.id.edit);
        pwdText.setText("654321");
        pwd.findViewById(android.R.id.button1).performClick();
        // A wrong password shows password_error and leaves the dialog up; "123456" then opens the
        // screen.
        waitFor("wrong password", () -> set.getString(R.string.password_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pwd.isShowing());
        pwdText.setText("123456");
        pwd.findViewById(android.R.id.button1).performClick();
        waitFor("screen open", () -> !pwd.isShowing());

        TextView mac = set.findViewById(R.id.tv_mac);
        // The screen starts on the first connected device, and the chooser lists both devices with
        // MAC2 second.
        assertEquals(MAC, mac.getText().toString());
        set.findViewById(R.id.tv_select).performClick();
        ListView devices = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        assertEquals(2, devices.getCount());
        assertEquals(MAC2, devices.getItemAtPosition(1));
        devices.performItemClick(null, 1, 1);
        assertEquals(MAC2, mac.getText().toString());

        ((EditText) set.findViewById(R.id.et_temper)).setText("36.5");
        set.findViewById(R.id.btn_commit).performClick();
        // A commit made before MAC2 has sent any reading stores nothing, so its compensation stays
        // "".
        assertEquals("", prefs.getCompensationTemperature(MAC2));   // no reading of that device yet
        assertTrue(second.sendTemperature(36.0f));
        shadowOf(getMainLooper()).idle();
        set.findViewById(R.id.btn_commit).performClick();
        assertEquals(set.getString(R.string.set_up_success), ShadowToast.getTextOfLatestToast());
        // The entered 36.5 minus the 36.0 reading gives "0.5", which is stored under MAC2 only.
        assertEquals("0.5", prefs.getCompensationTemperature(MAC2));
        assertEquals("", prefs.getCompensationTemperature(MAC));

        assertTrue(second.sendTemperature(36.2f));
        shadowOf(getMainLooper()).idle();
        pass(1000);
        // The 36.2 reading plus the stored 0.5 is shown as 36.7 on the second device's page.
        assertEquals("36.7\u2103", text(page, R.id.tv_temperature));
    }

    /** Confirms the password and waits for the failure toast; the loading dialog must be closed by then. */
    private static void failedCheck(SetTemperActivity set, Dialog pwd, int message) throws Exception {
        ((EditText) pwd.findViewById(android.R.id.edit)).setText("123456");
        pwd.findViewById(android.R.id.button1).performClick();
        shadowOf(getMainLooper()).idle();
        // Idles first so that the loading dialog has been shown and is the latest one, separate
        // from the password dialog.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertNotSame(pwd, loading);
        waitFor("failure shown", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(set.getString(message)));
        // On failure the loading dialog closes, and the password dialog stays up for another try.
        assertFalse(loading.isShowing());
        assertTrue(pwd.isShowing());
    }

    @Test
    public void outsideTouchKeepsThePasswordAndFailedChecksEndTheWait() throws Exception {
        loginSeedUser();
        SetTemperActivity set = Robolectric.buildActivity(SetTemperActivity.class).setup().get();
        Dialog pwd = ShadowDialog.getLatestDialog();
        // An ACTION_OUTSIDE touch must not dismiss the password dialog.
        pwd.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -50, -50, 0));
        assertTrue(pwd.isShowing());

        // a server answering a page that is not JSON, then no server at all
        HttpServer junk = answerAll("<html>busy</html>");
        // An answer that is not JSON gives check_pwd_wong. After the server stops, the failed
        // connection gives check_pwd_error.
        failedCheck(set, pwd, R.string.check_pwd_wong);
        junk.stop(0);
        failedCheck(set, pwd, R.string.check_pwd_error);
    }
}
