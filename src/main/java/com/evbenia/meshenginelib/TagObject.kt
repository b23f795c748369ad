/*
 * Supplies TAG, the runtime class's simple name, so each subclass gets its own tag.
 */
package com.evbenia.meshenginelib

open class TagObject {
    val TAG: String = this.javaClass.simpleName
}
