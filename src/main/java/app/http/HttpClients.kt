/*
 * Keeps two OkHttpClient values built once, when the object is first used, with the second derived
 * from the first, and picks scheme strings for a host from the result of host.endsWith(":443").
 */
package app.http

import com.facebook.react.modules.network.OkHttpClientProvider
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

object HttpClients {
    val client: OkHttpClient = run {
        OkHttpClientProvider.getOkHttpClient().newBuilder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(0, TimeUnit.MILLISECONDS)
            .readTimeout(0, TimeUnit.MINUTES)
            .build()
    }

    /**
     * This must stay below client, because object fields start up in order and moving it up would
     * read client before it is set.
     */
    val webSocketClient: OkHttpClient = run {
        client.newBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    // A host ending in port 443 is reached over TLS.
    fun httpScheme(host: String): String = if (host.endsWith(":443")) "https" else "http"

    /**
     * This uses the same test as httpScheme, so wss pairs with https and ws pairs with http for
     * any host.
     */
    fun webSocketScheme(host: String): String = if (host.endsWith(":443")) "wss" else "ws"
}
