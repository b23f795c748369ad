/*
 * Handler kinds; each constant's str is exactly its own name.
 */
package com.renbevia.smartplus.meshmanagement

enum class MeshHandlerType(val str:String) {
    CONNECTION_STATE("CONNECTION_STATE"),
    OPEN_STATE("OPEN_STATE"),
    CMD_STATE("CMD_STATE"),
    PROVISION_STATE("PROVISION_STATE");
}
