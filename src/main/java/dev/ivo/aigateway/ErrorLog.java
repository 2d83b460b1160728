package dev.ivo.aigateway;

import android.util.Log;

/** The app's error log: a warning in logcat under the tag "aigateway". */
public final class ErrorLog {

    private ErrorLog() {
    }

    public static void log(Throwable t) {
        Log.w("aigateway", String.valueOf(t), t);
    }
}
