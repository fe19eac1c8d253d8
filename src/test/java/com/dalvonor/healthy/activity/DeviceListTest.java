/*
 * Drives DeviceDetailsActivity with the test server and StubThermometer. The first test connects
 * through the main screen, then disconnects and reconnects from the row menu, renames the device
 * (an empty name is refused), and deletes it. It then connects by scanned codes: a malformed one,
 * a MAC nothing answers, and the thermometer's own. The second test saves a device locally that
 * the server does not know, so rename and delete are refused and each waiting dialog must close
 * with an error toast. row and menu only ever touch the first row.
 */
package com.dalvonor.healthy.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.db.BluetoothDevicesDao;
import com.dalvonor.healthy.fragment.BleFlow;
import com.dalvonor.healthy.qrcode2.CaptureActivity2;
import com.dalvonor.healthy.stub.device.StubThermometer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device list, logged in: connect, disconnect, rename, delete, and connecting by a scanned code. */
public class DeviceListTest extends BleFlow {
    /**
     * Set by each test before row or menu is used.
     */
    private DeviceDetailsActivity list;

    private String row(int id) {
        ListView devices = list.findViewById(R.id.listview_bluetooth_devices);
        // Builds position 0's view from the adapter instead of reading an on-screen child, so it
        // does not depend on layout having run.
        return ((TextView) devices.getAdapter().getView(0, null, devices).findViewById(id)).getText().toString();
    }

    /** Taps the device and then the given entry of its menu. */
    private void menu(int entry) {
        ListView devices = list.findViewById(R.id.listview_bluetooth_devices);
        // A click on position 0 with a null view and id 0 is enough for the activity's listener to
        // open the popup that getLatestPopupWindow returns.
        devices.performItemClick(null, 0, 0);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
        // Runs what the menu entry posted to the main thread.
        shadowOf(getMainLooper()).idle();
    }

    private String serverDevices() throws Exception {
        // Asks the server directly, so the check does not rely on the app's own copy of the list.
        return post("deviceCtrl/selDeviceByUserId.do", "userId", "1");
    }

    @Test
    public void connectRenameDeleteAndScanCode() throws Exception {
        loginSeedUser().setUserUnitCode("1001");
        startMain();
        connect().getView().findViewById(R.id.relayout_samll_head).performClick();
        list = Robolectric.buildActivity(DeviceDetailsActivity.class, next(DeviceDetailsActivity.class)).setup().get();
        assertEquals(thermometer.getName(), row(R.id.tv_item_device_name));
        assertEquals(main.getString(R.string.online), row(R.id.tv_item_device_state));

        // On a connected device, the connect entry disconnects it. The second tap below reconnects
        // it.
        menu(R.id.tv_connect);
        runServices();
        waitFor("disconnected", () -> main.getString(R.string.offline).equals(row(R.id.tv_item_device_state)));
        assertFalse(thermometer.isConnected());
        // A manual disconnect stores "0" in the auto-reconnect column for this MAC.
        assertEquals("0", BluetoothDevicesDao.findDeviceByDeviceMac(list, MAC).getIsCanAutoReconnect());
        menu(R.id.tv_connect);
        runServices();
        waitFor("connected again", () -> main.getString(R.string.online).equals(row(R.id.tv_item_device_state)));

        menu(R.id.tv_rename);
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.et_device_name);
        // An empty name gives a toast and leaves the dialog open.
        name.setText("");
        rename.findViewById(R.id.tv_ok).performClick();
        assertEquals(list.getString(R.string.please_rename_the_device), ShadowToast.getTextOfLatestToast());
        assertTrue(rename.isShowing());
        name.setText("卧室");
        rename.findViewById(R.id.tv_ok).performClick();
        waitFor("renamed", () -> "卧室".equals(row(R.id.tv_item_device_name)));
        assertTrue(serverDevices().contains("卧室"));
        assertEquals("卧室", BluetoothDevicesDao.findDeviceByDeviceMac(list, MAC).getDeviceName());
        // Keeps the last matching broadcast. If none was sent, told stays null and the
        // getStringExtra below throws, failing the test.
        Intent told = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.dalvonor.healthy.RenameConnectDeviceSuccessBroadcast".equals(sent.getAction())) {
                told = sent;
            }
        }
        assertEquals("卧室", told.getStringExtra("newDeviceName"));
        assertEquals(MAC, told.getStringExtra("deviceMacTag"));

        menu(R.id.tv_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The null check guards the wait against the list view being absent from the layout at
        // that moment.
        waitFor("deleted", () -> list.findViewById(R.id.listview_bluetooth_devices) != null
                && ((ListView) list.findViewById(R.id.listview_bluetooth_devices)).getAdapter().getCount() == 0);
        // Spaces are stripped so only the content of the server's empty result is compared.
        assertEquals("{\"result\":[]}", serverDevices().replace(" ", ""));
        assertNull(BluetoothDevicesDao.findDeviceByDeviceMac(list, MAC));
        assertFalse(thermometer.isConnected());
        // After the delete, the device has no page and no connection.
        assertNull(page(MAC));

        // the title's menu: search, or scan a device code
        list.findViewById(R.id.tv_title).performClick();
        PopupWindow choice = shadowOf(app).getLatestPopupWindow();
        choice.getContentView().findViewById(R.id.tv_search_device).performClick();
        assertNotNull(next(SearchBluetoothActivity.class));
        list.findViewById(R.id.tv_title).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_scan_connect).performClick();
        Intent scan = next(CaptureActivity2.class);
        // "T3-0001" is rejected as a device code with a toast, and no connection is attempted.
        shadowOf(list).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "T3-0001"));
        assertEquals(list.getString(R.string.equipment_code_error), ShadowToast.getTextOfLatestToast());
        runServices();
        assertFalse(thermometer.isConnected());
        // a device code of nothing in reach: the connect fails and says so
        shadowOf(list).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "A4:C1:38:00:00:09"));
        // A well-formed MAC that nothing answers. The waiting dialog stays up until the attempt
        // fails within the 30000 passed below.
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        runServices();
        pass(30000);
        assertEquals(list.getString(R.string.sorry_bluetooth_connect_failed_please_try_again_later), ShadowToast.getTextOfLatestToast());
        assertFalse(waiting.isShowing());
        // The thermometer's own MAC connects and is also registered with the server.
        shadowOf(list).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", MAC));
        runServices();
        waitFor("connected by its code", () -> page(MAC) != null && serverDevices().contains(MAC));
        assertTrue(thermometer.isConnected());
    }

    @Test
    public void menuNamesTheDeviceAndServerRefusalsEndTheWait() throws Exception {
        // Logs in without the main screen, so the device list is opened directly.
        loginSeedUser();
        thermometer = StubThermometer.install(app, MAC);
        BleManager.getInstance().init(app);
        // saved here, but no longer known to the server
        BluetoothDevicesDao.insertDevice(app, "99", "客厅", MAC, "s", "n", "w", "0", "");
        list = Robolectric.buildActivity(DeviceDetailsActivity.class).setup().get();

        menu(R.id.tv_rename);
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.et_device_name);
        // The rename dialog opens filled with the stored name.
        assertEquals("客厅", name.getText().toString());
        name.setText("书房");
        rename.findViewById(R.id.tv_ok).performClick();
        Dialog renaming = ShadowDialog.getLatestDialog();
        // The toast joins rename_wrong with the server's reason "UpdateFail". waitFor is used
        // because the answer arrives on another thread.
        waitFor("rename refused", () -> (list.getString(R.string.rename_wrong) + "UpdateFail").equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(renaming.isShowing());
        // A refused rename leaves the old name in the row.
        assertEquals("客厅", row(R.id.tv_item_device_name));

        menu(R.id.tv_delete);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation quotes the device name inside 【】.
        assertTrue(((TextView) ask.findViewById(android.R.id.message)).getText().toString().contains("【客厅】"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog deleting = ShadowDialog.getLatestDialog();
        waitFor("delete refused", () -> (list.getString(R.string.delete_device_wrong) + "DeleteFail").equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(deleting.isShowing());
        // The local record survives the server's refusal.
        assertEquals(1, BluetoothDevicesDao.getAllDevices(list).size());
    }
}
