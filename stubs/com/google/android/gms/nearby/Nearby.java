/*
 * Stand-in for Google Play services Nearby Messages (a device/network service not served here).
 * An in-process message bus: what one client publishes, subscribers of the other clients receive.
 */
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.nearby.messages.MessagesOptions;

public final class Nearby {
    public static MessagesClient getMessagesClient(Context context) {
        return new MessagesClient(context);
    }

    public static MessagesClient getMessagesClient(Context context, MessagesOptions options) {
        return new MessagesClient(context);
    }
}
