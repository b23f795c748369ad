/*
 * Suspending wrapper that asks MeshConfigManager to request the mesh configuration.
 */
package com.renbevia.smartplus.meshmanagement

internal suspend fun requestMeshConfigFromEngine() {
    MeshConfigManager.requestMeshConfig()
}
