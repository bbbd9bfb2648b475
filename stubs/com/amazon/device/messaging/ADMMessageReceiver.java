/*
 * Stand-in for Amazon Device Messaging's receiver base (com.amazon.device.messaging.ADMMessageReceiver). What ADM
 * broadcasts goes to the registered job handler, enqueued with JobScheduler under the handler's job id and run in
 * place, or, with none registered, to the handler service as a started service.
 */
package com.amazon.device.messaging;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {
    private final Class<? extends ADMMessageHandlerBase> serviceClass;
    private Class<? extends ADMMessageHandlerJobBase> jobClass;
    private int jobId;

    public ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> serviceClass) {
        this.serviceClass = serviceClass;
    }

    public void registerJobServiceClass(Class<? extends ADMMessageHandlerJobBase> jobClass, int jobId) {
        this.jobClass = jobClass;
        this.jobId = jobId;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (jobClass == null) {
            context.startService(new Intent(intent).setClass(context, serviceClass));
            return;
        }
        context.getSystemService(JobScheduler.class).enqueue(new JobInfo.Builder(jobId,
                new ComponentName(context, jobClass)).setOverrideDeadline(0).build(), new JobWorkItem(intent));
        try {
            jobClass.getDeclaredConstructor().newInstance().handle(context, intent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
