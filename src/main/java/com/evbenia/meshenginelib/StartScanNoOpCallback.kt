/*
 * A singleton that accepts a command and its state/message pair and does nothing with them.
 */
package com.evbenia.meshenginelib

internal object StartScanNoOpCallback : (MeshCommand, Pair<MeshState, String>) -> Unit {
    override fun invoke(meshCommand: MeshCommand, pair: Pair<MeshState, String>) {
    }
}
