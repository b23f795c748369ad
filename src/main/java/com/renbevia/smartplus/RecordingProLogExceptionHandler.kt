/*
 * Coroutine exception handler that only logs an uncaught exception through LogUtil; the caller
 * passes the CoroutineExceptionHandler key so the context treats it as its handler.
 */
package com.renbevia.smartplus

import com.renbevia.smartplus.utils.LogUtil
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class RecordingProLogExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        LogUtil.e(exception)
    }
}
