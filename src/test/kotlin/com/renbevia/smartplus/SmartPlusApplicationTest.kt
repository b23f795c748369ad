package com.renbevia.smartplus

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

/** The production log SmartPlusApplication starts (alone in its class: it starts once a process). */
@RunWith(RobolectricTestRunner::class)
class SmartPlusApplicationTest {

    @Test
    fun theProductionLogReadsLogcatAndEndsWhereThereIsNone() {
        assertTrue(AppFixture.until { ShadowLog.getLogsForTag("SmartHome").any { it.msg.contains("Cannot run program \"logcat\"") } })
        assertFalse(File(AppFixture.app.filesDir, "RenbeviaLogcatPro.txt").exists())
    }
}
