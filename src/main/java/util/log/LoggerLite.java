package util.log;

import android.util.Log;

/**
 * Writes warnings to logcat under its tag.
 */
public class LoggerLite {
    public final String tag;

    public LoggerLite(String tag) {
        this.tag = tag;
    }

    public void warn(String message) {
        Log.w(tag, message);
    }

    public void warn(String message, Throwable t) {
        Log.w(tag, message, t);
    }
}
