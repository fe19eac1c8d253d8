/*
 * Checks that KissLog writes to a per-day file in the app's files folder only once
 * LogToFile.permissions are granted, one line per call. Each line carries a timestamp, the level
 * letter, a fixed tag, the caller's tag and the message. External storage is set unmounted and
 * removable before init, which places the folder at Logs/Dalvonor under getFilesDir().
 */
package com.dalvonor.healthy.utils;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import com.dalvonor.healthy.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * KissLog lines land in the day's file once LogToFile is initialised and storage may be written.
 * The card is set unmounted and removable, so the log goes to the app's own files folder, not the machine's /sdcard.
 */
public class LogToFileTest extends AppTestBase {

    @Test
    public void logLinesLandInTheDaysFileOnlyWithPermission() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before init, since the folder is chosen there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), true);
        LogToFile.init(app);
        File dir = new File(app.getFilesDir(), "Logs/Dalvonor");
        // Today's file name, formatted with Locale.US so the digits are ASCII.
        File day = new File(dir, "log_" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".log");

        // Without the permission no file is created.
        KissLog.i("Tag", "without permission");
        assertFalse(day.exists());

        shadowOf(app).grantPermissions(LogToFile.permissions);
        KissLog.i("Tag", "first line");
        KissLog.e("Tag", "second line");
        // Read straight after the calls, so both lines must already be in the file.
        String text = new String(Files.readAllBytes(day.toPath()), StandardCharsets.UTF_8);
        String[] lines = text.split("\n");
        assertEquals(2, lines.length);
        // Line format: yyyy-MM-dd HH:mm:ss, then ": i/DalvoNor: ", the tag, "--->" and the
        // message; error lines use e.
        assertTrue(lines[0], lines[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d: i/DalvoNor: Tag--->first line"));
        assertTrue(lines[1], lines[1].endsWith(": e/DalvoNor: Tag--->second line"));
        // Removes the day's file and then the emptied folder.
        day.delete();
        dir.delete();
    }
}
