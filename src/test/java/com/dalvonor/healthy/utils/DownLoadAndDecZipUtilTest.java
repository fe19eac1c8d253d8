/*
 * Runs DownLoadAndDecZipUtil's upZipFile and deleteDir on zips built in a temporary folder; the
 * constructor gets null and empty values since only these two methods are called. Unpacking
 * creates nested folders, leaves an existing file as it was, and deleting removes the folder with
 * its contents. Entries whose path would resolve outside the target are refused with an
 * IOException naming the entry, and nothing is written outside.
 */
package com.dalvonor.healthy.utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Unpacking the firmware package: nested folders, kept files, entries that would land outside, deleting the folder. */
@RunWith(RobolectricTestRunner.class)
public class DownLoadAndDecZipUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Arguments alternate entry name and text; "sub/" with "" makes a folder entry, and an odd
     * count would run past the array's end.
     */
    private File zip(String... namesAndTexts) throws IOException {
        File zip = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void unpacksIntoTheFolderKeepsExistingFilesAndDeletes() throws Exception {
        // The target is passed as a path ending in "/".
        DownLoadAndDecZipUtil util = new DownLoadAndDecZipUtil(null, "", "");
        File ota = new File(tmp.getRoot(), "ota");
        // The ota folder does not exist yet, so unpacking creates it and the nested sub/deep.
        util.upZipFile(zip("fw.bin", "new", "sub/", "", "sub/deep/part.txt", "part"), ota.getPath() + "/");
        assertEquals("new", read(new File(ota, "fw.bin")));
        assertEquals("part", read(new File(ota, "sub/deep/part.txt")));
        // A second unpack of fw.bin with new content keeps the earlier "new".
        util.upZipFile(zip("fw.bin", "newer"), ota.getPath() + "/");
        assertEquals("new", read(new File(ota, "fw.bin")));
        util.deleteDir(ota);
        assertFalse(ota.exists());
    }

    @Test
    public void entriesLeavingTheFolderAreRefused() throws Exception {
        DownLoadAndDecZipUtil util = new DownLoadAndDecZipUtil(null, "", "");
        File ota = tmp.newFolder("ota");
        // Three escapes: straight to the parent, through a subfolder, and into sibling ota2, whose
        // path still begins with the characters of the ota folder's path.
        for (String evil : new String[]{"../evil.txt", "sub/../../evil.txt", "../ota2/evil.txt"}) {
            try {
                util.upZipFile(zip(evil, "x"), ota.getPath() + "/");
                fail(evil);
            } catch (IOException expected) {
                assertTrue(expected.getMessage().contains(evil));
            }
        }
        // Neither escaped file nor the sibling folder was created.
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        assertFalse(new File(tmp.getRoot(), "ota2").exists());
    }
}
