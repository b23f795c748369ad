/*
 * Holds the single process-wide level that every IBaseLogger reads, DEBUG by default.
 */
package com.evbenia.meshenginelib.log

object CurrentLevel {
    var level = Level.DEBUG
}
