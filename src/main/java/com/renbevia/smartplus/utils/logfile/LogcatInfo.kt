package com.renbevia.smartplus.utils.logfile

/**
 * One line of `logcat -v threadtime` output ("MM-DD HH:MM:SS.mmm  PID  TID LEVEL TAG: message"),
 * split so ProductionLogManager can keep the lines of this process or of chosen tags.
 */
class LogcatInfo private constructor(
    val line: String,
    val pid: String,
    val tag: String
) {
    /** The line as logcat printed it. */
    override fun toString(): String = line

    companion object {
        private val THREADTIME =
            Regex("""^\d\d-\d\d\s+\d\d:\d\d:\d\d\.\d+\s+(\d+)\s+\d+\s+[VDIWEFA]\s+(.*?)\s*:\s.*$""")

        /** The parsed line, or null for lines of another form (logcat's "--------- beginning of" headers). */
        fun create(line: String): LogcatInfo? {
            val match = THREADTIME.find(line) ?: return null
            return LogcatInfo(line, match.groupValues[1], match.groupValues[2])
        }
    }
}
