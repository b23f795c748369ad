package com.renbevia.smartplus.api

/**
 * Reports a request's outcome: an error with a code and message, or a success object.
 */
interface ITCManagerCallback {
    fun responseError(cmd: String?, code: Int, message: String?)
    fun responseSuccess(cmd: String?, obj: Any?)
}
