/*
 * Reads host and port from the argument array and settles the promise on a named daemon thread, so
 * the caller does not block.
 */
package app.bridge

import expo.modules.kotlin.Promise

class ResolveConnectionFunction : (Array<Any?>, Promise) -> Unit {
    override fun invoke(args: Array<Any?>, promise: Promise) {
        val host = args[0] as String
        // The port may arrive as any Number and is truncated, so 8080.0 becomes 8080.
        val port = (args[1] as Number).toInt()
        try {
            Thread(ResolveTask(promise, host, port), "ApiConnections-resolve").apply {
                isDaemon = true
                start()
            }
        } catch (_: Throwable) {
            // If the thread cannot be created or started, the promise still settles, with a fixed
            // string.
            promise.resolve("unavailable")
        }
    }

}
