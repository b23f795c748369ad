/*
 * Callbacks reporting a network sync as already current, successful or failed.
 */
package com.renbevia.smartplus

interface NetworkSyncListener {
    fun onNetworkUptoDate()
    fun onNetworkSyncSuccess()
    fun onNetworkSyncFail()
}
