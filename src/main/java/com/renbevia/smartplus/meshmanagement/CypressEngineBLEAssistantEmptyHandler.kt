/*
 * A no-argument callback that does nothing when invoked.
 */
package com.renbevia.smartplus.meshmanagement

internal object CypressEngineBLEAssistantEmptyHandler : () -> Unit {
    override operator fun invoke() {
    }
}
