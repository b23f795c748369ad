package com.renbevia.smartplus.api

/**
 * Reports a request's outcome: an error with a code and message, or a success object.
 */
interface ITCManagerCallback {
    fun responseError(cmd: String, code: Int, message: String?)
    fun responseSuccess(cmd: String, obj: Any?)

    /**
     * Called by putNetworkFile once the upload is under way; callers that need it override it.
     */
    fun onComplete() {}
}
