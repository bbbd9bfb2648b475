package com.daldavel.backgrounddownload;

import android.app.Activity;
import android.app.DownloadManager;

import com.daldavel.backgrounddownload.unity.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Plays Unity's part: queues two URLs, starts, lets the host finish each download and prints every
 * dequeue() entry. Run: mvn -B -ntp -q test -Dtest=DownloadExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadHost.class)
public class DownloadExample {

    @Test
    public void downloadTwoFiles() throws Exception {
        Activity game = DownloadHost.game();
        Bridge.initUrl();
        Bridge.addDownloadRequest(DownloadHost.URL + "level1", game.getFilesDir().getPath());
        Bridge.addDownloadRequest(DownloadHost.URL + "level2", game.getFilesDir().getPath());
        DownloadHost.start(2);
        DownloadHost.finish(0, DownloadManager.STATUS_SUCCESSFUL, 1200);
        DownloadHost.finish(1, DownloadManager.STATUS_SUCCESSFUL, 800);
        for (Bridge.QueueData entry; (entry = Bridge.dequeue()) != null; ) {
            System.out.println("dequeue: " + entry);
        }
        System.out.println("bytes: " + Bridge.getTotalBytesWritten() + "/" + Bridge.getTotalBytesExpectedToWrite());
    }
}
