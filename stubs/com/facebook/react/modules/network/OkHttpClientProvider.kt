/*
 * Stand-in for React Native's OkHttpClientProvider: the shared HTTP client, built by the factory
 * the app installs, or a default client when none is installed.
 */
package com.facebook.react.modules.network

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

fun interface OkHttpClientFactory {
    fun createNewNetworkModuleClient(): OkHttpClient
}

object OkHttpClientProvider {
    private var factory: OkHttpClientFactory? = null
    private var client: OkHttpClient? = null

    @JvmStatic
    @Synchronized
    fun setOkHttpClientFactory(factory: OkHttpClientFactory) {
        this.factory = factory
        client = null
    }

    @JvmStatic
    @Synchronized
    fun getOkHttpClient(): OkHttpClient =
        client ?: (factory?.createNewNetworkModuleClient() ?: createClient()).also { client = it }

    @JvmStatic
    fun createClient(): OkHttpClient = createClientBuilder().build()

    @JvmStatic
    fun createClientBuilder(): OkHttpClient.Builder =
        OkHttpClient.Builder()
            .connectTimeout(0, TimeUnit.MILLISECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .writeTimeout(0, TimeUnit.MILLISECONDS)
}
