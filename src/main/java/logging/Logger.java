package logging;

import android.content.Context;
import android.util.Log;

import com.zalneren.callsautoresponder.service.WriteLogService;

import app.billing.model.SettingsHandler;

/**
 * The app's logging facade: lines go to logcat; while debug mode is on (About: prefs
 * send_server_log / db_server_log) debug lines are on and each line is also stored in the log
 * table through WriteLogService, from where About flushes it to a file and ServerRequestService
 * uploads it.
 */
public final class Logger {
    public static boolean enabled = true;
    public static boolean ENABLED = true;
    public static boolean loggingEnabled = true;
    public static boolean DEBUG = false;
    public static boolean isDebug = false;
    public static boolean debugEnabled = false;
    public static boolean debug = false;
    /** Store lines in the log table (debug mode). */
    public static boolean LOG = false;

    private static Context appContext;

    private Logger() {
    }

    /** Reads the debug-mode prefs and switches debug and table logging on or off. */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        SettingsHandler settings = SettingsHandler.getInstance(appContext);
        setDebug(settings.getBoolean("send_server_log", false));
        LOG = settings.getBoolean("db_server_log", false);
    }

    /** Debug mode ended: debug lines and table logging off. */
    public static void stopDebug() {
        setDebug(false);
        LOG = false;
    }

    private static void setDebug(boolean on) {
        DEBUG = on;
        isDebug = on;
        debugEnabled = on;
        debug = on;
    }

    private static void store(String level, String tag, String msg) {
        // Lines logged while WriteLogService stores a line are not stored again.
        if (LOG && appContext != null && !Thread.currentThread().getName().contains("WriteLogService")) {
            WriteLogService.sendLog(appContext, level + "/" + tag + ": " + msg);
        }
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
        store("D", tag, msg);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        debug(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        info(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
        store("I", tag, msg);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        info(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
        store("W", tag, msg);
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }

    public static void warning(String tag, String msg) {
        warn(tag, msg);
    }

    public static void error(String tag, String msg) {
        error(tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
        store("E", tag, t == null ? msg : msg + " " + t);
    }

    public static void e(String tag, String msg) {
        error(tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }

    public static void logError(String tag, String msg) {
        error(tag, msg, null);
    }

    public static void exception(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }

    public static void logException(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }

    public static void errorWithException(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }
}
