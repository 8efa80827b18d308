package com.brisato.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpgradeDialogTest.CursorKeepingDownloadManager.class)
public class UpgradeDialogTest {
    /** DownloadManager that keeps each cursor it hands out, so that a test can see them closed. */
    @Implements(DownloadManager.class)
    public static class CursorKeepingDownloadManager extends ShadowDownloadManager {
        final List<Cursor> cursors = new ArrayList<>();

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            Cursor cursor = super.query(query);
            cursors.add(cursor);
            return cursor;
        }
    }

    private static final String NEWER = "com.brisato.common\tdefault\t6\tfalse\thttp://localhost/game/6.apk\tNew levels";
    private HttpServer server;
    private Path releases;
    private Activity activity;
    private String apkPath;
    private UpgradeDialog upgrade;
    private ShadowDownloadManager downloads;

    @Before
    public void setUp() throws Exception {
        releases = Files.createTempFile("releases", ".txt");
        server = UpdateServer.start(0, releases);
        Global.AD_CONFIG_HOST = "http://localhost:" + server.getAddress().getPort();
        Bundle metaData = new Bundle();
        metaData.putInt("BRISATO_VERSION", 5); // android:value="5" in a game's manifest
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.brisato.common").applicationInfo.metaData = metaData;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        apkPath = activity.getExternalFilesDir("").getPath();
        downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        BaseAdWrapper.isFirstEnter = false;
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        Files.delete(releases);
    }

    /** init with the server listing these releases; the dialog once shown, or null when none shows within 2 s. */
    private Dialog open(String... lines) throws Exception {
        Files.write(releases, Arrays.asList(lines));
        upgrade = new UpgradeDialog();
        upgrade.init(activity, apkPath);
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    private static ViewGroup outer(Dialog dialog) {
        return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static ViewGroup inner(Dialog dialog) {
        return (ViewGroup) outer(dialog).getChildAt(0);
    }

    private ShadowDownloadManager.ShadowRequest clickUpdate(Dialog dialog) {
        inner(dialog).getChildAt(2).performClick();
        return shadowOf(downloads.getRequest(upgrade.mTaskId));
    }

    private void finishDownload(ShadowDownloadManager.ShadowRequest request, int status) {
        request.setTotalSize(200);
        request.setStatus(status);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertProgressPollingStopped() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    private void assertInstalled(File apk) {
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(BaseAdWrapper.isFirstEnter);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newerReleaseShowsDialogWithMessageAndBothButtons() throws Exception {
        Dialog dialog = open("com.brisato.common\tdefault\t4\tfalse\thttp://localhost/game/4.apk\tOld", NEWER);
        assertNotNull(dialog);
        assertEquals("New levels", ((TextView) inner(dialog).getChildAt(1)).getText().toString());
        assertTrue(inner(dialog).getChildAt(2) instanceof Button);
        assertEquals(2, outer(dialog).getChildCount());
    }

    @Test
    public void forcedUpdateHasNoCancelButton() throws Exception {
        Dialog dialog = open("com.brisato.common\tdefault\t6\ttrue\thttp://localhost/game/6.apk\tMust update");
        assertNotNull(dialog);
        assertEquals(1, outer(dialog).getChildCount());
    }

    @Test
    public void noDialogWhenNotNewerOrNoReleaseForPackageAndChannel() throws Exception {
        assertNull(open("com.brisato.common\tdefault\t5\tfalse\thttp://localhost/game/5.apk\tSame"));
        assertNull(open("com.brisato.common\tbeta\t9\tfalse\thttp://localhost/game/9.apk\tOther channel",
                "other.game\tdefault\t9\tfalse\thttp://localhost/other/9.apk\tOther game"));
    }

    @Test
    public void updateNowDownloadsIntoFilesDirAndShowsPercent() throws Exception {
        Dialog dialog = open(NEWER);
        ShadowDownloadManager.ShadowRequest request = clickUpdate(dialog);
        assertEquals(Uri.parse("http://localhost/game/6.apk"), request.getUri());
        assertEquals(Uri.fromFile(new File(apkPath, "6.apk")), request.getDestination());
        shadowOf(Looper.getMainLooper()).idle(); // size not known yet
        RelativeLayout progress = (RelativeLayout) inner(dialog).getChildAt(2);
        assertEquals("0%", ((TextView) progress.getChildAt(1)).getText().toString());
        request.setTotalSize(200);
        request.setBytesSoFar(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(25, ((ProgressBar) progress.getChildAt(0)).getProgress());
        assertEquals("25%", ((TextView) progress.getChildAt(1)).getText().toString());
        for (Cursor cursor : ((CursorKeepingDownloadManager) downloads).cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void downloadCompleteInstallsApkClosesDialogAndFinishes() throws Exception {
        Dialog dialog = open(NEWER);
        finishDownload(clickUpdate(dialog), DownloadManager.STATUS_SUCCESSFUL);
        assertFalse(dialog.isShowing());
        assertInstalled(new File(apkPath, "6.apk"));
        assertProgressPollingStopped();
    }

    @Test
    public void downloadFailedRemovesDownloadAndBringsButtonBack() throws Exception {
        Dialog dialog = open(NEWER);
        finishDownload(clickUpdate(dialog), DownloadManager.STATUS_FAILED);
        assertEquals(0, downloads.getRequestCount());
        assertTrue(inner(dialog).getChildAt(2) instanceof Button);
        assertTrue(dialog.isShowing());
        assertProgressPollingStopped();
    }

    @Test
    public void downloadedApkInstallsAtOnce() throws Exception {
        File apk = new File(apkPath, "6.apk");
        assertTrue(apk.createNewFile());
        Dialog dialog = open(NEWER);
        inner(dialog).getChildAt(2).performClick();
        assertEquals(0, downloads.getRequestCount());
        assertFalse(dialog.isShowing());
        assertInstalled(apk);
    }

    @Test
    public void cancelRemovesRunningDownloadAndClosesDialog() throws Exception {
        Dialog dialog = open(NEWER);
        clickUpdate(dialog);
        outer(dialog).getChildAt(1).performClick();
        assertEquals(0, downloads.getRequestCount());
        assertFalse(dialog.isShowing());
        assertProgressPollingStopped();
    }
}
