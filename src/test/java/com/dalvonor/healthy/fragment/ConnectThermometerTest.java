/*
 * Walks from the temperature page's add icon to a connected thermometer through BleFlow's connect,
 * then checks the result both logged in and logged out. A connected page shows the online state, a
 * (position/count) title and the two orders written first. Logged in, the device is saved on the
 * server and locally with the server's devId and the auto-reconnect flag. Logged out, it is saved
 * locally with an empty devId, and a second thermometer gets the second pager page. Other tests
 * check that only the two page receivers take the connect broadcast, both unexported, and that
 * granting location starts the scan.
 */
package com.dalvonor.healthy.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.activity.SearchBluetoothActivity;
import com.dalvonor.healthy.activity.SearchHelpActivity;
import com.dalvonor.healthy.adapter.PagerAdapter;
import com.dalvonor.healthy.blebluetooth.MyBluetoothDevice;
import com.dalvonor.healthy.db.BluetoothDevicesDao;
import com.dalvonor.healthy.stub.device.StubThermometer;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.util.Set;
import java.util.TreeSet;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Add icon -> device list -> search lists the thermometer, a tap connects and saves it, it gets its page. */
public class ConnectThermometerTest extends BleFlow {

    private void assertConnectedPage(TemperatureFragment page) {
        // "(1/1)" is position and count: the first page of one device.
        assertEquals(main.getString(R.string.temperature) + "(1/1)", text(page, R.id.tv_title));
        assertEquals(main.getString(R.string.online), text(page, R.id.tv_bluetootn_state));
        assertTrue(thermometer.isConnected());
        // ℃ first, then the auto-shutdown order for 32 ℃ (0x20, 0x20 + 168)
        assertEquals("A204AA50", thermometer.writtenHex().get(0));
        assertEquals("A40420C8", thermometer.writtenHex().get(1));
    }

    @Test
    public void loggedInTheDeviceIsSavedOnTheServer() throws Exception {
        // Logged in as the seed user, who is userId "1" in the server calls below, with a unit
        // code set.
        SharedPreferencesUtils prefs = loginSeedUser();
        prefs.setUserUnitCode("1001");
        startMain();
        TemperatureFragment page = connect();
        ListView found = search.findViewById(R.id.listview_search_bluetooth);
        // Builds the first list row to read the name it shows for the found device.
        TextView name = found.getAdapter().getView(0, null, found).findViewById(R.id.tv_item_device_name);
        assertEquals(thermometer.getName(), name.getText().toString());
        // connect tapped the help text on the search screen, so SearchHelpActivity was started.
        assertNotNull(next(SearchHelpActivity.class));
        assertConnectedPage(page);

        // The raw server JSON is also the failure message of the next asserts.
        String onServer = post("deviceCtrl/selDeviceByUserId.do", "userId", "1");
        assertTrue(onServer, onServer.contains(MAC) && onServer.contains(thermometer.getName()));
        MyBluetoothDevice saved = BluetoothDevicesDao.findDeviceByDeviceMac(main, MAC);
        // The local row's devId must be the one the server assigned, matched as a JSON field.
        assertTrue(onServer, onServer.contains("\"devId\":\"" + saved.getDevId() + "\""));
        // "1" is the flag the saved device gets for automatic reconnection.
        assertEquals("1", saved.getIsCanAutoReconnect());

        // a second device added while the first one's connect is the last: stored under its own MAC and name
        String mac2 = "A4:C1:38:00:00:02";
        // doAddDevice is called straight on the NewTempFragment tab, reusing the first device's
        // UUIDs with mac2 and the name T3-2, without any scan.
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            if (tab instanceof NewTempFragment) {
                ((NewTempFragment) tab).doAddDevice(main, "1", mac2, "T3-2", saved.getServiceUUID(), saved.getNotifyUUID(), saved.getWriteUUID());
            }
        }
        // The row may appear only later, so the test waits for it.
        waitFor("second device stored", () -> BluetoothDevicesDao.findDeviceByDeviceMac(main, mac2) != null);
        assertEquals("T3-2", BluetoothDevicesDao.findDeviceByDeviceMac(main, mac2).getDeviceName());
        // The first device's name is unchanged, so adding the second device did not overwrite its
        // row.
        assertEquals(thermometer.getName(), BluetoothDevicesDao.findDeviceByDeviceMac(main, MAC).getDeviceName());
    }

    @Test
    public void pagesTakeTheConnectBroadcastFromTheAppAlone() throws Exception {
        startMain();
        Set<String> pages = new TreeSet<>();
        // Only receivers in the fragment package that handle the connect action are checked and
        // collected.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            String owner = receiver.getBroadcastReceiver().getClass().getName();
            if (receiver.getIntentFilter().hasAction("com.dalvonor.healthy.ConnectSuccessBroadcast") && owner.contains(".fragment.")) {
                // Each must be registered as not exported, so only broadcasts from the app itself
                // reach it.
                assertEquals(owner, Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
                pages.add(owner);
            }
        }
        // TreeSet sorts the names and drops duplicates, so each receiver class appears once and
        // NewTempFragment's comes first.
        assertEquals("[" + NewTempFragment.class.getName() + "$MyBroadcastReceiver, "
                + TemperatureFragment.class.getName() + "$MyBroadcastReceiver]", pages.toString());
    }

    @Test
    public void locationGrantedInTheSystemDialogStartsTheScan() throws Exception {
        // No MainActivity here: BleManager is started directly and the search screen is built
        // alone, with location on but the permission not yet granted.
        thermometer = StubThermometer.install(app, MAC);
        BleManager.getInstance().init(app);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SearchBluetoothActivity searching = Robolectric.buildActivity(SearchBluetoothActivity.class).setup().get();
        // Built without the permission, the screen asks for fine location.
        ShadowActivity.PermissionsRequest asked = shadowOf(searching).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is granted in the shadow first and the result sent afterwards, as after
        // the system dialog; the scan then lists the single thermometer.
        searching.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ListView found = searching.findViewById(R.id.listview_search_bluetooth);
        waitFor("thermometer listed", () -> found.getAdapter().getCount() == 1);
    }

    @Test
    public void loggedOutTheDeviceIsSavedLocally() throws Exception {
        startMain();
        // Before any device is added, the page keyed "A-8687" is the empty one, titled (0/0).
        assertEquals(main.getString(R.string.temperature) + "(0/0)", text(page("A-8687"), R.id.tv_title));
        TemperatureFragment page = connect();
        assertConnectedPage(page);
        MyBluetoothDevice saved = BluetoothDevicesDao.findDeviceByDeviceMac(main, MAC);
        assertEquals(thermometer.getName(), saved.getDeviceName());
        // Logged out, no server id is assigned, so devId is the empty string.
        assertEquals("", saved.getDevId());
        assertEquals(1, BluetoothDevicesDao.getAllDevices(main).size());

        // a second thermometer, added from the first one's page, gets the second page
        String mac2 = "A4:C1:38:00:00:02";
        StubThermometer second = StubThermometer.install(app, mac2);
        // The second connect starts from the first device's page and waits for the second
        // thermometer's two orders.
        TemperatureFragment page2 = connect(MAC, mac2, second);
        assertEquals(main.getString(R.string.online), text(page2, R.id.tv_bluetootn_state));
        assertTrue(thermometer.isConnected() && second.isConnected());
        assertEquals(2, BluetoothDevicesDao.getAllDevices(main).size());
        // The first page is still the same object, so adding a page did not rebuild it.
        assertSame(page, page(MAC));
        ViewPager pager = main.findViewById(R.id.viewPager);
        // The pager is moved to the second page before its title is read, which then shows (2/2).
        pager.setCurrentItem(1);
        shadowOf(getMainLooper()).idle();
        assertEquals(main.getString(R.string.temperature) + "(2/2)", text(page2, R.id.tv_title));
        // The adapter's item 1 is this same page.
        assertEquals(page2, ((PagerAdapter) pager.getAdapter()).getItem(1));
    }
}
