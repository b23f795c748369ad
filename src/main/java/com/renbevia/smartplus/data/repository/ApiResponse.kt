package com.renbevia.smartplus.data.repository

import retrofit2.HttpException

/**
 * The outcome of a server call: the body with code 200, or the failure with the HTTP status code
 * (-1 when no answer came) and its message.
 */
class ApiResponse<T> {
    val code: Int
    val msg: String
    val body: T?

    constructor(body: T) {
        this.code = 200
        this.msg = "OK"
        this.body = body
    }

    constructor(error: Throwable) {
        this.code = (error as? HttpException)?.code() ?: -1
        this.msg = error.message ?: error.toString()
        this.body = null
    }
}
