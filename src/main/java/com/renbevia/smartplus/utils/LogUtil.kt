package com.renbevia.smartplus.utils

import android.util.Log
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser

/**
 * The app's logcat logger. Each line starts with the file and line of the call it reports: the
 * stack frame at `index`, counted from LogUtil's innermost frame, so the default 3 is the code that
 * called d/i/e leaving out the trailing arguments, and a wrapper such as FileWrite passes one more
 * for each frame of its own. The default tag is the one ProductionLogManager keeps from logcat.
 */
object LogUtil {
    const val TAG = "SmartHome"

    @JvmOverloads
    fun d(msg: String?, tag: String = TAG, index: Int = 3) = print(Log.DEBUG, tag, msg, index)

    @JvmOverloads
    fun i(msg: String?, tag: String = TAG, index: Int = 3) = print(Log.INFO, tag, msg, index)

    @JvmOverloads
    fun e(msg: String?, tag: String = TAG, index: Int = 3) = print(Log.ERROR, tag, msg, index)

    /** Logs a throwable with its stack trace. */
    fun e(throwable: Throwable) {
        Log.e(TAG, Log.getStackTraceString(throwable))
    }

    /** Logs a JSON text pretty-printed, so objects such as database rows read one field a line. */
    fun json(json: String, tag: String = TAG) {
        Log.d(tag, GsonBuilder().setPrettyPrinting().create().toJson(JsonParser.parseString(json)))
    }

    private fun print(priority: Int, tag: String, msg: String?, index: Int) {
        val trace = Throwable().stackTrace.getOrNull(index)
        val location = trace?.let { "(${it.fileName}:${it.lineNumber}) " } ?: ""
        Log.println(priority, tag, location + msg)
    }
}
