/*
 * Records the DownloadManager ids of running downloads in a temp file and, when the app's task is
 * swiped away, cancels those downloads. onCreate shows the service notification and registers a
 * Receiver. onStartCommand makes sure the temp file exists. The Receiver appends each id it is
 * sent to that file, or removes the download at once when the file is missing or a removal has
 * been seen. onTaskRemoved broadcasts the removal, unregisters, removes every recorded id, deletes
 * the file, asks BackgroundDownload to stop and stops the service. onDestroy then deletes the file
 * again.
 */
package com.daldavel.backgrounddownload.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.daldavel.backgrounddownload.BackgroundDownload;
import com.daldavel.backgrounddownload.utils.NotificationSetting;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

public class DownloadStopService extends Service {
    private static final String TAG = "DownloadStopService";
    public static final String ON_TASK_REMOVED = "com.daldavel.backgrounddownload.service.DownloadStopService.ON_TASK_REMOVED";
    public static final String DOWNLOAD_IDS_EXTRA = "DOWNLOAD_IDS_EXTRA";
    static final boolean CONTEXT_ACTIVITY = true;
    /**
     * Lives in the app's files directory and holds one decimal download id per line. Whether it
     * exists decides whether the Receiver records an id or removes the download right away.
     */
    static final String TEMP_TASK_SERVICE_FILE = "background_download_id_list.temp";
    /**
     * Same action as BackgroundDownload.ReleaseReceiver. The Receiver listens for it, and
     * onTaskRemoved sends it with ON_TASK_REMOVED set to true.
     */
    private static final String BACKGROUND_DOWNLOAD_ACTION = BackgroundDownload.ReleaseReceiver.ACTION_NAME;
    private BroadcastReceiver onActionNotificationClicked = null;
    private Receiver receiver = null;
    private static boolean removed;

    public DownloadStopService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind ("+this.toString()+") intent : " + intent);
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "DownloadStopService onCreate");
        NotificationSetting.show(this);

        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Receiver.ACTION_NAME);
        filter.addAction(BACKGROUND_DOWNLOAD_ACTION);
        // One receiver handles both actions, and either one can carry a DOWNLOAD_ID extra. It is not
        // exported, so only this app's own broadcasts reach it.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        File tempFile = new File(getApplicationContext().getFilesDir(),
                TEMP_TASK_SERVICE_FILE);

        try {
            // The file is created only if absent, so ids written during an earlier start are kept
            // across repeated starts. A failed creation is only logged, and the Receiver then
            // removes downloads instead of recording them.
            if (!tempFile.exists()) {
                Log.d(TAG, "exists createNewFile");
                if (tempFile.createNewFile()) {
                    Log.d(TAG, "exists createNewFile OK exists : " + tempFile.exists());
                } else {
                    Log.d(TAG, "exists createNewFile FAIL");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(null != intent) {
            Log.d(TAG, "onStartCommand ("+this.toString()+") intent : " + intent
                    + " / flags : " + flags + " / id : " + startId);
            Log.d(TAG, "intent : " + intent);
            Log.d(TAG, "intent.getExtras : " + intent.getExtras());
        } else {
            Log.d(TAG, "onStartCommand ("+this.toString()+") intent : " + "NULL");
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Each receiver field is set to null after it is unregistered. A second call, as in
     * onTaskRemoved followed by onDestroy, then skips it instead of unregistering twice, which
     * Android rejects with an exception.
     */
    public void release() {
        if(null != onActionNotificationClicked) {
            unregisterReceiver(onActionNotificationClicked);
            onActionNotificationClicked = null;
        }
        if(null != receiver) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The removal broadcast goes out before release() unregisters this service's own receiver.
        Intent intent = new Intent(BACKGROUND_DOWNLOAD_ACTION);
        intent.putExtra(ON_TASK_REMOVED, true);
        sendBroadcast(intent);
        removed = true;
        release();
        Log.d(TAG, "DownloadStopService onTaskRemoved ("+this.toString()+") rootIntent : " + rootIntent + " / getApplicationContext() : " + getApplicationContext());


        File tempFile = new File(getApplicationContext().getFilesDir(),
                TEMP_TASK_SERVICE_FILE);
        DownloadManager downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
        ArrayList<Long> downloadIds= new ArrayList<Long>();
        if(tempFile.exists()) {
            Log.d(TAG, "DownloadStopService onTaskRemoved " + "exists!");
            try {

                FileReader fileReader = new FileReader(tempFile);
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                String line;
                while((line= bufferedReader.readLine()) != null) {
                    // Blank lines are skipped, and a line that fails to parse is logged and
                    // skipped. For example, the lines "12", "", "abc", "34" remove downloads 12
                    // and 34.
                    if(null != line && !line.equals("")) {
                        try {
                            long id = Long.parseLong(line);

                            downloadIds.add(id);
                            downloadManager.remove(id);
                            Log.d(TAG, "downloadManager.remove : " + id);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                bufferedReader.close();
                fileReader.close();
            } catch(Exception e) {
                Log.d(TAG, "DownloadStopService onTaskRemoved " + "notfound!");
                e.printStackTrace();
            } finally {
                // The ids are spent once read, so a later task removal can't remove them again.
                tempFile.delete();
            }
        }

        // BackgroundDownload.stopDownload is called only if at least one id was read, with the
        // list copied into a primitive long array.
        if(0 < downloadIds.size()) {
            Log.d(TAG, "onTaskRemoved downloadIds.length : " + downloadIds.size());
            long[] downloadIds_ = new long[downloadIds.size()];
            for(int i = 0; i < downloadIds.size();i++) {
                downloadIds_[i] = downloadIds.get(i);
            }
            BackgroundDownload.stopDownload(this, downloadIds_);
        }

        Log.d(TAG, "~DownloadStopService onTaskRemoved");
        // stopSelf leads to onDestroy, which calls release() again; that call is harmless because
        // the fields are already null.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        NotificationSetting.hide(this);
        release();
        // A stopped service's downloads are finished or already removed: their ids are dropped.
        new File(getApplicationContext().getFilesDir(), TEMP_TASK_SERVICE_FILE).delete();
        Log.d(TAG, "DownloadStopService onDestroy ("+this.toString()+")");
        super.onDestroy();
    }

    /**
     * Inner, non-static class: it uses the enclosing service's context for the file path and the
     * DownloadManager.
     */
    public class Receiver extends BroadcastReceiver {
        public static final String ACTION_NAME = "com.daldavel.backgrounddownload.service.DownloadStopService:Receiver";
        public static final String DOWNLOAD_ID = "com.daldavel.backgrounddownload.service.DownloadStopService:Receiver.DOWNLOAD_ID";
        /**
         * A per-instance latch that shadows the service's static field of the same name. Once true
         * it stays true, so every later id is removed instead of recorded.
         */
        boolean removed = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 marks "no id". A broadcast without the extra, such as the ON_TASK_REMOVED one,
            // can only set the latch.
            long downloadId = intent.getLongExtra(DOWNLOAD_ID, -1);

            if (!removed) {
                removed = intent.getBooleanExtra(ON_TASK_REMOVED, false);
            }

            Log.d(TAG, "onReceive ON_TASK_REMOVED " + removed);
            if (-1 != downloadId) {
                writeDownloadId(downloadId);
            }
        }

        public void writeDownloadId(long downloadId) {
            Log.d(TAG, "writeDownloadId write "+downloadId);
            File tempFile = new File(getApplicationContext().getFilesDir(),
                    TEMP_TASK_SERVICE_FILE);
            try {
                // Appends only while no removal has been seen and the file exists. Before
                // onStartCommand creates the file, or after onTaskRemoved or onDestroy deletes it,
                // the download is removed immediately and the latch is set.
                if (!removed && tempFile.exists()) {
                    // The second argument opens the file in append mode, so earlier ids stay in
                    // place.
                    FileWriter fileWriter = new FileWriter(tempFile, true);
                    BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

                    bufferedWriter.write(downloadId + "\n");
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    Log.d(TAG, "BufferedWriter write " + downloadId);
                } else {
                    DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    downloadManager.remove(downloadId);
                    Log.d(TAG, "downloadManager.remove " + downloadId);
                    removed = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
