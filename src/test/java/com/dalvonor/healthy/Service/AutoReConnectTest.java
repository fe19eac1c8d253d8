/*
 * Checks that AutoReConnectService reconnects a thermometer after its link drops. BleFlow's
 * helpers start the main screen, connect, and move time on with pass. The test then opens the
 * device list and checks that no reconnect happens while the list is open, and that closing the
 * list lets the service reconnect.
 */
package com.dalvonor.healthy.Service;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.activity.DeviceDetailsActivity;
import com.dalvonor.healthy.fragment.BleFlow;
import com.dalvonor.healthy.fragment.TemperatureFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's AutoReConnectService finds and connects a dropped thermometer, but not while the device list is open. */
public class AutoReConnectTest extends BleFlow {

    @Test
    public void droppedThermometerIsConnectedAgainButNotFromTheDeviceList() throws Exception {
        startMain();
        TemperatureFragment page = connect();
        assertNotNull(autoReconnect);
        // The service is built from the intent captured as autoReconnect and given one start
        // command, with flags 0 and start id 1.
        Robolectric.buildService(AutoReConnectService.class, autoReconnect).create().startCommand(0, 1);

        thermometer.drop();
        // Idling delivers the disconnect to the page before its state text is checked.
        shadowOf(getMainLooper()).idle();
        assertEquals(main.getString(R.string.offline), text(page, R.id.tv_bluetootn_state));
        pass(12000);
        assertTrue(thermometer.isConnected());
        assertEquals(main.getString(R.string.online), text(page, R.id.tv_bluetootn_state));

        page.getView().findViewById(R.id.relayout_samll_head).performClick();
        ActivityController<DeviceDetailsActivity> list = Robolectric.buildActivity(DeviceDetailsActivity.class, next(DeviceDetailsActivity.class)).setup();
        thermometer.drop();
        // The wait here is twice the 12000 that sufficed above, so staying disconnected cannot be
        // put down to timing.
        pass(24000);
        assertFalse(thermometer.isConnected());
        list.get().findViewById(R.id.iv_back).performClick();
        // Only after the list is destroyed does the next 12000 bring the connection back.
        list.pause().stop().destroy();
        pass(12000);
        assertTrue(thermometer.isConnected());
    }
}
