// Stand-in for Firebase Crashlytics (not usable under Robolectric): records nothing remotely,
// it only writes what it is given to android.util.Log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {}

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "recorded exception", throwable);
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void setCustomKey(String key, String value) {
        Log.d(TAG, key + " = " + value);
    }

    public void setCustomKey(String key, int value) {
        Log.d(TAG, key + " = " + value);
    }
}
