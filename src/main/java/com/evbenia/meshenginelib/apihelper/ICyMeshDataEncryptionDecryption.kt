/*
 * Contract for encrypting and decrypting a byte array under a string key, with an explicit length.
 */
package com.evbenia.meshenginelib.apihelper

interface ICyMeshDataEncryptionDecryption {
    fun encryption(key: String, data: ByteArray, length: Int): ByteArray
    fun decryption(key: String, data: ByteArray, length: Int): ByteArray
}
