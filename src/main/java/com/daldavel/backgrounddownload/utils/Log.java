/*
 * Routes logging through one replaceable ILog. The static v, d, i, w and e methods forward to the
 * current log field, which by default writes to android.util.Log with the same tag, message and
 * throwable.
 */
package com.daldavel.backgrounddownload.utils;

public class Log {
    /**
     * Public and non-final, so assigning another ILog redirects every later static call. Assigning
     * null makes those calls throw NullPointerException.
     */
    public static ILog log = new ILog() {
        @Override
        public void v(String tag, String msg) {
            android.util.Log.v(tag, msg);
        }

        @Override
        public void d(String tag, String msg) {
            android.util.Log.d(tag, msg);
        }

        @Override
        public void i(String tag, String msg) {
            android.util.Log.i(tag, msg);
        }

        @Override
        public void w(String tag, String msg, Throwable throwable) {
            android.util.Log.w(tag, msg, throwable);
        }

        @Override
        public void e(String tag, String msg, Throwable throwable) {
            android.util.Log.e(tag, msg, throwable);
        }
    };

    public static void v(String tag, String msg) {
        log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        log.d(tag, msg);

    }

    public static void i(String tag, String msg) {
        log.i(tag, msg);
    }

    public static void w(String tag, String msg, Throwable throwable) {
        log.w(tag, msg, throwable);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        log.e(tag, msg, throwable);
    }

    /**
     * The levels mirror the static methods; only w and e carry a Throwable.
     */
    public interface ILog {
        public void v(String tag, String msg);

        public void d(String tag, String msg);

        public void i(String tag, String msg);

        public void w(String tag, String msg, Throwable throwable);

        public void e(String tag, String msg, Throwable throwable);
    }

}
