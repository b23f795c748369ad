/*
 * Starts ProductionLogManager, then calls start again every ten seconds until the coroutine is
 * cancelled.
 */
package com.renbevia.smartplus

import com.renbevia.smartplus.utils.logfile.ProductionLogManager
import kotlinx.coroutines.delay

suspend fun recordingProLogLoop() {
    ProductionLogManager.start()
    while (true) {
        delay(1000 * 10L)
        ProductionLogManager.start()
    }
}
