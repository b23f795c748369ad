/*
 * Provisioning states as Int codes; declaration order differs from value and 1 is unused, e.g.
 * SUCCESS has ordinal 1 but value 5.
 */
package com.renbevia.smartplus.meshmanagement

enum class MeshProvisionState(val value: Int) {
    ENGINE_PROVISION_STATUS_FAILED(0),

    ENGINE_PROVISION_STATUS_SUCCESS(5),
    ENGINE_PROVISION_STATUS_STARTED(2),
    ENGINE_PROVISION_STATUS_IN_PROGRESS(3),
    ENGINE_PROVISION_STATUS_INTERMEDIATE(6),
    ENGINE_PROVISION_STATUS_CONNECTING(4),

    ENGINE_PROVISION_STATUS_FINALIZE(7),
    ENGINE_PROVISION_INVALID_DEVICE(8),
    ENGINE_PROVISION_PAUSED(9)
}
