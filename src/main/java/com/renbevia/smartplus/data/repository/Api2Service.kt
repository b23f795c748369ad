package com.renbevia.smartplus.data.repository

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit client of the mesh-config server. The base URL is the system property
 * BASE_URL_SETTING (the local server in stubs/ sets it when it starts), read on each call so a
 * changed setting takes effect; the client is rebuilt only when it changes.
 */
object Api2Service {
    const val BASE_URL_SETTING = "smartplus.server.url"
    private const val DEFAULT_BASE_URL = "http://localhost:8080/"

    private var api: Pair<String, Api2>? = null

    fun getApi(): Api2 {
        val baseUrl = System.getProperty(BASE_URL_SETTING, DEFAULT_BASE_URL)!!
        api?.let { if (it.first == baseUrl) return it.second }
        val created = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(Api2::class.java)
        api = Pair(baseUrl, created)
        return created
    }
}
