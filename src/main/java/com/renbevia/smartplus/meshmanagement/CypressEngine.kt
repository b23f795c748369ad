package com.renbevia.smartplus.meshmanagement

import cypressmesh.MeshController

/**
 * The engine MeshEngineManager switches to for Cypress bulbs. The Cypress mesh SDK is not part of
 * this build: its controller is the stand-in in stubs/, and every engine command answers with the
 * MeshEngine base's "not supported".
 */
class CypressEngine : MeshEngine() {
    companion object {
        /** The Cypress SDK's mesh controller, shared by every CypressEngine. */
        val mMeshController: MeshController by lazy { MeshController() }
    }
}
