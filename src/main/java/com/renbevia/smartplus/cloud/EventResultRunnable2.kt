/*
 * Completes a command response by adding the commands array to result under "commands" and marking
 * the response "completed". It then passes the possibly null response to handler.onEventProcessed.
 */
package com.renbevia.smartplus.cloud

import co.yonomi.thincloud.tcsdk.thincloud.models.Command

import com.google.gson.Gson
import com.google.gson.JsonObject

class EventResultRunnable2 internal constructor(private val result: JsonObject, val commands: Array<Command>, private val response: Command?, val handler: YonomiMeshCommandHandler2) : Runnable {

    override fun run() {
        result.add("commands", Gson().toJsonTree(commands))
        response?.response(Command.Response().result(result))
        response?.state("completed")

        handler.onEventProcessed(response)
    }
}
