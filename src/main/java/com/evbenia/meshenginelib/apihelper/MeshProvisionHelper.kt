/*
 * Provisions one BLE mesh node at a time through MeshService, then binds its app key, and reports
 * each stage to a callback supplied by the caller. provisionDevice stores the bearer flag and
 * calls startProvision. startProvision takes the device UUID from the advertisement, uses the
 * mesh's provisionIndex as the unicast address, starts provisioning and keeps a new NodeInfo as
 * the current node. The MeshCore events registered in onInit reach onEvent, which updates that
 * node, saves the mesh and posts callbacks through eHandler; a provisioning success goes straight
 * on to startKeyBind. onInit creates eHandler, which later steps dereference with !!, and
 * onRelease clears all of this shared state.
 */
package com.evbenia.meshenginelib.apihelper

import android.os.Handler
import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.core.currentMeshInfo
import com.evbenia.meshenginelib.db.dao.SettingDaoHelper
import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import com.evbenia.meshenginelib.telinkbase.model.PrivateDevice
import com.telink.ble.mesh.core.MeshUtils
import com.telink.ble.mesh.core.access.BindingBearer
import com.telink.ble.mesh.core.ble.GattRequest
import com.telink.ble.mesh.entity.AdvertisingDevice
import com.telink.ble.mesh.entity.BindingDevice
import com.telink.ble.mesh.entity.CompositionData
import com.telink.ble.mesh.entity.ProvisioningDevice
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.EventListener
import com.telink.ble.mesh.foundation.MeshService
import com.telink.ble.mesh.foundation.event.BindingEvent
import com.telink.ble.mesh.foundation.event.ProvisioningEvent
import com.telink.ble.mesh.foundation.parameter.BindingParameters
import com.telink.ble.mesh.foundation.parameter.ProvisioningParameters

object MeshProvisionHelper : BaseHelper() {
    /***************provision & bind****************/
    private const val SERVICE_DATA_LEN = 16

    /**
     * Callback for the one tracked provision. Each started provision replaces it, onRelease clears
     * it, and posted callbacks read it only when they run on eHandler.
     */
    private var currentProvisionEventHandler: ((EventType, NodeInfo, String?) -> Unit)? = null
    /**
     * Node for the provision in progress. onEvent dereferences it with !!, so any event that
     * arrives before startProvision sets it, or after onRelease, throws.
     */
    private var currentNodeInfo: NodeInfo? = null

    /**
     * Created in onInit with the no-argument constructor, so it is tied to the Looper of the
     * thread that calls onInit. Every callback to the caller is posted through it.
     */
    private var eHandler: Handler? = null

    /**
     * Set on each provisionDevice call and read later in startKeyBind, during the bind that
     * follows that provision.
     */
    private var useAnyBearer = false

    /**
     * Stages passed to the callback. Only the two failure stages carry a description string; all
     * the others pass null.
     */
    enum class EventType(type: Int) {
        PROVISION_START(0),
        PROVISION_SUCCESS(1),
        PROVISION_FAILED(2),
        BIND_START(3),
        BIND_SUCCESS(4),
        BIND_FAILED(5),
        PROVISION_PAUSED(6),
    }

    /**
     * Read only when the mesh holds no OOB value for the device. It is treated as true when the
     * setting is absent.
     */
    private fun noOOBEnable(): Boolean {
        return SettingDaoHelper.getBooleanValue("NO_OOB_ENABLE", true)
    }

    /**
     * Registers for the five provision and bind event types that onEvent handles, and creates
     * eHandler. Call this before provisionDevice.
     */
    override fun onInit(eventListener: EventListener<String>) {
        MeshCore.getInstance().addEventListener("com.telink.ble.mesh.EVENT_TYPE_PROVISION_SUCCESS", eventListener)
        MeshCore.getInstance().addEventListener("com.telink.ble.mesh.EVENT_TYPE_PROVISION_FAIL", eventListener)
        MeshCore.getInstance().addEventListener("com.telink.ble.mesh.EVENT_TYPE_PROVISION_PAUSED", eventListener)
        MeshCore.getInstance().addEventListener("com.telink.ble.mesh.EVENT_TYPE_BIND_SUCCESS", eventListener)
        MeshCore.getInstance().addEventListener("com.telink.ble.mesh.EVENT_TYPE_BIND_FAIL", eventListener)
        eHandler = Handler()
    }

    override fun onRelease(eventListener: EventListener<String>) {
        currentNodeInfo = null
        currentProvisionEventHandler = null
        // Drops any callbacks still queued, so a stage that was posted but has not yet run is
        // never delivered.
        eHandler?.removeCallbacksAndMessages(null)
        eHandler = null
        MeshCore.getInstance().removeEventListener(eventListener)
    }

    /**
     * Each branch changes the shared NodeInfo on the thread that delivers the event, then posts
     * the callback. State codes: 0 started, 1 provisioned, 2 bound, -1 provision failed, -2 bind
     * failed.
     */
    override fun onEvent(event: Event<String>) {
        val nodeInfo = currentNodeInfo!!
        LogHelper.i(TAG, event.type)
        when (event.type) {
            "com.telink.ble.mesh.EVENT_TYPE_PROVISION_FAIL" -> {
                val provisionFailEvent = event as ProvisioningEvent
                // The node is never inserted into the mesh on a provisioning failure, so this
                // branch saves nothing.
                nodeInfo.state = -1
                nodeInfo.stateDesc = provisionFailEvent.desc

                eHandler!!.post(Runnable {
                    currentProvisionEventHandler?.invoke(
                        EventType.PROVISION_FAILED,
                        nodeInfo,
                        nodeInfo.stateDesc
                    )
                })

            }
            "com.telink.ble.mesh.EVENT_TYPE_BIND_FAIL" -> {
                val bindFailEvent = event as BindingEvent
                nodeInfo.state = -2
                nodeInfo.stateDesc = bindFailEvent.desc

                // set to not configured
                nodeInfo.blacklist = true
                nodeInfo.configComplete = false

                // The mesh is saved because the node was already inserted when provisioning
                // succeeded, so the blacklist and configComplete flags are persisted with it.
                MeshCore.getInstance().saveMesh()
                eHandler!!.post(Runnable {
                    currentProvisionEventHandler?.invoke(
                        EventType.BIND_FAILED,
                        nodeInfo,
                        nodeInfo.stateDesc
                    )
                })
            }
            "com.telink.ble.mesh.EVENT_TYPE_PROVISION_SUCCESS" -> {
                val provisionSuccessEvent = event as ProvisioningEvent
                val remoteProvision = provisionSuccessEvent.provisioningDevice
                nodeInfo.state = 1
                // The element count reserves a block of unicast addresses. For example, a node at
                // 0x0002 with 3 elements moves provisionIndex to 0x0005, so the next node gets an
                // address after this one.
                nodeInfo.elementCnt = remoteProvision.deviceCapability.eleNum.toInt()
                val elementCnt = nodeInfo.elementCnt.toByte()
                nodeInfo.deviceKey = remoteProvision.deviceKey
                MeshCore.getInstance().currentMeshInfo.insertDevice(nodeInfo)
                MeshCore.getInstance().currentMeshInfo.provisionIndex += elementCnt
                // Saving here, before binding starts, keeps the node and its address allocation
                // even if the bind later fails.
                MeshCore.getInstance().saveMesh()
                eHandler!!.post(Runnable {
                    currentProvisionEventHandler?.invoke(
                        EventType.PROVISION_SUCCESS,
                        nodeInfo,
                        null
                    )
                })
                // Posting PROVISION_SUCCESS before this call keeps it ahead of BIND_START in the
                // handler's queue.
                startKeyBind(remoteProvision, nodeInfo)
            }
            "com.telink.ble.mesh.EVENT_TYPE_BIND_SUCCESS" -> {
                val bindSuccessEvent = event as BindingEvent
                val remoteBind = bindSuccessEvent.bindingDevice
                nodeInfo.state = 2
                nodeInfo.blacklist = false
                nodeInfo.configComplete = true
                // A default-bound node already received its composition data in startKeyBind, and
                // that value is kept here.
                if (!remoteBind.isDefaultBound) {
                    nodeInfo.compositionData = remoteBind.compositionData
                }
                MeshCore.getInstance().saveMesh()
                eHandler!!.post(Runnable {
                    currentProvisionEventHandler?.invoke(
                        EventType.BIND_SUCCESS,
                        nodeInfo,
                        null
                    )
                })


            }
            "com.telink.ble.mesh.EVENT_TYPE_PROVISION_PAUSED" -> {
                // State and node are left unchanged; resumeProvision continues the provision.
                eHandler!!.post(Runnable {
                    currentProvisionEventHandler?.invoke(
                        EventType.PROVISION_PAUSED,
                        nodeInfo,
                        null,
                    )
                })
            }
        }
    }


    /**
     * In private mode, a UUID that matches a PrivateDevice gets its composition data from the
     * stored cps data, and the BindingDevice is marked default-bound. Otherwise a normal bind is
     * requested with the mesh's default app key index.
     */
    private fun startKeyBind(remote: ProvisioningDevice, nodeInfo: NodeInfo) {
        var defaultBound = false
        if (SettingDaoHelper.getBooleanValue("IS_PRIVATE_MODE", false) && remote.deviceUUID != null) {
            val privateDev =
                PrivateDevice.filter(remote.deviceUUID)
            if (privateDev != null) {
                LogHelper.d(TAG, "private device")
                val fastProvisionData = privateDev.cpsData
                nodeInfo.compositionData =
                    CompositionData.from(fastProvisionData)
                defaultBound = true
            } else LogHelper.d(TAG, "private device null")
        }
        nodeInfo.isDefaultBind = defaultBound

        val appKeyIndex: Int =
            MeshCore.getInstance().currentMeshInfo.getDefaultAppKeyIndex()

        val bindingDevice = BindingDevice(
            nodeInfo.meshAddress,
            nodeInfo.deviceUUID,
            appKeyIndex
        )
        bindingDevice.isDefaultBound = defaultBound

        if (useAnyBearer) {
            bindingDevice.bearer = BindingBearer.Flex
            LogHelper.i(TAG,"used Any Bearer")
        } else {
            bindingDevice.bearer = BindingBearer.Flex
        }

        val bindParams = BindingParameters(bindingDevice)

        // Time allowed, 20,000 ms, to find the node before binding.
        bindParams.scanTimeout = 20 * 1000L

        MeshService.getInstance().startBinding(bindParams)
        LogHelper.i(
            TAG,
            "start keyBind for 0x" + nodeInfo.meshAddress.toString(16)
        )
        // BIND_START is posted after startBinding has been called, not before.
        eHandler!!.post(Runnable {
            currentProvisionEventHandler?.invoke(
                EventType.BIND_START,
                nodeInfo,
                null,
            )
        })
    }

    /**
     * Throws if the service data is bad, no address is available, or MeshService is busy.
     * provisionDevice turns each of these into false.
     */
    @Throws(Exception::class)
    private fun startProvision(
        advertisingDevice: AdvertisingDevice,
        provisionEventHandler: ((EventType, NodeInfo, String?) -> Unit)?
    ) {
        checkInit()
        val serviceData =
            MeshUtils.getMeshServiceData(advertisingDevice.scanRecord, true)
        if (serviceData == null || serviceData.size < SERVICE_DATA_LEN) {
            throw Exception("serviceData error")
        }

        val uuid = ByteArray(SERVICE_DATA_LEN)
        System.arraycopy(serviceData, 0, uuid, 0, SERVICE_DATA_LEN)
        // provisionIndex is read here but not advanced. It moves only on provisioning success, so
        // after a failure the next attempt reuses the same address.
        val unicastAddress: Int = MeshCore.getInstance().currentMeshInfo.provisionIndex
        // check allocated address
        if (unicastAddress == -1) throw Exception("alloc address failed")
        val provisioningDevice = ProvisioningDevice(
            advertisingDevice.device,
            uuid,
            unicastAddress
        )
        // A stored OOB value for this UUID becomes the auth value. Otherwise the no-OOB setting
        // decides whether no-OOB is used automatically.
        val oob = MeshCore.getInstance().currentMeshInfo.getOOBByDeviceUUID(uuid)
        if (oob != null) {
            provisioningDevice.authValue = oob
        } else {
            provisioningDevice.setAutoUseNoOOB(noOOBEnable())
        }

        val provisioningParameters = ProvisioningParameters(provisioningDevice)
        val success = MeshService.getInstance().startProvisioning(provisioningParameters)
        // When a provision is already running, startProvisioning returns false, so no node is
        // recorded and the running provision keeps its handler.
        if (!success) throw Exception("provisioning busy")
        // Only one provision is tracked, so a started call replaces the previous handler and node.
        currentProvisionEventHandler = provisionEventHandler

        // The node is created only after startProvisioning has accepted the request, so a rejected
        // call leaves the previous node tracked.
        val nodeInfo = NodeInfo()
        nodeInfo.meshAddress = unicastAddress
        nodeInfo.deviceUUID = uuid
        nodeInfo.macAddress = advertisingDevice.device.address
        // 初始状态为未配网状态
        nodeInfo.state = 0
        currentNodeInfo = nodeInfo

        // PROVISION_START is queued before any result event can post, so the caller always sees it
        // first.
        eHandler!!.post(Runnable {
            currentProvisionEventHandler?.invoke(
                EventType.PROVISION_START,
                nodeInfo,
                null,
            )
        })


        LogHelper.i(
            TAG,
            "start provision for 0x" + nodeInfo.meshAddress.toString(16)
        )
    }

    /**
     * Passes the call to MeshService, for use after a PROVISION_PAUSED callback.
     */
    fun resumeProvision() {
        MeshService.getInstance().resumeProvision()
    }

    fun requirePauseProvision() {
        // 要求暂停配网
        MeshService.getInstance().requirePauseProvision()
    }

    fun readVersionCode(callback: GattRequest.Callback) {
        MeshService.getInstance().readVersionCode(callback)
    }

    /**
     * Returns true only if provisioning started; the outcome arrives later through the callback.
     * useAnyBearer is stored before the attempt, even if the attempt fails.
     */
    fun provisionDevice(
        advertisingDevice: AdvertisingDevice,
        useAnyBearer: Boolean = false,
        provisionEventHandler: ((EventType, NodeInfo, String?) -> Unit)?
    ): Boolean {
        return try {
            this.useAnyBearer = useAnyBearer
            startProvision(advertisingDevice,provisionEventHandler)
            true
        } catch (e: Exception) {
            LogHelper.e(TAG,e)
            false
        }
    }


    /*******************************************/
}
