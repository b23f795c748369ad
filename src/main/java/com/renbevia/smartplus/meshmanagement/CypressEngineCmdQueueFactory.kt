package com.renbevia.smartplus.meshmanagement

// Creates an empty command queue for CypressEngine

internal object CypressEngineCmdQueueFactory : () -> ArrayList<Map<String, Any>> {
    /**
     * Each call returns a new empty list, so two callers never share one queue.
     */
    override operator fun invoke(): ArrayList<Map<String, Any>> = arrayListOf()
}
