/*
 * Outcome of a backoff wait: the timer ran out, a reconnect was requested, or the coordinator
 * stopped.
 */
package ca.dorbeza.mobile.unifiedpush

internal enum class SseBackoffWaitResult { ELAPSED, RECONNECT, STOPPED }
