/*
 * Builds and posts download notifications and manages the foreground state tied to them. An
 * instance keeps one notification id and a lazily created builder: Notification.Builder on Android
 * O and later, NotificationCompat.Builder before. Its content PendingIntent reopens the calling
 * activity's intent. invoke(Activity) posts a plain notification, while invoke(Activity, progress,
 * max) posts one with a progress bar and starts NotificationHideService; hide() cancels the
 * notification and stops and unbinds that service. A static flag shared by all instances decides
 * whether the hide service is also bound and started in the foreground, and whether show(Service)
 * does anything.
 */
package com.daldavel.backgrounddownload.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.daldavel.backgrounddownload.service.NotificationHideService;

public class NotificationSetting {

    private static final String TAG = "NotificationSetting";
    /**
     * Shared process-wide by every instance and by the static show method; set through
     * getForegroundService.
     */
    private static boolean foregroundService;

    public static boolean isForegroundService() {
        return foregroundService;
    }

    /**
     * Only assigns the flag; it takes effect at the next show call or at the first progress invoke
     * that starts the hide service.
     */
    public static void getForegroundService(boolean fs) {
        foregroundService = fs;
    }

    /**
     * Used for both notify and cancel, so two instances with the same id replace each other's
     * notification.
     */
    private int id;
    private Context context = null;
    private NotificationManager notificationManager = null;
    private Notification.Builder builder = null;
    private NotificationCompat.Builder compatBuilder = null;
    private boolean enable = true;
    /**
     * Never changed here, so every PendingIntent built by an instance uses request code 0. With
     * FLAG_UPDATE_CURRENT, intents that match share one PendingIntent, and its extras are
     * replaced.
     */
    private int requestCode = 0;
    private String channelId = DEFAULT_CHANNEL_ID;
    private String name = DEFAULT_NAME;
    private String contentTitle = "notificationContentTitle";
    /**
     * 0 means unset. Both instance invoke methods then fall back to the application icon.
     */
    private int smallIconId = 0;
    private String contentText = "notificationContentText";
    /**
     * Non-null while this instance has started NotificationHideService. The progress invoke uses
     * it to start the service only once.
     */
    private Intent hideServiceIntent = null;
    private ServiceConnection hideServiceConnection = null;
    private static final int DEFAULT_ID = 10000;
    private static final String DEFAULT_CHANNEL_ID = "background_download_channel_id";
    private static final String DEFAULT_NAME = "background download";

    /**
     * Resolves the NotificationManager once. The context is also used for icon lookup and, in
     * invoke(Activity), for the builder and PendingIntent.
     */
    public NotificationSetting(Context context, int id) {
        this.id = id;
        this.context = context;
        this.notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return this.enable;
    }

    /**
     * Looks the name up as a drawable in the app's own package. An unknown name makes
     * getIdentifier return 0, which later falls back to the app icon.
     */
    public void setSmallIconPath(String smallIconPath) {
        this.smallIconId = context.getResources().getIdentifier(
                smallIconPath, "drawable", context.getPackageName());
    }

    /**
     * The text may contain {progress} and {max}. Only the progress invoke replaces them;
     * invoke(Activity) shows them literally.
     */
    public void setContentText(String notificationContentText) {
        this.contentText = notificationContentText;
    }

    public void setContentTitle(String notificationContentTitle) {
        this.contentTitle = notificationContentTitle;
    }

    /**
     * Stops (and unbinds) the hide service at most once per start and clears the intent, so the
     * next progress invoke starts it again.
     */
    public void hide() {
        // The notification is cancelled even when no service was started, so this also clears a
        // notification posted by invoke(Activity).
        Log.d(TAG, "NotificationSetting hide ");
        notificationManager.cancel(id);
        if (context != null && hideServiceIntent != null) {
            context.stopService(hideServiceIntent);
            hideServiceIntent = null;
        }
        if (context != null && hideServiceConnection != null) {
            // Must go through the application context, because the progress invoke called
            // bindService on the application context.
            context.getApplicationContext().unbindService(hideServiceConnection);
            hideServiceConnection = null;
        }
    }

    /**
     * Does nothing unless the shared foreground flag is set. On O and later it registers the
     * default channel at default importance and calls startForeground with DEFAULT_ID and an
     * empty-text notification; on older versions it only logs.
     */
    public static void show(Service service) {
        if (!isForegroundService()) {
            return;
        }
        Log.d(TAG, "NotificationSetting show service " + service);
        // Formats the current call stack, one indented line per frame, for the debug log only.
        StackTraceElement[] e = new Exception().getStackTrace();
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement el : e) {
            sb.append("  ");
            sb.append(el.getClassName());
            sb.append(".");
            sb.append(el.getMethodName());
            sb.append(" #");
            sb.append(el.getLineNumber());
            sb.append("\n");
        }
        Log.d(TAG, sb.toString());
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            NotificationChannel chan = new NotificationChannel(DEFAULT_CHANNEL_ID, DEFAULT_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) service
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            manager.createNotificationChannel(chan);

            Notification notification = new Notification.Builder(service, DEFAULT_CHANNEL_ID)
                    .setContentTitle("")
                    .setContentText("")
                    .setOngoing(false).build();
            service.startForeground(DEFAULT_ID, notification);
        }
    }

    /**
     * Unlike show, this does not check the foreground flag. STOP_FOREGROUND_DETACH ends the
     * foreground state but leaves the notification posted and no longer tied to the service.
     */
    public static void hide(Service service) {
        Log.d(TAG, "NotificationSetting hide service " + service);
        StackTraceElement[] e = new Exception().getStackTrace();
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement el : e) {
            sb.append("  ");
            sb.append(el.getClassName());
            sb.append(".");
            sb.append(el.getMethodName());
            sb.append(" #");
            sb.append(el.getLineNumber());
            sb.append("\n");
        }
        Log.d(TAG, sb.toString());

        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            service.stopForeground(Service.STOP_FOREGROUND_DETACH);
        }
    }

    /**
     * Posts the notification without a progress bar. The PendingIntent is rebuilt on every call
     * but handed to the builder only when the builder is first created.
     */
    public void invoke(Activity activity) {
        if (this.enable) {
            if (smallIconId == 0) {
                this.smallIconId = context.getApplicationInfo().icon;
            }
            Intent intent = activity.getIntent();
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(intent);
            // The builder keeps this pending intent, so it must stay valid after a tap.
            PendingIntent pending = PendingIntent.getActivities(context,
                    requestCode, new Intent[] {intent},
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // On O and later the builder must carry a channel id; the static invoke registers the
            // channel again on every post.
            if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
                if (this.builder == null) {
                    this.builder = new Notification.Builder(context, channelId);
                    this.builder.setContentIntent(pending);
                }

                invoke(this.notificationManager, this.builder, this.id,
                        this.channelId, this.name,
                        this.contentTitle, this.smallIconId, this.contentText);
            } else {
                if (this.compatBuilder == null) {
                    this.compatBuilder = new NotificationCompat.Builder(context);
                    this.compatBuilder.setContentIntent(pending);
                }
                invoke(this.notificationManager, this.compatBuilder, this.id,
                        this.contentTitle, this.smallIconId, this.contentText);
            }
        }
    }

    /**
     * Posts or updates the progress notification. Once NotificationHideService reports that it was
     * removed, each call hides the notification and returns without posting.
     */
    public void invoke(Activity activity, int progress, int max) {
        if (this.enable) {
            Context applicationContext = activity.getApplicationContext();

            if (NotificationHideService.isRemoved()) {
                hide();
                return;
            }
            if (smallIconId == 0) {
                this.smallIconId = applicationContext.getApplicationInfo().icon;
            }

            // Starts the hide service only on the first progress call after construction or after
            // hide(), which clears the intent.
            if (hideServiceIntent == null) {
                hideServiceIntent = new Intent(applicationContext,
                        NotificationHideService.class);
                // With the foreground flag set, the service is bound with
                // BIND_ADJUST_WITH_ACTIVITY. On O and later it is then started with
                // startForegroundService, which requires the service to call startForeground soon
                // after. Without the flag the service is only started.
                if (NotificationSetting.isForegroundService()) {
                    hideServiceConnection = new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName name,
                                IBinder binder) {
                            Log.d(TAG, "onServiceConnected");
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                            Log.d(TAG, "onServiceDisconnected");
                        }
                    };

                    applicationContext.bindService(hideServiceIntent,
                            hideServiceConnection, Context.BIND_ADJUST_WITH_ACTIVITY);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        applicationContext.startForegroundService(hideServiceIntent);
                    } else {
                        applicationContext.startService(hideServiceIntent);
                    }
                } else {
                    applicationContext.startService(hideServiceIntent);
                }
            }

            Intent intent = activity.getIntent();
            TaskStackBuilder stackBuilder = TaskStackBuilder
                    .create(applicationContext);
            stackBuilder.addNextIntent(intent);

            // Replaces the placeholders in a copy, so the stored contentText keeps them for the
            // next call. For example, "{progress}/{max}" with progress 300 and max 1000 becomes
            // "300/1000".
            String text = this.contentText;
            if (text != null) {
                text = text
                        .replace("{progress}", Integer.toString(progress))
                        .replace("{max}", Integer.toString(max));
            }
            PendingIntent pending = PendingIntent.getActivities(
                    applicationContext, requestCode, new Intent[] {intent},
                    PendingIntent.FLAG_UPDATE_CURRENT);

            if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
                if (this.builder == null) {
                    this.builder = new Notification.Builder(applicationContext,
                            channelId);
                    this.builder.setContentIntent(pending);
                }
                invoke(this.notificationManager, this.builder, this.id,
                        this.channelId, this.name,
                        this.contentTitle, this.smallIconId, text, progress, max);
            } else {
                if (this.compatBuilder == null) {
                    this.compatBuilder = new NotificationCompat.Builder(
                            applicationContext);
                    this.compatBuilder.setContentIntent(pending);
                }
                invoke(this.notificationManager, this.compatBuilder, this.id,
                        this.contentTitle, this.smallIconId, text, progress, max);
            }
        }
    }

    /**
     * Variant for callers without an instance. It builds a new builder, PendingIntent and channel
     * on every call, so nothing is cached between calls. smallIconId comes before contentTitle in
     * this parameter list.
     */
    public static void invoke(Context context, Intent intent, int requestCode,
            int id, String channelId, String name, int smallIconId,
            String contentTitle, String text,
            int progress, int max) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intent);

        if (text != null) {
            text = text
                    .replace("{progress}", Integer.toString(progress))
                    .replace("{max}", Integer.toString(max));
        }
        PendingIntent pending = PendingIntent.getActivities(context,
                requestCode, new Intent[] {intent},
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            Notification.Builder b = new Notification.Builder(context,
                    channelId);
            b.setContentIntent(pending);
            invoke(nm, b, id, channelId, name,
                    contentTitle, smallIconId, text, progress, max);
        } else {
            NotificationCompat.Builder b = new NotificationCompat.Builder(
                    context);
            b.setContentIntent(pending);
            invoke(nm, b, id, contentTitle, smallIconId, text,
                    progress, max);
        }

    }

    /**
     * Registers the channel at low importance on every post. It then sets title, icon and text,
     * and sets auto-cancel so that tapping the notification dismisses it.
     */
    private static Notification invoke(NotificationManager manager,
            Notification.Builder builder, int id, String channelId, String name,
            String contentTitle, int smallIconId, String contentText) {
        Notification notification = null;
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            NotificationChannel chan = new NotificationChannel(channelId, name,
                    NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(chan);
            builder.setContentTitle(contentTitle)
                    .setSmallIcon(smallIconId)
                    .setContentText(contentText)
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setSmallIcon(smallIconId)
                    .setChannelId(channelId);
            notification = builder.build();
        }
        manager.notify(id, notification);
        return notification;
    }

    /**
     * Counterpart for versions before O: it uses no channel and also sets auto-cancel on tap.
     */
    private static Notification invoke(NotificationManager manager,
            NotificationCompat.Builder builder, int id, String contentTitle,
            int smallIconId, String contentText) {
        builder.setContentTitle(contentTitle)
                .setSmallIcon(smallIconId)
                .setContentText(contentText)
                .setOngoing(false)
                .setAutoCancel(true)
                .setSmallIcon(smallIconId);
        Notification notification = builder.build();
        manager.notify(id, notification);
        return notification;
    }

    /**
     * setProgress(max, progress, false) draws a determinate bar; for example, 250 of 1000 shows a
     * quarter filled. Auto-cancel is not set here, so a reused builder keeps whatever an earlier
     * plain post set.
     */
    private static Notification invoke(NotificationManager manager,
            Notification.Builder builder, int id, String channelId, String name,
            String contentTitle, int smallIconId, String contentText,
            int progress,
            int max) {
        Notification notification = null;
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            NotificationChannel chan = new NotificationChannel(channelId, name,
                    NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(chan);
            builder.setContentTitle(contentTitle)
                    .setSmallIcon(smallIconId)
                    .setContentText(contentText)
                    .setProgress(max, progress, false)
                    .setOngoing(false);
            notification = builder.build();
        }
        manager.notify(id, notification);
        return notification;
    }

    /**
     * Counterpart for versions before O, with the same determinate bar and no channel.
     */
    private static Notification invoke(NotificationManager manager,
            NotificationCompat.Builder builder, int id, String contentTitle,
            int smallIconId, String contentText, int progress, int max) {
        builder.setContentTitle(contentTitle)
                .setSmallIcon(smallIconId)
                .setContentText(contentText)
                .setProgress(max, progress, false)
                .setOngoing(false);
        Notification notification = builder.build();
        manager.notify(id, notification);
        return notification;
    }
}
