/*
 * Static helpers that send debug, error and info lines to Logcat and show short toasts. Each log
 * method writes only when its visible argument is true. The class's own DEBUG_MESSAGE_VISIBILITY
 * constant is reached only through getDebugMessageVisibility and does not gate these methods.
 */
package uk.co.beldevex.corelightdesk.other.misc;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

/**
 * Writes to android.util.Log only when the caller passes visible as true.
 */
public class Logger {

    /**
     * Fixed at compile time, so getDebugMessageVisibility always returns true.
     */
    private static final boolean DEBUG_MESSAGE_VISIBILITY = true;

    public static boolean getDebugMessageVisibility() {
        return DEBUG_MESSAGE_VISIBILITY;
    }

    public static void debugMsg(String msg, String tag, boolean visible) {
        if (visible) {
            Log.d(tag, msg);
        }
    }

    public static void errorMsg(String msg, String tag, boolean visible) {
        if (visible) {
            Log.e(tag, msg);
        }
    }

    /**
     * Shows \r and \n as visible escapes, so line ends of serial data can be read in the log.
     */
    public static void logInfoMsgWithSpecialCharacters(String msg, String tag, boolean visible) {
        if (visible) {
            // For example, "OK\r\n" is logged as the six characters OK\r\n. Each escape replaces a
            // different character, so the order of the two replacements does not change the
            // result.
            Log.i(tag, msg.replace("\r", "\\r").replace("\n", "\\n"));
        }
    }

    /**
     * The caller must be on the UI thread with a live activity, because the toast is shown at
     * once.
     */
    public static void toastMsgShortDuration(Activity activity, String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }
}
