/*
 * Covers StartPagerActivity. On a first run it shows the agreement dialog and routes only after
 * the user accepts, remembering the answer so later starts skip the dialog. Declining finishes
 * without routing, and the titles in the dialog text open the terms and privacy pages. Once the
 * agreement is stored, the splash routes after 1000 ms by the stored login. It goes to
 * MainActivity while the password is kept and the last login is recent, to IndexActivity without a
 * password, and to GuideActivity without a user code. The route helper first drains earlier
 * starts, so that each call reads only the splash's own routing.
 */
package com.dalvonor.healthy.activity;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.dalvonor.healthy.AppTestBase;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.dialog.ArgeementDialog;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The agreement on first start and the routing from StartPagerActivity. */
public class StartTest extends AppTestBase {

    /** Starts the splash, lets its 1000 ms pass and returns where it routed. */
    private static String route() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ; // earlier screens' starts
        // Creating the splash starts nothing at once; the routing runs only after the 1000 ms
        // delay.
        StartPagerActivity start = Robolectric.buildActivity(StartPagerActivity.class).setup().get();
        assertNull(shadowOf(start).peekNextStartedActivity());
        // idleFor advances the looper clock, which runs the delayed routing task.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(start.isFinishing());
        return shadowOf(start).getNextStartedActivity().getComponent().getClassName();
    }

    private static String daysAgo(int days) {
        // Formats the moment a given number of days before now. For 31 days the offset is
        // 31*24*3600*1000 = 2,678,400,000 ms, which exceeds the int range, so the 24L keeps the
        // product in long arithmetic.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() - days * 24L * 3600 * 1000));
    }

    @Test
    public void firstRunAgreementAcceptedIsRememberedAndRoutesAfterSplash() {
        StartPagerActivity start = Robolectric.buildActivity(StartPagerActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A first start without a stored agreement shows ArgeementDialog.
        assertTrue(dialog instanceof ArgeementDialog && dialog.isShowing());
        dialog.findViewById(R.id.dialog_argee).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(new SharedPreferencesUtils(start).getArgeement());
        // Accepting only closes the dialog and stores the flag; the routing still waits for the
        // delay.
        assertNull(shadowOf(start).peekNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(GuideActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());
        // the next start remembers it: no dialog, straight on
        assertEquals(GuideActivity.class.getName(), route());
        // The second start, made through route(), showed no dialog, so the only dialog ever shown
        // is the first one.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void declineClosesWithoutRouting() {
        StartPagerActivity start = Robolectric.buildActivity(StartPagerActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_nonuse).performClick();
        // 2000 ms is past the splash delay, so any routing would have been started by now if
        // declining had not stopped it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(start.isFinishing());
        assertFalse(new SharedPreferencesUtils(start).getArgeement());
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void titlesInTheTextOpenTermsAndPrivacy() {
        StartPagerActivity start = Robolectric.buildActivity(StartPagerActivity.class).setup().get();
        TextView msg = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_msg);
        Spanned text = (Spanned) msg.getText();

        int terms = text.toString().indexOf("《服务协议》");
        // Each title is found by its text, and the ClickableSpan covering its first character is
        // invoked the way a tap would invoke it.
        text.getSpans(terms, terms + 1, ClickableSpan.class)[0].onClick(msg);
        Intent termsIntent = shadowOf(start).getNextStartedActivity();
        assertEquals(UseTermsActivity.class.getName(), termsIntent.getComponent().getClassName());
        // The terms intent has no "title" extra, and with it the page shows the terms title and
        // text.
        assertNull(termsIntent.getStringExtra("title"));
        UseTermsActivity termsPage = Robolectric.buildActivity(UseTermsActivity.class, termsIntent).setup().get();
        assertEquals(start.getString(R.string.lbl_use_terms),
                ((TextView) termsPage.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(start.getString(R.string.lbl_use_terms_msg),
                ((TextView) termsPage.findViewById(R.id.tv_use_terms)).getText().toString());

        int privacy = text.toString().indexOf("《隐私政策》");
        text.getSpans(privacy, privacy + 1, ClickableSpan.class)[0].onClick(msg);
        Intent privacyIntent = shadowOf(start).getNextStartedActivity();
        UseTermsActivity privacyPage = Robolectric.buildActivity(UseTermsActivity.class, privacyIntent).setup().get();
        assertEquals(start.getString(R.string.use_privacy),
                ((TextView) privacyPage.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(start.getString(R.string.use_privacy_msg),
                ((TextView) privacyPage.findViewById(R.id.tv_use_terms)).getText().toString());
        // the dialog stays until answered
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void startRoutesByStoredLogin() throws Exception {
        SharedPreferencesUtils prefs = loginSeedUser();
        // With the seed login and the agreement stored, the splash routes without showing a
        // dialog.
        prefs.saveArgeemet(true);
        StartPagerActivity start = Robolectric.buildActivity(StartPagerActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent main = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // MainActivity, started from here, loads the user from the server
        Robolectric.buildActivity(MainActivity.class, main).setup();
        waitFor("user loaded", () -> "1990-01-01".equals(prefs.getUserBirthday()));

        prefs.setPassword("");
        // Without a password the splash routes to login. With the user code also cleared it routes
        // to the guide, whose start button leads to login.
        assertEquals(IndexActivity.class.getName(), route());

        prefs.setUserCode("");
        assertEquals(GuideActivity.class.getName(), route());
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        guide.findViewById(R.id.btn_start_use).performClick();
        assertEquals(IndexActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void loginExpiresAfterThirtyDaysAndClearsPassword() {
        SharedPreferencesUtils prefs = loginSeedUser();
        prefs.saveArgeemet(true);
        // A last login 29 days old keeps the route to MainActivity and the password. One 31 days
        // old routes to login and clears the stored password.
        prefs.setLastLoginTime(daysAgo(29));
        assertEquals(MainActivity.class.getName(), route());
        assertEquals("123456", prefs.getPassword());
        prefs.setLastLoginTime(daysAgo(31));
        assertEquals(IndexActivity.class.getName(), route());
        assertEquals("", prefs.getPassword());
    }
}
