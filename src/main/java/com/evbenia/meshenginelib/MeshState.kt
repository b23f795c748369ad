/*
 * Engine result codes. Ordinals do not match values (INVALID_STATE is 1 but declared fifth), and
 * codes 30 to 32 report connection progress.
 */
package com.evbenia.meshenginelib

enum class MeshState(val value: Int) {
    //只是方法的返回状态，不是命令执行状态
    ENGINE_SUCCESS(0),
    ENGINE_ERR_NOT_CONNECTED(2),
    ENGINE_ERR_NOT_FOUND(3),
    ENGINE_SERVICE_NOT_CONNECTED(20),
    ENGINE_ERR_INVALID_STATE(1),
    ENGINE_ERR_NETWORK_DB(7),
    ENGINE_ERR_INVALID_ARGS(8),
    ENGINE_TIME_OUT(99),
    CONNECT_ERROR(30),
    CONNECT_SUCCESS(31),
    CONNECTING(32)
}
