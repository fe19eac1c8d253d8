/*
 * Checks how the thermometer's page reacts to readings once the start-work button is pressed. A
 * high reading opens an alarm dialog with sound and vibration, which end when it is closed. A low
 * one opens its own dialog that follows the sound and vibration preferences, and a reading at the
 * auto-shutdown temperature shows a reminder. The tests also cover battery requests made every 60
 * readings, the level and low-power toast, and the offline state; created media players are
 * recorded, and shown dialogs are found by message or title text.
 */
package com.dalvonor.healthy.fragment;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.widget.TextView;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Temperature alarms, the auto-shutdown reminder, battery and offline on the thermometer's page. */
public class AlarmTest extends BleFlow {
    /**
     * Every MediaPlayer the app creates, in creation order, added by the create listener in
     * playableSounds.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void playableSounds() {
        // Gives every data source a 1000 ms length and no preparation delay, so the players can
        // prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private Dialog shown(int messageOrTitle) {
        String text = main.getString(messageOrTitle);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            for (int id : new int[]{R.id.tv_core_dialog_message, R.id.tv_core_dialog_title}) {
                TextView view = dialog.findViewById(id);
                // isShowing is checked too, because ShadowDialog also keeps dialogs that were
                // already dismissed.
                if (dialog.isShowing() && view != null && text.equals(view.getText().toString())) {
                    return dialog;
                }
            }
        }
        return null;
    }

    private void send(float celsius) {
        // sendTemperature reports whether the reading was delivered; idling the looper lets the
        // page handle it before the asserts.
        assertTrue(thermometer.sendTemperature(celsius));
        shadowOf(getMainLooper()).idle();
    }

    private ShadowVibrator vibrator() {
        return shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE));
    }

    @Test
    public void highAlarmSoundsUntilClosedBatteryAndOffline() throws Exception {
        startMain();
        TemperatureFragment page = connect();
        page.getView().findViewById(R.id.btn_start_work).performClick();
        send(38.0f);
        Dialog high = shown(R.string.core_warn_height_temp);
        assertNotNull(high);
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        // Android reads the pattern as a 10 ms delay, then 500 ms of vibration and 500 ms of
        // pause, alternating.
        assertArrayEquals(new long[]{10, 500, 500, 500, 500, 500}, vibrator().getPattern());
        high.findViewById(R.id.btn_core_dialog_close).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(high.isShowing());
        // END means the player was released, not merely stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        page.getView().findViewById(R.id.btn_start_work).performClick();

        // the battery is asked for every 60 readings; 5% or less warns
        thermometer.setBattery(50);
        // Readings are sent until the battery request appears, so the exact count is not assumed;
        // the reply was set to 50 beforehand.
        while (!thermometer.writtenHex().contains("A303A6")) {
            send(36.5f);
        }
        shadowOf(getMainLooper()).idle();
        assertEquals("50%", text(page, R.id.tv_battery));
        // 50% is above the 5% limit, so the latest toast is not the low-power warning.
        assertNotEquals(main.getString(R.string.insufficient_power_please_charge_the_equipment), ShadowToast.getTextOfLatestToast());
        thermometer.setBattery(5);
        // Another 60 readings reach the next battery request, now answered with 5.
        for (int i = 0; i < 60; i++) {
            send(36.5f);
        }
        shadowOf(getMainLooper()).idle();
        assertEquals("5%", text(page, R.id.tv_battery));
        assertEquals(main.getString(R.string.insufficient_power_please_charge_the_equipment), ShadowToast.getTextOfLatestToast());

        // Dropping the connection turns the page's state to offline once the looper runs.
        thermometer.drop();
        shadowOf(getMainLooper()).idle();
        assertEquals(main.getString(R.string.offline), text(page, R.id.tv_bluetootn_state));
    }

    @Test
    public void lowAlarmFollowsSettingsAndShutdownReminds() throws Exception {
        SharedPreferencesUtils prefs = new SharedPreferencesUtils(app);
        // "0" turns off the alarm tone and vibration, so the low alarm must show without either.
        prefs.setAlarmPromptTone("0");
        prefs.setAlarmVibrationPrompt("0");
        startMain();
        TemperatureFragment page = connect();
        page.getView().findViewById(R.id.btn_start_work).performClick();
        // Clears vibration recorded earlier, so a null pattern proves the low alarm did not
        // vibrate.
        ShadowVibrator.reset();
        send(34.0f);
        assertNotNull(shown(R.string.core_warn_low_temp));
        assertTrue(players.isEmpty());
        assertNull(vibrator().getPattern());
        // 34.0 ℃ is above 32.0 ℃, so no shutdown reminder shows yet.
        assertNull(shown(R.string.core_remind_shutdown_title));
        // at or under the auto-shutdown temperature (32.0 ℃) the reminder shows
        send(32.0f);
        assertNotNull(shown(R.string.core_remind_shutdown_title));
    }
}
