/*
 * Stand-in for Amazon Device Messaging's receiver base (com.amazon.device.messaging.ADMMessageReceiver). What ADM
 * broadcasts goes to the registered job handler, run in place (on a device ADM enqueues it as a job), or, with
 * none registered, to the handler service as a started service.
 */
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {
    private final Class<? extends ADMMessageHandlerBase> serviceClass;
    private Class<? extends ADMMessageHandlerJobBase> jobClass;

    public ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> serviceClass) {
        this.serviceClass = serviceClass;
    }

    public void registerJobServiceClass(Class<? extends ADMMessageHandlerJobBase> jobClass, int jobId) {
        this.jobClass = jobClass;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (jobClass == null) {
            context.startService(new Intent(intent).setClass(context, serviceClass));
            return;
        }
        try {
            jobClass.getDeclaredConstructor().newInstance().handle(context, intent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
