/*
 * Drives DfuActivity's download button against the test server. On success the package is kept as
 * ota.zip in the getSaveZipPath directory and unpacked beside it, and its two files are listed
 * alphabetically. When the server path does not exist, the state text and a toast show the failure
 * message and the list gets no adapter.
 */
package com.dalvonor.healthy.dfu;

import android.widget.ListView;
import android.widget.TextView;

import com.dalvonor.healthy.AppTestBase;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.DownLoadAndDecZipUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The firmware package is downloaded, unpacked and listed; a failed download says so. */
public class DfuActivityTest extends AppTestBase {

    @Test
    public void downloadsUnpacksAndListsThePackage() throws Exception {
        DfuActivity activity = Robolectric.buildActivity(DfuActivity.class).setup().get();
        activity.findViewById(R.id.btn_download).performClick();
        ListView list = activity.findViewById(R.id.listview_files);
        // The adapter appears only once download and unpacking are done, so the test waits for it
        // instead of asserting right after the click.
        waitFor("file list", () -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("firmware.txt", list.getAdapter().getItem(0));
        assertEquals("manifest.txt", list.getAdapter().getItem(1));
        File ota = new File(DownLoadAndDecZipUtil.getSaveZipPath(activity));
        // A non-empty unpacked file shows the archive was extracted, not just that an empty file
        // was created.
        assertTrue(new File(ota, "firmware.txt").length() > 0);
        assertTrue(Arrays.asList(ota.list()).contains("ota.zip"));
    }

    @Test
    public void failedDownloadSaysSo() throws Exception {
        // Pointing baseURL at an unknown path makes the download fail. It is set before the
        // activity is built, so the click uses it.
        GeneralHttpConnector.baseURL = server.baseUrl() + "missing/";
        DfuActivity activity = Robolectric.buildActivity(DfuActivity.class).setup().get();
        activity.findViewById(R.id.btn_download).performClick();
        String failed = activity.getString(R.string.screens_download_firmware_package_failed);
        TextView state = activity.findViewById(R.id.tv_state);
        waitFor("failure text", () -> failed.equals(state.getText().toString()));
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        // A failed download leaves the list without an adapter.
        assertNull(((ListView) activity.findViewById(R.id.listview_files)).getAdapter());
    }
}
