package com.daldavel.backgrounddownload;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;

import com.daldavel.backgrounddownload.service.NotificationHideService;
import com.daldavel.backgrounddownload.unity.Bridge;
import com.daldavel.birdiecrush.normal.freefull.google.global.android.common.Game;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the download plug-in. As a shadow it is Robolectric's DownloadManager with a
 * query cursor that reads every column as the platform's does (Robolectric's own cursor answers 0
 * to getInt for sizes and fails on a null title; a size not yet known is -1). Its static helpers
 * start the game, reset Bridge's static state, and finish downloads as the download service does:
 * write the file, set the row, send ACTION_DOWNLOAD_COMPLETE.
 */
@Implements(DownloadManager.class)
public class DownloadHost extends ShadowDownloadManager {
    public static final String URL = "https://cdn.example.com/get/";

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor c = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID,
                DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_TITLE});
        synchronized (ShadowDownloadManager.class) {
            for (long id : ((ShadowQuery) Shadow.extract(query)).getIds()) {
                DownloadManager.Request r = getRequest(id);
                if (r != null) {
                    ShadowRequest s = Shadow.extract(r);
                    c.addRow(new Object[] {id, s.getStatus(), 0, s.getTotalSize() > 0 ? s.getTotalSize() : -1,
                            s.getBytesSoFar(), s.getDestination(), s.getTitle()});
                }
            }
        }
        return c;
    }

    /** Resets Bridge and the hide service's flag, grants storage, starts the game. */
    public static Activity game() throws Exception {
        Field removed = NotificationHideService.class.getDeclaredField("removed");
        removed.setAccessible(true);
        removed.set(null, false);
        for (Field f : Bridge.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) {
                continue;
            }
            f.setAccessible(true);
            Object v = f.get(null);
            if (v instanceof BackgroundDownload) {
                ((BackgroundDownload) v).release(true);
            }
            if (v instanceof List) {
                ((List<?>) v).clear();
            } else if (v instanceof StringBuilder) {
                ((StringBuilder) v).setLength(0);
            } else if (f.getType() == boolean.class) {
                f.set(null, !f.getName().equals("isLogging"));
            } else {
                f.set(null, null);
            }
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Game.start().get();
    }

    public static void queue(Activity activity, String... names) {
        Bridge.initUrl();
        for (String name : names) {
            Bridge.addDownloadRequest(URL + name, activity.getFilesDir().getPath());
        }
    }

    public static ShadowDownloadManager manager() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    public static ShadowRequest request(long id) {
        return Shadow.extract(manager().getRequest(id));
    }

    public static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    public static String text(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    /** Finishes download id with status; a successful one writes size bytes to its destination. */
    public static void finish(long id, int status, int size) throws Exception {
        ShadowRequest r = request(id);
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            FileOutputStream out = new FileOutputStream(new File(r.getDestination().getPath()));
            out.write(new byte[size]);
            out.close();
        }
        r.setTotalSize(size);
        r.setBytesSoFar(size);
        r.setStatus(status);
        complete(id);
    }

    public static void complete(long id) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (up to 15 s) for work on Bridge's and the polling threads, running main-looper posts. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Starts as Unity does and waits until Bridge's thread has enqueued and posted progress. */
    public static void start(int requests) throws InterruptedException {
        assertTrue(Bridge.startDownload());
        waitFor(() -> manager().getRequestCount() == requests && notification(Bridge.PROGRESS_NOTIFICATION_ID) != null);
    }
}
