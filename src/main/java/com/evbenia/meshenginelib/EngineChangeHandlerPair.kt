/*
 * Bundles a lifecycle owner with up to four optional callbacks, each taking a String first, for
 * command-state, network, provision and scan changes; any left out stays null.
 */
package com.evbenia.meshenginelib

import androidx.lifecycle.LifecycleOwner
import java.util.UUID

class EngineChangeHandlerPair(val targetObject: LifecycleOwner,
                              val cmdStateChangedHandler: ((String, Pair<MeshCommand, Any?>) -> Unit)? = null,
                              val networkChangedHandler: ((String, Int) -> Unit)? = null,
                              val provisionChangedHandler: ((String, Int) -> Unit)? = null,
                              val scanChangedHandler: ((String, UUID) -> Unit)? = null)
