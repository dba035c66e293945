/*
 * Plans a retry at now plus jitter and doubles the backoff up to the cap, e.g. 40000 with max
 * 60000 gives 60000.
 */
package ca.dorbeza.mobile.unifiedpush

object SseUnexpectedExitRecoveryPolicy {
  fun plan(
      now: Long,
      jitteredDelayMs: Long,
      currentBackoffMs: Long,
      maxBackoffMs: Long
  ): SseUnexpectedExitPlan =
      SseUnexpectedExitPlan(
          retryAt = now + jitteredDelayMs,
          nextBackoffMs = (currentBackoffMs * 2).coerceAtMost(maxBackoffMs)
      )
}
