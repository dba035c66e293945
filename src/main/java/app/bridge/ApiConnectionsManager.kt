/*
 * Keeps track of pooled connections and of every socket made through socketFactory, so that
 * resetHost can close the sockets whose connection matches a given host and port. Connections
 * arrive through the shared listener's connectionAcquired callback, and sockets are recorded as the factory
 * creates them. Both sets are weak-keyed and share one lock. resetHost does nothing until enable()
 * is called. It then closes sockets on a daemon thread, waits at most 250 ms, and reports
 * "closed", "none" or "unavailable" from counters that the thread fills in.
 */
package app.bridge

import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener

import java.net.InetAddress
import java.net.Socket
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import javax.net.SocketFactory

object ApiConnectionsManager {
    /**
     * Stays false until enable() is called, and while false resetHost returns "unavailable" at
     * once. Tracking through the listener and the factory goes on either way.
     */
    private val enabled = AtomicBoolean(false)

    /** One lock for the pooled-connection set and the raw socket set. */
    private val lock = Any()

    /**
     * Weak keys mean tracking never keeps a connection reachable, so an entry disappears once
     * nothing else holds it.
     */
    private val connections: MutableSet<Connection> =
        Collections.newSetFromMap(WeakHashMap())

    private val sockets: MutableSet<Socket> =
        Collections.newSetFromMap(WeakHashMap())

    private val connectionListener: EventListener = object : EventListener() {
        override fun connectionAcquired(call: Call, connection: Connection) {
            runCatching {
                synchronized(lock) { connections.add(connection) }
            }
        }
    }

    /**
     * The factory always returns the same listener instance, so every call feeds the one
     * connections set.
     */
    val listenerFactory: EventListener.Factory = EventListener.Factory { connectionListener }

    val socketFactory: SocketFactory = TrackingSocketFactory()
    val isEnabled: Boolean get() = enabled.get()

    fun enable() {
        enabled.set(true)
    }

    fun resetHost(host: String, port: Int): String {
        if (!enabled.get()) return "unavailable"

        // Strips brackets so that "[::1]" becomes "::1" and can be compared with the host read
        // from the connection.
        val normalizedHost = host.removePrefix("[").removeSuffix("]")
        val stats = ResetStats()
        val latch = CountDownLatch(1)

        try {
            Thread({
                runCatching { resetConnections(normalizedHost, port, stats) }
                latch.countDown()
            }, "ApiConnections-reset").apply {
                isDaemon = true
                start()
            }

            // Max ~250ms on the caller thread; reset completes async on daemon.
            latch.await(RESET_BUDGET_MS, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (e: Throwable) {
        }

        // If the wait runs out before the thread finishes, the result is "unavailable" even though
        // sockets may close later. Two matches that both close give "closed", and a finished run
        // with no match gives "none".
        return when {
            stats.closedCount.get() > 0 -> "closed"
            stats.finished.get() && stats.totalCount.get() == 0 -> "none"
            else -> "unavailable"
        }
    }

    /**
     * Runs on the background reset thread. Snapshot under [lock], close outside it.
     */
    private fun resetConnections(host: String, port: Int, stats: ResetStats) {
        // Copying under the lock lets closes run without holding it, so the listener and the
        // factory are never blocked by a slow close.
        val snapshot = synchronized(lock) {
            PoolSnapshot(connections.toList(), sockets.toList())
        }

        val liveSockets = snapshot.sockets.filterNot { it.isClosed }

        val targets = snapshot.connections.mapNotNull { conn ->
            findMatchingSocket(conn, host, port, liveSockets)?.let { socket ->
                ConnectionSocket(conn, socket)
            }
        }

        // Several connections can resolve to one socket, and distinct makes sure each socket is
        // closed and counted only once.
        val distinctSockets = targets.map { it.socket }.distinct()
        stats.totalCount.set(distinctSockets.size)

        for (socket in distinctSockets) {
            runCatching { socket.close() }
            // Counts by checking isClosed after the attempt, so a close that throws but still
            // leaves the socket closed is counted.
            if (socket.isClosed) stats.closedCount.incrementAndGet()
        }

        // Set before pruning, so resetHost can report "none" without waiting for the cleanup.
        stats.finished.set(true)
        pruneClosed(snapshot, targets)
    }

    /**
     * Any failure while reading socket() counts as not closed, which keeps the connection tracked.
     */
    private fun isSocketClosed(conn: Connection): Boolean =
        runCatching { conn.socket().isClosed }.getOrDefault(false)

    private fun pruneClosed(snapshot: PoolSnapshot, targets: List<ConnectionSocket>) {
        // Duplicates between the two lists do no harm, because removal goes through a set.
        val deadConnections = snapshot.connections
            .filter { isSocketClosed(it) }
            .plus(targets.filter { it.socket.isClosed }.map { it.connection })
        val closedSockets = snapshot.sockets.filter { it.isClosed }

        // Skips taking the lock when there is nothing to remove.
        if (deadConnections.isEmpty() && closedSockets.isEmpty()) return
        synchronized(lock) {
            connections.removeAll(deadConnections.toSet())
            sockets.removeAll(closedSockets.toSet())
        }
    }

    private fun findMatchingSocket(
        conn: Connection,
        host: String,
        port: Int,
        liveSockets: List<Socket>,
    ): Socket? = runCatching {
        val socket = conn.socket()
        val url = conn.route().address.url
        if (
            !socket.isClosed &&
            url.host.equals(host, ignoreCase = true) &&
            url.port == port
        ) {
            val localPort = socket.localPort
            val remote = socket.remoteSocketAddress
            // An unbound or unconnected socket has no usable local port or remote address, so it
            // is never matched.
            if (localPort > 0 && remote != null) {
                // Matches on local port and remote address rather than on object identity, so the
                // tracked socket is found even if the object from socket() is a different instance.
                liveSockets.firstOrNull {
                    it.localPort == localPort && it.remoteSocketAddress == remote
                }
            } else {
                null
            }
        } else {
            null
        }
    }.getOrNull()

    private fun addTrackedSocket(socket: Socket): Socket {
        // A failure to record the socket never stops it from being returned.
        runCatching { synchronized(lock) { sockets.add(socket) } }
        return socket
    }

    private const val RESET_BUDGET_MS = 250L

    private class ConnectionSocket(val connection: Connection, val socket: Socket)

    /** Cross-thread counters for [resetHost] (read after the latch). */
    private class ResetStats {
        val totalCount = AtomicInteger(0)
        val closedCount = AtomicInteger(0)
        val finished = AtomicBoolean(false)
    }

    private class PoolSnapshot(
        val connections: List<Connection>,
        val sockets: List<Socket>,
    )

    /**
     * Each overload creates its socket with the platform default factory and registers it before
     * returning it.
     */
    private class TrackingSocketFactory : SocketFactory() {
        private val delegate: SocketFactory = getDefault()

        override fun createSocket(): Socket = addTrackedSocket(delegate.createSocket())

        override fun createSocket(host: String?, port: Int): Socket =
            addTrackedSocket(delegate.createSocket(host, port))

        override fun createSocket(
            host: String?,
            port: Int,
            localHost: InetAddress?,
            localPort: Int,
        ): Socket = addTrackedSocket(delegate.createSocket(host, port, localHost, localPort))

        override fun createSocket(host: InetAddress?, port: Int): Socket =
            addTrackedSocket(delegate.createSocket(host, port))

        override fun createSocket(
            address: InetAddress?,
            port: Int,
            localAddress: InetAddress?,
            localPort: Int,
        ): Socket = addTrackedSocket(delegate.createSocket(address, port, localAddress, localPort))
    }
}
