/*
 * Maps each upgrade command to the single byte that identifies it, 0x01 through 0x08.
 */
package com.evbenia.meshenginelib.apihelper

enum class CyOtaCommand(val data: Byte) {
    PREPARE_DOWNLOAD(0x01),
    DOWNLOAD(0x02),
    VERIFY(0x03),
    FINISH(0x04),
    GET_STATUS(0x05),
    CLEAR_STATUS(0x06),
    ABORT(0x07),
    APPLY(0x08),
}
