/*
 * Adds a node to, or removes it from, a group address by setting a subscription on each model from
 * a default list, one model at a time. A public call stores the node, group and callback in shared
 * fields, starts a timeout and sends the first subscription message. Each successful status event
 * from the mesh core moves on to the next model, and models the node has no element for are
 * skipped. After the last model, the node's local subscription list is updated, the mesh is saved
 * and the callback gets ON_SUCCESS. A failed status or a failed send reports ON_FAILED, and the
 * delayed task reports ON_TIMEOUT; only one operation is tracked, so a new call overwrites the
 * fields.
 */
package com.evbenia.meshenginelib.apihelper

import android.os.Handler

import com.evbenia.meshenginelib.core.MeshCore
import com.evbenia.meshenginelib.core.currentMeshInfo
import com.evbenia.meshenginelib.log.LogHelper
import com.evbenia.meshenginelib.telinkbase.model.GroupInfo
import com.evbenia.meshenginelib.telinkbase.model.NodeInfo
import com.telink.ble.mesh.core.message.MeshMessage
import com.telink.ble.mesh.core.message.MeshSigModel
import com.telink.ble.mesh.core.message.config.ConfigStatus
import com.telink.ble.mesh.core.message.config.ModelSubscriptionSetMessage
import com.telink.ble.mesh.core.message.config.ModelSubscriptionStatusMessage
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.EventListener
import com.telink.ble.mesh.foundation.MeshService
import com.telink.ble.mesh.foundation.event.StatusNotificationEvent

object MeshGroupMemberHelper : BaseHelper() {
    private const val OPERA_TIMEOUT_MS = 10_000L
    /**
     * Handler() binds to the Looper of the thread that first initialises this object, so timeout
     * tasks run there. removeCallbacksAndMessages(null) on it cancels any pending timeout.
     */
    private val delayHandler = Handler()

    /**
     * The constructor value is not stored, so callers tell outcomes apart only by the enum
     * constant.
     */
    enum class EventType constructor(type: Int) { ON_SUCCESS(0), ON_FAILED(1), ON_TIMEOUT(2) }

    /**
     * Walked in order by modelIndex; the operation finishes once modelIndex passes the last index.
     */
    private val models: Array<MeshSigModel> = MeshSigModel.getDefaultSubList()

    private var allGroups: List<GroupInfo>? = null

    private var currentGroupInfo: GroupInfo? = null

    /**
     * Callback of the operation in progress. Null means nothing is waiting: onEvent checks this,
     * and the timeout sets it.
     */
    private var currentGroupMemberOperaEventHandler: ((
        type: EventType,
        isAdd: Boolean,
        group: GroupInfo,
        node: NodeInfo,
        message: String?
    ) -> Unit)? = null

    private var currentNodeInfo: NodeInfo? = null

    /**
     * Mesh address of the target node, used as the destination of every subscription message.
     */
    private var address = 0

    /**
     * Group address being subscribed or unsubscribed; at the end it is added to or removed from
     * the node's subList.
     */
    private var opGroupAdr = 0

    private var modelIndex = 0

    /**
     * 0 for add, 1 for remove. It is passed to getSimple and also chooses whether subList gains or
     * loses opGroupAdr.
     */
    private var opType = 0

    private var isAdd = false

    override fun onInit(eventListener: EventListener<String>) {
        // Only this message type is registered, so onEvent only handles subscription statuses.
        MeshCore.instance.addEventListener(ModelSubscriptionStatusMessage::class.java.name, eventListener)
    }

    override fun onRelease(eventListener: EventListener<String>) {
        MeshCore.instance.removeEventListener(eventListener)
        delayHandler.removeCallbacksAndMessages(null)
        currentNodeInfo = null
        currentGroupInfo = null
        allGroups = null
        currentGroupMemberOperaEventHandler = null
    }

    override fun onEvent(event: Event<String>) {
        when (event.type) {
            ModelSubscriptionStatusMessage::class.java.name -> {
                // A status arriving after the timeout (or release) belongs to no waiting operation.
                if (currentGroupMemberOperaEventHandler == null) return
                // Assumes every event of this type is a StatusNotificationEvent; any other event
                // class would throw here.
                val notificationMessage = (event as StatusNotificationEvent).notificationMessage
                val statusMessage = notificationMessage.statusMessage as ModelSubscriptionStatusMessage
                // Each model costs one status round trip: on success the index moves on and the
                // next message is sent.
                if (statusMessage.status == ConfigStatus.SUCCESS.code) {
                    modelIndex++
                    setNextModel()
                } else {
                    // The timeout is cancelled first so it cannot report a second outcome after
                    // this failure.
                    delayHandler.removeCallbacksAndMessages(null)
                    LogHelper.e(TAG, "grouping status fail!")
                    // Posting runs the callback after event dispatch returns, on the Looper of the
                    // current thread.
                    Handler().post {
                        currentGroupMemberOperaEventHandler?.invoke(
                            EventType.ON_FAILED,
                            isAdd,
                            currentGroupInfo!!,
                            currentNodeInfo!!,
                            "grouping status fail!"
                        )
                    }
                }
            }
        }
    }

    /**
     * Marks each mesh group as selected if its address is in the node's subList. For example, with
     * subList [0xC001] and groups 0xC000 and 0xC001, only 0xC001 ends up selected.
     */
    private fun getLocalDeviceGroupInfo() {
        allGroups = MeshCore.instance.currentMeshInfo.groups
        // A null or empty subList clears every selection.
        if (currentNodeInfo!!.subList == null || currentNodeInfo!!.subList.size == 0) {
            for (groupInfo in allGroups!!) {
                groupInfo.selected = false
            }
        } else {
            for (groupInfo in allGroups!!) {
                groupInfo.selected = false
                for (groupAddress in currentNodeInfo!!.subList) {
                    if (groupAddress == groupInfo.address) {
                        groupInfo.selected = true
                        break
                    }
                }
            }
        }
    }

    /**
     * Recursive, but each call either sends one message, reports a result or moves modelIndex
     * forward, so the depth is at most the number of models.
     */
    private fun setNextModel() {
        // With 3 models, the third success raises modelIndex to 3, and 3 > 2 ends the chain.
        if (modelIndex > models.size - 1) {
            if (opType == 0) {
                currentNodeInfo!!.subList.add(opGroupAdr)
            } else {
                currentNodeInfo!!.subList.remove(opGroupAdr)
            }
            // Cancelling before reporting keeps the timeout from firing after success.
            delayHandler.removeCallbacksAndMessages(null)

            MeshCore.instance.saveMesh()

            // Runs after subList changes, so the selected flags reflect the new membership.
            getLocalDeviceGroupInfo()
            Handler().post {
                currentGroupMemberOperaEventHandler?.invoke(
                    EventType.ON_SUCCESS,
                    isAdd,
                    currentGroupInfo!!,
                    currentNodeInfo!!,
                    null
                )
            }
        } else {
            val ele_adr = currentNodeInfo!!.getTargetEleAdr(models[modelIndex].modelId)
            // -1 means no element of the node holds this model, so it is skipped without sending.
            // If every model is skipped, the success path runs synchronously inside the public
            // call.
            if (ele_adr == -1) {
                modelIndex++
                setNextModel()
                return
            }
            val config: MeshMessage = ModelSubscriptionSetMessage.getSimple(
                address, opType, ele_adr, opGroupAdr,
                models[modelIndex].modelId, true
            )
            // Each message may be retried up to 4 times before any status arrives.
            config.retryCnt = 4
            val result = MeshService.getInstance().sendMeshMessage(config)
            // A false result means the message was not queued, so no status will come; the failure
            // is reported at once instead of waiting for the timeout.
            if (!result) {
                delayHandler.removeCallbacksAndMessages(null)
                LogHelper.e(TAG, "setting fail!")
                Handler().post {
                    currentGroupMemberOperaEventHandler?.invoke(
                        EventType.ON_FAILED,
                        isAdd,
                        currentGroupInfo!!,
                        currentNodeInfo!!,
                        "setting failed"
                    )
                }
            }
        }
    }

    /**
     * Shared by addMember and removeMember. It resets all operation state and then starts the
     * chain at the first model.
     */
    private fun groupMemberOpera(
        adding: Boolean,
        groupInfo: GroupInfo,
        nodeInfo: NodeInfo,
        timeoutMs: Long,
        handler: (
            type: EventType,
            isAdd: Boolean,
            group: GroupInfo,
            node: NodeInfo,
            message: String?
        ) -> Unit
    ) {
        checkInit()
        currentNodeInfo = nodeInfo
        currentGroupInfo = groupInfo
        currentGroupMemberOperaEventHandler = handler
        address = nodeInfo.meshAddress
        opGroupAdr = groupInfo.address
        // Restarting at index 0 makes each call configure every model, even if a previous
        // operation stopped partway.
        modelIndex = 0
        opType = if (adding) 0 else 1
        isAdd = adding
        // The timeout is started before the first message is sent, so it covers the whole model
        // chain. A previous operation's timeout is dropped, as this call replaces it.
        delayHandler.removeCallbacksAndMessages(null)
        delayHandler.postDelayed(
            Runnable {
                LogHelper.w(TAG, "timeout")
                // The timeout ends the operation: later statuses no longer move the chain on. It
                // reports the groupInfo and nodeInfo passed to this call, not the current fields,
                // and passes an empty message.
                val timedOutHandler = currentGroupMemberOperaEventHandler
                currentGroupMemberOperaEventHandler = null
                timedOutHandler?.invoke(
                    EventType.ON_TIMEOUT,
                    isAdd,
                    groupInfo,
                    nodeInfo,
                    ""
                )
            }, timeoutMs
        )

        LogHelper.i(TAG, "${if (isAdd) "add" else "remove"} device: 0x${nodeInfo.meshAddress.toString(16)} -> group: 0x${groupInfo.address.toString(16)} ")
        setNextModel()
    }

    /**
     * Add a group member
     *
     * @param groupInfo Group to be added
     * @param nodeInfo  Group members joining
     * @param handler   returning group member addition result
     */
    fun addMember(
        groupInfo: GroupInfo,
        nodeInfo: NodeInfo,
        timeoutMs: Long = OPERA_TIMEOUT_MS,
        handler: (
            type: EventType,
            isAdd: Boolean,
            group: GroupInfo,
            node: NodeInfo,
            message: String?
        ) -> Unit
    ) {
        // Uses the 10 second default timeout unless the caller passes another value.
        groupMemberOpera(true, groupInfo, nodeInfo, timeoutMs, handler)
    }

    /**
     * Delete group members
     *
     * @param groupInfo Deleted group
     * @param nodeInfo  Group members who have been deleted
     * @param handler   returning group member removal result
     */
    fun removeMember(
        groupInfo: GroupInfo,
        nodeInfo: NodeInfo,
        timeoutMs: Long = OPERA_TIMEOUT_MS,
        handler: (
            type: EventType,
            isAdd: Boolean,
            group: GroupInfo,
            node: NodeInfo,
            message: String?
        ) -> Unit
    ) {
        // Same flow as addMember, but with opType 1, so opGroupAdr is removed from subList on
        // success.
        groupMemberOpera(false, groupInfo, nodeInfo, timeoutMs, handler)
    }
}
