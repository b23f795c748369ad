/*
 * Callbacks report an OTA run's device and cloud versions, its progress and its final status.
 */
package com.evbenia.meshenginelib.manager

import com.telink.ota.fundation.StatusCode

interface OnUnProvisionOtaCallback {
  fun onProgress(progress: Int)
  fun onStart(deviceVersion: String, cloudVersion: String)
  fun onEnd(success: Boolean, msg: StatusCode?)
}
