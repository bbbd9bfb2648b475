// Stand-in for the platform SDK's LoggerImpl (platform log over android.util.Log).
package com.galvivo.logger

import android.util.Log

object LoggerImpl {
    private const val TAG = "Hive"

    fun d(msg: String) = d(TAG, msg)
    fun d(tag: String, msg: String) { Log.d(tag, msg) }
    fun i(msg: String) = i(TAG, msg)
    fun i(tag: String, msg: String) { Log.i(tag, msg) }
    fun w(msg: String) = w(TAG, msg)
    fun w(tag: String, msg: String) { Log.w(tag, msg) }
    fun e(msg: String) = e(TAG, msg)
    fun e(tag: String, msg: String) { Log.e(tag, msg) }

    /** Local-only log line (may carry details that are not sent anywhere). */
    fun wL(msg: String) = w(TAG, msg)

    /** Line for the remote log. */
    fun wR(msg: String) = w(TAG, msg)
}
