/*
 * Names four kinds of handler state; each str equals its constant's name.
 */
package com.evbenia.meshenginelib

enum class MeshHandlerType(val str: String) {
    CONNECTION_STATE("CONNECTION_STATE"),
    OPEN_STATE("OPEN_STATE"),
    CMD_STATE("CMD_STATE"),
    PROVISION_STATE("PROVISION_STATE")
}
