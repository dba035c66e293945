/*
 * Runs on the resolve thread and resolves the held promise with ApiConnectionsManager.resetHost's
 * result for the stored host and port.
 */
package app.bridge

import expo.modules.kotlin.Promise

internal class ResolveTask(
    private val promise: Promise,
    private val host: String,
    private val port: Int,
) : Runnable {
    override fun run() {
        promise.resolve(ApiConnectionsManager.resetHost(host, port))
    }
}
