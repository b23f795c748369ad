package com.renbevia.smartplus.meshmanagement

/**
 * The Cypress side of MeshEngineBLEManager. The Cypress SDK that would scan and upgrade Cypress
 * bulbs is not part of this build, so this keeps the base assistant's behaviour: it reports no
 * bulb and no upgrade.
 */
class CypressEngineBLEAssistant : MeshEngineBLEAssistant() {
    companion object {
        val shared: CypressEngineBLEAssistant by lazy { CypressEngineBLEAssistantFactory() }
    }
}
