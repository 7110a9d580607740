package logging;

import android.util.Log;

/**
 * Thin static wrappers that send debug and warning messages to Android's Log under the caller's
 * tag.
 */
public final class Logger {
    private Logger() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }
}
