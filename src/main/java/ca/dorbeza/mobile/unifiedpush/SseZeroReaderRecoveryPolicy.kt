/*
 * Decides whether a service that should run but has no readers is stuck and should be recovered,
 * using a timing rule for each state.
 */
package ca.dorbeza.mobile.unifiedpush

object SseZeroReaderRecoveryPolicy {
  fun shouldRecover(
      state: SseState,
      readerCount: Int,
      shouldRun: Boolean,
      stateEnteredAt: Long,
      nextRetryAt: Long?,
      lastByteAt: Long,
      now: Long,
      connectStallTimeoutMs: Long,
      keepaliveTimeoutMs: Long
  ): Boolean {
    if (!shouldRun || readerCount != 0) return false
    return when (state) {
      SseState.BACKOFF -> nextRetryAt == null || now >= nextRetryAt
      // A zero entry time never counts as a stall, however long ago.
      SseState.CONNECTING, SseState.DEGRADED ->
          stateEnteredAt != 0L && now - stateEnteredAt >= connectStallTimeoutMs
      // A connection that has never received a byte is treated as stale at once.
      SseState.CONNECTED ->
          lastByteAt == 0L || now - lastByteAt >= keepaliveTimeoutMs
      SseState.OFFLINE,
      SseState.FAILED_AUTH,
      SseState.STOPPED -> false
    }
  }
}
