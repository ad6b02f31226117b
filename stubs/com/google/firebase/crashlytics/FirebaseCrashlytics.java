// Stand-in for Firebase Crashlytics, which no registry here serves: only the members the app
// calls. Keys and exceptions go to the log instead of a crash-report service.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCustomKey(String key, boolean value) { log(key, value); }

    public void setCustomKey(String key, String value) { log(key, value); }

    public void setCustomKey(String key, double value) { log(key, value); }

    public void setCustomKey(String key, float value) { log(key, value); }

    public void setCustomKey(String key, int value) { log(key, value); }

    public void setCustomKey(String key, long value) { log(key, value); }

    private void log(String key, Object value) {
        Log.i(TAG, key + " = " + value);
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "recorded", throwable);
    }
}
