/*
 * Keeps two A_2 values built once, when the object is first used, with the second derived from the
 * first, and picks scheme strings for a host from the result of host.x(":443").
 */
package app.http

import Da.A_2
import network.NetworkComponent
import java.util.concurrent.TimeUnit
import oa.x

object HttpClients {
    val client: A_2 = run {
        NetworkComponent.defaultClient().F()
            .f(5, TimeUnit.SECONDS)
            .U(0, TimeUnit.MILLISECONDS)
            .S(0, TimeUnit.MINUTES)
            .c()
    }

    /**
     * This must stay below client, because object fields start up in order and moving it up would
     * read client before it is set.
     */
    val webSocketClient: A_2 = run {
        client.F()
            .f(10, TimeUnit.SECONDS)
            .U(10, TimeUnit.SECONDS)
            .c()
    }

    // A host ending in port 443 is reached over TLS.
    fun httpScheme(host: String): String = if (host.x(":443")) "https" else "http"

    /**
     * This uses the same test as httpScheme, so wss pairs with https and ws pairs with http for
     * any host.
     */
    fun webSocketScheme(host: String): String = if (host.x(":443")) "wss" else "ws"
}
