/*
 * Static entry points that Unity calls, with the activity taken from UnityPlayer.currentActivity.
 * Callers queue url and destination pairs with initUrl and addDownloadRequest, then call
 * startDownload. It runs one BackgroundDownload on a new thread, and that object's completion
 * callback fills two queues that Unity polls, through dequeue or the readonly string queue. The
 * callback also drives the progress, success and failure notifications. BackgroundDownload, the
 * notifications, the activity and the app name are each created lazily on first use and then
 * reused. When logging is enabled, messages also gather in an in-memory log that can be written to
 * a file.
 */
package com.daldavel.backgrounddownload.unity;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.daldavel.backgrounddownload.BackgroundDownload;
import com.daldavel.backgrounddownload.utils.CursorData;
import com.daldavel.backgrounddownload.utils.Log;
import com.daldavel.backgrounddownload.utils.NotificationSetting;
import com.daldavel.backgrounddownload.utils.Rename;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Bridge {
    public static final String TAG = "downloadBridge";
    public static final int SUCCESS_NOTIFICATION_ID = 1000;
    public static final int FAIL_NOTIFICATION_ID = 1001;
    public static final int PROGRESS_NOTIFICATION_ID = 1002;
    private static Activity activity;
    private static NotificationSetting success;
    private static NotificationSetting fail;
    private static NotificationSetting progress;
    private static BackgroundDownload backgroundDownload;
    /**
     * On first use this also installs a Log.ILog that forwards each library log call to
     * android.util.Log and to addLog. That way library messages reach the in-memory log while
     * logging is on.
     */
    private static BackgroundDownload getBackgroundDownload() {
        if(null== backgroundDownload) {
            Log.log = new Log.ILog() {
                @Override
                public void v(String tag, String msg) {
                    android.util.Log.v(tag,msg);
                    addLog(msg);
                }

                @Override
                public void d(String tag, String msg) {
                    android.util.Log.d(tag,msg);
                    addLog(msg);
                }

                @Override
                public void i(String tag, String msg) {
                    android.util.Log.i(tag,msg);
                    addLog(msg);
                }

                @Override
                public void w(String tag, String msg, Throwable tr) {
                    android.util.Log.w(tag,msg,tr);
                    addLog(msg);
                }

                @Override
                public void e(String tag, String msg, Throwable tr) {
                    android.util.Log.e(tag,msg,tr);
                    addLog(msg);
                }
            };
            backgroundDownload = new BackgroundDownload(getActivity());
        }
        return backgroundDownload;
    }

    /**
     * When false, startDownload skips the canStartDownload check and passes false on to
     * BackgroundDownload.startDownload.
     */
    private static boolean checkPermission = true;

    public static void setCheckPermission(boolean check) {
        checkPermission = check;
    }

    /**
     * Cached after the first non-null read, so a later change of UnityPlayer.currentActivity is
     * not picked up.
     */
    public static Activity getActivity() {
        if(null==activity) {
            activity = UnityPlayer.currentActivity;
        }
        return activity;
    }
    private static NotificationSetting getSuccess() {
        if(null==success) {
            success = new NotificationSetting(getActivity(), SUCCESS_NOTIFICATION_ID);
        }
        return success;
    }
    private static NotificationSetting getFail() {
        if(null==fail) {
            fail = new NotificationSetting(getActivity(), FAIL_NOTIFICATION_ID);
        }
        return fail;
    }
    /**
     * Unlike success and fail, the progress notification starts enabled, with the default text
     * "{progress}/{max}". setProgressPushStr replaces that text.
     */
    public static NotificationSetting getProgress() {
        if(null==progress) {
            progress = new NotificationSetting(getActivity(), PROGRESS_NOTIFICATION_ID);
            progress.setEnable(true);
            progress.setContentText("{progress}/{max}");
        }
        return progress;
    }

    /**
     * Parallel lists: addDownloadRequest appends to both, so index i in each belongs to the same
     * request. getTotalFileCount reports their size.
     */
    private static ArrayList<String> destinationPaths = new ArrayList<String>();
    private static ArrayList<String> downloadUrls = new ArrayList<String>();

    public static void initUrl() {
        downloadUrls.clear();
        destinationPaths.clear();
    }

    public static void addDownloadRequest(String url, String destPath) {
        downloadUrls.add(url);
        destinationPaths.add(destPath);
    }

    public static String[] getUrls() {
        return getBackgroundDownload().getDownloadUrls();
    }

    /**
     * dequeue drains messageQueue. readonlyMessageQueue holds the same entries as strings and is
     * only read by index. Both are cleared only when a new download thread starts. Unity's thread
     * reads them while the download thread and the completion callback write, so both are
     * synchronized lists.
     */
    private static List<QueueData> messageQueue = Collections.synchronizedList(new ArrayList<QueueData>());
    private static List<String> readonlyMessageQueue = Collections.synchronizedList(new ArrayList<String>());

    public static int getMessageQueueSize() {
        return messageQueue.size();
    }

    /**
     * Reads and removes the head inside one lock, so two pollers never receive the same entry.
     * Returns null when the queue is empty.
     */
    public static QueueData dequeue() {
        QueueData queueData = null;
        synchronized (messageQueue) {
            if(0 < messageQueue.size()) {
                queueData = messageQueue.get(0);
                messageQueue.remove(0);
            }
        }

        return queueData;
    }

    public static int getReadonlyMessageQueueSize() {
        return readonlyMessageQueue.size();
    }

    public static String getReadonlyMessageQueueAtIndex(int index) {
        addLog("index "+index + "/ getReadonlyMessageQueueAtIndex " + readonlyMessageQueue.size());
        String ret = null;
        synchronized (readonlyMessageQueue) {
            // Out-of-range indexes return null. With three entries, for example, only 0 to 2
            // return a value.
            if(0 <= index && readonlyMessageQueue.size()>index) {
                addLog("getReadonlyMessageQueueAtIndex "+readonlyMessageQueue.get(index));
                ret = readonlyMessageQueue.get(index).toString();
            }
        }
        return ret;
    }

    public static boolean canWriteExternalStrorage() {
        return getBackgroundDownload().canWriteExternalStrorage();
    }

    public static void requestWriteExternalStroragePermission() {
        getBackgroundDownload().requestPermission();
    }

    private static StringBuilder log = new StringBuilder();

    private static boolean multiDownload = true;

    /**
     * Returns true as soon as the worker thread starts. A start failure inside the thread appears
     * later as an ERROR entry in the queues, not as this return value. Each call begins a fresh
     * log.
     */
    public static boolean startDownload() {
        log = new StringBuilder();
        addLog("startDownload checkPermission "+checkPermission);
        // Returns false before any thread starts when the check is on and BackgroundDownload
        // refuses the current request count.
        if(checkPermission && !getBackgroundDownload().canStartDownload(multiDownload, downloadUrls.size())) {
            return false;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The queues are cleared on the worker thread, so entries from the previous
                // session can still be read until that thread runs.
                messageQueue.clear();
                readonlyMessageQueue.clear();
                BackgroundDownload.IDownloadCompletedCallback downloadCompletedCallback = new BackgroundDownload.IDownloadCompletedCallback() {
                    @Override
                    public void onDownloadCompleted(long downloadId, String url, CursorData downloadCursorData) {
                        QueueData queueData = new QueueData();
                        queueData.url = url;
                        boolean error = false;
                        // A null cursor, or an exception while reading it, parsing its local URI
                        // or renaming, makes the entry an ERROR.
                        if(null!=downloadCursorData) {
                            try {
                                queueData.queueType = QueueData.DOWNLOADSUCCESS;
                                queueData.status = downloadCursorData.getStatus();
                                queueData.reason = downloadCursorData.getReason();
                                String destination = Uri.parse(downloadCursorData.getLocalUri()).getPath();
                                queueData.destination = destination;
                                // When Rename.invoke returns a different String reference, that
                                // value becomes the destination. Otherwise the downloaded file's
                                // own path stays.
                                String renameDest = Rename.invoke(url, destination);
                                if (destination != renameDest) {
                                    Log.d(TAG, "Rename success");
                                    destination = renameDest;
                                } else {
                                    Log.d(TAG, "Rename FAIL.");
                                }

                                queueData.destination = destination;
                            } catch (Exception e) {
                                e.printStackTrace();
                                error = true;
                            }
                        } else {
                            error = true;
                        }

                        // Overrides any DOWNLOADSUCCESS type set before an exception, so toString
                        // gives "4|url|reason" rather than a success line.
                        if(error) {
                            queueData.queueType = QueueData.ERROR;
                            queueData.status = DownloadManager.STATUS_FAILED;
                            queueData.reason = DownloadManager.ERROR_UNKNOWN;
                            addLog("CursorData is NULL id "+downloadId+" / url "+queueData.url);
                        getProgress().hide();
                        }
                        String roQueueData = queueData.toString();
                        addLog("enqueue "+queueData.url + " status:"+queueData.status+" reason:"+queueData.reason+" readonly:"+roQueueData);
                        messageQueue.add(queueData);
                        readonlyMessageQueue.add(roQueueData);

                        // After the last file's own entry, a second entry of type
                        // ALLSESSIONCOMPLETE is queued; its string form is just "3". Then either
                        // the success or the failure notification is shown, depending on
                        // isDownloadSuccess.
                        if (getBackgroundDownload().isDownloadsCompleted()) {
                            addLog("LAST FINISHED.");
                            // separate entry so the last file's own entry keeps its type
                            QueueData completeData = new QueueData();
                            completeData.url = queueData.url;
                            completeData.status = queueData.status;
                            completeData.reason = queueData.reason;
                            completeData.destination = queueData.destination;
                            completeData.queueType = QueueData.ALLSESSIONCOMPLETE;
                            messageQueue.add(completeData);
                            readonlyMessageQueue.add(completeData.toString());
                            if(getBackgroundDownload().isDownloadSuccess()) {
                                getSuccess().invoke(getActivity());
                            } else {
                                getFail().invoke(getActivity());
                            }
                            getProgress().hide();
                        } else {
                            // Not finished yet: the progress notification is updated with
                            // completed and total counts, for example 2 of 5.
                            getProgress().invoke(getActivity(),getDownloadedFileCount(), getTotalFileCount());
                        }
                    }
                };

                // The request lists are copied into arrays on the worker thread, after
                // startDownload has returned.
                String[] destPaths = destinationPaths.toArray(new String[destinationPaths.size()]);
                String[] urls = downloadUrls.toArray(new String[downloadUrls.size()]);
                if(getBackgroundDownload().startDownload(checkPermission,multiDownload, destPaths, urls, downloadCompletedCallback)) {
                    getProgress().invoke(getActivity(),getDownloadedFileCount(), getTotalFileCount());
                } else {
                    // This entry has no url, so its string form is "4|null|1000", where 1000 is
                    // DownloadManager.ERROR_UNKNOWN.
                    QueueData queueData = new QueueData();
                    queueData.queueType = QueueData.ERROR;
                    queueData.status = DownloadManager.STATUS_FAILED;
                    queueData.reason = DownloadManager.ERROR_UNKNOWN;
                    addLog("startDownload FAIL. queueData.reason = DownloadManager.ERROR_UNKNOWN");
                    messageQueue.add(queueData);
                    readonlyMessageQueue.add(queueData.toString());
                    getProgress().hide();
                }
            }
        });
        t.start();
        return true;
    }

    public static void invokeStop() {
        getProgress().hide();
        getBackgroundDownload().stopDownload();
    }

    /**
     * Stops downloads and drops the queued requests and the per-download snapshot.
     * getThreadFileName and its sibling getters need getThreadSize called again after this.
     */
    public static void onDestroy() {
        invokeStop();
        downloadUrls.clear();
        destinationPaths.clear();
        datas = null;
    }

    public static int getDownloadedFileCount() {
        return getBackgroundDownload().getCompletedCount();

    }

    public static int getTotalFileCount() {
        return null!= downloadUrls ? downloadUrls.size() : 0;
    }

    public static long getTotalBytesWritten() {
        return getBackgroundDownload().getTotalBytesDownloadedSoFar();
    }

    public static long getTotalBytesExpectedToWrite() {
        return getBackgroundDownload().getTotalBytes();
    }
    public static boolean isUpdateDownloadCursorData() {
        return getBackgroundDownload().isUpdateDownloadCursorData();
    }

    private static ArrayList<CursorData> datas = null;

    /**
     * Refreshes the snapshot that getThreadFileName, getThreadFileCurrentDownloadedByte and
     * getThreadFileTotalByte read. Call it first and keep idx below the size it returns.
     */
    public static int getThreadSize() {
        datas = getBackgroundDownload().getDownloadDatas();
        return null!=datas ? datas.size() : 0;
    }

    public static String getThreadFileName(int idx) {
        CursorData data = datas.get(idx);
        String str = null;
        if(null!=data) {
            str = data.getTitle();
        }
        return str;
    }

    public static int getThreadFileCurrentDownloadedByte(int idx) {
        CursorData data = datas.get(idx);
        int byteDownloaded = 0;
        if(null!=data) {
            byteDownloaded = data.getBytesDownloadedSoFar();
        }
        return byteDownloaded;
    }

    public static int getThreadFileTotalByte(int idx) {
        CursorData data = datas.get(idx);
        int totalSize = 0;
        if(null!=data) {
            totalSize = data.getTotalSizeBytes();
        }
        return totalSize;
    }

    public static void setNotificationIconPath(String path) {
        getSuccess().setSmallIconPath(path);
        getFail().setSmallIconPath(path);
        getProgress().setSmallIconPath(path);
    }

    /**
     * The string form is '|'-separated and begins with the type. DOWNLOADSUCCESS gives
     * "2|url|destination", ALLSESSIONCOMPLETE gives "3", and ERROR gives "4|url|reason". Any other
     * type gives null, and lastFile is not part of the string.
     */
    public static class QueueData {
        static final int DOWNLOADSUCCESS = 2;
        static final int ALLSESSIONCOMPLETE = 3;
        static final int ERROR = 4;
        public int queueType;
        public int status;
        public int reason;
        public String url;
        public String destination;
        public boolean lastFile;

        @Override
        public String toString() {
            String str = null;
            switch (queueType) {
                case DOWNLOADSUCCESS:
                    str = String.format("%d|%s|%s", queueType, url, destination);
                    break;
                case ALLSESSIONCOMPLETE:
                    str = String.format("%d", queueType);
                    break;
                case ERROR:
                    str = String.format("%d|%s|%d", queueType, url, reason);
                    break;
            }
            return str;
        }
    }

    public static boolean isLogging() {
        return isLogging;
    }

    public static void setLogging(boolean logging) {
        isLogging = logging;
    }

    private static boolean isLogging = false;

    /**
     * Overwrites the file at path with the whole current log. Returns false, after logging the
     * exception, if writing fails.
     */
    public static boolean writeLog(String path) {
        boolean ok = false;
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(path));
            writer.write(log.toString());
            writer.close();
            ok = true;
        } catch (IOException e) {
            addLog(e.toString());
        }
        return ok;
    }

    /**
     * Does nothing unless logging is on. Otherwise it appends a line such as "[yyyy-MM-dd
     * HH:mm:ss] msg" and echoes the message to logcat under this class's tag.
     */
    private static void addLog(String msg) {
        if(!isLogging) {
            return;
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentTime = format.format(new Date());
        log.append(String.format("[%s] %s\n",currentTime,msg));
        android.util.Log.d(TAG,msg);
    }

    public static String getLog() {
        return log.toString();
    }

    private static String applicationName = null;
    /**
     * Looked up once from the package manager and cached.
     */
    private static String getApplicationName() {
        if(null== applicationName) {
            Activity context = getActivity();
            final PackageManager pm = context.getPackageManager();
            ApplicationInfo ai;//Find pm Label
            try {
                ai = pm.getApplicationInfo(context.getPackageName(), 0);
            } catch (final PackageManager.NameNotFoundException e) {
                ai = null;
            }
            applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : context.getPackageManager());
        }
        return applicationName;
    }

    /**
     * The success notification takes the application name as its title and str as its text. The
     * error and progress setters below do the same for their own notifications.
     */
    public static void setCompletePushStr(String str) {
        NotificationSetting setting = getSuccess();
        setting.setContentTitle(getApplicationName());
        setting.setContentText(str);
    }

    public static void setErrorPushStr(String str) {
        NotificationSetting setting = getFail();
        setting.setContentTitle(getApplicationName());
        setting.setContentText(str);
    }

    public static void setProgressPushStr(String str) {
        NotificationSetting setting = getProgress();
        setting.setContentTitle(getApplicationName());
        setting.setContentText(str);
    }
    public static String[] getFailUrls() {
        return getBackgroundDownload().getFailUrls();
    }

    public static void setEnableService(boolean enable) {
        getBackgroundDownload().setEnableService(enable);
    }

    public static void setAutoDownloadStop(boolean autoDownloadStop) {
        getBackgroundDownload().setAutoDownloadStop(autoDownloadStop);
    }

    /**
     * Showing file names maps to a null title in the download setting, hiding them to an empty
     * string.
     */
    public static void setVisibleFileName(boolean show) {
        getBackgroundDownload().getSetting().title = show ? null : "";
    }

    public static void setNotificationVisibility(int visibility) {
        getBackgroundDownload().getSetting().notificationVisibility = visibility;
    }
    public static void setProgressNotificationEnable(boolean enable) {
        getProgress().setEnable(enable);
    }

    public static void setAllowedOverMetered(boolean allowedOverMetered) {
        getBackgroundDownload().getSetting().allowedOverMetered = allowedOverMetered;
    }

    public static void setAllowedOverRoaming(boolean allowedOverRoaming) {
        getBackgroundDownload().getSetting().allowedOverRoaming = allowedOverRoaming;
    }

    public static void setMaxDownloadFailCount(int cnt) {
        getBackgroundDownload().setMaxDownloadFailCount(cnt);
    }

    public static void setMultiDownload(boolean multi) {
        multiDownload = multi;
    }

    public static boolean isMultiDownload() {
        return multiDownload;
    }

    /**
     * Hides the progress notification and calls release(true) on the shared BackgroundDownload,
     * which stays cached here.
     */
    public static void release() {
        getProgress().hide();
        getBackgroundDownload().release(true);
    }
}
