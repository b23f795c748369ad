/*
 * A factory that returns a new CypressEngine on every call.
 */
package com.renbevia.smartplus.meshmanagement

internal object CypressEngineInstanceFactory : () -> CypressEngine {
    override operator fun invoke(): CypressEngine = CypressEngine()
}
