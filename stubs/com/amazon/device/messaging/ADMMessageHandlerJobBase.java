/* Stand-in for Amazon Device Messaging's job handler base (com.amazon.device.messaging.ADMMessageHandlerJobBase). */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

public abstract class ADMMessageHandlerJobBase {
    public abstract void onMessage(Context context, Intent intent);

    public abstract void onRegistrationError(Context context, String error);

    public abstract void onRegistered(Context context, String registrationId);

    public abstract void onUnregistered(Context context, String registrationId);

    void handle(Context context, Intent intent) {
        if (ADM.ACTION_RECEIVE.equals(intent.getAction())) onMessage(context, intent);
        else if (intent.hasExtra("registration_id")) onRegistered(context, intent.getStringExtra("registration_id"));
        else if (intent.hasExtra("unregistered")) onUnregistered(context, intent.getStringExtra("unregistered"));
        else onRegistrationError(context, String.valueOf(intent.getStringExtra("error")));
    }
}
