/*
 * Makes files the way the camera does, one in the work directory, one in the temp directory and
 * one copied to an output path. It then deletes the app and trash directories and expects only the
 * output copy to remain.
 */
package com.cydalin.powerselfie.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cydalin.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {

    @Test
    public void savedPhotoOutlivesTheCleanupOnExitWhileWorkFilesGo() {
        byte[] data = { 1, 2, 3 };
        String work = AppInfo.createFilePath(AppInfo.getWorkDir(), AppInfo.MEDIA_TYPE_PHOTO);
        String temp = AppInfo.createFilePath(AppInfo.getTempDirectory(), AppInfo.PHOTO_SUFFIX);
        assertTrue(FileUtils.writeBytes(data, work));
        assertTrue(FileUtils.writeBytes(data, temp));
        String saved = AppInfo.createOutputPath(AppInfo.MEDIA_TYPE_PHOTO);
        assertTrue(FileUtils.copyFile(work, saved));
        // A second output path asked for before the first is written is still a new name.
        assertNotEquals(saved, AppInfo.createOutputPath(AppInfo.MEDIA_TYPE_PHOTO));

        // What PhotoTakerActivity.onDestroy does.
        FileUtils.delete(AppInfo.getAppDir());
        FileUtils.delete(AppInfo.getTrashDir());

        assertFalse(new File(work).exists());
        assertFalse(new File(temp).exists());
        assertTrue(new File(saved).exists());
        // The copy lies under getSavePath(), which therefore must sit outside the app and trash
        // directories, or the deletes above would remove it.
        assertTrue(saved.startsWith(AppInfo.getSavePath()));
    }
}
