/*
 * Names the HTTP status codes that the API layer checks, plus two app-defined codes outside the
 * HTTP range: 0 for no internet and -1 for a failed call. Each code maps to a readable message.
 */
package com.renbevia.smartplus.api

object ApiResponseCodes {

    const val RESPONSE_CODE_NO_CONTENT = 204
    const val RESPONSE_CODE_OK = 200
    const val RESPONSE_CODE_CREATED = 201
    const val RESPONSE_CODE_BAD_REQUEST = 400

    // Extra Definitions
    const val RESPONSE_CODE_UNAUTHORIZED = 401
    const val RESPONSE_CODE_NOT_FOUND = 404
    const val RESPONSE_CODE_NO_INTERNET = 0
    const val RESPONSE_CODE_CALL_FAIL_EXCEPTION = -1

    private val codes = mapOf(
            RESPONSE_CODE_OK to "SUCCESS OK",
            RESPONSE_CODE_NO_CONTENT to "No Content",
            RESPONSE_CODE_CREATED to "Created successfully",
            RESPONSE_CODE_BAD_REQUEST to "Bad Request",
            RESPONSE_CODE_UNAUTHORIZED to "Unauthorized",
            RESPONSE_CODE_NOT_FOUND to "Not Found",
            RESPONSE_CODE_NO_INTERNET to "Internet Not Available",
            RESPONSE_CODE_CALL_FAIL_EXCEPTION to "API Call Failed",
    )

    /**
     * Codes without an entry fall back to a generated text, so for example 500 gives "Unknown
     * Response Code 500".
     */
    fun getMessageForCode(code: Int): String {
        return codes[code] ?: "Unknown Response Code $code"
    }
}
