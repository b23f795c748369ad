/*
 * Base class that gives each subclass a log tag from its runtime class name.
 */
package com.renbevia.smartplus.meshmanagement

import com.evbenia.meshenginelib.log.LogHelper

open class TagObject {
    val TAG: String = this.javaClass.simpleName

    init {
        LogHelper.v(TAG, "TagObject init")
    }
}
