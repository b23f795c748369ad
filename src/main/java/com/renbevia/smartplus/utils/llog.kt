package com.renbevia.smartplus.utils

import com.evbenia.meshenginelib.log.IBaseLogger
import com.evbenia.meshenginelib.log.Level

/**
 * The mesh library's logger, added by TLMeshEngine when its config enables logging: messages at
 * or above the library's current level go to the app's LogUtil (warnings as errors), with the
 * library's tag.
 */
class llog : IBaseLogger {

    override val TAG: String = "MeshEngine"

    override fun printLog(level: Level, currentLevel: Level, tag: String, msg: String, e: Throwable?) {
        if (level.ordinal < currentLevel.ordinal) return
        when (level) {
            Level.VERBOSE, Level.DEBUG -> LogUtil.d(msg, tag)
            Level.INFO -> LogUtil.i(msg, tag)
            else -> LogUtil.e(msg, tag)
        }
        e?.let { LogUtil.e(it) }
    }
}
