/*
 * Covers IndexActivity's login form against the seeded server user. A correct account and password
 * store the user's id, account and name in preferences and start MainActivity. Blank fields are
 * refused with an immediate toast and no server request. A wrong password and an unknown account
 * each get their own toast from the server's answer. The skip link opens MainActivity with no user
 * id stored.
 */
package com.dalvonor.healthy.activity;

import android.content.Intent;
import android.widget.EditText;

import com.dalvonor.healthy.AppTestBase;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Logging in on IndexActivity. */
public class LoginTest extends AppTestBase {

    /**
     * Builds a fresh activity on each call, so every attempt starts from an empty form; it only
     * clicks, so callers that need the server's answer must wait for it.
     */
    static IndexActivity loginWith(String account, String password) {
        IndexActivity activity = Robolectric.buildActivity(IndexActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_account)).setText(account);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    @Test
    public void rightPasswordStoresUserAndOpensMain() throws Exception {
        IndexActivity activity = loginWith("13800138000", "123456");
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it.
        waitFor("main screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferencesUtils prefs = new SharedPreferencesUtils(activity);
        assertEquals("1", prefs.getUserId());
        assertEquals("13800138000", prefs.getUserCode());
        assertEquals("张三", prefs.getUserName());
    }

    @Test
    public void emptyFieldsWrongPasswordAndUnknownAccountAreRefused() throws Exception {
        IndexActivity empty = loginWith("", "123456");
        // The blank-field checks toast at once, so no waiting is needed, unlike the server answers
        // below.
        assertEquals(empty.getString(R.string.please_input_account), ShadowToast.getTextOfLatestToast());
        loginWith("13800138000", "");
        assertEquals(empty.getString(R.string.please_input_your_password), ShadowToast.getTextOfLatestToast());
        // The blank-account attempt started nothing.
        assertNull(shadowOf(empty).getNextStartedActivity());
        IndexActivity activity = loginWith("13800138000", "654321");
        waitFor("password error", () -> activity.getString(R.string.password_error).equals(ShadowToast.getTextOfLatestToast()));
        IndexActivity other = loginWith("13900000000", "123456");
        waitFor("not registered", () -> other.getString(R.string.the_account_is_not_registered_please_register_first)
                .equals(ShadowToast.getTextOfLatestToast()));
        // The wrong-password attempt did not start MainActivity either.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void goingOnWithoutAccountOpensMain() {
        IndexActivity activity = Robolectric.buildActivity(IndexActivity.class).setup().get();
        activity.findViewById(R.id.tv_go_on_without_account).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Skipping stores no user, so the user id reads back as an empty string.
        assertEquals("", new SharedPreferencesUtils(activity).getUserId());
    }
}
