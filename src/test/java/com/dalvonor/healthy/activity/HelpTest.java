/*
 * Runs the help screens in one Robolectric test: the copy button on the help page, the picture
 * that opens the zoom screen, and the search-help page's text and back button. The copy button is
 * clicked twice. The first click comes before the target component is known to the shadow package
 * manager, and the second comes after it and its launcher filter are registered, so the same click
 * is seen taking both branches. Started activities are only recorded by the shadow, so the zoom
 * screen is built by hand from the recorded intent.
 */
package com.dalvonor.healthy.activity;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.dalvonor.healthy.AppTestBase;
import com.dalvonor.healthy.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** UseHelpActivity, SearchHelpActivity (the terms/privacy pages are driven from the agreement in StartTest). */
public class HelpTest extends AppTestBase {

    @Test
    public void helpCopiesAndOpensWeChatOrSaysItIsMissingAndPictureOpensZoomable() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With activity checking on, starting an intent that nothing resolves throws, as on a
        // device, instead of being recorded silently.
        shadowOf(app).checkActivities(true);
        UseHelpActivity help = Robolectric.buildActivity(UseHelpActivity.class).setup().get();
        help.findViewById(R.id.tv_to_wx).performClick();
        // With the app absent the click still copies the text to the clipboard, shows the
        // missing-app toast and starts nothing.
        assertEquals(help.getString(R.string.none_wx_can_not_use_this), ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(help.getString(R.string.degree), clipboard.getText().toString());
        assertNull(shadowOf(help).getNextStartedActivity());

        // Registers the component together with a MAIN/LAUNCHER/DEFAULT filter so that an intent
        // aimed at it can resolve.
        ComponentName weChat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(weChat);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(weChat, launcher);
        help.findViewById(R.id.tv_to_wx).performClick();
        // The second click succeeds: the success toast is shown and exactly that component is
        // started.
        assertEquals(help.getString(R.string.copy_success_you_can_paste), ShadowToast.getTextOfLatestToast());
        assertEquals(weChat, shadowOf(help).getNextStartedActivity().getComponent());

        help.findViewById(R.id.iv_gongzhonghao).performClick();
        Intent zoom = shadowOf(help).getNextStartedActivity();
        assertEquals(ZoomImageActivity.class.getName(), zoom.getComponent().getClassName());
        ZoomImageActivity zoomPage = Robolectric.buildActivity(ZoomImageActivity.class, zoom).setup().get();
        PhotoView picture = zoomPage.findViewById(R.id.imageview);
        // The picture is set asynchronously, so the test polls for a drawable before asking
        // whether it can zoom.
        waitFor("picture", () -> picture.getDrawable() != null);
        assertTrue(picture.canZoom());

        SearchHelpActivity searchHelp = Robolectric.buildActivity(SearchHelpActivity.class).setup().get();
        // Resources are app-wide, so the help activity's getString yields the same text the search
        // page uses.
        assertEquals(help.getString(R.string.lbl_search_help_text),
                ((TextView) searchHelp.findViewById(R.id.tv_search_help)).getText().toString());
        searchHelp.findViewById(R.id.iv_back).performClick();
        assertTrue(searchHelp.isFinishing());
    }
}
