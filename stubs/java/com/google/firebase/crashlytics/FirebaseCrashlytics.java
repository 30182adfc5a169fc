/*
 * Stand-in for FirebaseCrashlytics of Firebase Crashlytics
 * (com.google.firebase:firebase-crashlytics), because Firebase can't be had here: there is no
 * Firebase project to report to. Each recorded exception goes to the Android log instead, under
 * the tag "FirebaseCrashlytics".
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";

    private static FirebaseCrashlytics instance;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    /**
     * A non-fatal exception: logged with its stack trace, the app goes on.
     */
    public void recordException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception recorded", throwable);
    }
}
