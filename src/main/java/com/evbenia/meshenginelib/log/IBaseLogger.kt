/*
 * Defines a logger in which each shortcut (v, d, i, w, e) is tied to one Level and ends up in log.
 * The overloads without a tag use TAG, so an implementer supplies only TAG and printLog. log reads
 * CurrentLevel.level at call time, so a change made through setLevel applies to the very next
 * message. No level comparison happens here: both levels are passed on, and printLog decides what
 * to drop.
 */
package com.evbenia.meshenginelib.log

interface IBaseLogger {
    fun v(tag: String, msg: String) {
        log(Level.VERBOSE, tag, msg)
    }

    fun v(tag: String, msg: String, e: Throwable) {
        log(Level.VERBOSE, tag, msg, e)
    }

    fun d(tag: String, msg: String) {
        log(Level.DEBUG, tag, msg)
    }

    fun d(tag: String, msg: String, e: Throwable) {
        log(Level.DEBUG, tag, msg, e)
    }

    fun i(tag: String, msg: String) {
        log(Level.INFO, tag, msg)
    }

    fun i(tag: String, msg: String, e: Throwable) {
        log(Level.INFO, tag, msg, e)
    }

    fun w(tag: String, msg: String) {
        log(Level.WARN, tag, msg)
    }

    fun w(tag: String, msg: String, e: Throwable) {
        log(Level.WARN, tag, msg, e)
    }

    fun e(tag: String, msg: String) {
        log(Level.ERROR, tag, msg)
    }

    fun e(tag: String, msg: String, e: Throwable) {
        log(Level.ERROR, tag, msg, e)
    }

    /**
     * Default tag for the overloads that omit one.
     */
    val TAG: String

    fun v(msg: String) {
        v(TAG, msg)
    }

    fun v(msg: String, e: Throwable) {
        v(TAG, msg, e)
    }

    fun d(msg: String) {
        d(TAG, msg)
    }

    fun d(msg: String, e: Throwable) {
        d(TAG, msg, e)
    }

    fun i(msg: String) {
        i(TAG, msg)
    }

    fun i(msg: String, e: Throwable) {
        i(TAG, msg, e)
    }

    fun w(msg: String) {
        w(TAG, msg)
    }

    fun w(msg: String, e: Throwable) {
        w(TAG, msg, e)
    }

    fun e(msg: String) {
        e(TAG, msg)
    }

    fun e(msg: String, e: Throwable) {
        e(TAG, msg, e)
    }

    fun log(level: Level, tag: String, msg: String) {
        val currentLevel = getCurrentLevel()
        printLog(level, currentLevel, tag, msg, null)
    }

    fun log(level: Level, tag: String, msg: String, e: Throwable) {
        val currentLevel = getCurrentLevel()
        printLog(level, currentLevel, tag, msg, e)
    }

    /**
     * Gets the message level and the global level side by side, and e is null when no Throwable
     * was given.
     */
    fun printLog(level: Level, currentLevel: Level, tag: String, msg: String, e: Throwable?)
    private fun getCurrentLevel(): Level = CurrentLevel.level
}
