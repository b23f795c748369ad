/*
 * A factory that builds a new CypressEngineBLEAssistant on every call.
 */
package com.renbevia.smartplus.meshmanagement

internal object CypressEngineBLEAssistantFactory : () -> CypressEngineBLEAssistant {
    override operator fun invoke(): CypressEngineBLEAssistant = CypressEngineBLEAssistant()
}
