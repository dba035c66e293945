/*
 * Pure boolean gates for entering the SSE service; automatic reconnects and explicit retries are
 * both refused in FAILED_AUTH.
 */
package ca.dorbeza.mobile.unifiedpush

internal object SseServiceEntryPolicy {
  fun allowsAutomatic(
      source: SseReconnectSource,
      state: SseState,
      shouldRun: Boolean,
      restartPolicyAllows: Boolean
  ): Boolean =
      source.automatic && shouldRun && state != SseState.FAILED_AUTH && restartPolicyAllows

  fun allowsExplicitRetry(
      state: SseState,
      activeOnBoot: Boolean,
      hasStoredUrl: Boolean
  ): Boolean = state != SseState.FAILED_AUTH && activeOnBoot && hasStoredUrl

  /**
   * A negative generation never passes; a start is allowed only when the intent's generation
   * equals the current one.
   */
  fun allowsUserStart(intentGeneration: Long, currentGeneration: Long): Boolean =
      intentGeneration >= 0 && intentGeneration == currentGeneration
}
