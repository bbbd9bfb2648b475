/*
 * Stand-in for Google Play services Nearby Messages (a device/network service not served here).
 * An in-process message bus: what one client publishes, subscribers of the other clients receive.
 */
package com.google.android.gms.nearby.messages;

public abstract class PublishCallback {
    public void onExpired() {
    }
}
