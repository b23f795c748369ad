package com.evbenia.meshenginelib.apihelper

/**
 * Callback for OTA progression
 */
interface OnOtaEventCallback {
    /**
     * send ota event
     *
     * @param p     progress
     * @param total total count in all
     */
    fun onProcess(p: Int, total: Int)

    /**
     * send ota  event error
     *
     * @param msg error message
     */
    fun onFailed(msg: String)

    /**
     * call ota finish when send ota file complete
     */
    fun onSuccess()
}
