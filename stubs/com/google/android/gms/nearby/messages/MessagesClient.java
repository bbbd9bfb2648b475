/*
 * Stand-in for Google Play services Nearby Messages (a device/network service not served here).
 * An in-process message bus: what one client publishes, subscribers of the other clients receive.
 */
package com.google.android.gms.nearby.messages;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** Clients made for the same context are one device: they don't receive their own messages. */
public class MessagesClient {
    private static final Map<Message, Context> published = new LinkedHashMap<>();
    private static final Map<MessageListener, Context> subscribed = new LinkedHashMap<>();

    private final Context device;

    public MessagesClient(Context context) {
        this.device = context;
    }

    public void publish(Message message, PublishOptions options) {
        published.put(message, device);
        for (Map.Entry<MessageListener, Context> s : new ArrayList<>(subscribed.entrySet())) {
            if (s.getValue() != device) s.getKey().onFound(message);
        }
    }

    public void unpublish(Message message) {
        if (published.remove(message) == null) return;
        for (Map.Entry<MessageListener, Context> s : new ArrayList<>(subscribed.entrySet())) {
            if (s.getValue() != device) s.getKey().onLost(message);
        }
    }

    public void subscribe(MessageListener listener, SubscribeOptions options) {
        subscribed.put(listener, device);
        for (Map.Entry<Message, Context> p : new ArrayList<>(published.entrySet())) {
            if (p.getValue() != device) listener.onFound(p.getKey());
        }
    }

    public void unsubscribe(MessageListener listener) {
        subscribed.remove(listener);
    }
}
