package ca.dorbeza.mobile.unifiedpush

import a9.g_2

object SseUnexpectedExitRecoveryPolicy {
  /**
   * The jittered delay times this retry. For example, now 1000 and jitter 500 give retryAt 1500.
   */
  fun plan(
      now: Long,
      jitteredDelayMs: Long,
      currentBackoffMs: Long,
      maxBackoffMs: Long
  ): SseUnexpectedExitPlan =
      SseUnexpectedExitPlan(
          retryAt = now + jitteredDelayMs,
          nextBackoffMs = g_2.i(currentBackoffMs * 2, maxBackoffMs)
      )
}
