/*
 * Coroutine exception handler that logs a "Write to file failed" line and then the exception
 * through LogUtil, and does nothing more with the failure.
 */
package com.renbevia.smartplus.api

import com.renbevia.smartplus.utils.LogUtil

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

internal class PutNetworkFileExceptionHandler constructor(key: CoroutineExceptionHandler.Key) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        LogUtil.e("Write to file failed")
        LogUtil.e(exception)

    }
}
