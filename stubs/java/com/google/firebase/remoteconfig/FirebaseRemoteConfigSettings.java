/*
 * Stand-in for FirebaseRemoteConfigSettings of Firebase Remote Config
 * (com.google.firebase:firebase-config), because Firebase can't be had here. It only carries the
 * value the app sets; the stand-in FirebaseRemoteConfig reads a local file and does not throttle.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    private final long minimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(Builder builder) {
        minimumFetchIntervalInSeconds = builder.minimumFetchIntervalInSeconds;
    }

    public static class Builder {

        // Twelve hours, the real library's default.
        private long minimumFetchIntervalInSeconds = 43200L;

        public Builder setMinimumFetchIntervalInSeconds(long duration) {
            minimumFetchIntervalInSeconds = duration;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
