/*
 * Stand-in for Amazon Device Messaging's client (com.amazon.device.messaging.ADM) with the ADM service in-process:
 * one registration id per app, handed to the app's ADM receiver as a REGISTRATION broadcast ("registration_id",
 * or "unregistered" when unregistering). Test-facing: sendMessage, what a server's send to a registration id does.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class ADM {
    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    private static final Map<String, String> REGISTRATIONS = new HashMap<>();

    private final Context context;

    public ADM(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isSupported() {
        return true;
    }

    public String getRegistrationId() {
        return REGISTRATIONS.get(context.getPackageName());
    }

    public void startRegister() {
        String id = REGISTRATIONS.computeIfAbsent(context.getPackageName(), p -> "amzn1.adm-registration.v3." + UUID.randomUUID());
        context.sendBroadcast(new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName()).putExtra("registration_id", id));
    }

    public void startUnregister() {
        String id = REGISTRATIONS.remove(context.getPackageName());
        if (id != null)
            context.sendBroadcast(new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName()).putExtra("unregistered", id));
    }

    /** Delivers data to the app holding registrationId as a RECEIVE broadcast; false when no app holds it. */
    public static boolean sendMessage(Context context, String registrationId, Bundle data) {
        for (Map.Entry<String, String> e : REGISTRATIONS.entrySet()) {
            if (e.getValue().equals(registrationId)) {
                context.sendBroadcast(new Intent(ACTION_RECEIVE).setPackage(e.getKey()).putExtras(data));
                return true;
            }
        }
        return false;
    }
}
