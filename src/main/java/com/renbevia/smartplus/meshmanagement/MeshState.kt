/*
 * Engine result codes; MeshEngine returns ENGINE_ERR_INVALID_STATE's value 1 for operations its
 * subclass does not override.
 */
package com.renbevia.smartplus.meshmanagement

enum class MeshState(val value: Int) {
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
    CONNECTING(32);
}
