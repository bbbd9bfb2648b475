/*
 * Keeps a service notification up while the service runs and hides it on destroy. On task removal
 * it also cancels the notification with id 1002, the same value as
 * Bridge.PROGRESS_NOTIFICATION_ID. It sets a static flag that lasts for the rest of the process,
 * so a service created afterwards does not show its notification again.
 */
package com.daldavel.backgrounddownload.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.daldavel.backgrounddownload.utils.Log;
import com.daldavel.backgrounddownload.utils.NotificationSetting;

public class NotificationHideService extends Service {
    public static final int PROGRESS_NOTIFICATION_ID = 1002;
    public static final String MAX = "MAX";
    public static final String PROGRESS = "PROGRESS";
    public static final String TAG = "NotificationHideService";
    /**
     * Static, so it outlives this instance; nothing in this class resets it to false.
     */
    private static boolean removed;

    public static boolean isRemoved() {
        return removed;
    }

    public NotificationHideService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "NotificationHideService onCreate");
        super.onCreate();
        // Skipped once onTaskRemoved has run in this process.
        if(!removed) {
            NotificationSetting.show(this);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "NotificationHideService onDestroy");
        NotificationSetting.hide(this);

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "NotificationHideService onTaskRemoved");
        removed = true;
        NotificationSetting.hide(this);
        NotificationManager mNotifyMgr =
                (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the progress notification by id, separately from the NotificationSetting.hide
        // call above.
        mNotifyMgr.cancel(PROGRESS_NOTIFICATION_ID);
    }

}
