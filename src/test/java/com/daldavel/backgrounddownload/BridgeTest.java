/*
 * Robolectric tests of the Bridge download plug-in, run against DownloadHost's DownloadManager
 * shadow. Before each test, setUp resets Bridge's static state and launches the game. Each test
 * then queues URLs, starts the downloads and drives them with finish or complete, which write the
 * file, set the row and broadcast ACTION_DOWNLOAD_COMPLETE. Assertions read the shadow's requests
 * by the id given in enqueue order, along with Bridge's message queue and counters, posted
 * notifications and started services.
 */
package com.daldavel.backgrounddownload;

import static android.app.DownloadManager.STATUS_FAILED;
import static android.app.DownloadManager.STATUS_SUCCESSFUL;
import static android.app.Notification.EXTRA_TEXT;
import static android.app.Notification.EXTRA_TITLE;
import static com.daldavel.backgrounddownload.DownloadHost.URL;
import static com.daldavel.backgrounddownload.DownloadHost.finish;
import static com.daldavel.backgrounddownload.DownloadHost.manager;
import static com.daldavel.backgrounddownload.DownloadHost.notification;
import static com.daldavel.backgrounddownload.DownloadHost.queue;
import static com.daldavel.backgrounddownload.DownloadHost.request;
import static com.daldavel.backgrounddownload.DownloadHost.start;
import static com.daldavel.backgrounddownload.DownloadHost.text;
import static com.daldavel.backgrounddownload.DownloadHost.waitFor;
import static com.daldavel.backgrounddownload.unity.Bridge.FAIL_NOTIFICATION_ID;
import static com.daldavel.backgrounddownload.unity.Bridge.PROGRESS_NOTIFICATION_ID;
import static com.daldavel.backgrounddownload.unity.Bridge.SUCCESS_NOTIFICATION_ID;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.daldavel.backgrounddownload.service.DownloadStopService;
import com.daldavel.backgrounddownload.service.NotificationHideService;
import com.daldavel.backgrounddownload.unity.Bridge;
import com.daldavel.birdiecrush.normal.freefull.google.global.android.common.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadHost.class)
public class BridgeTest {
    private Activity activity;
    private String dir;
    /**
     * Broadcasts, permissions and started services all go through this application's shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Bridge keeps its state in static fields, so without this reset the queues, counters and
        // flags of one test would leak into the next.
        activity = DownloadHost.game();
        dir = activity.getFilesDir().getPath();
    }

    /**
     * Drains the started-service queue until an intent for the given class appears and discards
     * the others on the way, so an intent that was consumed once cannot be found again. Returns
     * null if none is found.
     */
    private Intent started(Class<?> service) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(service.getName())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void queuesAndStartsAll() throws Exception {
        queue(activity, "a", "b");
        start(2);
        assertEquals(URL + "a", request(0).getUri().toString());
        assertEquals(dir + "/b.bin", request(1).getDestination().getPath());
        assertArrayEquals(new String[] {URL + "a", URL + "b"}, Bridge.getUrls());
        assertEquals("0/2", text(notification(PROGRESS_NOTIFICATION_ID), EXTRA_TEXT));
    }

    @Test
    public void oneByOneEnqueuesNextOnCompletion() throws Exception {
        Bridge.setMultiDownload(false);
        queue(activity, "a", "b");
        start(1);
        finish(0, STATUS_SUCCESSFUL, 10);
        assertEquals(2, manager().getRequestCount());
        assertEquals(URL + "b", request(1).getUri().toString());
    }

    @Test
    public void completionsRenameFilesThenThree() throws Exception {
        Bridge.setCompletePushStr("All done");
        queue(activity, "a", "b");
        start(2);
        finish(1, STATUS_SUCCESSFUL, 5);
        finish(0, STATUS_SUCCESSFUL, 5);
        assertEquals("2|" + URL + "b|" + dir + "/b", Bridge.dequeue().toString());
        assertEquals("2|" + URL + "a|" + dir + "/a", Bridge.getReadonlyMessageQueueAtIndex(1));
        assertTrue(new File(dir, "a").exists());
        Bridge.dequeue();
        // After both file entries comes "3", and then dequeue returns null.
        assertEquals("3", Bridge.dequeue().toString());
        assertNull(Bridge.dequeue());
        // The read-only queue still holds all three entries after dequeue has emptied the main
        // queue.
        assertEquals(3, Bridge.getReadonlyMessageQueueSize());
        // The success notification uses the app's name as its title, the completion text and
        // app_icon, and it replaces the progress notification.
        assertEquals("Birdie Crush", text(notification(SUCCESS_NOTIFICATION_ID), EXTRA_TITLE));
        assertEquals("All done", text(notification(SUCCESS_NOTIFICATION_ID), EXTRA_TEXT));
        assertEquals(R.drawable.app_icon, notification(SUCCESS_NOTIFICATION_ID).getSmallIcon().getResId());
        assertNull(notification(PROGRESS_NOTIFICATION_ID));
    }

    @Test
    public void missingRowGivesErrorAndRetries() throws Exception {
        queue(activity, "a");
        start(1);
        app.getSystemService(DownloadManager.class).remove(0);
        DownloadHost.complete(0);
        assertEquals("4|" + URL + "a|1000", Bridge.dequeue().toString());
        assertEquals(URL + "a", request(1).getUri().toString());
    }

    @Test
    public void progressAndTotalsCountEachFileOnce() throws Exception {
        Bridge.setProgressPushStr("{progress} of {max} files");
        queue(activity, "a", "b");
        start(2);
        request(0).setStatus(DownloadManager.STATUS_RUNNING);
        request(0).setTotalSize(100);
        request(0).setBytesSoFar(40);
        waitFor(() -> Bridge.getThreadSize() == 1);
        assertEquals(40, Bridge.getThreadFileCurrentDownloadedByte(0));
        assertEquals(100, Bridge.getThreadFileTotalByte(0));
        assertEquals(40, Bridge.getTotalBytesWritten());
        // The progress template's {progress} and {max} become the finished and total file counts:
        // "1 of 2 files".
        finish(0, STATUS_SUCCESSFUL, 100);
        assertEquals("1 of 2 files", text(notification(PROGRESS_NOTIFICATION_ID), EXTRA_TEXT));
        assertEquals("Birdie Crush", text(notification(PROGRESS_NOTIFICATION_ID), EXTRA_TITLE));
        finish(1, STATUS_SUCCESSFUL, 50);
        assertEquals(2, Bridge.getDownloadedFileCount());
        assertEquals(2, Bridge.getTotalFileCount());
        // Totals are 100 + 50 = 150, not 40 + 100 + 50: the bytes seen while a file runs are not
        // added again when it finishes.
        assertEquals(150, Bridge.getTotalBytesWritten());
        assertEquals(150, Bridge.getTotalBytesExpectedToWrite());
    }

    @Test
    public void retriesThenFailUrlAndFailureNotification() throws Exception {
        Bridge.setMaxDownloadFailCount(1);
        Bridge.setErrorPushStr("Failed");
        queue(activity, "a", "b");
        start(2);
        finish(0, STATUS_FAILED, 0);
        assertEquals(URL + "a", request(2).getUri().toString());
        assertEquals(0, Bridge.getFailUrls().length);
        finish(2, STATUS_FAILED, 0);
        assertArrayEquals(new String[] {URL + "a"}, Bridge.getFailUrls());
        // Once the last file ends, "3" is still queued, but the failure notification with the
        // error text takes the place of the success notification.
        finish(1, STATUS_SUCCESSFUL, 5);
        assertEquals("3", Bridge.getReadonlyMessageQueueAtIndex(Bridge.getReadonlyMessageQueueSize() - 1));
        assertEquals("Failed", text(notification(FAIL_NOTIFICATION_ID), EXTRA_TEXT));
        assertEquals("Birdie Crush", text(notification(FAIL_NOTIFICATION_ID), EXTRA_TITLE));
        assertNull(notification(SUCCESS_NOTIFICATION_ID));
        assertArrayEquals(new String[] {URL + "a"}, Bridge.getFailUrls());
    }

    @Test
    public void invokeStopRemovesUnfinished() throws Exception {
        queue(activity, "a", "b");
        start(2);
        finish(0, STATUS_SUCCESSFUL, 5);
        Bridge.invokeStop();
        assertEquals(1, manager().getRequestCount());
        assertNull(manager().getRequest(1));
        assertNull(notification(PROGRESS_NOTIFICATION_ID));
        Bridge.onDestroy();
        assertEquals(0, Bridge.getTotalFileCount());
    }

    @Test
    public void startNeedsStoragePermission() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        queue(activity, "a");
        assertFalse(Bridge.startDownload());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(1);
    }

    @Test
    public void settingsReachRequestsAndNotifications() throws Exception {
        Bridge.setVisibleFileName(false);
        Bridge.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        Bridge.setAllowedOverMetered(false);
        Bridge.setAllowedOverRoaming(false);
        Bridge.setProgressNotificationEnable(false);
        Bridge.setAutoDownloadStop(false);
        queue(activity, "a");
        assertTrue(Bridge.startDownload());
        // This waits on the request count alone, because with the progress notification disabled,
        // start()'s wait for that notification would never end.
        waitFor(() -> manager().getRequestCount() == 1);
        assertEquals("", request(0).getTitle());
        assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, request(0).getNotificationVisibility());
        assertFalse(request(0).getAllowedOverMetered());
        assertFalse(request(0).getAllowedOverRoaming());
        assertNull(notification(PROGRESS_NOTIFICATION_ID));
        assertNull(started(DownloadStopService.class));
    }

    @Test
    public void logWritesWhatGetLogReturns() throws Exception {
        Bridge.setLogging(true);
        queue(activity, "a");
        start(1);
        String log = Bridge.getLog();
        assertTrue(log, log.contains("startDownload checkPermission true"));
        File file = new File(dir, "download.log");
        assertTrue(Bridge.writeLog(file.getPath()));
        assertTrue(new String(Files.readAllBytes(file.toPath())).startsWith(log));
        assertFalse(Bridge.writeLog(dir + "/missing/download.log"));
    }

    @Test
    public void stopServiceRecordsIdsAndRemovesThemOnTaskRemoved() throws Exception {
        // The service is created before the download starts. Its ids file then lists each download
        // id on its own line: "0\n1\n".
        ServiceController<DownloadStopService> service =
                Robolectric.buildService(DownloadStopService.class).create().startCommand(0, 1);
        queue(activity, "a", "b");
        start(2);
        assertTrue(started(DownloadStopService.class) != null);
        DownloadHost.idle();
        File ids = new File(app.getFilesDir(), "background_download_id_list.temp");
        assertEquals("0\n1\n", new String(Files.readAllBytes(ids.toPath())));
        // Exactly two receivers must be registered with RECEIVER_NOT_EXPORTED: the stop service's
        // receiver and the release receiver.
        assertEquals(2, shadowOf(app).getRegisteredReceivers().stream().filter(w -> (w.flags & Context.RECEIVER_NOT_EXPORTED) != 0
                && (w.broadcastReceiver instanceof DownloadStopService.Receiver || w.broadcastReceiver instanceof BackgroundDownload.ReleaseReceiver)).count());
        // Removing the task removes every request, deletes the ids file and leaves the fail URLs
        // null.
        service.get().onTaskRemoved(null);
        DownloadHost.idle();
        assertEquals(0, manager().getRequestCount());
        assertFalse(ids.exists());
        assertNull(Bridge.getFailUrls());
    }

    @Test
    public void hideServiceCancelsProgressOnTaskRemoved() throws Exception {
        queue(activity, "a");
        start(1);
        Intent intent = started(NotificationHideService.class);
        Robolectric.buildService(NotificationHideService.class, intent).create().startCommand(0, 1)
                .get().onTaskRemoved(intent);
        assertNull(notification(PROGRESS_NOTIFICATION_ID));
        assertTrue(NotificationHideService.isRemoved());
    }

    @Test
    public void notificationClickRelaunchesGameWithoutService() throws Exception {
        Bridge.setEnableService(false);
        queue(activity, "a");
        start(1);
        assertNull(started(DownloadStopService.class));
        app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        DownloadHost.idle();
        assertEquals(activity.getIntent().getComponent(), shadowOf(app).getNextStartedActivity().getComponent());
    }
}
