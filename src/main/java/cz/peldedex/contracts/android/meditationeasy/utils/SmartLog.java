/*
 * Sends a message to android.util.Log at the chosen level.
 */
package cz.peldedex.contracts.android.meditationeasy.utils;

/**
 * Thin wrapper over android.util.Log. A null message is written as "null".
 */
public class SmartLog {

    public enum LogLevel {
        DEBUG, INFO, WARN, ERROR
    }

    public static void Log(LogLevel level, String tag, String msg) {
        String text = String.valueOf(msg);
        // A null level throws a NullPointerException at this switch.
        switch (level) {
            case INFO:
                android.util.Log.i(tag, text);
                break;
            case WARN:
                android.util.Log.w(tag, text);
                break;
            case ERROR:
                android.util.Log.e(tag, text);
                break;
            // DEBUG has no case of its own and is handled here.
            default:
                android.util.Log.d(tag, text);
                break;
        }
    }
}
