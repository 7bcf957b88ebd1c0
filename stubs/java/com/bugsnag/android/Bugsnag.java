// Stand-in for Bugsnag's error reporting (not served here): reports go to the log.
package com.bugsnag.android;

import android.util.Log;

public class Bugsnag {
    public static void notify(Throwable exception) {
        Log.e("Bugsnag", "notify", exception);
    }
}
