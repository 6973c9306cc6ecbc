// Stand-in for BugSense's crash-report SDK (com.bugsense.trace.BugSenseHandler): instead of sending
// a report to the service, it writes the message and the exception to the log.
package com.bugsense.trace;

import android.util.Log;

public final class BugSenseHandler {
    private static final String TAG = "BugSense";

    private BugSenseHandler() {
    }

    public static void sendExceptionMessage(String key, String value, Exception exception) {
        Log.w(TAG, key + ": " + value, exception);
    }
}
