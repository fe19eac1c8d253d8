/*
 * Checks the unit-code flow. After login, MainActivity shows a dialog asking for the unit, and its
 * button opens SettingUnitActivity; leaving that screen without a code keeps the dialog up. The
 * screen refuses an empty or "0" code locally and an unknown code after the server answers. It
 * stores an accepted code, finishes, and the dialog then closes. A second test checks that an
 * unusable reply, or no server, closes the loading dialog, keeps the screen open and stores
 * nothing.
 */
package com.dalvonor.healthy.activity;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvonor.healthy.AppTestBase;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The unit dialog of NewTempFragment (in MainActivity) and SettingUnitActivity. */
public class UnitCodeTest extends AppTestBase {

    /**
     * Looks through every shown dialog for the one whose message is views_unit_dialog_msg, so
     * dialogs opened later do not hide it.
     */
    private static Dialog unitDialog(MainActivity main) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView msg = dialog.findViewById(R.id.view_tv_tip_msg);
            if (msg != null && main.getString(R.string.views_unit_dialog_msg).equals(msg.getText().toString())) {
                return dialog;
            }
        }
        return null;
    }

    /** The next started activity of the given class, skipping others (permission requests). */
    static Intent nextStarted(Class<?> type) {
        Intent intent;
        // Consumes the application's started activities in order, dropping those without a
        // component or of another class, and returns null once none is left; the dropped intents
        // are gone for later calls.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private static void confirm(SettingUnitActivity unit, String code) {
        ((EditText) unit.findViewById(R.id.et_unit)).setText(code);
        unit.findViewById(R.id.btn_confirm).performClick();
    }

    @Test
    public void unitDialogLeadsToUnitCodeWhichTheServerChecks() throws Exception {
        SharedPreferencesUtils prefs = loginSeedUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = unitDialog(main);
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.view_tv_tip_btn).performClick();
        Intent intent = nextStarted(SettingUnitActivity.class);
        assertNotNull(intent);

        // leaving without a code keeps the dialog up
        SettingUnitActivity first = Robolectric.buildActivity(SettingUnitActivity.class, intent).setup().get();
        first.findViewById(R.id.iv_back).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(first.isFinishing());
        assertTrue(dialog.isShowing());

        SettingUnitActivity unit = Robolectric.buildActivity(SettingUnitActivity.class, intent).setup().get();
        // An empty code and "0" are both refused locally with input_unit_code. The toast is reset
        // between the two, so the second check sees a toast of its own.
        confirm(unit, "");
        assertEquals(unit.getString(R.string.input_unit_code), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        confirm(unit, "0");
        assertEquals(unit.getString(R.string.input_unit_code), ShadowToast.getTextOfLatestToast());
        // "9999" passes the local check but the server refuses it, so the screen stays open and
        // nothing is stored.
        confirm(unit, "9999");
        waitFor("unknown code refused",
                () -> unit.getString(R.string.input_correct_unit_code).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(unit.isFinishing());
        assertEquals("", prefs.getUserUnitCode());

        // The server accepts "1001": the screen stores the code and finishes, and after idling the
        // MainActivity dialog is gone.
        confirm(unit, "1001");
        waitFor("code accepted", unit::isFinishing);
        assertEquals("1001", prefs.getUserUnitCode());
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    /** Confirms a code and waits for the failure toast; the loading dialog must be closed by then. */
    private static void failed(SettingUnitActivity unit, int message) throws Exception {
        confirm(unit, "1001");
        // Right after the click, the latest dialog is the loading dialog of the request.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor("failure shown", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(unit.getString(message)));
        assertFalse(loading.isShowing());
        assertFalse(unit.isFinishing());
    }

    @Test
    public void anUnreadableReplyOrNoServerEndsTheWait() throws Exception {
        SharedPreferencesUtils prefs = loginSeedUser();
        SettingUnitActivity unit = Robolectric.buildActivity(SettingUnitActivity.class).setup().get();
        // Every request is answered with {"code":0}, which the screen reports with
        // setting_unit_wong. After the server stops, the failed connection is reported with
        // setting_unit_error.
        HttpServer junk = answerAll("{\"code\":0}");
        failed(unit, R.string.setting_unit_wong);
        junk.stop(0);
        failed(unit, R.string.setting_unit_error);
        assertEquals("", prefs.getUserUnitCode());
    }
}
