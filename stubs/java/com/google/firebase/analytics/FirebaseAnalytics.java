/*
 * Stand-in for FirebaseAnalytics of Firebase Analytics (com.google.firebase:firebase-analytics),
 * because Firebase can't be had here: there is no Firebase project to send events to. Each event
 * goes to the Android log instead, under the tag "FirebaseAnalytics".
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    /**
     * One instance for the whole app, as with the real one; the context is not needed to log.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, name + " " + params);
    }
}
