package com.dalvonor.healthy.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.clj.fastble.data.BleDevice;
import com.dalvonor.healthy.AppTestBase;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.Service.AutoReConnectService;
import com.dalvonor.healthy.activity.DeviceDetailsActivity;
import com.dalvonor.healthy.activity.MainActivity;
import com.dalvonor.healthy.activity.SearchBluetoothActivity;
import com.dalvonor.healthy.db.FamilyDao;
import com.dalvonor.healthy.stub.device.StubThermometer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the Bluetooth tests: the stand-in thermometer within reach, MainActivity up, and the
 * user's way to a connected thermometer (temperature page add icon, device list, search, tap).
 */
public abstract class BleFlow extends AppTestBase {
    public static final String MAC = "A4:C1:38:00:00:01";
    protected final Application app = RuntimeEnvironment.getApplication();
    protected StubThermometer thermometer;
    protected MainActivity main;
    protected ActivityController<MainActivity> mainCtl;
    protected SearchBluetoothActivity search;
    /** MainActivity's start of AutoReConnectService, which runServices leaves alone */
    protected Intent autoReconnect;
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private int startId;

    /** Thermometer in reach, location allowed and on, MainActivity started. */
    protected MainActivity startMain() throws Exception {
        thermometer = StubThermometer.install(app, MAC);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainCtl.get();
        shadowOf(getMainLooper()).idle();
        return main;
    }

    /**
     * From the empty temperature page to a connected thermometer with its own page; the screens on the way are
     * closed. On the search screen the help text is tapped too (ConnectThermometerTest checks it).
     */
    protected TemperatureFragment connect() throws Exception {
        return connect("A-8687", MAC, thermometer);
    }

    /** The same from the page of fromMac, tapping the thermometer of this MAC in the search list. */
    protected TemperatureFragment connect(String fromMac, String mac, StubThermometer which) throws Exception {
        page(fromMac).getView().findViewById(R.id.iv_add_bluetooth).performClick();
        ActivityController<DeviceDetailsActivity> list = Robolectric.buildActivity(DeviceDetailsActivity.class, next(DeviceDetailsActivity.class)).setup();
        list.get().findViewById(R.id.tv_add_bluetooth).performClick();
        Intent searchIntent = next(SearchBluetoothActivity.class);
        ActivityController<SearchBluetoothActivity> searchCtl = Robolectric.buildActivity(SearchBluetoothActivity.class, searchIntent).setup();
        search = searchCtl.get();
        ListView found = search.findViewById(R.id.listview_search_bluetooth);
        waitFor("thermometer listed", () -> listed(found, mac) >= 0);
        search.findViewById(R.id.tv_help).performClick();
        found.performItemClick(null, listed(found, mac), 0);
        runServices();
        waitFor("page of the thermometer", () -> search.isFinishing() && page(mac) != null && which.writtenHex().size() >= 2);
        searchCtl.pause().stop().destroy();
        shadowOf(list.get()).receiveResult(searchIntent, Activity.RESULT_CANCELED, null);
        list.get().findViewById(R.id.iv_back).performClick();
        list.pause().stop().destroy();
        shadowOf(getMainLooper()).idle();
        return page(mac);
    }

    private static int listed(ListView found, String mac) {
        for (int i = 0; i < found.getAdapter().getCount(); i++) {
            if (mac.equals(((BleDevice) found.getAdapter().getItem(i)).getMac())) {
                return i;
            }
        }
        return -1;
    }

    /** The device page of this MAC in NewTempFragment's pager. */
    protected TemperatureFragment page(String mac) {
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            if (tab instanceof NewTempFragment) {
                for (Fragment page : tab.getChildFragmentManager().getFragments()) {
                    if (page instanceof TemperatureFragment && mac.equals(page.getArguments().getString("deviceMacTag"))) {
                        return (TemperatureFragment) page;
                    }
                }
            }
        }
        return null;
    }

    protected static String text(Fragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    /** The next started activity of this class, skipping others. */
    protected Intent next(Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the services the app started (one instance per class, as Android does), but the auto reconnect one. */
    @SuppressWarnings("unchecked")
    protected void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AutoReConnectService.class.getName())) {
                autoReconnect = intent;
                continue;
            }
            ServiceController<?> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            } else {
                controller.withIntent(intent);
            }
            controller.startCommand(0, ++startId);
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Lets simulated time pass (animations, the services' timers). */
    protected static void pass(int millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The seed user, with a unit code and "李四" chosen on the server, on the main screen; returns the member's famId. */
    protected String startWithChosenMember() throws Exception {
        loginSeedUser().setUserUnitCode("1001");
        String famId = result(post("familyCtrl/addFamilyApp.do", "userId", "1", "famName", "李四", "famSex", "0",
                "famBirthday", "2015-06-01", "famHeight", "120", "famWeight", "25", "famBloodType", "A"));
        post("familyCtrl/updFamilyIsCheck.do", "userId", "1", "famId", famId);
        startMain();
        waitFor("member loaded", () -> FamilyDao.findIsCheckFamily(main) != null);
        return famId;
    }
}
