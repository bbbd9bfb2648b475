/*
 * Stand-in for Google Play services Nearby Messages (a device/network service not served here).
 * An in-process message bus: what one client publishes, subscribers of the other clients receive.
 */
package com.google.android.gms.nearby.messages;

public class SubscribeOptions {
    public static class Builder {
        public Builder setStrategy(Strategy strategy) {
            return this;
        }

        public Builder setCallback(SubscribeCallback callback) {
            return this;
        }

        public SubscribeOptions build() {
            return new SubscribeOptions();
        }
    }
}
