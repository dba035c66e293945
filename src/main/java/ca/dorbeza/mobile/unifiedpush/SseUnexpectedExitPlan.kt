/*
 * Outcome of planning a retry: absolute retry time and next backoff.
 */
package ca.dorbeza.mobile.unifiedpush

data class SseUnexpectedExitPlan(
  val retryAt: Long,
  val nextBackoffMs: Long
)
