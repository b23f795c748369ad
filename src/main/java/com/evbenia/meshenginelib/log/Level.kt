package com.evbenia.meshenginelib.log

/**
 * Log levels from the most detailed to errors only; each logger compares a message's level with
 * CurrentLevel.
 */
enum class Level { VERBOSE, DEBUG, INFO, WARN, ERROR }
