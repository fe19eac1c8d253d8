/*
 * Drives the password reset screen under Robolectric. The field checks refuse incomplete or
 * mismatched input with a toast. The SMS code, read back from the SMSSDK log, passes verification,
 * and the reset finishes the screen and hands the account back to the login screen, which then
 * logs in with the new password. Other cases check that the server refuses an unregistered
 * account, and that a network failure or an SMS refusal for another reason closes the waiting
 * dialog and keeps the screen open. Clicks are followed by idling or waiting, because toasts and
 * results arrive through the main looper.
 */
package com.dalvonor.healthy.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dalvonor.healthy.AppTestBase;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.https.GeneralHttpConnector;

import cn.smssdk.SMSSDK;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Resetting the password with the SMS code, back to login with the account, then logging in. */
public class ResetPasswordTest extends AppTestBase {

    /**
     * Idles the main looper after the click so that the toast posted by the click is shown before
     * the latest toast is compared with the expected string.
     */
    private static void assertRefused(Activity activity, View button, int message) {
        button.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    /** Fills the form for the account with the code the SMS stand-in sent and a new password. */
    private static void fillWithSmsCode(ReSetPwdActivity reset, String account) {
        ((EditText) reset.findViewById(R.id.et_phone_email)).setText(account);
        // Requesting a code logs the message under the tag SMSSDK. The code is the last
        // space-separated word of the latest entry, so "verification code for 13800138000: 1234"
        // gives "1234".
        reset.findViewById(R.id.tv_get_checkcode).performClick();
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("SMSSDK");
        String text = sms.get(sms.size() - 1).msg;
        ((EditText) reset.findViewById(R.id.et_checkcode)).setText(text.substring(text.lastIndexOf(' ') + 1));
        ((EditText) reset.findViewById(R.id.et_password1)).setText("654321");
        ((EditText) reset.findViewById(R.id.et_password2)).setText("654321");
    }

    @Test
    public void fieldChecksSmsCodeResetAndLoginWithNewPassword() throws Exception {
        // Starts from the login screen so that the reset screen opens with the very intent
        // IndexActivity sent, which is needed later to carry the result back.
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        index.findViewById(R.id.tv_forget_pwd).performClick();
        Intent open = shadowOf(index).getNextStartedActivity();
        ActivityController<ReSetPwdActivity> controller = Robolectric.buildActivity(ReSetPwdActivity.class, open).setup();
        ReSetPwdActivity reset = controller.get();
        EditText phone = (EditText) reset.findViewById(R.id.et_phone_email);
        EditText code = (EditText) reset.findViewById(R.id.et_checkcode);
        EditText password1 = (EditText) reset.findViewById(R.id.et_password1);
        EditText password2 = (EditText) reset.findViewById(R.id.et_password2);
        View getCode = reset.findViewById(R.id.tv_get_checkcode);
        View ok = reset.findViewById(R.id.btn_ok);

        // The refusals come in form order. First the empty account, then a ten-digit number that
        // both the get-code link and OK reject, then the missing code, the missing password, the
        // missing repeat and the mismatched repeat. Each step fills one field so that the next
        // check is reached.
        assertRefused(reset, ok, R.string.please_input_account);
        phone.setText("1380013800");
        assertRefused(reset, getCode, R.string.account_input_is_incorrect_please_check);
        assertRefused(reset, ok, R.string.account_input_is_incorrect_please_check);
        // The rejected number must not have sent an SMS, so nothing is logged under SMSSDK yet.
        assertTrue(ShadowLog.getLogsForTag("SMSSDK").isEmpty());
        phone.setText("13800138000");
        assertRefused(reset, ok, R.string.please_input_check_code);
        code.setText("0000");
        assertRefused(reset, ok, R.string.please_set_your_password);
        password1.setText("654321");
        assertRefused(reset, ok, R.string.please_input_the_password_again);
        password2.setText("654320");
        assertRefused(reset, ok, R.string.two_password_input_is_inconsistent_please_reinput);
        password2.setText("654321");

        getCode.performClick();
        // After a request is sent, the get-code link stops taking clicks.
        assertFalse(getCode.isClickable());
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("SMSSDK");
        String text = sms.get(sms.size() - 1).msg;
        assertTrue(text, text.startsWith("verification code for 13800138000: "));
        String smsCode = text.substring(text.lastIndexOf(' ') + 1);
        // Picks a code that surely differs from the sent one: "1111" if the sent code is "0000",
        // otherwise "0000".
        code.setText(smsCode.equals("0000") ? "1111" : "0000");
        assertRefused(reset, ok, R.string.check_code_error);
        assertFalse(reset.isFinishing());

        code.setText(smsCode);
        ok.performClick();
        // The reset runs asynchronously, so the test polls until the activity finishes instead of
        // checking right after the click.
        waitFor("password reset", reset::isFinishing);
        assertEquals(reset.getString(R.string.the_password_has_been_reset), ShadowToast.getTextOfLatestToast());
        // Destroys the reset screen before its result is delivered, as happens when the user
        // returns to the login screen.
        controller.pause().stop().destroy();

        // the login screen gets the account back; the new password logs in
        shadowOf(index).receiveResult(open, shadowOf(reset).getResultCode(), shadowOf(reset).getResultIntent());
        assertEquals("13800138000", ((EditText) index.findViewById(R.id.et_account)).getText().toString());
        ((EditText) index.findViewById(R.id.et_password)).setText("654321");
        index.findViewById(R.id.btn_login).performClick();
        // Login is asynchronous, and the next activity is started only once the server accepts the
        // new password.
        waitFor("logged in", () -> shadowOf(index).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownAccountIsRefusedByTheServer() throws Exception {
        // Built without an intent, so the reset screen is not opened from the login screen; the
        // flow up to the server call is the same.
        ActivityController<ReSetPwdActivity> controller = Robolectric.buildActivity(ReSetPwdActivity.class).setup();
        ReSetPwdActivity reset = controller.get();
        fillWithSmsCode(reset, "13900000000");
        reset.findViewById(R.id.btn_ok).performClick();
        // The server refuses the number with the not-registered message, and the screen stays open
        // for another try.
        waitFor("refused", () -> reset.getString(R.string.the_account_is_not_registered_please_register_first)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(reset.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void aFailedResetOrCodeCheckEndsTheWait() throws Exception {
        ActivityController<ReSetPwdActivity> controller = Robolectric.buildActivity(ReSetPwdActivity.class).setup();
        ReSetPwdActivity reset = controller.get();
        fillWithSmsCode(reset, "13800138000");

        // the code is right, but the server cannot be reached
        GeneralHttpConnector.baseURL = "http://127.0.0.1:1/";
        reset.findViewById(R.id.btn_ok).performClick();
        // Right after the click, the latest dialog is the progress dialog of the reset, which must
        // be closed once the error toast shows.
        Dialog resetting = ShadowDialog.getLatestDialog();
        waitFor("network error", () -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith(reset.getString(R.string.screens_request_error)));
        assertFalse(resetting.isShowing());

        // the SMS service refuses the code for another reason than a wrong code
        SMSSDK.unregisterEventHandler(reset.smsEventHandler);
        reset.findViewById(R.id.btn_ok).performClick();
        Dialog checking = ShadowDialog.getLatestDialog();
        String refusal = "{\"status\":477,\"detail\":\"too many\"}";
        // Delivers a verification error whose message is a JSON text; the screen is expected to
        // show that whole text as the toast.
        reset.smsEventHandler.afterEvent(SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE, SMSSDK.RESULT_ERROR, new Throwable(refusal));
        // The handler's work reaches the UI through the main looper, so the looper is idled before
        // the toast is read.
        shadowOf(getMainLooper()).idle();
        assertEquals(refusal, ShadowToast.getTextOfLatestToast());
        assertFalse(checking.isShowing());
        assertFalse(reset.isFinishing());
        controller.pause().stop().destroy();
    }
}
