/*
 * Stand-in for the Crashlytics crash-report service, which no registry here serves: log() only
 * writes the message to android.util.Log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(String msg) {
        // Real Crashlytics keeps the message for the next crash report; this stub only logs it.
        Log.i("Crashlytics", msg);
    }
}
