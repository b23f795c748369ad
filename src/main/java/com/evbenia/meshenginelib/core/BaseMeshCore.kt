/*
 * Routes each mesh event delivered to onEventHandle into typed hooks that subclasses implement,
 * then republishes the same event to listeners held in a private EventBus. Listeners register per
 * event type string or for all types, and callers can also push events onto the bus directly with
 * dispatchEvent. A subclass can override skipEvent to stop both its hooks and the listeners from
 * seeing events.
 */
package com.evbenia.meshenginelib.core

import com.evbenia.meshenginelib.TagObject
import com.evbenia.meshenginelib.log.LogHelper
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.EventBus
import com.telink.ble.mesh.foundation.EventHandler
import com.telink.ble.mesh.foundation.EventListener
import com.telink.ble.mesh.foundation.event.MeshEvent
import com.telink.ble.mesh.foundation.event.NetworkInfoUpdateEvent
import com.telink.ble.mesh.foundation.event.OnlineStatusEvent
import com.telink.ble.mesh.foundation.event.StatusNotificationEvent

abstract class BaseMeshCore : TagObject(), EventHandler {
    private val eventBus = EventBus<String>()

    fun addEventListener(
        eventType: String,
        listener: EventListener<String>,
    ) {
        eventBus.addEventListener(eventType, listener)
    }

    fun removeEventListener(
        eventType: String,
        listener: EventListener<String>,
    ) {
        eventBus.removeEventListener(eventType, listener)
    }

    fun removeEventListener(listener: EventListener<String>) {
        eventBus.removeEventListener(listener)
    }

    /** Listens to events of every type. */
    fun addEventListener(listener: EventListener<String>) {
        eventBus.addEventListener(listener)
    }

    fun removeEventListeners() {
        eventBus.removeEventListeners()
    }

    fun dispatchEvent(event: Event<String>) {
        eventBus.dispatchEvent(event)
    }

    /**
     * Has the same effect as removeEventListeners: it clears listeners of every type.
     */
    fun releaseEventListener() {
        eventBus.removeEventListeners()
    }

    /**
     * Only the first matching branch runs, so an event is handled by at most one typed hook before
     * it is dispatched.
     */
    override fun onEventHandle(event: Event<String>) {
        LogHelper.v(TAG, "onMainEvent ${event.type}")
        // The skip check comes before the hooks and the dispatch, so a skipped event reaches
        // neither.
        if (skipEvent()) {
            LogHelper.w(TAG, "skip event ${event.type} for custom")
            return
        }
        if (event is NetworkInfoUpdateEvent) {
            this.onNetworkInfoUpdate(event)
        } else if (event is StatusNotificationEvent) {
            this.onStatusNotificationEvent(event)
        } else if (event is OnlineStatusEvent) {
            this.onOnlineStatusEvent(event)
        } else if (event is MeshEvent) {
            this.onMeshEvent(event)
        }
        // Every event not skipped reaches listeners, including types that matched no branch above.
        this.dispatchEvent(event)
    }

    /**
     * Defaults to false, so all events are processed unless a subclass overrides this.
     */
    open fun skipEvent(): Boolean {
        return false
    }

    abstract fun onNetworkInfoUpdate(event: NetworkInfoUpdateEvent)

    abstract fun onMeshEvent(event: MeshEvent)

    abstract fun onOnlineStatusEvent(event: OnlineStatusEvent)

    abstract fun onStatusNotificationEvent(event: StatusNotificationEvent)
}
