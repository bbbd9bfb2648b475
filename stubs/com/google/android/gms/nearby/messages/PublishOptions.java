/*
 * Stand-in for Google Play services Nearby Messages (a device/network service not served here).
 * An in-process message bus: what one client publishes, subscribers of the other clients receive.
 */
package com.google.android.gms.nearby.messages;

public class PublishOptions {
    public static class Builder {
        public Builder setStrategy(Strategy strategy) {
            return this;
        }

        public Builder setCallback(PublishCallback callback) {
            return this;
        }

        public PublishOptions build() {
            return new PublishOptions();
        }
    }
}
