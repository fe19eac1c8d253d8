/*
 * Walks the personal center end to end against the test server and local files. The center is
 * reached from the portrait on the Mine tab. Tapping the portrait there opens ZoomImageActivity,
 * which can pick and crop a new picture; its result, an image URI string extra, is handed back to
 * the center by hand. The center then uploads the cropped file, and the icon path the server
 * returns ends up both in preferences and on the server. The zoom screen also shows the stored
 * portrait from its server URL and, on a long press, saves the shown image into the app's external
 * pictures folder. If the requested portrait never loaded, saving fails with a toast even after
 * another picture is picked. Saving name and birthday posts both, stores them in preferences and
 * finishes with RESULT_OK, while a blank name is refused first with a toast.
 */
package com.dalvonor.healthy.activity;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvonor.healthy.AppTestBase;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.fragment.MineFragment;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Personal center from the Mine tab; name and birthday saved; portrait viewed, saved, replaced and uploaded. */
public class PersonalCenterTest extends AppTestBase {

    /**
     * Uses the real UI path rather than building the center directly, so the intent from the Mine
     * tab is checked too.
     */
    private static PersonalCenterActivity openFromMineHead() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.relayout_mine).performClick();
        shadowOf(getMainLooper()).idle();
        // Fragments are searched by type, not by index, and the portrait click goes to the Mine
        // fragment's view.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MineFragment) {
                f.getView().findViewById(R.id.iv_head_portrait).performClick();
            }
        }
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PersonalCenterActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(PersonalCenterActivity.class, open).setup().get();
    }

    /** Opens the portrait from the personal center; returns the zoom screen. */
    private static ZoomImageActivity openPortrait(PersonalCenterActivity center) {
        center.findViewById(R.id.iv_head_portrait).performClick();
        // peekNextStartedActivity leaves the zoom intent queued, so finishZoom can take it as the
        // request the result answers, or a caller can read its extras.
        return Robolectric.buildActivity(ZoomImageActivity.class, shadowOf(center).peekNextStartedActivity()).setup().get();
    }

    /** Hands the zoom screen's result back to the personal center. */
    private static void finishZoom(PersonalCenterActivity center, ZoomImageActivity zoom) {
        zoom.findViewById(R.id.tv_finish).performClick();
        ShadowActivity shadow = shadowOf(zoom);
        // receiveResult matches the result to the intent the center started, then passes the zoom
        // screen's code and intent as onActivityResult would.
        shadowOf(center).receiveResult(shadowOf(center).getNextStartedActivity(), shadow.getResultCode(), shadow.getResultIntent());
    }

    /** Picks a new picture in the system picker; the zoom screen crops and shows it. */
    private static void pickAndCrop(ZoomImageActivity zoom) throws Exception {
        // A 40×30 black PNG in the external cache serves as the file the user picked.
        File picked = new File(zoom.getExternalCacheDir(), "picked.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picked);
        // Read access is granted so the picker path goes ahead instead of asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        zoom.findViewById(R.id.tv_select_img).performClick();
        Intent chooser = shadowOf(zoom).getNextStartedActivity();
        // The picker is started as a chooser whose wrapped intent is GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Returning the file URI with RESULT_OK starts the zoom screen's crop of the picked file.
        shadowOf(zoom).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    /** Long-presses the image and picks "save" in the menu. */
    private static void saveByLongPress(ImageView image) {
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        // Holding the press for a second of looper time lets the long-press timeout fire before
        // the finger lifts.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 20, 20, 0));
        // The long press opens a list dialog; its ListView is taken from the shadow to click the
        // first entry.
        ListView menu = (ListView) shadowOf((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getView();
        shadowOf(menu).performItemClick(0);
    }

    private static String user(String key) throws Exception {
        // Reads one field of user 1 from the server's answer, so saved values can be checked on
        // the server side.
        return new JSONObject(result(post("userCtrl/getUserByUserId.do", "userId", "1"))).getString(key);
    }

    @Test
    public void profileSavedAndPortraitReplaced() throws Exception {
        SharedPreferencesUtils prefs = loginSeedUser();
        // The birthday is set only locally, which shows that the center fills its fields from
        // preferences.
        prefs.setUserBirthday("1990-01-01");
        PersonalCenterActivity center = openFromMineHead();
        assertEquals("13800138000", ((TextView) center.findViewById(R.id.tv_account)).getText().toString());
        assertEquals("张三", ((EditText) center.findViewById(R.id.et_name)).getText().toString());
        assertEquals("1990-01-01", ((TextView) center.findViewById(R.id.tv_birthday)).getText().toString());

        // a new picture from the picker is cropped, returned and uploaded as the user's icon
        ZoomImageActivity zoom = openPortrait(center);
        pickAndCrop(zoom);
        finishZoom(center, zoom);
        // The cropped file's path is recovered from the "imageUriStr" extra of the zoom screen's
        // result.
        File cropped = new File(Uri.parse(shadowOf(zoom).getResultIntent().getStringExtra("imageUriStr")).getPath());
        assertTrue(cropped.getName().endsWith(".png"));
        // The upload is asynchronous; the stored icon path carries user id 1.
        waitFor("icon stored", () -> prefs.getUserIcon().startsWith("files/icon_1_"));
        assertEquals(prefs.getUserIcon(), user("userIcon"));
        // Downloading the icon from the server and comparing bytes shows that the cropped file was
        // uploaded unchanged.
        Request get = new Request.Builder().url(GeneralHttpConnector.baseURL + prefs.getUserIcon()).build();
        try (Response response = new OkHttpClient().newCall(get).execute()) {
            assertArrayEquals(Files.readAllBytes(cropped.toPath()), response.body().bytes());
        }

        // the new portrait is shown from the server and, on a long press, saved to a picture file
        ZoomImageActivity viewer = openPortrait(center);
        // The viewer is given the full server URL built from the stored icon path.
        assertEquals(GeneralHttpConnector.baseURL + prefs.getUserIcon(),
                shadowOf(center).getNextStartedActivity().getStringExtra("picUrl"));
        ImageView image = (ImageView) viewer.findViewById(R.id.imageview);
        waitFor("portrait shown", () -> image.getDrawable() != null);
        saveByLongPress(image);
        waitFor("saved", () -> viewer.getString(R.string.save_success).equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = viewer.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        // Exactly one file in the pictures folder, and it is not empty.
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);

        // name and birthday go to the server and the preferences
        ((EditText) center.findViewById(R.id.et_name)).setText("张小三");
        center.findViewById(R.id.tv_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 1 becomes 02 in the saved text.
        picker.updateDate(1991, 1, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        center.findViewById(R.id.btn_save).performClick();
        waitFor("saved", center::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(center).getResultCode());
        assertEquals("张小三", prefs.getUserName());
        assertEquals("1991-02-03", prefs.getUserBirthday());
        assertEquals("张小三", user("userName"));
        assertEquals("1991-02-03", user("userBirthday"));
    }

    @Test
    public void emptyNameAndUnchangedPortraitSendNothing() {
        loginSeedUser();
        // Built directly, without an intent, since only the save check and the zoom round trip are
        // needed here.
        PersonalCenterActivity center = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
        ((EditText) center.findViewById(R.id.et_name)).setText(" ");
        center.findViewById(R.id.btn_save).performClick();
        assertEquals(center.getString(R.string.screens_please_input_name), ShadowToast.getTextOfLatestToast());
        // finishing the zoom screen without a new picture uploads nothing
        finishZoom(center, openPortrait(center));
        // Handing back a result with no new picture opens no dialog and leaves the icon preference
        // empty.
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals("", new SharedPreferencesUtils(center).getUserIcon());
    }

    @Test
    public void savingWhenThePortraitDidNotLoadSaysSo() throws Exception {
        // Points the viewer at a file the server does not have, so the portrait never loads.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ZoomImageActivity.class)
                .putExtra("picUrl", GeneralHttpConnector.baseURL + "files/none.png");
        ZoomImageActivity viewer = Robolectric.buildActivity(ZoomImageActivity.class, open).setup().get();
        // the portrait fails to load; a new picture is picked and shown, then saved
        pickAndCrop(viewer);
        ImageView image = (ImageView) viewer.findViewById(R.id.imageview);
        waitFor("new picture shown", () -> image.getDrawable() != null);
        saveByLongPress(image);
        waitFor("failure shown", () -> viewer.getString(R.string.save_faile).equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = viewer.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        // listFiles returns null when the folder does not exist, so that case counts as zero
        // files.
        assertEquals(0, saved == null ? 0 : saved.length);
    }
}
