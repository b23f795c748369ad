package com.renbevia.smartplus.data.repository

import com.renbevia.smartplus.data.MeshConfig
import retrofit2.http.GET

/**
 * The mesh-config server's API: the app's brightness range and new-app notice, with a separate
 * file for development builds. Paths are relative to Api2Service's base URL.
 */
interface Api2 {
    @GET("meshconfig/mesh_config.json")
    suspend fun getMeshConfig(): MeshConfig

    @GET("meshconfig/mesh_config_dev.json")
    suspend fun getDevMeshConfig(): MeshConfig
}
