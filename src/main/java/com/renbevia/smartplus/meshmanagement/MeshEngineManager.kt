/*
 * Holds one app-wide mesh engine and lets screens swap it at run time without losing their
 * listeners. Each LifecycleOwner's handler bundle is kept in engineObservers and also registered
 * on the current engine. switchEngineTo unregisters every bundle from the old engine, replaces
 * mEngine, carries the network and provisioner names across and registers the same bundles on the
 * new one. autoEngineSwitch picks the engine from a saved preference and otherwise uses TeLink.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.MeshCommand
import android.bluetooth.BluetoothDevice
import android.provider.Settings
import androidx.lifecycle.LifecycleOwner
import androidx.preference.PreferenceManager
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.TestConstants
import java.util.UUID

class MeshEngineManager {
    /**
     * One bundle per LifecycleOwner; the list outlives engine swaps so the handlers can be
     * attached again to whichever engine is current.
     */
    var engineObservers: MutableList<MeshEngineChangeHandlers> = mutableListOf()

    var mTeBLEAssistant: TeLinkEngineBLEAssistant = TeLinkEngineBLEAssistant.shared

    var mEngine: MeshEngine = TLMeshEngine.getInstance()

    var mOTAEngine: MeshEngineOTA

    var mCyBLEAssistant: CypressEngineBLEAssistant

    /**
     * Property initializers run before this body, so mEngine already exists when initNetWork names
     * it; the two properties without initializers must be set here.
     */
    constructor() {
        initNetWork()
        mOTAEngine = TeLinkEngineOTA.shared
        mCyBLEAssistant = CypressEngineBLEAssistant.shared
    }

    // Network and provisioner names are derived from the device's Android ID
    private fun initNetWork() {
        val androidId: String = Settings.Secure.getString(
            SmartPlusApplication.appContext.getContentResolver(),
            Settings.Secure.ANDROID_ID
        )
        mEngine.mNetworkName = "Network_$androidId"
        mEngine.mProvisionName = "Provisioner_$androidId"
    }

    fun observeEnginesChanged(
        targetObject: LifecycleOwner,
        cmdStateChangedHandler: ((String, Pair<MeshCommand, Any?>) -> Unit)? = null,
        networkChangedHandler: ((String, Int) -> Unit)? = null,
        provisionChangedHandler: ((String, Int) -> Unit)? = null,
        scanChangedHandler: ((BluetoothDevice, String, UUID) -> Unit)? = null
    ) {
        // A target that is already registered is left as it is, so a second call with different
        // handlers does not replace the first set.
        val isTargetObserving: Boolean =
            engineObservers.find { item -> item.targetObject == targetObject } != null
        if (!isTargetObserving) {
            LogUtil.e("add observeEnginesChanged")
            var engineHandlers: MeshEngineChangeHandlers = MeshEngineChangeHandlers(
                targetObject,
                cmdStateChangedHandler,
                networkChangedHandler,
                provisionChangedHandler,
                scanChangedHandler
            )
            engineObservers.add(engineHandlers)
            mEngine.observeEngineChanged(
                targetObject,
                cmdStateChangedHandler,
                networkChangedHandler,
                provisionChangedHandler,
                scanChangedHandler
            )
        }
    }

    /**
     * Unregisters from the engine before dropping the bundle; an unknown target does nothing.
     */
    fun removeObserver(targetObject: LifecycleOwner) {
        val observer: MeshEngineChangeHandlers? =
            engineObservers.find { item -> item.targetObject == targetObject }
        observer?.let {
            mEngine.removeObserver(it.targetObject)
            engineObservers.remove(it)
        }
    }

    /**
     * Only detaches the handlers from the current engine and keeps the list, which switchEngineTo
     * needs to register them again.
     */
    fun resetEngineObservers() {
        engineObservers.forEach { item -> mEngine.removeObserver(item.targetObject) }
    }

    enum class EngineCategory(val value:Int) {
        CypressMeshEngineCate(0),
        TeLinkMeshEngineCate(1),
        /**
         * Shares value 1 with TeLinkMeshEngineCate, so a stored 1 and the getInt fallback both
         * mean TeLink.
         */
        DefaultMeshEngineCate(1),
    }

    fun switchEngineTo(category: EngineCategory) {
        val alreadyTeLink          = category == EngineCategory.TeLinkMeshEngineCate  && mEngine is TLMeshEngine
        val alreadyCypress         = category == EngineCategory.CypressMeshEngineCate && mEngine is CypressEngine
        // Returns early only on an exact category match; DefaultMeshEngineCate never does and
        // takes the else branch to TLMeshEngine.getInstance().
        if (alreadyTeLink || alreadyCypress) return
        // Names are read before the swap because initNetWork runs only in the constructor, on the
        // first engine.
        val networkName = mEngine.mNetworkName
        val provisionName = mEngine.mProvisionName
        resetEngineObservers()
        mEngine = when (category) {
            EngineCategory.TeLinkMeshEngineCate -> TLMeshEngine.getInstance()
            EngineCategory.CypressMeshEngineCate -> CypressEngine()
            else -> TLMeshEngine.getInstance()
        }
        LogUtil.e("sdk changed to ->${category.name}")
        mEngine.mNetworkName = networkName
        mEngine.mProvisionName = provisionName
        // Registers every stored bundle in list order so observers keep receiving events from the
        // new engine.
        engineObservers.forEach { item ->
            mEngine.observeEngineChanged(
                item.targetObject,
                item.cmdStateChangedHandler,
                item.networkChangedHandler,
                item.provisionChangedHandler,
                item.scanChangedHandler
            )
        }
    }

    fun autoEngineSwitch() {
        if (PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
                .contains(TestConstants.meshSdkType)
        ) {
            LogUtil.e("If the user has manually switched, then the json that the user has switched is used")
            // Example: stored 0 selects Cypress, 1 selects TeLink, and any other number such as 5
            // also selects TeLink.
            val sdkType =
                PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
                    .getInt(TestConstants.meshSdkType, EngineCategory.DefaultMeshEngineCate.value)
            if (sdkType == EngineCategory.TeLinkMeshEngineCate.value) {
                shared.switchEngineTo(EngineCategory.TeLinkMeshEngineCate)
            } else if (sdkType == EngineCategory.CypressMeshEngineCate.value) {
                shared.switchEngineTo(EngineCategory.CypressMeshEngineCate)
            } else {
                shared.switchEngineTo(EngineCategory.TeLinkMeshEngineCate)
            }
        } else {
            LogUtil.e("TeLink is used by default")
            shared.switchEngineTo(EngineCategory.TeLinkMeshEngineCate)
        }
    }

    companion object {
        /**
         * Built on first access; lazy's default mode synchronizes that first creation across
         * threads.
         */
        val shared: MeshEngineManager by lazy { MeshEngineManager() }
    }
}
