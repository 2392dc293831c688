/*
 * Gives Android's Log a varargs form: each level method joins its parts into one message, then
 * logs it under the tag.
 */
package kr.co.belrator.lib.player;

import android.util.Log;

/**
 * LogUtils
 * <p>Logs a tag and one or more parts (strings, numbers, booleans), joined by spaces.</p>
 */
public final class LogUtils {

    private LogUtils() {
    }

    public static void d(String tag, Object... parts) {
        Log.d(tag, join(parts));
    }

    public static void i(String tag, Object... parts) {
        Log.i(tag, join(parts));
    }

    public static void w(String tag, Object... parts) {
        Log.w(tag, join(parts));
    }

    public static void e(String tag, Object... parts) {
        Log.e(tag, join(parts));
    }

    private static String join(Object... parts) {
        StringBuilder message = new StringBuilder();
        for (Object part : parts) {
            // A space goes before every part but the first, so ("media_control", 1) logs
            // "media_control 1", and no parts log an empty message.
            if (message.length() > 0)
                message.append(' ');
            // append(Object) writes a null part as "null" rather than throwing.
            message.append(part);
        }
        return message.toString();
    }
}
