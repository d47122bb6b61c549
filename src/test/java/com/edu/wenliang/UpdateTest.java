/*
 * Checks the bridge's update flow against a mock server. checkUpdate serves an update description,
 * asks the bridge to check, and returns the newest dialog. The tests then press its buttons,
 * supply the APK body and permission results, and check the install Intent, the saved file and the
 * requests made.
 */
package com.edu.wenliang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

public class UpdateTest extends AppTest {
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.REQUEST_INSTALL_PACKAGES};
    private final File apk = new File("mnt/sdcard/wlwk.apk");

    @After
    public void removeApk() {
        apk.delete();
    }

    /** The app's version code is 1: a newer version's dialog is waited for, an older one's absence for a second. */
    private AlertDialog checkUpdate(int version) throws Throwable {
        // A dialog different from this one proves the check showed a new dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        server.enqueue(new MockResponse().setBody("{\"version\":" + version + ",\"size\":\"5.2M\",\"content\":\"修复播放问题\"}"));
        onBridgeThread(() -> bridge().checkUpdate("1.0,1.0", "1,1", true));
        // takeRequest blocks until the bridge fetches the update description.
        assertEquals("/updateInfo.txt", server.takeRequest().getPath());
        if (version > 1)
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        Thread.sleep(version > 1 ? 0 : 1000);
        // Runs pending main-thread work, so a dialog posted by the check is showing before it is
        // read.
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerVersionDownloadsAndInstallsTheApk() throws Throwable {
        // A 5000-byte body whose last byte is 7 fails the final comparison if the file is
        // truncated or left zero-filled.
        byte[] served = new byte[5000];
        served[4999] = 7;
        apk.getParentFile().mkdirs();
        // With both permissions granted, the download starts without a permission prompt.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);

        AlertDialog dialog = checkUpdate(2);
        // The APK body is queued behind the update description, which has already been consumed,
        // so the download request receives it.
        server.enqueue(new MockResponse().setBody(new Buffer().write(served)));
        assertEquals("是否升级到最新版本？", shadowOf(dialog).getTitle().toString());
        assertEquals("新版本大小：5.2M\n\n修复播放问题", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());

        // The install Intent is started only after the download ends, so the test waits for it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over as a content URI from the app's file provider, with read access
        // granted to the installer.
        assertEquals("com.edu.wenliang.fileProvider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("/app.apk", server.takeRequest().getPath());
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void aVersionThatIsNotNewerShowsNothing() throws Throwable {
        // Null because no dialog has been shown in this test.
        assertNull(checkUpdate(1));
    }

    @Test
    public void laterClosesTheDialogAndARefusedPermissionClosesTheProgress() throws Throwable {
        AlertDialog dialog = checkUpdate(2);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());

        // Without granted permissions, "upgrade" shows a progress dialog and asks for them.
        checkUpdate(2).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Denying storage while granting install must still close the progress dialog.
        activity.onRequestPermissionsResult(100, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Both requests are update-description fetches, so no APK was downloaded.
        assertEquals(2, server.getRequestCount());
    }
}
