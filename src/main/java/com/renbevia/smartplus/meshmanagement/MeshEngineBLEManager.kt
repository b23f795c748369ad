/*
 * Routes BLE scanning and unprovisioned OTA upgrades to either the Cypress or the Telink
 * assistant. Scans follow the active mesh engine, and upgrades follow the device category.
 * Observers register on both assistants at once. A scan runs as a main-thread coroutine that waits
 * a second, starts the scan and is cut off by a 30-second timeout; its completion handler then
 * stops and restarts the scan while isScan is still set. stopBLEScan clears isScan before
 * cancelling, so a stopped scan does not restart.
 */
package com.renbevia.smartplus.meshmanagement

import androidx.lifecycle.LifecycleOwner
import com.renbevia.smartplus.telinkutility.LEDBleDevice
import com.renbevia.smartplus.utils.LogUtil
import com.telink.ota.fundation.StatusCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class MeshEngineBLEManager {
    companion object {
        /**
         * Single instance, created on first access.
         */
        val shared by lazy { MeshEngineBLEManager() }
    }

    private var scanTimer: Job? = null
    private var otaUpgradeJob: Job? = null

    private var isScan = false
    var mCurrentDevice: LEDBleDevice? = null

    /**
     * The supervisor keeps one failed scan or upgrade coroutine from cancelling the others;
     * launches run on the main dispatcher.
     */
    var job: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    var mTeBLEAssistant = TeLinkEngineBLEAssistant.shared
    var mCyBLEAssistant = CypressEngineBLEAssistant.shared

    fun observeBLEManagerChanged(
        targetObject: LifecycleOwner, onDeviceFound: ((MeshEngineBLEAssistant.BleScanStatus, LEDBleDevice) -> Unit)?,
        upgradeStatusHandler: ((MeshEngineBLEAssistant.BLEOTAStatus, Int, StatusCode) -> Unit)?,
        showResetDialog: (() -> Unit)? = null
    ) {
        // Both assistants get the same callbacks, so callers hear from whichever engine is in use.
        mTeBLEAssistant.observeAssistantChanged(targetObject, onDeviceFound, upgradeStatusHandler, showResetDialog)
        mCyBLEAssistant.observeAssistantChanged(targetObject, onDeviceFound, upgradeStatusHandler, showResetDialog)
    }

    fun removeObserver(targetObject: LifecycleOwner) {
        mTeBLEAssistant.removeObserver(targetObject)
        mCyBLEAssistant.removeObserver(targetObject)
    }

    fun startBLEScan() {
        LogUtil.e("scanning? [isScan:${isScan}]")
        // A scan still in its first second has not set isScan yet, so it counts as started too.
        if (!isScan && scanTimer?.isActive != true) {
            scanTimer = job.launch {
                // Example: the scan starts at 1 s and the inner 60 s delay cannot finish, so the
                // timeout fires at 30 s and the handler restarts, giving a fresh scan about every
                // 30 s.
                withTimeout(30_000L) {
                    delay(1000)
                    isScan = true
                    LogUtil.e("start scan [isScan:${isScan}]")
                    if (MeshEngineManager.shared.mEngine is CypressEngine) {
                        mCyBLEAssistant.startScan()
                    } else {
                        mTeBLEAssistant.startScan()
                    }
                    // need to wait for at least timeoutMillis here:
                    // the timeout then restarts the scan
                    delay(60_000L)
                }
            }

            scanTimer?.invokeOnCompletion { exception: Throwable? ->
                if (exception != null) {
                    LogUtil.e(exception)
                    if (exception is TimeoutCancellationException) {
                        // A cancel from stopBLEScan is not a timeout and has already cleared
                        // isScan. A timeout within the first second also skips, since isScan is
                        // still false.
                        if (isScan) {
                            LogUtil.e("reScan[isScan:${isScan}]")
                            // Stopping first clears isScan so the recursive startBLEScan passes
                            // its guard.
                            stopBLEScan()
                            startBLEScan()
                        }
                    }

                } else {
                    LogUtil.e("Scan completed normally or canceled [isScan:${isScan}]")
                }
            }
        } else {
            LogUtil.e("We've started scanning [isScan:${isScan}]")
        }
    }

    fun stopBLEScan(needToAutoConnect: Boolean? = true) {
        // Cleared before cancelling so the completion handler sees false and does not restart.
        isScan = false
        // finish timer (cancel)
        scanTimer?.cancel("Custom exception: stop scanning")
        // stop real scan
        job.launch(Dispatchers.Main) {
            if (MeshEngineManager.shared.mEngine is CypressEngine) {
                mCyBLEAssistant.stopScan()
            } else {
                // Only the Telink assistant receives needToAutoConnect.
                mTeBLEAssistant.stopScan(needToAutoConnect)
            }
        }
        LogUtil.e("stop scanning [isScan:${isScan}]")
    }

    fun startUnprovisionedOTAUpgrade(fileName: String, ledBleDevice: LEDBleDevice, versionCode: ByteArray?) {
        mCurrentDevice = ledBleDevice
        otaUpgradeJob = job.launch {
            delay(1000)
            // Cypress upgrades ignore versionCode; other categories do nothing.
            when (ledBleDevice.deviceCategory) {
                MeshEngineBLEAssistant.BLEDeviceCategory.CYPRESS -> {
                    mCyBLEAssistant.startOTAUpgrade(fileName, ledBleDevice, null)
                }

                MeshEngineBLEAssistant.BLEDeviceCategory.TELINK -> {
                    mTeBLEAssistant.startOTAUpgrade(fileName, ledBleDevice, versionCode)
                }

                else -> {
                }
            }
        }
    }

    fun stopUnProvisionedOTAUpgrade() {
        // An upgrade still in its first second has not started; it is not started at all.
        otaUpgradeJob?.cancel()
        // Routed by the device of the last started upgrade; with none, only the job is cancelled.
        when (mCurrentDevice?.deviceCategory) {
            MeshEngineBLEAssistant.BLEDeviceCategory.CYPRESS -> {
                mCyBLEAssistant.stopOTAUpgrade()
            }

            MeshEngineBLEAssistant.BLEDeviceCategory.TELINK -> {
                mTeBLEAssistant.stopOTAUpgrade()
            }

            else -> {
            }
        }
    }
}
