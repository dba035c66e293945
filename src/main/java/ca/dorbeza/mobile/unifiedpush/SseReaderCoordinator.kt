/*
 * Holds the connection settings, one pending reconnect request, a reader-slot flag and a stop
 * flag, all under one monitor. Callers set the settings, claim the slot for one reader and release
 * it when done. Reconnect requests from any source merge into one pending request and wake threads
 * blocked in awaitBackoff. After stop, claims and requests are refused and waiters return.
 */
package ca.dorbeza.mobile.unifiedpush

/**
 * Configuration and reconnect-signal owner for the foreground SSE service.
 *
 * Reconnect requests from all sources merge into one pending request while the
 * current reader remains alive.
 */
internal class SseReaderCoordinator {

    private val monitor = Object()

    private var config: SseConnectionConfig? = null
    private var configGeneration = 0L
    private var reconnectRequest: SseReconnectRequest? = null
    private var readerClaimed = false
    private var stopped = false

    fun updateConfig(
        url: String,
        authHeader: String?,
        apiBaseUrl: String?,
        deviceId: String?,
    ): Pair<SseConnectionConfig, Boolean> = synchronized(monitor) {
        val previous = config
        val configChanged = previous == null ||
            previous.url != url ||
            previous.authHeader != authHeader ||
            previous.apiBaseUrl != apiBaseUrl ||
            previous.deviceId != deviceId
        // For example, the first call gives generation 1, and repeating the same values keeps 1.
        if (configChanged) configGeneration += 1

        val updated = SseConnectionConfig(
            url = url,
            authHeader = authHeader,
            apiBaseUrl = apiBaseUrl,
            deviceId = deviceId,
            generation = configGeneration,
        )
        config = updated
        updated to configChanged
    }

    fun requestReconnect(
        source: SseReconnectSource,
        authorize: () -> Boolean,
    ): SseReconnectDecision = synchronized(monitor) {
        // authorize runs while the monitor is held; a rejection leaves any pending request
        // untouched.
        if (stopped || config == null || !authorize()) {
            return SseReconnectDecision.REJECTED
        }

        val request = SseReconnectRequest(source)
        // Merging prefers a manual source, so a pending USER_START absorbs a later HEARTBEAT,
        // while among automatic sources the newest wins.
        reconnectRequest = reconnectRequest?.merge(request) ?: request
        monitor.notifyAll()

        // A live reader is woken by the notify above; with no reader, the caller has to start one.
        if (readerClaimed) SseReconnectDecision.WAKE_READER
        else SseReconnectDecision.SCHEDULE_READER
    }

    fun consumeReconnect(): SseReconnectRequest? = synchronized(monitor) {
        reconnectRequest.also { reconnectRequest = null }
    }

    fun hasPendingReconnect(): Boolean = synchronized(monitor) {
        reconnectRequest != null
    }

    @Throws(InterruptedException::class)
    fun awaitBackoff(
        timeoutMs: Long,
        shouldContinue: () -> Boolean,
    ): SseBackoffWaitResult = synchronized(monitor) {
        // A request that arrived before the wait began skips the backoff entirely.
        if (reconnectRequest != null) return SseBackoffWaitResult.RECONNECT
        if (stopped || !shouldContinue()) return SseBackoffWaitResult.STOPPED

        val deadline = System.currentTimeMillis() + timeoutMs
        var remaining = timeoutMs
        // Wakeups from notifies or spurious returns recompute the time left from a fixed deadline
        // and re-check every exit condition.
        while (remaining > 0 && reconnectRequest == null && !stopped && shouldContinue()) {
            monitor.wait(remaining)
            remaining = deadline - System.currentTimeMillis()
        }

        when {
            // A pending reconnect wins over stop or the timeout when several conditions hold at
            // once.
            reconnectRequest != null -> SseBackoffWaitResult.RECONNECT
            stopped || !shouldContinue() -> SseBackoffWaitResult.STOPPED
            else -> SseBackoffWaitResult.ELAPSED
        }
    }

    fun claimReader(authorize: () -> Boolean): Boolean = synchronized(monitor) {
        // Only one reader at a time; a second claim returns false until releaseReader.
        if (stopped || readerClaimed || config == null || !authorize()) return false
        readerClaimed = true
        true
    }

    fun releaseReader(): SseReconnectRequest? = synchronized(monitor) {
        readerClaimed = false
        // The pending request is returned but not cleared, so a new reader can still consume it.
        reconnectRequest
    }

    fun hasReader(): Boolean = synchronized(monitor) { readerClaimed }

    fun configSnapshot(): SseConnectionConfig? = synchronized(monitor) { config }

    fun stop() {
        synchronized(monitor) {
            stopped = true
            // Dropping the pending request makes a later releaseReader return null.
            reconnectRequest = null
            monitor.notifyAll()
        }
    }
}
