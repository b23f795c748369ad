/*
 * Base for helpers that share one event listener: checkInit calls onInit once and sets isInit,
 * release always calls onRelease and clears it, and every non-null event is passed to onEvent.
 */
package com.evbenia.meshenginelib.apihelper

import com.evbenia.meshenginelib.log.LogHelper
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.EventListener

abstract class BaseHelper {

    var isInit = false
        private set

    /**
     * Taken from the runtime class, so each subclass logs under its own name.
     */
    val TAG: String = this.javaClass.simpleName

    val eventListener: EventListener<String> = object : EventListener<String> {
        override fun performed(event: Event<String>?) {
            // Null events are logged and dropped, so onEvent never receives null.
            if (event == null) {
                LogHelper.w(TAG, "skip performed for non event")
                return
            }
            LogHelper.d(TAG, "onEvent -> ${event.type}")
            onEvent(event)
        }
    }

    fun checkInit() {
        if (isInit) {
            return
        }
        onInit(eventListener)
        LogHelper.d(TAG, "$TAG init")
        isInit = true
    }

    fun release() {
        onRelease(eventListener)
        LogHelper.i(TAG, "$TAG release")
        isInit = false
    }

    abstract fun onEvent(event: Event<String>)
    abstract fun onInit(eventListener: EventListener<String>)
    abstract fun onRelease(eventListener: EventListener<String>)
}
