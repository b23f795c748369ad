/*
 * Provisioning stages with integer codes. Declaration order differs from value order (SUCCESS is
 * 5, FINALIZE is 7), so compare by value, never by ordinal.
 */
package com.evbenia.meshenginelib

enum class MeshProvisionState(val value: Int) {
    ENGINE_PROVISION_STATUS_FAILED(0),
    ENGINE_PROVISION_STATUS_SUCCESS(5),
    ENGINE_PROVISION_STATUS_STARTED(2),
    ENGINE_PROVISION_STATUS_IN_PROGRESS(3),
    ENGINE_PROVISION_STATUS_INTERMEDIATE(6), // 正在配网
    ENGINE_PROVISION_STATUS_CONNECTING(4), // 正在连接
    ENGINE_PROVISION_STATUS_FINALIZE(7), // 正在配网
}
