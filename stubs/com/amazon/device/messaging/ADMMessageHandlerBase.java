/*
 * Stand-in for Amazon Device Messaging's handler service base (com.amazon.device.messaging.ADMMessageHandlerBase):
 * a started service that hands each ADM intent to onMessage / onRegistered / onUnregistered / onRegistrationError.
 */
package com.amazon.device.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class ADMMessageHandlerBase extends Service {
    protected ADMMessageHandlerBase(String name) {
    }

    public abstract void onMessage(Intent intent);

    public abstract void onRegistrationError(String error);

    public abstract void onRegistered(String registrationId);

    public abstract void onUnregistered(String registrationId);

    /**
     * This stub dispatches on the main thread; the library's class is an IntentService and calls
     * these on a worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ADM.ACTION_RECEIVE.equals(intent.getAction())) onMessage(intent);
            else if (intent.hasExtra("registration_id")) onRegistered(intent.getStringExtra("registration_id"));
            else if (intent.hasExtra("unregistered")) onUnregistered(intent.getStringExtra("unregistered"));
            else onRegistrationError(String.valueOf(intent.getStringExtra("error")));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
