/*
 * Stand-in for Google Play services Nearby Messages (a device/network service not served here).
 * An in-process message bus: what one client publishes, subscribers of the other clients receive.
 */
package com.google.android.gms.nearby.messages;

public class Strategy {
    public static final Strategy BLE_ONLY = new Strategy();

    public static class Builder {
        public Builder setTtlSeconds(int ttlSeconds) {
            return this;
        }

        public Strategy build() {
            return new Strategy();
        }
    }
}
