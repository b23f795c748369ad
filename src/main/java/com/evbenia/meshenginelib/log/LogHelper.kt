/*
 * Acts as a fan-out hub: each printLog call goes to every registered logger in the order they were
 * added, with arguments unchanged. Until addILogger is called, or after release, the list is empty
 * and messages are silently lost.
 */
package com.evbenia.meshenginelib.log

object LogHelper : IBaseLogger {
    override val TAG: String
        get() = "LogHelper"

    /**
     * A logger added twice stays in the list twice and gets each message twice.
     */
    private val iLoggerList = ArrayList<IBaseLogger>()

    fun addILogger(iLogger: IBaseLogger) {
        iLoggerList.add(iLogger)
    }

    fun release() {
        iLoggerList.clear()
    }

    override fun printLog(
            level: Level,
            currentLevel: Level,
            tag: String,
            msg: String,
            e: Throwable?
    ) {
        iLoggerList.forEach { iLoggerItem ->
            iLoggerItem.printLog(level, currentLevel, tag, msg, e)
        }
    }

    /**
     * Affects every logger at once, including LoggerObject instances, since all read CurrentLevel.
     */
    fun setLevel(level: Level) {
        CurrentLevel.level = level
    }

    // Logger with its own default tag; output goes through LogHelper's registered loggers.
    class LoggerObject(private val defaultTag: String) : IBaseLogger {
        override val TAG: String
            get() = defaultTag

        override fun printLog(
                level: Level,
                currentLevel: Level,
                tag: String,
                msg: String,
                e: Throwable?
        ) {
            LogHelper.printLog(level, currentLevel, tag, msg, e)
        }

    }

    fun getLogger(tag: String): LoggerObject {
        return LoggerObject(tag)
    }

}
